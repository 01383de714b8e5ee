// Registers the Jira stand-in's project, issue, field, history, workflow and search services and their pages.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class IssueServices {
    private IssueServices() {
    }

    static void register(Host host) throws Exception {
        Projects projects = new Projects(host);
        Issues issues = new Issues(host);
        Workflows workflows = new Workflows(host);
        issues.projects = projects;
        issues.workflows = workflows;
        workflows.issues = issues;
        workflows.projects = projects;
        host.register(projects, issues, workflows, new Search(host, issues));
        if (issues.ids("select ID from jiraissue").isEmpty()) {
            seed(host, issues, workflows);
        }
        new IssuePages(host, issues, workflows);
        new WorkflowPages(host, workflows);
        host.web.link("/secure/CreateIssue.jspa", "Create issue");
        host.web.link("/issues/?jql=", "Search issues");
        host.web.link("/secure/admin/ListWorkflows.jspa", "Workflows (administrators)");
    }

    /** The seed issues, in their seed status, with their field values and change history. */
    private static void seed(Host host, Issues issues, Workflows workflows) throws Exception {
        long now = System.currentTimeMillis();
        for (JsonElement e : host.seed.getAsJsonArray("issues")) {
            JsonObject s = e.getAsJsonObject();
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, JsonElement> f : s.getAsJsonObject("fields").entrySet()) {
                Issues.Field field = issues.fields.get(f.getKey());
                values.put(field.id, field.parse(f.getValue().isJsonArray() ? String.join(",", Issues.strings(f.getValue())) : f.getValue().getAsString()));
            }
            Issues.IssueImpl issue = issues.create(host.users.user(s.get("reporter").getAsString()), issues.projects.byKey(s.get("project").getAsString()),
                    s.get("type").getAsString(), s.get("summary").getAsString(), s.get("description").getAsString(), values,
                    new Timestamp(now - TimeUnit.DAYS.toMillis(s.get("createdDaysAgo").getAsLong())));
            workflows.moveTo(issue, s.get("status").getAsString());
            for (JsonElement h : s.has("history") ? s.getAsJsonArray("history") : new com.google.gson.JsonArray()) {
                JsonObject group = h.getAsJsonObject();
                Map<String, String[]> before = new LinkedHashMap<String, String[]>();
                Map<String, String[]> after = new LinkedHashMap<String, String[]>();
                List<String> changed = new ArrayList<String>();
                for (JsonElement i : group.getAsJsonArray("items")) {
                    JsonObject item = i.getAsJsonObject();
                    String field = item.get("field").getAsString();
                    before.put(field, new String[] {item.get("fieldType").getAsString(), null, null});
                    after.put(field, new String[] {item.get("fieldType").getAsString(), null, item.get("to").getAsString()});
                    changed.add(field);
                }
                issues.history(issue.id, group.get("author").getAsString(), new Timestamp(now - TimeUnit.DAYS.toMillis(group.get("daysAgo").getAsLong())),
                        before, after, changed);
            }
        }
    }
}
