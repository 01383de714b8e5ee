/*
 * Manages per-project IM notification switches for a Jira plugin: a project counts as enabled
 * exactly when an IMProject row with its PID exists, so enabling creates that row and disabling
 * deletes it. The first IMAgent row supplies the global state (its enabled and enabled-by-project
 * flags) and the IM type label used in localized messages. getNotificationProjects filters Jira
 * projects by name and switch state, then pages them. For each project on the page it builds a
 * JSON entry with an avatar link, the lead and a toggle, and the toggle is disabled unless
 * hasProjectAdminPermission passes for the current user. Results come back as JsonObject envelopes
 * with a numeric status of 200 or 500 and a message.
 */
package com.renradex.jira.plugins.im.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.ao.IMProject;
import com.renradex.jira.plugins.im.api.IMProjectNotificationService;
import com.renradex.jira.plugins.im.entity.IMProjectEntity;
import com.renradex.jira.plugins.im.entity.IMUserEntity;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named ("iMProjectNotificationService")
@ExportAsService ({IMProjectNotificationService.class})
public class IMProjectNotificationServiceImpl implements IMProjectNotificationService {

    // Read once when the instance is built and prefixed to the project avatar links so they are
    // absolute.
    private final String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");


    Logger log = LoggerFactory.getLogger(IMProjectNotificationServiceImpl.class);

    // Host services, all assigned by the injected constructor below.
    @ComponentImport ProjectManager projectManager;
    @ComponentImport ActiveObjects ao;
    @ComponentImport I18nResolver i18n;
    @ComponentImport AvatarService avatarService;
    @ComponentImport PermissionManager permissionManager;
    @ComponentImport GlobalPermissionManager globalPermissionManager;

    @Inject
    IMProjectNotificationServiceImpl(ActiveObjects ao, ProjectManager projectManager, I18nResolver i18n, AvatarService avatarService, PermissionManager permissionManager, GlobalPermissionManager globalPermissionManager){
        this.ao = ao;
        this.projectManager = projectManager;
        this.i18n = i18n;
        this.avatarService = avatarService;
        this.permissionManager = permissionManager;
        this.globalPermissionManager = globalPermissionManager;
    }

    // Returns status 500 when Jira has no project with this id. If a row already exists it answers
    // 200 with the enabled message without writing, so repeated calls never create duplicates.
    // Otherwise the row is created and saved inside a transaction, and any exception from that
    // transaction becomes status 500 carrying the exception message.
    @Override
    public JsonObject EnableProject(Long pid){

        JsonObject response = new JsonObject();
        // Looked up first so every message can name the IM type; it is an empty string when no
        // agent row exists.
        String imtype = getImtype();
        Project project = projectManager.getProjectObj(pid);
        if (project == null) {
            response.addProperty("status", 500);
            response.addProperty("message", "Invalid project id " + pid);
            return response;
        }
        final IMProject[] imProjects = ao.find(IMProject.class, Query.select().where("PID = ?", pid));
        if (imProjects.length > 0 ){
            response.addProperty("status", 200);
            response.addProperty("message", i18n.getText("com.renradex.jira.plugins.im.notification.for.project.enabled", imtype));
            return response;
        };
        try {
            ao.executeInTransaction(new TransactionCallback<IMProject>() {
                @Override
                public IMProject doInTransaction() {
                    IMProject im_project = ao.create(IMProject.class);
                    im_project.setPid(pid);
                    im_project.save();
                    return im_project;
                }
            });
            response.addProperty("status", 200);
            response.addProperty("message", i18n.getText("com.renradex.jira.plugins.im.notification.for.project.enabled", imtype));
        } catch (Exception e) {
            log.error(e.getMessage());
            response.addProperty("status", 500);
            response.addProperty("message", e.getMessage());
            e.printStackTrace();
        }
        return response;
    }

