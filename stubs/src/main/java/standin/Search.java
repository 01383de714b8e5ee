// The Jira stand-in's issue search: JQL clauses joined by AND, each "project = KEY", "status = name",
// "cf[N] ~ text" (the custom field's value contains the text) or "issue in fname(args)" with the plug-ins'
// JQL functions (<jql-function>); values bare or in double quotes. Results are the issues the searcher may browse.
package standin;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.operand.FunctionOperand;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Search implements SearchService {
    private static final Pattern FUNCTION = Pattern.compile("(?i)issue\\s+in\\s+(\\w+)\\s*\\((.*)\\)");
    private static final Pattern FIELD = Pattern.compile("(?i)(project|status)\\s*=\\s*(.+)|cf\\[(\\d+)\\]\\s*~\\s*(.+)");
    private static final Pattern ARG = Pattern.compile("\\s*(\"[^\"]*\"|[^,]+?)\\s*(,|$)");
    private final Host host;
    private final Issues issues;

    Search(Host host, Issues issues) {
        this.host = host;
        this.issues = issues;
    }

    /** A parsed query: its clauses, each {"project" or "status" or "customfield_N", value} or {"function", name, args...}. */
    static class Parsed implements Query {
        final String jql;
        final List<String[]> clauses = new ArrayList<String[]>();

        Parsed(String jql) {
            this.jql = jql;
        }

        public String getQueryString() {
            return jql;
        }
    }

    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        Parsed parsed = new Parsed(query);
        MessageSet errors = new MessageSetImpl();
        String jql = query.trim();
        // Only AND joins clauses here. OR, NOT, parentheses and ORDER BY are not parsed: they
        // either fail as clauses that are not understood or, after project or status =, become
        // part of the value.
        for (String clause : jql.isEmpty() ? new String[0] : jql.split("(?i)\\s+and\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            Matcher f = FUNCTION.matcher(clause.trim());
            Matcher c = FIELD.matcher(clause.trim());
            if (f.matches()) {
                List<String> parts = new ArrayList<String>();
                parts.add("function");
                parts.add(f.group(1));
                Matcher a = ARG.matcher(f.group(2));
                while (!f.group(2).trim().isEmpty() && a.find() && a.end() > a.start()) {
                    parts.add(unquote(a.group(1)));
                    if (a.group(2).isEmpty()) {
                        break;
                    }
                }
                parsed.clauses.add(parts.toArray(new String[0]));
            } else if (c.matches()) {
                parsed.clauses.add(c.group(1) != null ? new String[] {c.group(1).toLowerCase(), unquote(c.group(2))}
                        : new String[] {"customfield_" + c.group(3), unquote(c.group(4))});
            } else {
                errors.addErrorMessage("Error in the JQL Query: the clause '" + clause.trim() + "' is not understood.");
            }
        }
        return new ParseResult(parsed, errors);
    }

    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    private AbstractJqlFunction function(String name) throws SearchException {
        for (LoadedPlugin.Module module : host.modules("jql-function")) {
            if (name.equalsIgnoreCase(module.text("fname"))) {
                return (AbstractJqlFunction) module.instance("class");
            }
        }
        throw new SearchException("Unable to find JQL function '" + name + "()'.");
    }

    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        List<Issue> found = new ArrayList<Issue>();
        List<Set<Long>> functionIds = new ArrayList<Set<Long>>();
        for (String[] clause : ((Parsed) query).clauses) {
            if (clause[0].equals("function")) {
                List<String> args = new ArrayList<String>();
                for (int i = 2; i < clause.length; i++) {
                    args.add(clause[i]);
                }
                FunctionOperand operand = new FunctionOperand(clause[1], args);
                AbstractJqlFunction function = function(clause[1]);
                MessageSet errors = function.validate(searcher, operand, null);
                if (errors.hasAnyErrors()) {
                    throw new SearchException(String.join(" ", errors.getErrorMessages()));
                }
                Set<Long> ids = new HashSet<Long>();
                // The context given to the function here names no user, unlike Jira's, which
                // carries the searcher, and validate above gets a null terminal clause.
                for (QueryLiteral literal : function.getValues(new QueryCreationContext() {
                }, operand, null)) {
                    ids.add(literal.getLongValue());
                }
                functionIds.add(ids);
            }
        }
        for (Long id : issues.ids("select ID from jiraissue order by ID")) {
            Issues.IssueImpl issue = issues.load(id);
            if (matches(issue, ((Parsed) query).clauses, functionIds)
                    && issues.projects.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, searcher)) {
                found.add(issue);
            }
        }
        int start = Math.min(pager.getStart(), found.size());
        int end = pager.getMax() < 0 ? found.size() : Math.min(found.size(), start + pager.getMax());
        return new SearchResults<Issue>(new ArrayList<Issue>(found.subList(start, end)), found.size());
    }

    private boolean matches(Issues.IssueImpl issue, List<String[]> clauses, List<Set<Long>> functionIds) {
        int function = 0;
        for (String[] clause : clauses) {
            boolean match;
            if (clause[0].equals("function")) {
                match = functionIds.get(function++).contains(issue.getId());
            } else if (clause[0].equals("project")) {
                match = clause[1].equalsIgnoreCase(issue.getProjectObject().getKey());
            } else if (clause[0].equals("status")) {
                match = clause[1].equalsIgnoreCase(issue.getStatus().getName());
            } else {
                Object v = issue.values.get(clause[0]);
                // The ~ operator is a plain case-insensitive substring test here, whereas Jira's ~
                // is a word-based text search.
                match = v != null && v.toString().toLowerCase().contains(clause[1].toLowerCase());
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    public long searchCount(ApplicationUser searcher, Query query) throws SearchException {
        return search(searcher, query, PagerFilter.getUnlimitedFilter()).getTotal();
    }
}
