/*
 * Serves the admin page for approval settings. A GET renders a template from the first stored
 * approval-settings row, the number of pending approval events and the single-line text fields
 * offered as instance fields. A POST writes the submitted form values into the stored rows,
 * creating one if none exists, and then answers with the same page by calling doGet. Both handlers
 * first require a logged-in system administrator and otherwise answer 401 with no body. The
 * license check uses the plugin key held by ConfigServlet, so both settings pages report the same
 * license state.
 */
package com.renradex.jira.plugins.im.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.ao.ApprovalSettings;
import com.renradex.jira.plugins.im.api.ApprovalService;
import com.renradex.jira.plugins.im.api.IMFilterSubscriptionService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.entity.ApprovalEventsEntity;
import com.renradex.jira.plugins.im.entity.ApprovalSettingEntity;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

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

public class ApprovalConfig extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ApprovalConfig.class);

    @ComponentImport("salUserManager") private final UserManager salUserManager;
    @ComponentImport("templateRenderer") private final TemplateRenderer templateRenderer;
    @ComponentImport private final LoginUriProvider loginUriProvider;
    @ComponentImport I18nResolver i18nResolver;
    @ComponentImport EventTypeManager eventTypeManager;
    @ComponentImport ProjectService projectService;
    @ComponentImport WebSudoManager webSudoManager;
    @ComponentImport CustomFieldManager customFieldManager;
    @ComponentImport private final ActiveObjects ao;
    @ComponentImport RenradexLicenseService renradexLicenseService;
    IMNotificationService imNotificationService;
    IMFilterSubscriptionService imFilterSubscriptionService;
    ApprovalService approvalService;


    /**
     * All thirteen dependencies arrive by injection and are only stored here. Nothing is called,
     * so the servlet keeps no state besides these references.
     */
    @Inject
    public ApprovalConfig(UserManager salUserManager, TemplateRenderer templateRenderer, LoginUriProvider loginUriProvider,
                          I18nResolver i18nResolver, ActiveObjects ao, RenradexLicenseService renradexLicenseService,
                          EventTypeManager eventTypeManager,
                          IMNotificationService imNotificationService,
                          IMFilterSubscriptionService imFilterSubscriptionService,
                          ProjectService projectService,
                          WebSudoManager webSudoManager, CustomFieldManager customFieldManager, ApprovalService approvalService) {
        this.salUserManager = salUserManager;
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.i18nResolver = i18nResolver;
        this.ao=ao;
        this.renradexLicenseService=renradexLicenseService;
        this.eventTypeManager=eventTypeManager;
        this.imNotificationService=imNotificationService;
        this.imFilterSubscriptionService=imFilterSubscriptionService;
        this.projectService=projectService;
        this.webSudoManager=webSudoManager;
        this.customFieldManager=customFieldManager;
        this.approvalService=approvalService;

    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
//                checking login status
        try {
            // SAL returns a null remote user for an anonymous request. The exception that follows
            // is caught below and treated like a non-admin, so anonymous callers also get the bare
            // 401.
            UserKey userKey = salUserManager.getRemoteUser(request).getUserKey();
            if (userKey == null || !salUserManager.isSystemAdmin(userKey)) {
                log.debug("need log in");
                response.setStatus(401);
                return;
            };
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(401);
            return;
        }

        Map<String, Object> context = new HashMap<>();

        // A non-null result means the license check failed. Only its "message" entry goes to the
        // template under "license", and the page still renders.
        Map<String, String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
        if(licenseError!=null){
            context.put("license",licenseError.get("message"));
        };

        try {
            // Only row 0 is read. With no row stored, the indexing throws, the outer catch logs
            // it, and the page renders without "approvalSettings" and "jiraUser", which leaves the
            // form empty.
            ApprovalSettings approvalSetting=ao.find(ApprovalSettings.class)[0];
            // This fixed placeholder name is shown when the stored field id does not resolve. Any
            // failure in the lookup below, such as calling getFieldName on a null field, is
            // swallowed and leaves the placeholder in place.
            String instanceFieldName="无效字段";
            try {
                CustomField jiraField = customFieldManager.getCustomFieldObject(approvalSetting.getInstanceField());
                instanceFieldName = jiraField.getFieldName();
            } catch (Exception e){

            }

            ApprovalSettingEntity settingEntity=new ApprovalSettingEntity();
            settingEntity.setInstanceField(approvalSetting.getInstanceField());
            settingEntity.setInstanceFieldName(instanceFieldName);
            settingEntity.setToken(approvalSetting.getToken());
            settingEntity.setEncrypt(approvalSetting.getEncrypt());
            settingEntity.setDefaultIMUserId(approvalSetting.getDefaultIMUserId());
            settingEntity.setDefaultJiraUser(approvalSetting.getDefaultJiraUser());

            // This is the select-option shape for the default Jira user. "id" is the stored
            // username. "text" is added only when the user is found, and reads display name plus
            // username, e.g. display name "Admin" and username "admin" give "Admin(admin)".
            Map<String, String> usersMap=new HashMap<>();
            usersMap.put("id",approvalSetting.getDefaultJiraUser());

            String username=settingEntity.getDefaultJiraUser();
            ApplicationUser jiraUserObject=imNotificationService.getUserByName(username);
            if (jiraUserObject!=null){
              usersMap.put("text", jiraUserObject.getDisplayName()+"("+username+")");
            };

            context.put("jiraUser",usersMap);
            context.put("approvalSettings",settingEntity);

        }catch (Exception e){
            log.error("FAILED TO READ APPROVAL SETTING");
            log.error(e.getMessage());
            e.printStackTrace();
        };


        // A null list from the service is shown as zero pending events, so the template always
        // finds a number under "pendingEvents".
        List<ApprovalEventsEntity> pendingApprovalEventsEntities=approvalService.getApprovalEvents("pending",null);

        if(pendingApprovalEventsEntities!=null){
            context.put("pendingEvents",pendingApprovalEventsEntities.size());
        }else{
            context.put("pendingEvents",0);
        };
        // The base URL is read again on every request, so a change to the setting shows on the
        // next page load.
        String baseUrl = ComponentAccessor.getApplicationProperties()
                .getString("jira.baseurl");
        context.put("baseUrl",baseUrl);



        // These are the candidate fields for the instance-field dropdown. They are listed even
        // when reading the settings row failed.
        List<CustomField> allInstanceFields=imNotificationService.getSingleLineTextFields();

        context.put("allInstanceFields",allInstanceFields);

        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();

        // The template gets only the keys filled above. Keys skipped because of an earlier failure
        // are simply absent.
        templateRenderer.render("templates/config/approvalSettings.vm", context, out);
    }

    /**
     * The five form parameters overwrite the stored settings unchecked. A parameter missing from
     * the request gives null, and that null is passed to the setter as is.
     */
    @Transactional
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
//                checking login status
        try {
            UserKey userKey = salUserManager.getRemoteUser(request).getUserKey();
            if (userKey == null || !salUserManager.isSystemAdmin(userKey)) {
                log.debug("need log in");
                response.setStatus(401);
                return;
            };
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(401);
            return;
        };

        JsonObject responseNode=new JsonObject();


        final String token=request.getParameter("approval-callback-token");
        final String encrypt=request.getParameter("approval-callback-encrypt");
        final String instanceField=request.getParameter("approval-instance-field");
        final String imUserid=request.getParameter("approval-user");
        final String jiraUser=request.getParameter("jira-trigger-user");

        // With no row, one is created inside an explicit transaction. When rows exist, every row,
        // not only the first, gets the same values, so doGet's read of row 0 shows the new values
        // even if duplicates are stored.
        final ApprovalSettings[] approvalSettings=ao.find(ApprovalSettings.class);


        if (approvalSettings==null || approvalSettings.length==0 ){
            try {
                // If creating the row fails, the reply is a JSON object with status 500 and the
                // exception message, and it returns before doGet runs.
                ao.executeInTransaction(new TransactionCallback<ApprovalSettings>() {
                    @Override
                    public ApprovalSettings doInTransaction() {
                        ApprovalSettings setting= ao.create(ApprovalSettings.class);

                        setting.setToken(token);
                        setting.setEncrypt(encrypt);
                        setting.setInstanceField(instanceField);
                        setting.setDefaultIMUserId(imUserid);
                        setting.setDefaultJiraUser(jiraUser);

                        setting.save();
                        return setting;
                    }
                });
            } catch (Exception e) {
                log.error("FAILED TO ADD APPROVAL SETTING");
                log.error(e.getMessage());
                responseNode.addProperty("status", 500);
                responseNode.addProperty("message", e.getMessage());
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.getWriter().print(responseNode);
                return;
            }
        }else{
            // Each existing row is updated and saved on its own through save(), not inside
            // executeInTransaction.
            for (ApprovalSettings fas: approvalSettings) {
                fas.setToken(token);
                fas.setEncrypt(encrypt);
                fas.setInstanceField(instanceField);
                fas.setDefaultIMUserId(imUserid);
                fas.setDefaultJiraUser(jiraUser);
                fas.save();
            }
        };


        // The reply is the HTML settings page showing the saved values, not JSON (only a failed
        // first save answers its JSON error above).
        this.doGet(request, response);
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the address the user requested, including the query string, as the return address
     * redirectToLogin hands to the login provider. For example, URL ".../servlet/approval" with
     * query "tab=1" gives ".../servlet/approval?tab=1". An absent query string adds no "?".
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }


}