    // Deletes every IMProject row for the PID in one SQL statement. A project with no rows still
    // gets status 200, so disabling twice is harmless. Failures turn into status 500 with the
    // exception message.
    @Override
    public JsonObject DisableProject(Long pid){
        JsonObject response = new JsonObject();
        String imtype = getImtype();
        try {
            ao.deleteWithSQL(IMProject.class, "PID = ?" , pid);
            log.debug("The notification function of project " + pid + " has been activated");
            response.addProperty("status", 200);
            response.addProperty("message", i18n.getText("com.renradex.jira.plugins.im.notification.for.project.disabled", imtype));
        } catch (Exception e) {
            response.addProperty("status", 500);
            response.addProperty("message", e.getMessage());
            log.error(e.getMessage());
            e.printStackTrace();
        }
        return response;
    }

    // Gives the string "checked" when at least one row exists for the project and an empty string
    // otherwise.
    @Override
    public String getProjectNotificationToggle(Long pid){
        final IMProject[] imProject = ao.find(IMProject.class, Query.select().where("PID = ?", pid));
        if (imProject.length > 0 ){
            return "checked";
        }
        return "";
    }

    // True only if an agent row exists and both its enabled and enabled-by-project flags are true;
    // with no agent row it returns false.
    @Override
    public Boolean getProjectNotificationCondition(){
        final IMAgent[] imAgents = ao.find(IMAgent.class);
        if (imAgents.length == 0) return false;
        final Boolean agent_enabled = imAgents[0].getEnabled();
        final Boolean project_enabled = imAgents[0].getEnabledByProject();
        if (agent_enabled && project_enabled ){
            return true;
        }
        return false;
    }


    // With both agent flags true, the disabled and message fields are empty strings. Otherwise the
    // disabled field is "disabled" and the localized explanation is filled in. That also happens
    // when no agent row exists, because indexing the empty array throws inside the try.
    @Override
    public JsonObject getProjectNotificationEnabled(){
        JsonObject projectNotificationEnabled  = new JsonObject();
        String imtype = getImtype();
        try {
            final IMAgent[] imAgents = ao.find(IMAgent.class);
            final Boolean agent_enabled = imAgents[0].getEnabled();
            final Boolean project_enabled = imAgents[0].getEnabledByProject();
            if (agent_enabled && project_enabled ){
                projectNotificationEnabled.addProperty("disabled", "");
                projectNotificationEnabled.addProperty("message", "");
            } else {
                projectNotificationEnabled.addProperty("disabled", "disabled");
                projectNotificationEnabled.addProperty("message", i18n.getText("com.renradex.jira.plugins.im.admin.disabled.for.project", imtype));
            }
        }catch (Exception e){
            projectNotificationEnabled.addProperty("disabled", "disabled");
            projectNotificationEnabled.addProperty("message", i18n.getText("com.renradex.jira.plugins.im.admin.disabled.for.project", imtype));
        }
        return projectNotificationEnabled;
    }

    // Builds the i18n key from the first agent's type, e.g. type wechat gives
    // com.renradex.jira.plugins.im.type.wechat.label. When no agent row exists, the array access
    // throws inside the try and the method falls back to an empty string.
    @Override
    public String getImtype(){
        final IMAgent[] imAgents = ao.find(IMAgent.class);
        try{
            return i18n.getText("com.renradex.jira.plugins.im.type." + imAgents[0].getType() + ".label");
        } catch (Exception e) {
        }
        return "";
    }

