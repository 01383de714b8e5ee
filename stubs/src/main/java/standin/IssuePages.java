// The Jira stand-in's issue pages: create, view (/browse/KEY with the plug-ins' web panels and issue tab
// panels), edit, comment, transition, and the search (/issues/?jql=). Plain HTML forms.
package standin;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.TransitionOptions;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

final class IssuePages {
    private static final Logger log = LoggerFactory.getLogger(IssuePages.class);
    private final Host host;
    private final Issues issues;
    private final Workflows workflows;

    IssuePages(Host host, Issues issues, Workflows workflows) {
        this.host = host;
        this.issues = issues;
        this.workflows = workflows;
        host.web.page("/browse/", this::view);
        host.web.page("/secure/CreateIssue.jspa", this::create);
        host.web.page("/secure/EditIssue.jspa", this::edit);
        host.web.page("/secure/AddComment.jspa", this::comment);
        host.web.page("/secure/WorkflowUIDispatcher.jspa", this::transition);
        host.web.page("/issues/", this::search);
    }

    /** The plug-in's template rendered by the plug-in's own TemplateRenderer (its class loader). */
    static String render(LoadedPlugin plugin, String template, Map<String, Object> context) {
        return plugin.context.getBean("templateRenderer", Velocity.class).render(template, context);
    }

    /**
     * Every page here needs a logged-in user, unlike Jira, which lets anonymous users view issues
     * and search where permissions allow; the redirect keeps path and query in os_destination.
     */
    static boolean loggedIn(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (req.getRemoteUser() == null) {
            String here = req.getRequestURI().substring(Web.CONTEXT.length()) + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
            resp.sendRedirect(Web.CONTEXT + "/login.jsp?os_destination=" + URLEncoder.encode(here, "UTF-8"));
            return false;
        }
        return true;
    }

