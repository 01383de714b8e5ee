// The Jira stand-in's workflow administration (administrators): workflows, their steps and transitions, and a
// transition's conditions, validators and post-functions with each plug-in module's view; a module is added or
// edited through its factory (input / edit template, then getDescriptorParams on the submitted form) and stored
// in the workflow's XML (or its draft, with draft=true; "publish" makes the draft the workflow).
package standin;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import webwork.action.ServletActionContext;

/**
 * Serves the administrators' workflow list and each transition's pages, with both registered paths
 * handled by serve. serve sends users without the admin permission to the login page and binds the
 * request to ServletActionContext only while a page is built. transitionPages turns workflowName,
 * draft, workflowStep and workflowTransition into a descriptor and an action, using the live
 * workflow when draft=true but no draft exists yet, so the first save creates the draft. Each
 * condition, validator and post-function is matched to a plug-in module by its class.name argument
 * and shown through that module's template. A descriptor is added or edited from the factory's
 * getDescriptorParams and then stored with Workflows.save.
 */
final class WorkflowPages {
    private static final String PATH = "/secure/admin/workflows/";
    private final Host host;
    private final Workflows workflows;

    WorkflowPages(Host host, Workflows workflows) {
        this.host = host;
        this.workflows = workflows;
        host.web.page("/secure/admin/ListWorkflows.jspa", this::serve);
        host.web.page(PATH, this::serve);
    }