    // Pages start at 1. All projects are filtered first and only the requested slice is turned
    // into entities, so total reflects the whole filtered list rather than the page.
    @Override
    public JsonObject getNotificationProjects(Integer page , Integer perPage , String text , String status){

        final Gson gson =  new Gson();
        final JsonObject results = new JsonObject();
        final JsonObject response = new JsonObject();
        final JsonArray notificationProjects = new JsonArray();

        List<Project> filteredProjects = new ArrayList<>();
        for (Project project: projectManager.getProjects()) {
            // Case-insensitive substring match on the project name; an empty text keeps every
            // project.
            if (!project.getName().toLowerCase().contains(text.toLowerCase()) && text.length() != 0) {
                continue;
            }
            final IMProject[] imProjects = ao.find(IMProject.class, Query.select().where("PID = ?", project.getId()));
            // "enabled" keeps projects that have a row, "disabled" keeps those without one, and
            // any other status keeps all of them.
            switch (status) {
                case "enabled" : {
                    if (imProjects.length > 0) {
                        filteredProjects.add(project);
                    }
                    break;
                }
                case "disabled" : {
                    if (imProjects.length == 0) {
                        filteredProjects.add(project);
                    }
                    break;
                }
                default: {
                    filteredProjects.add(project);
                }
            }
        }
        Integer totalSize = filteredProjects.size();
        log.debug("ALL PROJECTS RESULTS TOTAL SIZE IS {}", totalSize);

        // Example: page 2 with perPage 10 gives startAt 10 and endAt 20; with 15 matches endAt is
        // clipped to 15, so items 10 to 14 are returned. A page past the end yields an empty list
        // because startAt is not below endAt.
        Integer startAt = page * perPage - perPage;
        Integer endAt = page * perPage;
        if (endAt > totalSize) {
            endAt = totalSize;
        }

        for (int p = startAt; p < endAt; p ++) {
            Project project = filteredProjects.get(p);
            IMProjectEntity imProjectEntity = new IMProjectEntity();
            imProjectEntity.setKey(project.getKey());
            imProjectEntity.setName(project.getName());
            // Points at Jira's project avatar servlet at extra-small size, using this project's id
            // and avatar id.
            String avatarLink = baseUrl + "/secure/projectavatar?size=xsmall&pid=" + project.getId()  + "&avatarId=" + project.getAvatar().getId();
            imProjectEntity.setAvatar(avatarLink);
            // Project Lead
            ApplicationUser projectLead = project.getProjectLead();
            IMUserEntity imUserEntity = new IMUserEntity();
            // A lead whose account is gone leaves the lead empty.
            if (projectLead != null) {
                imUserEntity.setUsername(projectLead.getName());
                imUserEntity.setDisplayName(projectLead.getDisplayName());
                String avatar = avatarService.getAvatarUrlNoPermCheck(projectLead, Avatar.Size.SMALL).toString();
                imUserEntity.setAvatar(avatar);
            }
            imProjectEntity.setLead(imUserEntity);
            // project admin permission
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

            // Checked per project for the logged-in user; without admin rights the toggle is
            // rendered disabled with a localized reason.
            Boolean hasProjectAdminPermission = hasProjectAdminPermission(project.getKey(), currentUser);
            if (hasProjectAdminPermission){
                imProjectEntity.setToggleDisabled("");
            } else {
                imProjectEntity.setToggleDisabled("disabled");
                imProjectEntity.setToggleDisabledMessage(
                        i18n.getText("com.renradex.jira.plugins.im.message.do.not.have.project.admin.permission"));
            }
            // check notification status
            final IMProject[] imProjects = ao.find(IMProject.class , Query.select().where("PID = ?" , project.getId()));
            // Reflects the stored switch state, independent of the status filter applied earlier.
            if (imProjects.length > 0 ){
                imProjectEntity.setChecked("checked");
            } else {
                imProjectEntity.setChecked("");
            }
            notificationProjects.add(gson.toJsonTree(imProjectEntity));
        }

        results.addProperty("total", totalSize);
        // The filtered total is passed as the message argument, so the label shows the full count,
        // not the page size.
        results.addProperty("totalMessage", i18n.getText("com.renradex.concept.total.count", totalSize));
        results.add("projects", notificationProjects);
        response.addProperty("status", 200);
        response.add("data", results);
        return response;
    }

    // System and Jira administrators pass before the project is looked up; everyone else needs the
    // Administer Projects permission on that project. Any exception leaves the result false.
    @Override
    public Boolean hasProjectAdminPermission(String projectKey, ApplicationUser user){
        Boolean hasProjectAdminPermission = false;
        try{
            Boolean isSysadmin = globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
            Boolean isJiraadmin = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
            if (isSysadmin || isJiraadmin) return true;
            Project project = projectManager.getProjectObjByKey(projectKey);
            hasProjectAdminPermission = permissionManager.hasPermission(
                    ProjectPermissions.ADMINISTER_PROJECTS, project, user);
        } catch (Exception e) {
        }
        return hasProjectAdminPermission;
    }
}
