// The Jira stand-in's webwork1 actions and web items. Each plug-in's <webwork1> action is served at
// /secure/<alias>.jspa: a new action per request, request parameters set through its String setters, execute(),
// and the <view> its result names rendered with $action ("none": the action answered itself). Web items are shown
// where all their conditions hold: the project page /projects/<KEY> (section atl.jira.proj.config/..., for the
// project's administrators) and the administration page /secure/admin/AdminSummary.jspa (section system.admin/...).
// Project avatars: a picture with the project key at /secure/projectavatar?pid=<id>.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.w3c.dom.Element;
import webwork.action.Action;
import webwork.action.ServletActionContext;

final class Actions {
    private final Host host;
    private final VelocityEngine links = new VelocityEngine();

    Actions(Host host) throws Exception {
        this.host = host;
        links.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        links.init();
        host.events.register(this);
        host.web.page("/projects/", this::project);
        host.web.page("/secure/admin/AdminSummary.jspa", this::admin);
        host.web.page("/secure/projectavatar", this::avatar);
        host.web.link("/projects/", "Projects");
        host.web.link("/secure/admin/AdminSummary.jspa", "Administration (administrators)");
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        for (LoadedPlugin.Module module : ((LoadedPlugin) event.getPlugin()).modules) {
            for (Element actions : module.type.equals("webwork1") ? module.children("actions") : new java.util.ArrayList<Element>()) {
                for (Element action : LoadedPlugin.children(actions, "action")) {
                    host.web.page("/secure/" + action.getAttribute("alias") + ".jspa", (path, req, resp) -> run(module, action, req, resp));
                }
            }
        }
    }

    private void run(LoadedPlugin.Module module, Element action, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Every action here needs a logged-in user before anything else runs, but in Jira each
        // action decides for itself whether anonymous users may run it.
        if (!IssuePages.loggedIn(req, resp)) {
            return;
        }
        Object instance = module.plugin.create(action.getAttribute("name"));
        for (Method setter : instance.getClass().getMethods()) {
            String name = setter.getName();
            if (name.length() > 3 && name.startsWith("set") && setter.getParameterTypes().length == 1 && setter.getParameterTypes()[0] == String.class) {
                String value = req.getParameter(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                if (value != null) {
                    setter.invoke(instance, value);
                }
            }
        }
        ServletActionContext.setRequest(req);
        ServletActionContext.setResponse(resp);
        String result = ((Action) instance).execute();
        for (Element view : LoadedPlugin.children(action, "view")) {
            if (view.getAttribute("name").equals(result)) {
                // Views see only $action and $req here, but Jira's webwork Velocity views also get
                // many other context objects.
                Map<String, Object> context = new HashMap<String, Object>();
                context.put("action", instance);
                context.put("req", req);
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(IssuePages.render(module.plugin, view.getTextContent().trim(), context));
                return;
            }
        }
        if (!Action.NONE.equals(result)) {
            resp.sendError(500, "No view for the result " + result);
        }
    }

    /** The web items of the sections starting with that prefix whose conditions hold, as a list of links. */
    private String items(String sectionPrefix, Map<String, Object> context) {
        StringBuilder b = new StringBuilder("<ul class=\"web-items\">");
        for (LoadedPlugin.Module item : host.modules("web-item")) {
            if (item.attr("section").startsWith(sectionPrefix) && IssuePages.shows(item, context)) {
                StringWriter link = new StringWriter();
                links.evaluate(new VelocityContext(new HashMap<String, Object>(context)), link, item.key, item.text("link"));
                String href = link.toString().trim();
                b.append("<li><a id=\"").append(Web.esc(item.key)).append("\" href=\"").append(href.startsWith("/") ? Web.CONTEXT : "").append(Web.esc(href))
                        .append("\">").append(Web.esc(IssuePages.label(item))).append("</a></li>");
            }
        }
        return b.append("</ul>").toString();
    }

    private Map<String, Object> context(Project project) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("user", host.auth.getLoggedInUser());
        context.put("project", project);
        context.put("helper", new JiraHelper(new HashMap<String, Object>(context)));
        return context;
    }

    private void project(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!IssuePages.loggedIn(req, resp)) {
            return;
        }
        ApplicationUser user = host.auth.getLoggedInUser();
        Projects projects = host.component(Projects.class);
        String key = path.substring("/projects/".length());
        if (key.isEmpty()) {
            StringBuilder b = new StringBuilder("<ul>");
            for (Project p : projects.getProjects()) {
                if (projects.hasPermission(ProjectPermissions.BROWSE_PROJECTS, p, user)) {
                    b.append("<li><a href=\"").append(Web.CONTEXT).append("/projects/").append(Web.esc(p.getKey())).append("\">").append(Web.esc(p.getName()))
                            .append(" (").append(Web.esc(p.getKey())).append(")</a></li>");
                }
            }
            Web.html(req, resp, "Projects", b.append("</ul>").toString());
            return;
        }
        Project project = projects.getProjectObjByKey(key);
        if (project == null || !projects.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
            resp.setStatus(404);
            Web.html(req, resp, "Project not found", "<p class=\"error\">The project does not exist or you do not have permission to see it.</p>");
            return;
        }
        boolean admin = projects.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
        Web.html(req, resp, project.getName(), "<p>Key: " + Web.esc(project.getKey()) + ", lead: " + Web.esc(project.getProjectLead().getDisplayName())
                + "</p>" + (admin ? "<h2>Project settings</h2>" + items("atl.jira.proj.config", context(project)) : ""));
    }

    private void admin(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!IssuePages.loggedIn(req, resp)) {
            return;
        }
        if (!host.users.hasPermission(GlobalPermissionKey.ADMINISTER, host.auth.getLoggedInUser())) {
            resp.setStatus(403);
            Web.html(req, resp, "Administration", "<p class=\"error\">Only administrators may see this page.</p>");
            return;
        }
        Web.html(req, resp, "Administration", items("system.admin", context(null)));
    }

    private void avatar(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String pid = req.getParameter("pid");
        // Here every project, and any unknown pid (shown as "?"), gets a generated SVG of its key,
        // but Jira serves the project's own avatar image.
        Project project = pid == null || !pid.matches("\\d+") ? null : host.component(Projects.class).getProjectObj(Long.valueOf(pid));
        resp.setContentType("image/svg+xml");
        resp.getWriter().write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\"><rect width=\"48\" height=\"48\" fill=\"#36b37e\"/>"
                + "<text x=\"24\" y=\"30\" font-size=\"14\" text-anchor=\"middle\" fill=\"#fff\">" + Web.esc(project == null ? "?" : project.getKey()) + "</text></svg>");
    }
}