    private void serve(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!IssuePages.loggedIn(req, resp)) {
            return;
        }
        if (!host.users.hasPermission(GlobalPermissionKey.ADMINISTER, host.auth.getLoggedInUser())) {
            resp.sendRedirect(host.auth.getLoginUri(java.net.URI.create(host.baseUrl + path)).toString());
            return;
        }
        ServletActionContext.setRequest(req);
        try {
            if (path.equals("/secure/admin/ListWorkflows.jspa")) {
                list(req, resp);
            } else if (path.equals(PATH + "PublishDraftWorkflow.jspa") && "POST".equals(req.getMethod())) {
                // The draft replaces the workflow outright, with no backup copy of the old one;
                // Jira's publish dialog can keep a copy of the replaced workflow under another
                // name.
                workflows.publish(req.getParameter("workflowName"));
                resp.sendRedirect(Web.CONTEXT + "/secure/admin/ListWorkflows.jspa");
            } else {
                transitionPages(path, req, resp);
            }
        } finally {
            ServletActionContext.setRequest(null);
        }
    }

    private static String q(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        StringBuilder b = new StringBuilder("<table class=\"workflows\"><tr><th>Workflow</th><th>Draft</th></tr>");
        for (String name : workflows.names()) {
            String steps = Web.CONTEXT + PATH + "ViewWorkflowSteps.jspa?workflowName=" + q(name);
            boolean draft = workflows.descriptor(name, true) != null;
            b.append("<tr><td><a href=\"").append(steps).append("\">").append(Web.esc(name)).append("</a></td><td>")
                    .append(draft ? "<a href=\"" + steps + "&amp;draft=true\">draft</a> <form method=\"post\" action=\"" + Web.CONTEXT + PATH
                            + "PublishDraftWorkflow.jspa\"><input type=\"hidden\" name=\"workflowName\" value=\"" + Web.esc(name) + "\"><button>Publish draft</button></form>"
                            : "<a href=\"" + steps + "&amp;draft=true\">edit as draft</a>")
                    .append("</td></tr>");
        }
        Web.html(req, resp, "Workflows", b.append("</table>").toString());
    }

    private void transitionPages(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String name = req.getParameter("workflowName");
        boolean draft = "true".equals(req.getParameter("draft"));
        WorkflowDescriptor live = name == null ? null : workflows.descriptor(name, false);
        if (live == null) {
            resp.setStatus(404);
            Web.html(req, resp, "Workflow", "<p class=\"error\">No workflow '" + Web.esc(name) + "'.</p>");
            return;
        }
        WorkflowDescriptor d = draft && workflows.descriptor(name, true) != null ? workflows.descriptor(name, true) : live;
        String base = "workflowName=" + q(name) + (draft ? "&draft=true" : "");
        if (path.equals(PATH + "ViewWorkflowSteps.jspa")) {
            StringBuilder b = new StringBuilder("<table class=\"steps\"><tr><th>Step</th><th>Transitions</th></tr>");
            for (Object s : d.getSteps()) {
                StepDescriptor step = (StepDescriptor) s;
                b.append("<tr><td>").append(Web.esc(step.getName())).append(" (").append(step.getId()).append(")</td><td>");
                for (Object a : step.getActions()) {
                    ActionDescriptor action = (ActionDescriptor) a;
                    b.append("<a href=\"").append(Web.CONTEXT).append(PATH).append("ViewWorkflowTransition.jspa?").append(Web.esc(base)).append("&amp;workflowStep=")
                            .append(step.getId()).append("&amp;workflowTransition=").append(action.getId()).append("\">").append(Web.esc(action.getName()))
                            .append(" (").append(action.getId()).append(")</a> &rarr; ").append(action.getUnconditionalResult().getStep()).append("<br>");
                }
                b.append("</td></tr>");
            }
            Web.html(req, resp, name + (draft ? " (draft)" : ""), b.append("</table>").toString());
            return;
        }
        StepDescriptor step = req.getParameter("workflowStep") == null ? null : d.getStep(Integer.parseInt(req.getParameter("workflowStep")));
        ActionDescriptor action = step == null || req.getParameter("workflowTransition") == null ? null
                : step.getAction(Integer.parseInt(req.getParameter("workflowTransition")));
        if (action == null) {
            resp.setStatus(404);
            Web.html(req, resp, "Transition", "<p class=\"error\">Give workflowStep and workflowTransition of the workflow.</p>");
            return;
        }
        base += "&workflowStep=" + step.getId() + "&workflowTransition=" + action.getId();
        String view = Web.CONTEXT + PATH + "ViewWorkflowTransition.jspa?" + base;
        String[] kind = kind(req.getParameter("type"));
        if (path.equals(PATH + "ViewWorkflowTransition.jspa")) {
            StringBuilder b = new StringBuilder("<p>Step ").append(Web.esc(step.getName())).append(", transition ").append(Web.esc(action.getName())).append("</p>");
            for (String[] k : Workflows.KINDS) {
                b.append("<h3>").append(k[3]).append("</h3><ol class=\"").append(k[0]).append("s\">");
                List<AbstractDescriptor> list = descriptors(action, k[0]);
                for (int i = 0; i < list.size(); i++) {
                    String className = (String) args(list.get(i)).get("class.name");
                    LoadedPlugin.Module module = workflows.module(k, className);
                    b.append("<li>").append(module == null ? Web.esc(className) : render(module, "view", list.get(i)));
                    if (module != null && module.resource("edit-parameters") != null) {
                        b.append(" <a href=\"").append(Web.CONTEXT).append(PATH).append("EditWorkflowTransitionDescriptor.jspa?").append(Web.esc(base))
                                .append("&amp;type=").append(k[0]).append("&amp;count=").append(i).append("\">Edit</a>");
                    }
                    b.append("</li>");
                }
                b.append("</ol><p>Add: ");
                for (LoadedPlugin.Module m : host.modules(k[1])) {
                    b.append("<a href=\"").append(Web.CONTEXT).append(PATH).append("AddWorkflowTransitionDescriptor.jspa?").append(Web.esc(base)).append("&amp;type=")
                            .append(k[0]).append("&amp;pluginModuleKey=").append(q(m.completeKey())).append("\">").append(Web.esc(m.attr("name"))).append("</a> ");
                }
                b.append("</p>");
            }
            Web.html(req, resp, name + (draft ? " (draft)" : "") + ": " + action.getName(), b.toString());
        } else if (path.equals(PATH + "AddWorkflowTransitionDescriptor.jspa") && kind != null) {
            LoadedPlugin.Module module = null;
            for (LoadedPlugin.Module m : host.modules(kind[1])) {
                module = m.completeKey().equals(req.getParameter("pluginModuleKey")) ? m : module;
            }
            if (module == null) {
                resp.setStatus(404);
                Web.html(req, resp, "Add", "<p class=\"error\">No such workflow module.</p>");
            } else if ("POST".equals(req.getMethod())) {
                AbstractDescriptor added = kind[0].equals("function") ? new FunctionDescriptor() : kind[0].equals("condition") ? new ConditionDescriptor() : new ValidatorDescriptor();
                args(added).put("class.name", module.text(kind[2]));
                args(added).putAll(factory(module).getDescriptorParams(req.getParameterMap()));
                type(added);
                descriptors(action, kind[0]).add(added);
                if (kind[0].equals("condition") && action.getRestriction() == null) {
                    ConditionsDescriptor conditions = new ConditionsDescriptor();
                    conditions.setType("AND");
                    conditions.setConditions(new ArrayList(Collections.singletonList(added)));
                    RestrictionDescriptor restriction = new RestrictionDescriptor();
                    restriction.getConditions().add(conditions);
                    action.setRestriction(restriction);
                }
                workflows.save(name, draft, d);
                resp.sendRedirect(view);
            } else {
                form(req, resp, "Add " + module.attr("name"), module, "input-parameters", null);
            }
        } else if (path.equals(PATH + "EditWorkflowTransitionDescriptor.jspa") && kind != null) {
            List<AbstractDescriptor> list = descriptors(action, kind[0]);
            int count = Integer.parseInt(req.getParameter("count"));
            LoadedPlugin.Module module = count < list.size() ? workflows.module(kind, (String) args(list.get(count)).get("class.name")) : null;
            if (module == null) {
                resp.setStatus(404);
                Web.html(req, resp, "Edit", "<p class=\"error\">No such workflow module on the transition.</p>");
            } else if ("POST".equals(req.getMethod())) {
                Map params = factory(module).getDescriptorParams(req.getParameterMap());
                args(list.get(count)).keySet().retainAll(Collections.singleton("class.name"));
                args(list.get(count)).putAll(params);
                workflows.save(name, draft, d);
                resp.sendRedirect(view);
            } else {
                form(req, resp, "Edit " + module.attr("name"), module, "edit-parameters", list.get(count));
            }
        } else {
            resp.sendError(404);
        }
    }

    private static String[] kind(String type) {
        for (String[] k : Workflows.KINDS) {
            if (k[0].equals(type)) {
                return k;
            }
        }
        return null;
    }

    private static WorkflowPluginFactory factory(LoadedPlugin.Module module) {
        return (WorkflowPluginFactory) module.instance("class");
    }

    /** The module's template rendered with the velocity parameters its factory gives for that resource. */
    private String render(LoadedPlugin.Module module, String resource, AbstractDescriptor descriptor) {
        try {
            if (module.resource(resource) == null) {
                return Web.esc(module.attr("name"));
            }
            return IssuePages.render(module.plugin, module.resource(resource), factory(module).getVelocityParams(resource, descriptor));
        } catch (Exception | LinkageError e) {
            return "<span class=\"error\">" + Web.esc(module.attr("name")) + ": " + Web.esc(e) + "</span>";
        }
    }

    private void form(HttpServletRequest req, HttpServletResponse resp, String title, LoadedPlugin.Module module, String resource, AbstractDescriptor d) throws Exception {
        StringBuilder hidden = new StringBuilder();
        for (String p : new String[] {"workflowName", "draft", "workflowStep", "workflowTransition", "type", "pluginModuleKey", "count"}) {
            if (req.getParameter(p) != null) {
                hidden.append("<input type=\"hidden\" name=\"").append(p).append("\" value=\"").append(Web.esc(req.getParameter(p))).append("\">");
            }
        }
        Web.html(req, resp, title, "<form method=\"post\">" + hidden + render(module, resource, d) + "<p><button type=\"submit\">Save</button></p></form>");
    }

    private static List descriptors(ActionDescriptor action, String type) {
        if (type.equals("function")) {
            return action.getUnconditionalResult().getPostFunctions();
        }
        if (type.equals("validator")) {
            return action.getValidators();
        }
        RestrictionDescriptor restriction = action.getRestriction();
        return restriction == null || restriction.getConditionsDescriptor() == null ? new ArrayList() : restriction.getConditionsDescriptor().getConditions();
    }

    private static Map args(AbstractDescriptor d) {
        return d instanceof FunctionDescriptor ? ((FunctionDescriptor) d).getArgs()
                : d instanceof ConditionDescriptor ? ((ConditionDescriptor) d).getArgs() : ((ValidatorDescriptor) d).getArgs();
    }

    private static void type(AbstractDescriptor d) {
        if (d instanceof FunctionDescriptor) {
            ((FunctionDescriptor) d).setType("class");
        } else if (d instanceof ConditionDescriptor) {
            ((ConditionDescriptor) d).setType("class");
        } else {
            ((ValidatorDescriptor) d).setType("class");
        }
    }
}