    /** The issue named by the request (path /browse/KEY, or parameter id or key) if the user may browse it; else an error page. */
    private Issues.IssueImpl issue(HttpServletRequest req, HttpServletResponse resp, String key) throws IOException {
        Issues.IssueImpl issue = key != null ? issues.byKey(key)
                : req.getParameter("id") != null && req.getParameter("id").matches("\\d+") ? issues.load(Long.valueOf(req.getParameter("id")))
                : req.getParameter("key") != null ? issues.byKey(req.getParameter("key")) : null;
        if (issue == null || !issues.projects.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, host.auth.getLoggedInUser())) {
            resp.setStatus(404);
            Web.html(req, resp, "Issue not found", "<p class=\"error\">The issue does not exist or you do not have permission to see it.</p>");
            return null;
        }
        return issue;
    }

    private static String link(Issue issue) {
        return "<a href=\"" + Web.CONTEXT + "/browse/" + Web.esc(issue.getKey()) + "\">" + Web.esc(issue.getKey()) + "</a>";
    }

    private String value(Object value) {
        if (value instanceof java.util.Collection) {
            StringBuilder names = new StringBuilder();
            for (Object u : (java.util.Collection<?>) value) {
                names.append(names.length() == 0 ? "" : ", ").append(((ApplicationUser) u).getDisplayName()).append(" (").append(((ApplicationUser) u).getName()).append(")");
            }
            return Web.esc(names);
        }
        return value == null ? "" : Web.esc(value).replace("\n", "<br>");
    }

    // --- view

    private void view(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!loggedIn(req, resp)) {
            return;
        }
        Issues.IssueImpl issue = issue(req, resp, path.substring("/browse/".length()));
        if (issue == null) {
            return;
        }
        ApplicationUser user = host.auth.getLoggedInUser();
        StringBuilder b = new StringBuilder("<h2>").append(Web.esc(issue.summary)).append("</h2><table class=\"fields\">");
        row(b, "Project", Web.esc(issue.getProjectObject().getName()));
        row(b, "Type", Web.esc(issue.getIssueType().getName()));
        row(b, "Status", "<span id=\"status\">" + Web.esc(issue.getStatus().getName()) + "</span>");
        row(b, "Reporter", value(issue.getReporter() == null ? null : java.util.Collections.singleton(issue.getReporter())));
        row(b, "Assignee", value(issue.getAssignee() == null ? null : java.util.Collections.singleton(issue.getAssignee())));
        row(b, "Description", value(issue.description));
        // Every field is listed for every issue, even when empty, whereas Jira's issue view hides
        // empty fields and fields not configured for the issue.
        for (Issues.Field f : issues.fields.values()) {
            row(b, Web.esc(f.name), "<span id=\"" + f.id + "\">" + value(issue.values.get(f.id)) + "</span>");
        }
        b.append("</table><p><a href=\"").append(Web.CONTEXT).append("/secure/EditIssue.jspa?id=").append(issue.id).append("\">Edit</a></p>");
        b.append("<h3>Workflow</h3><form method=\"post\" action=\"").append(Web.CONTEXT).append("/secure/WorkflowUIDispatcher.jspa\">")
                .append("<input type=\"hidden\" name=\"id\" value=\"").append(issue.id).append("\"><select name=\"action\">");
        for (int action : workflows.availableActions(issue)) {
            b.append("<option value=\"").append(action).append("\">").append(Web.esc(workflows.actionName(issue, action))).append("</option>");
        }
        b.append("</select> <textarea name=\"comment\" placeholder=\"Comment\"></textarea> <button type=\"submit\">Transition</button></form>");
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("issue", issue);
        context.put("project", issue.getProjectObject());
        context.put("user", user);
        context.put("helper", new JiraHelper(new HashMap<String, Object>(context)));
        // Panels come in plug-in and module order, not sorted by weight as in Jira, and only for
        // locations beginning with atl.jira.view.issue.
        for (LoadedPlugin.Module module : host.modules("web-panel")) {
            if (module.attr("location").startsWith("atl.jira.view.issue") && shows(module, context)) {
                b.append("<div class=\"web-panel\" id=\"").append(Web.esc(module.completeKey())).append("\"><h3>").append(Web.esc(label(module))).append("</h3>")
                        .append(panel(module, context)).append("</div>");
            }
        }
        // Every tab panel is rendered one under another on the same page, not as one selected tab
        // at a time as in Jira; only showPanel decides whether a panel gets content.
        for (LoadedPlugin.Module module : host.modules("issue-tabpanel")) {
            b.append("<div class=\"tab-panel\" id=\"").append(Web.esc(module.completeKey())).append("\"><h3>").append(Web.esc(label(module))).append("</h3>")
                    .append(tab(module, issue, user)).append("</div>");
        }
        b.append("<h3>Comments</h3>");
        for (Issues.CommentImpl c : issues.comments(issue)) {
            b.append("<div class=\"comment\"><b>").append(Web.esc(c.author)).append("</b> ").append(c.created).append("<br>").append(value(c.body)).append("</div>");
        }
        b.append("<form method=\"post\" action=\"").append(Web.CONTEXT).append("/secure/AddComment.jspa\"><input type=\"hidden\" name=\"id\" value=\"")
                .append(issue.id).append("\"><textarea name=\"comment\"></textarea> <button type=\"submit\">Comment</button></form><h3>History</h3><ul>");
        for (Issues.HistoryItem h : issues.history(issue)) {
            b.append("<li>").append(Web.esc(h.userKey)).append(" ").append(h.bean.getCreated()).append(": ").append(Web.esc(h.bean.getField())).append(": ")
                    .append(value(h.bean.getFromString())).append(" &rarr; ").append(value(h.bean.getToString())).append("</li>");
        }
        Web.html(req, resp, issue.key, b.append("</ul>").toString());
    }

    private static void row(StringBuilder b, String name, String html) {
        b.append("<tr><th>").append(name).append("</th><td>").append(html).append("</td></tr>");
    }

    static String label(LoadedPlugin.Module module) {
        Element key = LoadedPlugin.child(module.element, "label");
        if (key != null && key.hasAttribute("key")) {
            return Host.get().i18n.getText(key.getAttribute("key"));
        }
        String label = module.text("label");
        return label != null && !label.isEmpty() ? label : module.attr("name").isEmpty() ? module.key : module.attr("name");
    }

    /** Whether every <condition> of the web fragment holds (invert honoured); a condition that throws counts as false. */
    static boolean shows(LoadedPlugin.Module module, Map<String, Object> context) {
        for (Element c : module.children("condition")) {
            try {
                AbstractWebCondition condition = (AbstractWebCondition) module.plugin.create(c.getAttribute("class"));
                // The condition gets an empty parameter map, whereas Jira passes it the param
                // elements of its condition element.
                condition.init(new HashMap<String, String>());
                if (condition.shouldDisplay(context) == Boolean.parseBoolean(c.getAttribute("invert"))) {
                    return false;
                }
            } catch (Exception | LinkageError e) {
                log.warn("Condition of {} failed: {}", module.completeKey(), e.toString());
                return false;
            }
        }
        return true;
    }

    private String panel(LoadedPlugin.Module module, Map<String, Object> context) {
        try {
            Map<String, Object> params = new HashMap<String, Object>(context);
            Element provider = LoadedPlugin.child(module.element, "context-provider");
            if (provider != null) {
                AbstractJiraContextProvider p = (AbstractJiraContextProvider) module.plugin.create(provider.getAttribute("class"));
                // The context provider's init also gets no parameters, unlike Jira, which passes
                // the module's param values.
                p.init(new HashMap<String, String>());
                params.putAll(p.getContextMap(context));
            }
            return render(module.plugin, module.resource("view"), params);
        } catch (Exception | LinkageError e) {
            log.warn("Web panel " + module.completeKey() + " failed", e);
            return "<p class=\"error\">Error rendering '" + Web.esc(module.completeKey()) + "'.</p>";
        }
    }

    private String tab(LoadedPlugin.Module module, Issue issue, ApplicationUser user) {
        try {
            AbstractIssueTabPanel panel = (AbstractIssueTabPanel) module.instance("class");
            panel.init((resourceName, params) -> render(module.plugin, module.resource(resourceName), params));
            StringBuilder b = new StringBuilder();
            if (panel.showPanel(issue, user)) {
                for (Object action : panel.getActions(issue, user)) {
                    b.append(((AbstractIssueAction) action).getHtml());
                }
            }
            return b.toString();
        } catch (Exception | LinkageError e) {
            log.warn("Issue tab panel " + module.completeKey() + " failed", e);
            return "<p class=\"error\">Error rendering '" + Web.esc(module.completeKey()) + "'.</p>";
        }
    }

    // --- create, edit, comment, transition

    private String fieldInputs(Issues.IssueImpl issue) {
        StringBuilder b = new StringBuilder();
        for (Issues.Field f : issues.fields.values()) {
            Object v = issue == null ? null : issue.values.get(f.id);
            String raw = f.isUsers() && v != null ? f.raw(v) : v == null ? "" : v.toString();
            b.append("<p><label>").append(Web.esc(f.name)).append(f.isUsers() ? " (user names, comma separated)" : "").append(" <textarea name=\"")
                    .append(f.id).append("\">").append(Web.esc(raw == null ? "" : raw)).append("</textarea></label></p>");
        }
        return b.toString();
    }

    private void readFields(HttpServletRequest req, Map<String, Object> values) {
        for (Issues.Field f : issues.fields.values()) {
            String v = req.getParameter(f.id);
            if (v != null) {
                values.put(f.id, f.parse(v.trim().isEmpty() ? null : v.trim()));
            }
        }
    }

    private void create(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!loggedIn(req, resp)) {
            return;
        }
        ApplicationUser user = host.auth.getLoggedInUser();
        Projects.ProjectImpl project = req.getParameter("pid") == null ? null : issues.projects.byKey(req.getParameter("pid"));
        if ("POST".equals(req.getMethod()) && project != null && issues.issueTypes.containsKey(req.getParameter("issuetype"))
                && req.getParameter("summary") != null && !req.getParameter("summary").trim().isEmpty()) {
            // Only Browse Projects is checked here, whereas Jira requires the Create Issues
            // permission in the project.
            if (!issues.projects.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
                resp.setStatus(403);
                Web.html(req, resp, "Create issue", "<p class=\"error\">You do not have permission to create issues in this project.</p>");
                return;
            }
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            readFields(req, values);
            Issues.IssueImpl issue = issues.create(user, project, req.getParameter("issuetype"), req.getParameter("summary").trim(),
                    req.getParameter("description"), values, new Timestamp(System.currentTimeMillis()));
            resp.sendRedirect(Web.CONTEXT + "/browse/" + issue.key);
            return;
        }
        StringBuilder b = new StringBuilder();
        if ("POST".equals(req.getMethod())) {
            resp.setStatus(400);
            b.append("<p class=\"error\">Project, issue type and summary are required.</p>");
        }
        b.append("<form method=\"post\"><p><label>Project <select name=\"pid\">");
        for (Projects.ProjectImpl p : issues.projects.projects.values()) {
            b.append("<option value=\"").append(Web.esc(p.key)).append("\">").append(Web.esc(p.name)).append("</option>");
        }
        b.append("</select></label> <label>Issue type <select name=\"issuetype\">");
        for (Issues.Constant t : issues.issueTypes.values()) {
            b.append("<option value=\"").append(t.id).append("\">").append(Web.esc(t.name)).append("</option>");
        }
        b.append("</select></label></p><p><label>Summary <input name=\"summary\"></label></p><p><label>Description <textarea name=\"description\"></textarea></label></p>")
                .append(fieldInputs(null)).append("<p><button type=\"submit\">Create</button></p></form>");
        Web.html(req, resp, "Create issue", b.toString());
    }

    private void edit(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!loggedIn(req, resp)) {
            return;
        }
        // Only Browse Projects is checked, inside issue(); Jira also requires Edit Issues, and
        // Assign Issues to change the assignee.
        Issues.IssueImpl issue = issue(req, resp, null);
        if (issue == null) {
            return;
        }
        if ("POST".equals(req.getMethod())) {
            if (req.getParameter("summary") != null && !req.getParameter("summary").trim().isEmpty()) {
                issue.setSummary(req.getParameter("summary").trim());
            }
            if (req.getParameter("description") != null) {
                issue.setDescription(req.getParameter("description"));
            }
            if (req.getParameter("assignee") != null) {
                // An unknown user name leaves the issue unassigned, instead of being refused with
                // an error as in Jira.
                issue.setAssignee(host.users.user(req.getParameter("assignee").trim()) == null ? null : host.users.user(req.getParameter("assignee").trim()).getKey());
            }
            readFields(req, issue.values);
            issues.edit(host.auth.getLoggedInUser(), issue);
            resp.sendRedirect(Web.CONTEXT + "/browse/" + issue.key);
            return;
        }
        Web.html(req, resp, "Edit " + issue.key, "<form method=\"post\"><input type=\"hidden\" name=\"id\" value=\"" + issue.id + "\">"
                + "<p><label>Summary <input name=\"summary\" value=\"" + Web.esc(issue.summary) + "\"></label></p>"
                + "<p><label>Assignee (user name) <input name=\"assignee\" value=\"" + Web.esc(issue.assignee == null ? "" : issue.assignee) + "\"></label></p>"
                + "<p><label>Description <textarea name=\"description\">" + Web.esc(issue.description == null ? "" : issue.description) + "</textarea></label></p>"
                + fieldInputs(issue) + "<p><button type=\"submit\">Update</button></p></form>");
    }

    private void comment(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!loggedIn(req, resp)) {
            return;
        }
        // Only Browse Projects is checked, whereas Jira requires the Add Comments permission.
        Issues.IssueImpl issue = issue(req, resp, null);
        if (issue == null) {
            return;
        }
        String body = req.getParameter("comment");
        if (!"POST".equals(req.getMethod()) || body == null || body.trim().isEmpty()) {
            resp.setStatus(400);
            Web.html(req, resp, "Comment", "<p class=\"error\">A comment needs a text (POST id and comment).</p>");
            return;
        }
        issues.create(issue, host.auth.getLoggedInUser(), body, true);
        resp.sendRedirect(Web.CONTEXT + "/browse/" + issue.key);
    }

    /** Runs the transition "action" (an id) on the issue "id" as the user, with the optional "comment". */
    private void transition(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!loggedIn(req, resp)) {
            return;
        }
        Issues.IssueImpl issue = issue(req, resp, null);
        if (issue == null) {
            return;
        }
        String action = req.getParameter("action");
        if (!"POST".equals(req.getMethod()) || action == null || !action.matches("\\d+")) {
            resp.setStatus(400);
            Web.html(req, resp, "Transition", "<p class=\"error\">POST id, action (a transition id) and optionally comment.</p>");
            return;
        }
        ApplicationUser user = host.auth.getLoggedInUser();
        // No transition screen is shown: the transition runs at once with only the optional
        // comment, whereas Jira shows the screen set on the transition, if it has one.
        Workflows.Input input = (Workflows.Input) workflows.newIssueInputParameters();
        input.comment = req.getParameter("comment");
        IssueService.IssueResult result = workflows.transition(user,
                workflows.validateTransition(user, issue.id, Integer.parseInt(action), input, TransitionOptions.defaults()));
        if (!result.isValid()) {
            resp.setStatus(400);
            StringBuilder b = new StringBuilder();
            for (String message : result.getErrorCollection().getErrorMessages()) {
                b.append("<p class=\"error\">").append(Web.esc(message)).append("</p>");
            }
            Web.html(req, resp, "Transition of " + issue.key + " refused", b.append("<p>").append(link(issue)).append("</p>").toString());
            return;
        }
        resp.sendRedirect(Web.CONTEXT + "/browse/" + issue.key);
    }

    // --- search

    private void search(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!loggedIn(req, resp)) {
            return;
        }
        String jql = req.getParameter("jql") == null ? "" : req.getParameter("jql");
        StringBuilder b = new StringBuilder("<form><input name=\"jql\" size=\"80\" value=\"").append(Web.esc(jql)).append("\"> <button type=\"submit\">Search</button></form>");
        SearchService search = host.component(SearchService.class);
        SearchService.ParseResult parsed = search.parseQuery(host.auth.getLoggedInUser(), jql);
        List<Issue> found = null;
        if (!parsed.isValid()) {
            resp.setStatus(400);
            for (String message : parsed.getErrors().getErrorMessages()) {
                b.append("<p class=\"error\">").append(Web.esc(message)).append("</p>");
            }
        } else {
            try {
                // All matches come in one page through the unlimited pager, whereas Jira's issue
                // navigator pages its results; the columns shown below are fixed, not configurable
                // as in Jira.
                found = search.search(host.auth.getLoggedInUser(), parsed.getQuery(), PagerFilter.getUnlimitedFilter()).getResults();
            } catch (SearchException | RuntimeException e) {
                resp.setStatus(400);
                b.append("<p class=\"error\">").append(Web.esc(e.getMessage())).append("</p>");
            }
        }
        if (found != null) {
            b.append("<p>").append(found.size()).append(" issue(s)</p><table class=\"issues\"><tr><th>Key</th><th>Summary</th><th>Status</th><th>Assignee</th></tr>");
            for (Issue issue : found) {
                Status status = issue.getStatus();
                b.append("<tr><td class=\"key\">").append(link(issue)).append("</td><td>").append(Web.esc(issue.getSummary())).append("</td><td>")
                        .append(Web.esc(status.getName())).append("</td><td>").append(Web.esc(issue.getAssignee() == null ? "" : issue.getAssignee().getName())).append("</td></tr>");
            }
            b.append("</table>");
        }
        Web.html(req, resp, "Search", b.toString());
    }
}
