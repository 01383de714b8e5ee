/*
 * Serves an admin page, open only to system administrators, for workflows listed by WorkflowUtils.
 * GET renders the Velocity template pap-workflows.vm with that list and the Jira base URL. POST
 * reads the "workflow" request parameter, loads its PAPWorkflow detail and writes it back as JSON.
 * Both handlers check rights first. A caller who is not logged in, is not a system admin, or whose
 * check throws is redirected to the login page, which is given the current URL so it can return
 * there.
 */
package com.renradex.jira.plugin.ut.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.Gson;
import com.renradex.jira.plugin.ut.WorkflowUtils;
import com.renradex.jira.plugin.ut.entity.PAPWorkflow;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PAPWorkflows extends HttpServlet {
    private final static Logger log = LoggerFactory.getLogger(PAPWorkflows.class);

    /**
     * The SAL user manager, imported under its bean name; both handlers use it for the
     * system-admin test.
     */
    @ComponentImport("salUserManager")
    private final UserManager salUserManager;
    @ComponentImport("templateRenderer")
    private final TemplateRenderer templateRenderer;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    I18nResolver i18n;

    @Inject
    public PAPWorkflows(final TemplateRenderer templateRenderer, final LoginUriProvider loginUriProvider, final I18nResolver i18n, final UserManager salUserManager) {
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.i18n = i18n;
        this.salUserManager = salUserManager;
    }

    /**
     * Takes the user from Jira's authentication context rather than from the request. Any
     * exception while reading the user or checking rights is handled like a failed check and ends
     * in a login redirect.
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        ApplicationUser loggedInUser;
        try {
            loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            UserKey userKey = new UserKey(loggedInUser.getKey());
            if (loggedInUser == null || !salUserManager.isSystemAdmin(userKey)) {
                redirectToLogin(request, response);
                return;
            }
        } catch (Exception e) {
            redirectToLogin(request, response);
            return;
        }

        String baseUrl = ComponentAccessor.getApplicationProperties().getJiraBaseUrl();
        Map<String, Object> context = new HashMap<>();

        List<String> papWorkflows = WorkflowUtils.getPAPWorkflows();
        // The template reads the list under the exact key papWorklows, so the key and the template
        // must change together.
        context.put("papWorklows", papWorkflows);
        context.put("baseUrl",baseUrl);
        // The content type and charset are set before getWriter so that the writer encodes the
        // page as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        templateRenderer.render("template/admin/pap-workflows.vm", context, out);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        try {
            // Unlike doGet, the user is resolved from the request through SAL. Any exception on
            // this chain falls to the catch below and redirects to login.
            UserKey userKey = salUserManager.getRemoteUser(req).getUserKey();
            if (userKey == null || !salUserManager.isSystemAdmin(userKey)) {
                log.debug("need log in");
                redirectToLogin(req, response);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            redirectToLogin(req, response);
            return;
        }

        ComponentAccessor.getApplicationProperties().getJiraBaseUrl();

        String workflow = req.getParameter("workflow");
        PAPWorkflow workflowDetails = WorkflowUtils.getPAPWorkflowDetail(workflow);
        WorkflowUtils.getPAPProjects(workflow);

        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        Gson gson = new Gson();

        // toJsonTree builds a JsonElement whose string form is the JSON text, so print writes the
        // serialized workflow detail.
        out.print(gson.toJsonTree(workflowDetails));
        out.flush();
    }

    private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // The login URI carries the URL originally requested, so after logging in the user lands
        // back on this servlet.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request) {
        // getRequestURL holds the scheme, host and path but not the query, so the query is
        // appended after "?"; for example /plugins/servlet/x with query a=1 becomes
        // /plugins/servlet/x?a=1.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

}
