/*
 * Serves the plugin's REST endpoints for managing IM notifications: importing and editing each
 * user's IM identifiers, turning project notifications on and off, listing and sending filter
 * subscriptions, and storing approval templates, approval workflow mappings, approval events and
 * an approval cache. Handlers that import, delete, save, send or toggle, and the admin listings,
 * first resolve the caller from the injected servlet request and check their permission. They then
 * either delegate to one of the injected plugin services and return its JSON as text, or read and
 * write the approval tables directly through ActiveObjects. When the active IM type is feishu,
 * saving or deleting a template also switches the Feishu event subscription for that approval id.
 */
package com.renradex.jira.plugins.im.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.filter.FilterSubscriptionService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renradex.jira.plugins.im.ao.ApprovalCache;
import com.renradex.jira.plugins.im.ao.ApprovalEvents;
import com.renradex.jira.plugins.im.ao.ApprovalTemplate;
import com.renradex.jira.plugins.im.ao.ApprovalWorkflow;
import com.renradex.jira.plugins.im.api.ApprovalService;
import com.renradex.jira.plugins.im.api.IMFilterSubscriptionService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.api.IMProjectNotificationService;
import com.renradex.jira.plugins.im.api.IMUsersMappingService;
import com.renradex.jira.plugins.im.api.WorkflowService;
import com.renradex.jira.plugins.im.entity.ApprovalEventsEntity;
import com.renradex.jira.plugins.im.entity.ApprovalTemplateEntity;
import com.renradex.jira.plugins.im.entity.ApprovalWorkflowEntity;
import com.renradex.jira.plugins.im.entity.IMUserMappingEntity;
import com.renradex.jira.plugins.im.feishu.FeishuService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class IMNotificationRestful {

    Logger log = LoggerFactory.getLogger(IMNotificationRestful.class);
    /**
     * Read once, when this instance is built, from the application property jira.baseurl, so a
     * later change to that property is not seen by this instance.
     */
    public String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

    @ComponentImport
    UserManager userManager;
    @ComponentImport
    ProjectManager projectManager;
    @ComponentImport
    SearchRequestManager searchRequestManager;
    @ComponentImport
    FilterSubscriptionService filterSubscriptionService;
    @ComponentImport
    AvatarService avatarService;
    @ComponentImport
    GlobalPermissionManager globalPermissionManager;
    @ComponentImport
    PermissionManager permissionManager;
    @ComponentImport
    I18nResolver i18n;
    IMUsersMappingService imUsersMappingService;
    WorkflowService workflowService;
    IMProjectNotificationService imProjectNotificationService;
    IMFilterSubscriptionService imFilterSubscriptionService;
    IMNotificationService imNotificationService;
    FeishuService feishuService;
    ApprovalService approvalService;
    @ComponentImport
    ActiveObjects ao;
    /**
     * Injected by JAX-RS for each call; getRemoteUser on it gives the logged-in username that the
     * permission checks below start from.
     */
    @Context
    HttpServletRequest request;

    /**
     * Constructor injection: each argument is stored in the field of the same name, and none is
     * checked for null.
     */
    @Inject
    public IMNotificationRestful(UserManager userManager, SearchRequestManager searchRequestManager, IMUsersMappingService imUsersMappingService,
                                 WorkflowService workflowService, ProjectManager projectManager, IMProjectNotificationService imProjectNotificationService,
                                 I18nResolver i18n, IMFilterSubscriptionService imFilterSubscriptionService, FilterSubscriptionService filterSubscriptionService,
                                 AvatarService avatarService, IMNotificationService imNotificationService, GlobalPermissionManager globalPermissionManager,
                                 PermissionManager permissionManager, ActiveObjects ao, FeishuService feishuService, ApprovalService approvalService) {

        this.userManager = userManager;
        this.searchRequestManager = searchRequestManager;
        this.imUsersMappingService = imUsersMappingService;
        this.workflowService = workflowService;
        this.projectManager = projectManager;
        this.imProjectNotificationService = imProjectNotificationService;
        this.i18n = i18n;
        this.imFilterSubscriptionService = imFilterSubscriptionService;
        this.filterSubscriptionService = filterSubscriptionService;
        this.avatarService = avatarService;
        this.imNotificationService = imNotificationService;
        this.globalPermissionManager = globalPermissionManager;
        this.permissionManager = permissionManager;
        this.ao = ao;
        this.feishuService = feishuService;
        this.approvalService = approvalService;
    }

    /**
     * Bulk import of IM identifiers. The body is a JSON array of objects with a username and any
     * of mobile, dingtalk, wechat and feishu. The method runs in two passes: the first validates
     * every row and collects errors, and if there are any, nothing is written and the errors come
     * back with HTTP 500. Otherwise the second pass writes each non-empty field and returns one
     * message per write.
     */
    @POST
    @Path("/import")
    @Produces({"text/plain"})
    @Consumes({"application/json"})
    public Response importUserProperty(String jsonString) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        // Denial is reported as HTTP 200 with a JSON body whose status is 403, the same convention
        // the other admin-only endpoints in this class follow.
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to import user property");
            return Response.ok().entity(response.toString()).build();
        }
        // Parsing assumes the body is a JSON array; a malformed or non-array body throws from
        // here, and this method does not catch it.
        JsonArray jsonArray = new JsonParser().parse(jsonString).getAsJsonArray();
        // Starts at 500 and becomes 200 only once the write loop handles a row, so an empty array
        // reaches the response with status 500 and an empty body.
        Integer status = 500;
        String message = "";
        JsonArray errorMessages = new JsonArray();
        for (JsonElement jsonElement : jsonArray) {
            JsonObject property = jsonElement.getAsJsonObject();
            // One error object per row, shared by the checks below; a later failing check
            // overwrites its error key and adds the same object to the list again.
            JsonObject errorMessage = new JsonObject();
            if (property.get("username") == null) {
                errorMessage.add("data", property);
                errorMessage.addProperty("error", "missing username");
                errorMessages.add(errorMessage);
            }
            // With no username key, get returns null and getAsString throws; the catch only logs,
            // so that row keeps just the missing-username error.
            try {
                String username = property.get("username").getAsString();
                ApplicationUser user = userManager.getUserByName(username);
                if (user == null) {
                    errorMessage.add("data", property);
                    errorMessage.addProperty("error", "Invalid user " + username + ". ");
                    errorMessages.add(errorMessage);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            // Absent keys become empty strings, so the length test below treats missing and empty
            // alike. An explicit JSON null comes back from get as JsonNull, whose getAsString
            // throws outside any try.
            String mobile = (property.get("mobile") == null) ? "" : property.get("mobile").getAsString();
            String dingtalk = (property.get("dingtalk") == null) ? "" : property.get("dingtalk").getAsString();
            String wechat = (property.get("wechat") == null) ? "" : property.get("wechat").getAsString();
            String feishu = (property.get("feishu") == null) ? "" : property.get("feishu").getAsString();
            // A row passes only if at least one of the four fields is non-empty; for example,
            // {"username":"u","mobile":""} is rejected.
            if ((mobile.length() == 0) && (dingtalk.length() == 0) && (wechat.length() == 0) && feishu.length() == 0) {
                errorMessage.add("data", property);
                errorMessage.addProperty("error", "Provide at least one field from mobile, wechat, feishu or dingtalk");
                errorMessages.add(errorMessage);
            }
        }
        // A single bad row rejects the whole batch before any update runs, so a validation error
        // never leaves an import half-applied.
        if (errorMessages.size() > 0) {
            return Response.ok().status(500).type("application/json").entity(errorMessages.toString()).build();
        } else {
            JsonArray updateMessages = new JsonArray();
            // The second pass re-reads each row. Rows are known valid here, so the username is
            // present and resolved to a user during validation.
            for (JsonElement jsonElement : jsonArray) {
                JsonObject property = jsonElement.getAsJsonObject();
                String username = property.get("username").getAsString();
                ApplicationUser user = userManager.getUserByName(username);
                String mobile = (property.get("mobile") == null) ? "" : property.get("mobile").getAsString();
                String dingtalk = (property.get("dingtalk") == null) ? "" : property.get("dingtalk").getAsString();
                String wechat = (property.get("wechat") == null) ? "" : property.get("wechat").getAsString();
                String feishu = (property.get("feishu") == null) ? "" : property.get("feishu").getAsString();

                // Each non-empty field triggers its own update and its own message, written in the
                // order mobile, wechat, dingtalk, feishu. For example, a row with mobile and
                // feishu set yields two entries.
                if (!mobile.isEmpty()) {
                    Boolean result = imUsersMappingService.updateImUserIdForJiraUser(user, "mobile", mobile);
                    JsonObject updateMessage = new JsonObject();
                    // A false result from the mapping service becomes an error entry but does not
                    // stop later fields or rows, and the overall status still ends at 200.
                    if (result) {
                        updateMessage.addProperty("success", "User " + username + "'s 'mobile' property has been updated to " + mobile);
                    } else {
                        updateMessage.addProperty("error", "Failed to update 'mobile' property for user " + username);
                    }
                    updateMessages.add(updateMessage);
                }

                if (!wechat.isEmpty()) {
                    Boolean result = imUsersMappingService.updateImUserIdForJiraUser(user, "wechat", wechat);
                    JsonObject updateMessage = new JsonObject();
                    if (result) {
                        updateMessage.addProperty("success", "User " + username + "'s 'wechat' property has been updated to " + wechat);
                    } else {
                        updateMessage.addProperty("error", "Failed to update 'wechat' property for user " + username);
                    }
                    updateMessages.add(updateMessage);
                }

                if (!dingtalk.isEmpty()) {
                    Boolean result = imUsersMappingService.updateImUserIdForJiraUser(user, "dingtalk", dingtalk);
                    JsonObject updateMessage = new JsonObject();
                    if (result) {
                        updateMessage.addProperty("success", "User " + username + "'s 'dingtalk' property has been updated to " + dingtalk);
                    } else {
                        updateMessage.addProperty("error", "Failed to update 'dingtalk' property for user " + username);
                    }
                    updateMessages.add(updateMessage);
                }
                if (!feishu.isEmpty()) {
                    Boolean result = imUsersMappingService.updateImUserIdForJiraUser(user, "feishu", feishu);
                    JsonObject updateMessage = new JsonObject();
                    if (result) {
                        updateMessage.addProperty("success", "User " + username + "'s 'feishu' property has been updated to " + feishu);
                    } else {
                        updateMessage.addProperty("error", "Failed to update 'feishu' property for user " + username);
                    }
                    updateMessages.add(updateMessage);
                }
                // Both values are rewritten on every row with the whole list so far, so after the
                // last row message holds every entry.
                status = 200;
                message = updateMessages.toString();
            }
            return Response.ok().status(status).type("application/json").entity(message).build();
        }
    }

    /**
     * Turns on notifications for the project named by the key query parameter. The caller must be
     * a project admin for that key, as decided by the project notification service rather than by
     * the global admin check. On success, the service's JSON result is returned as is.
     */
    @POST
    @Path("/enable/project")
    @Produces({"application/json"})
    public Response enableProjectNotification(@QueryParam("key") String pkey) {
        log.debug("enableProject({}) has been called", pkey);
        JsonObject response = new JsonObject();
        JsonObject result = new JsonObject();
        // A null or empty key skips straight to the 'pkey is null' reply, which carries status 500
        // in its body.
        if (pkey != null && !pkey.isEmpty()) {
            try {
                // If the key resolves to no project, getId throws and the catch turns that into a
                // body with status 500 and the exception message.
                Project project = projectManager.getProjectObjByKey(pkey);
                Long pid = project.getId();
                String remoteUser = request.getRemoteUser();
                ApplicationUser remoteUserObj = userManager.getUserByName(remoteUser);
                Boolean hasProjectAdminPermission = imProjectNotificationService.hasProjectAdminPermission(pkey, remoteUserObj);
                if (hasProjectAdminPermission) {
                    result = imProjectNotificationService.EnableProject(pid);
                    return Response.ok().entity(result.toString()).build();
                } else {
                    result.addProperty("status", 403);
                    result.addProperty("message", i18n.getText("com.renradex.jira.plugins.im.message.do.not.have.project.admin.permission"));
                    return Response.ok().entity(result.toString()).build();
                }
            } catch (Exception e) {
                log.error(e.getMessage());
                result.addProperty("status", 500);
                result.addProperty("message", e.getMessage());
                e.printStackTrace();
                return Response.ok().entity(result.toString()).build();
            }
        }
        result.addProperty("status", 500);
        result.addProperty("message", "pkey is null");
        return Response.ok().entity(result.toString()).build();
    }

    /**
     * Admin-only. Asks the notification service to clean its IM agents and replies with a
     * plain-text confirmation rather than JSON.
     */
    @POST
    @Path("/reset")
    public Response resetIMAgent() {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to get users mapping");
            return Response.ok().entity(response.toString()).build();
        }
        imNotificationService.cleanIMAgents();
        return Response.ok().entity("IM Agents has been cleaned").build();
    }

    /**
     * Mirror of enableProjectNotification, with the same key check, project-admin check and error
     * replies, but it calls DisableProject. On success, the service's JSON replaces the local
     * response object.
     */
    @POST
    @Path("/disable/project")
    @Produces({"application/json"})
    public Response disableProjectNotification(@QueryParam("key") String pkey) {
        log.debug("enableProject({}) has been called", pkey);
        JsonObject response = new JsonObject();
        if (pkey != null && !pkey.isEmpty()) {
            String remoteUser = request.getRemoteUser();
            try {
                Project project = projectManager.getProjectObjByKey(pkey);
                Long pid = project.getId();
                ApplicationUser remoteUserObj = userManager.getUserByName(remoteUser);
                Boolean hasProjectAdminPermission = imProjectNotificationService.hasProjectAdminPermission(pkey, remoteUserObj);
                if (hasProjectAdminPermission) {
                    response = imProjectNotificationService.DisableProject(pid);
                    return Response.ok().entity(response.toString()).build();
                } else {
                    response.addProperty(("status"), 403);
                    response.addProperty(("message"), i18n.getText("com.renradex.jira.plugins.im.message.do.not.have.project.admin.permission"));
                    return Response.ok().entity(response.toString()).build();
                }

            } catch (Exception e) {
                log.error(e.getMessage());
                response.addProperty(("status"), 500);
                response.addProperty(("message"), e.getMessage());
                e.printStackTrace();
                return Response.ok().entity(response.toString()).build();
            }
        }
        response.addProperty(("status"), 500);
        response.addProperty(("message"), "pkey is null");
        return Response.ok().entity(response.toString()).build();
    }

    /**
     * Admin-only paged listing of filter subscriptions. Every query parameter goes to the
     * subscription service unchanged, including nulls for any the caller omits.
     */
    @GET
    @Path("/subscriptions")
    @Produces({"application/json"})
    public Response getSubscriptionList(@QueryParam("page") Integer page, @QueryParam("perPage") Integer perPage, @QueryParam("text") String text, @QueryParam("owner") String owner,
                                        @QueryParam("subscriber") String subscriber, @QueryParam("recipient") String recipient,
                                        @QueryParam("status") String status) {

        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to get subscription notification");
            return Response.ok().entity(response.toString()).build();
        }

        JsonObject subscriptions = imFilterSubscriptionService.getFilterSubscriptionPageLists(page, perPage, text, owner, subscriber, recipient, status);
        return Response.ok().entity(subscriptions.toString()).build();

    }

    /**
     * Admin-only. The id must parse as a long: a null or non-numeric id makes parseLong throw
     * NumberFormatException, which this method does not catch. toggle is passed to the service as
     * given.
     */
    @POST
    @Path("/subscription")
    @Produces({"application/json"})
    public Response changeSubscriptionStatus(@QueryParam("id") String id, @QueryParam("toggle") String toggle) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to enable/disable subscription notification");
            return Response.ok().entity(response.toString()).build();
        }
        Long subId = Long.parseLong(id);
        response = imFilterSubscriptionService.changeSubscriptionStatus(subId, toggle);
        return Response.ok().entity(response.toString()).build();
    }

    /**
     * Admin-only paged listing of projects with their notification state; paging and text or
     * status filtering are left to the project notification service.
     */
    @GET
    @Path("/projects")
    @Produces({"application/json"})
    public Response getProjects(@QueryParam("page") Integer page, @QueryParam("perPage") Integer perPage, @QueryParam("text") String text, @QueryParam("status") String status) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to get projects");
            return Response.ok().entity(response.toString()).build();
        }
        JsonObject notificationProjects = imProjectNotificationService.getNotificationProjects(page, perPage, text, status);
        return Response.ok().entity(notificationProjects.toString()).build();
    }

    /**
     * Admin-only manual send of one subscription by id. The service's result is returned
     * unchanged, but when its status field is 299 the message is also saved as an error log under
     * the 'subscription' category.
     */
    @POST
    @Path("/send/subscription")
    @Produces({"application/json"})
    public Response SendSubscription(@QueryParam("id") String id) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to send subscription notification");
            return Response.ok().entity(response.toString()).build();
        }
        JsonObject result = imFilterSubscriptionService.sendMessage(id);
        // If the result lacks status or message, the get or getAs call throws and the empty catch
        // skips the logging without changing the reply.
        try {
            if (result.get("status").getAsInt() == 299) {
                String errMsg = result.get("message").getAsString();
                imNotificationService.saveErrorLogs("subscription", errMsg);
            }
        } catch (Exception e) {
        }
        return Response.ok().entity(result.toString()).build();
    }

    /**
     * Admin-only paged listing of user-to-IM mappings; missingField is handed to the mapping
     * service together with the paging and text filter.
     */
    @GET
    @Path("/users")
    @Produces({"application/json"})
    public Response getUsers(@QueryParam("page") Integer page, @QueryParam("perPage") Integer perPage, @QueryParam("text") String text, @QueryParam("missingField") String missingField) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to get users mapping");
            return Response.ok().entity(response.toString()).build();
        }
        JsonObject result = imUsersMappingService.getUserMappings(page, perPage, text, missingField);
        return Response.ok().entity(result.toString()).build();
    }

    /**
     * Admin-only edit of one user. The body supplies a mobile and a userid: mobile is stored under
     * the key 'mobile', and userid is stored under whatever IM type getImType reports at call
     * time, for example 'feishu'.
     */
    @POST
    @Path("/userProperty")
    @Produces({"application/json"})
    public Response updateUserProperty(@QueryParam("page") Integer page, @QueryParam("username") String username, IMUserMappingEntity data) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to update user property");
            return Response.ok().entity(response.toString()).build();
        }
        Integer status = 200;
        String message = "";
        ApplicationUser user = userManager.getUserByName(username);
        // Missing values become empty strings and are still passed to the mapping service for both
        // keys.
        String mobile = (data.getMobile() == null) ? "" : data.getMobile();
        String userid = (data.getUserid() == null) ? "" : data.getUserid();
        String type = imNotificationService.getImType();
        try {
            // The boolean results of these updates are not examined; only an exception turns the
            // reply into status 500 with the exception message.
            imUsersMappingService.updateImUserIdForJiraUser(user, "mobile", mobile);
            imUsersMappingService.updateImUserIdForJiraUser(user, type, userid);
            status = 200;
            message = i18n.getText("com.renradex.jira.plugins.im.user.property.updated");
        } catch (Exception e) {
            status = 500;
            message = e.getMessage();
        }

        response.addProperty("status", status);
        response.addProperty("message", message);
        return Response.ok().entity(response.toString()).build();
    }

    /**
     * True when the named user holds either ADMINISTER or SYSTEM_ADMIN. Any exception from the
     * user lookup or the permission checks is swallowed and yields false, so a failure here denies
     * access rather than granting it.
     */
    private Boolean hasGlobalAdminPermission(String username) {
        try {
            ApplicationUser user = userManager.getUserByName(username);
            Boolean adminPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
            Boolean sysadminPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
            if (adminPermission || sysadminPermission) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Admin-only. Deletes every template row with the given APPROVAL_ID. Then, when the active IM
     * type is feishu, it calls subscribeApprovalEvent with false for that id. Replies with an
     * empty 200 body.
     */
    @DELETE
    @Path("/approval/template")
    @Produces({"application/json"})
    public Response deleteApprovalConfig(@QueryParam("approvalId") String approvalId) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to delete approval template");
            return Response.ok().entity(response.toString()).build();
        }
        ao.deleteWithSQL(ApprovalTemplate.class, "APPROVAL_ID = ?", approvalId);
        String imType = imNotificationService.getImType();
        if (imType.equals("feishu")) {
            feishuService.subscribeApprovalEvent(approvalId, false);
        }
        return Response.ok().build();
    }

    /**
     * Admin-only upsert of an approval template keyed by APPROVAL_ID. With no matching row, a new
     * one is created inside a transaction; otherwise every matching row gets the new template
     * text. The reply is the full list of templates as a JSON array.
     */
    @POST
    @Path("/approval/template")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response postApprovalConfig(ApprovalTemplateEntity approvalTemplate) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to save approval template");
            return Response.ok().entity(response.toString()).build();
        }
        int status = 200;
        // Copied into final locals so the anonymous TransactionCallback below can read them.
        final String approvalId = approvalTemplate.getId();
        final String template = approvalTemplate.getTemplate();
        Gson gson = new Gson();
        List<ApprovalTemplateEntity> allApprovalTemplates = new ArrayList<>();
        try {
            ApprovalTemplate[] approvalTemplates = ao.find(ApprovalTemplate.class, "APPROVAL_ID = ?", approvalId);
            if (approvalTemplates == null || approvalTemplates.length == 0) {
                ao.executeInTransaction(new TransactionCallback<ApprovalTemplate>() {
                    @Override
                    public ApprovalTemplate doInTransaction() {
                        ApprovalTemplate approvalTemplate = ao.create(ApprovalTemplate.class);
                        approvalTemplate.setApprovalId(approvalId);
                        approvalTemplate.setTemplate(template);
                        approvalTemplate.save();
                        return approvalTemplate;
                    }
                });

            } else {
                // Existing rows are saved one by one outside executeInTransaction, unlike the
                // create branch.
                for (ApprovalTemplate at : approvalTemplates) {
                    at.setTemplate(template);
                    at.save();
                }
            }
            // Reloaded after the write so the reply reflects the saved state; for feishu, the
            // event subscription for this approval id is then switched on.
            allApprovalTemplates = approvalService.getAllApprovalTemplates();
            String imType = imNotificationService.getImType();
            if (imType.equals("feishu")) {
                feishuService.subscribeApprovalEvent(approvalId, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            response.addProperty("error", e.getMessage());
        }
        return Response.status(status).entity(gson.toJson(allApprovalTemplates)).build();
    }

    /**
     * No permission check here. The refresh flag is passed through, whereas getApprovalDetails
     * always passes false.
     */
    @GET
    @Path("/approval/status")
    @Produces({"application/json"})
    public Response getApprovalStatus(@QueryParam("instance") String instance, @QueryParam("refresh") boolean refresh) {
        JsonObject response = approvalService.getApprovalInstanceDetails(instance, refresh);
        return Response.ok().entity(response.toString()).build();
    }

    /**
     * Lists single-line text custom fields as a JSON array of id and name pairs, in the order the
     * notification service returns them.
     */
    @GET
    @Path("/singleLineTextFields")
    @Produces({"application/json"})
    public Response getSingleLineTextFields(@QueryParam("instance") String instance) {
        List<CustomField> singleLineTextFields = imNotificationService.getSingleLineTextFields();
        JsonArray fields = new JsonArray();
        for (CustomField cf : singleLineTextFields) {
            JsonObject field = new JsonObject();
            field.addProperty("id", cf.getId());
            field.addProperty("name", cf.getName());
            fields.add(field);
        }
        Gson gson = new Gson();
        return Response.ok().entity(gson.toJson(fields)).build();
    }

    /**
     * Parameterless overload on the plural path: returns all approval templates as a JSON array
     * through Gson.
     */
    @GET
    @Path("/approval/templates")
    @Produces({"application/json"})
    public Response getApprovalTemplate() {
        List<ApprovalTemplateEntity> allApprovalTemplates = approvalService.getAllApprovalTemplates();
        Gson gson = new Gson();
        return Response.ok().entity(gson.toJson(allApprovalTemplates)).build();
    }

    /**
     * Returns the raw template text for one approval id, or an empty string when no row matches,
     * because indexing [0] on an empty result throws and the catch only logs.
     */
    @GET
    @Path("/approval/template")
    @Produces({"application/json"})
    public String getApprovalTemplate(@QueryParam("approvalId") String approvalId) {
        String template = "";
        try {
            ApprovalTemplate approvalsTemplate = ao.find(ApprovalTemplate.class,
                    Query.select().where("APPROVAL_ID = ?", approvalId))[0];
            template = approvalsTemplate.getTemplate();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return template;
    }

    /**
     * Hands the approval id to the approval service's form lookup and returns that JSON unchanged.
     */
    @GET
    @Path("/approval/form")
    @Produces({"application/json"})
    public Response getApprovalForm(@QueryParam("approvalId") String approvalId) {
        JsonObject response = approvalService.getApprovalForm(approvalId);
        return Response.ok().entity(response.toString()).build();
    }

    /**
     * Workflow statuses for a project id and issue type. A project value that is not a number, or
     * any service failure, is swallowed, and the reply is then an empty JSON array.
     */
    @GET
    @Path("/workflow/status")
    @Produces({"application/json"})
    public Response getWorkflowStatusByProjectAndIssueType(@QueryParam("project") String project,
                                                           @QueryParam("issuetype") String issueType) {
        List<Map<String, String>> status = new ArrayList<>();
        try {
            long projectId = Long.valueOf(project);
            status = workflowService.getWorkflowStatuses(projectId, issueType);
        } catch (Exception e) {

        }
        Gson gson = new Gson();
        return Response.ok().entity(gson.toJson(status)).build();
    }

    /**
     * Transitions available from a status, for a project id and issue type. As with the status
     * lookup, a non-numeric project or any failure yields an empty JSON array.
     */
    @GET
    @Path("/workflow/actions")
    @Produces({"application/json"})
    public Response getWorkflowActionsByStatus(@QueryParam("project") String project,
                                               @QueryParam("issuetype") String issueType,
                                               @QueryParam("status") String status) {
        List<Map<String, Object>> actions = new ArrayList<>();
        try {
            long projectId = Long.valueOf(project);
            actions = workflowService.getTransitionsByStatus(projectId, issueType, status);
        } catch (Exception e) {

        }
        Gson gson = new Gson();
        return Response.ok().entity(gson.toJson(actions)).build();
    }

    /**
     * Admin-only create or update of an approval workflow mapping. An id of 0 means a new row,
     * created inside a transaction. Any other id updates the first row with that ID if one exists
     * and otherwise changes nothing. The reply is the full workflow list.
     */
    @POST
    @Path("/approval/workflow")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response postApprovalWorkflow(ApprovalWorkflowEntity workflowEntity) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to save approval workflow");
            return Response.ok().entity(response.toString()).build();
        }
        int status = 200;
        int id = workflowEntity.getId();
        String project = workflowEntity.getProject();
        String issuetype = workflowEntity.getIssueType();
        String workflowStatus = workflowEntity.getStatus();
        int approved = workflowEntity.getApprovedTransitionId();
        int rejected = workflowEntity.getRejectedTransitionId();
        Gson gson = new Gson();
        List<ApprovalWorkflowEntity> allApprovalWorkflows = new ArrayList<>();
        if (id == 0) {
            try {
                ao.executeInTransaction(new TransactionCallback<ApprovalWorkflow>() {
                    @Override
                    public ApprovalWorkflow doInTransaction() {
                        ApprovalWorkflow approvalWorkflow = ao.create(ApprovalWorkflow.class);
                        approvalWorkflow.setProject(project);
                        approvalWorkflow.setIssueType(issuetype);
                        approvalWorkflow.setStatus(workflowStatus);
                        approvalWorkflow.setApprovedTransitionId(approved);
                        approvalWorkflow.setRejectedTransitionId(rejected);
                        approvalWorkflow.save();
                        return approvalWorkflow;
                    }
                });
                allApprovalWorkflows = approvalService.getAllApprovalWorkflows();
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                response.addProperty("error", e.getMessage());
            }
        } else {
            try {
                // The ID column name is quoted in the where clause; find returns an array, which
                // is empty when no row has that ID.
                ApprovalWorkflow[] approvalWorkflows = ao.find(ApprovalWorkflow.class, Query.select().where("\"ID\" = ?", id));
                if (approvalWorkflows.length > 0) {
                    approvalWorkflows[0].setProject(project);
                    approvalWorkflows[0].setIssueType(issuetype);
                    approvalWorkflows[0].setStatus(workflowStatus);
                    approvalWorkflows[0].setApprovedTransitionId(approved);
                    approvalWorkflows[0].setRejectedTransitionId(rejected);
                    approvalWorkflows[0].save();
                }
                allApprovalWorkflows = approvalService.getAllApprovalWorkflows();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        return Response.status(status).entity(gson.toJson(allApprovalWorkflows)).build();
    }

    /**
     * Returns every approval workflow mapping as a JSON array, with no permission check.
     */
    @GET
    @Path("/approval/workflows")
    @Produces({"application/json"})
    public Response getApprovalWorkflows() {
        List<ApprovalWorkflowEntity> allApprovalWorkflows = approvalService.getAllApprovalWorkflows();
        Gson gson = new Gson();
        return Response.ok().entity(gson.toJson(allApprovalWorkflows)).build();
    }

    /**
     * Second getUsers overload, on its own path. Searches users through the notification service
     * with a fixed 5 and 'enabled' as its second and third arguments, then reshapes them with
     * jiraUserForSelect. It uses the Jira JSON classes rather than Gson.
     */
    @GET
    @Path("/trigger-users")
    @Produces({"application/json"})
    public Response getUsers(@QueryParam("search") String search, @QueryParam("admin_only") Boolean adminOnly) {
        JSONArray users = imNotificationService.getUsers(search, 5, "enabled", adminOnly);
        JSONObject data = imNotificationService.jiraUserForSelect(users);
        return Response.ok().status(200).entity(data.toString()).build();
    }

    /**
     * Loads one workflow mapping by numeric id and returns it as JSON; the loop copies each
     * match's fields into a single entity. With no match or a non-numeric id, the reply is an
     * entity with default values.
     */
    @GET
    @Path("/approval/workflow")
    @Produces({"application/json"})
    public Response getApprovalWorkflow(@QueryParam("id") String id) {
        ApprovalWorkflowEntity approvalWorkflowEntity = new ApprovalWorkflowEntity();
        try {
            ApprovalWorkflow[] approvalWorkflows = ao.find(ApprovalWorkflow.class, "ID = ?", Integer.valueOf(id));
            for (ApprovalWorkflow workflow : approvalWorkflows) {
                approvalWorkflowEntity.setProject(workflow.getProject());
                // Default project name, kept by the inner catch when the stored project value is
                // not a number or no longer resolves to a project.
                String projectName = i18n.getText("com.renradex.concept.unknown");
                try {
                    Project projectObj = projectManager.getProjectObj(Long.valueOf(workflow.getProject()));
                    projectName = projectObj.getName();
                } catch (Exception e) {
                }
                approvalWorkflowEntity.setProjectName(projectName);
                approvalWorkflowEntity.setIssueType(workflow.getIssueType());
                approvalWorkflowEntity.setStatus(workflow.getStatus());
                approvalWorkflowEntity.setApprovedTransitionId(workflow.getApprovedTransitionId());
                approvalWorkflowEntity.setRejectedTransitionId(workflow.getRejectedTransitionId());
            }
        } catch (Exception e) {
        }
        Gson gson = new Gson();
        return Response.ok().entity(gson.toJson(approvalWorkflowEntity)).build();
    }

    /**
     * Admin-only delete by numeric ID. Integer.valueOf throws on a null or non-numeric id, and
     * nothing here catches it.
     */
    @DELETE
    @Path("/approval/workflow")
    @Produces({"application/json"})
    public Response deleteApprovalWorkflows(@QueryParam("id") String id) {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to delete approval workflow");
            return Response.ok().entity(response.toString()).build();
        }
        ao.deleteWithSQL(ApprovalWorkflow.class, "ID = ?", Integer.valueOf(id));
        return Response.ok().build();
    }

    /**
     * Admin-only. The condition ID > 0 matches every row with a positive ID, which clears the
     * approval events table.
     */
    @POST
    @Path("/approval/events/reset")
    @Produces({"application/json"})
    public Response deleteApprovalEvents() {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to remove approval events");
            return Response.ok().entity(response.toString()).build();
        }
        ao.deleteWithSQL(ApprovalEvents.class, "ID > 0");
        return Response.ok().entity("All approval events are removed").build();
    }

    /**
     * Pages approval events in memory: the service returns every event matching state and
     * instance, and the loop below keeps only the requested page.
     */
    @GET
    @Path("/approval/events")
    @Produces({"application/json"})
    public Response getApprovalEvents(@QueryParam("page") Integer page, @QueryParam("perPage") Integer perPage, @QueryParam("state") String state,
                                      @QueryParam("instance") String instance) {
        // Defaults when parameters are omitted: page 1, 25 per page, state 'all'.
        if (page == null) {
            page = 1;
        }
        if (perPage == null) {
            perPage = 25;
        }
        if (state == null) {
            state = "all";
        }
        Integer count = 0;
        List<ApprovalEventsEntity> eventsEntities = new ArrayList<>();
        List<ApprovalEventsEntity> approvalEventsEntities = approvalService.getApprovalEvents(state, instance);
        for (ApprovalEventsEntity entity : approvalEventsEntities) {
            // Skips the first page*perPage-perPage items and stops at page*perPage. For example,
            // with page 2 and perPage 25, counts 0 to 24 are skipped, 25 to 49 are added, and the
            // loop breaks at 50. A page of 0 or below hits the end check at once and returns
            // nothing.
            if (count < page * perPage - perPage) {
                count++;
                continue;
            } else if (count >= page * perPage) {
                break;
            }
            eventsEntities.add(entity);
            count++;
        }
        Gson gson = new Gson();
        JsonObject result = new JsonObject();
        // total is the full match count rather than the page size, so a client can work out how
        // many pages exist.
        result.addProperty("total", approvalEventsEntities.size());
        result.addProperty("page", page);
        result.addProperty("perPage", perPage);
        result.addProperty("state", state);
        result.add("events", gson.toJsonTree(eventsEntities));
        return Response.ok().entity(result.toString()).build();
    }

    /**
     * Same service call as getApprovalStatus, but with refresh fixed to false.
     */
    @GET
    @Path("/approval/details")
    @Produces({"application/json"})
    public Response getApprovalDetails(@QueryParam("instance") String instance) {
        JsonObject approvalInstance = approvalService.getApprovalInstanceDetails(instance, false);
        return Response.ok().entity(approvalInstance.toString()).build();
    }

    /**
     * Admin-only. The condition ID >= 0 matches every row with a non-negative ID, emptying the
     * approval cache table; replies with an empty 200 body.
     */
    @DELETE
    @Path("/approval/cache")
    @Produces({"application/json"})
    public Response deleteIssueApprovalData() {
        JsonObject response = new JsonObject();
        String remoteUser = request.getRemoteUser();
        if (!hasGlobalAdminPermission(remoteUser)) {
            response.addProperty("status", 403);
            response.addProperty("message", "You do not have permission to clear approval cache");
            return Response.ok().entity(response.toString()).build();
        }
        ao.deleteWithSQL(ApprovalCache.class, "ID >= 0");
        return Response.ok().build();
    }

    /**
     * Project picker: wraps the notification service's matches as
     * {"projects":[{id,key,name},...]}, with no permission check.
     */
    @GET
    @Path("/projects/picker")
    @Produces({"application/json"})
    public Response queryProjects(@QueryParam("query") String query) {
        JsonObject projects = new JsonObject();
        List<Project> jiraProjects = imNotificationService.queryProjects(query);
        JsonArray projectList = new JsonArray();
        for (Project prj : jiraProjects) {
            JsonObject project = new JsonObject();
            project.addProperty("id", prj.getId());
            project.addProperty("key", prj.getKey());
            project.addProperty("name", prj.getName());
            projectList.add(project);
        }
        projects.add("projects", projectList);
        return Response.ok().entity(projects.toString()).build();
    }

    /**
     * Looks up an IM user id for a mobile number through the approval service. When that returns
     * null, Gson's addProperty stores JsonNull, so the body becomes {"user_id":null}.
     */
    @GET
    @Path("/im/user")
    @Produces({"application/json"})
    public Response getIMUserByMobile(@QueryParam("mobile") String mobile) {
        String user_id = approvalService.getUserByMobile(mobile);
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user_id);
        return Response.ok().entity(json.toString()).build();
    }
}
