/*
 * Backs a Jira web action for a project's IM notification page. The project key arrives through
 * setProjectKey, and doExecute lets the view render only when the logged-in user holds the checked
 * permission on that project. The notification toggle, IM type and per-agent enabled state are
 * fetched from IMProjectNotificationService each time their getters run, not taken from the fields
 * the setters fill.
 */
package com.renradex.jira.plugins.im.action;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.api.IMProjectNotificationService;

import javax.inject.Inject;

public class ProjectIMNotificationAction extends JiraWebActionSupport {
    IMProjectNotificationService imProjectNotificationService;
    @ComponentImport
    ProjectManager projectManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    private String projectKey;
    private String notification_toggle;
    private String imtype;
    public JsonObject agent_enabled_by_project;

    @Inject
    public ProjectIMNotificationAction(IMProjectNotificationService imProjectNotificationService,
                                       ProjectManager projectManager,
                                       PermissionManager permissionManager) {
        this.imProjectNotificationService = imProjectNotificationService;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public String doExecute() throws Exception {
        // Without a project key there is nothing to check, so the action fails before any project
        // lookup.
        if (getProjectKey() == null){
            return "error";
        }
        // Any exception from the lookup or the permission check is logged with the key and turned
        // into the error result instead of propagating.
        try {
            // 获取当前项目
            Project project = projectManager.getProjectObjByKey(getProjectKey());

            //判断当前人员是否有项目管理权限
            if (permissionManager.hasPermission(23, project, getLoggedInUser())) {
                return "success";
            }else {
                return "error";
            }
        }catch (Exception e){
            log.error("FAILED TO CHECK PROJECT " + getProjectKey(), e);
            return "error";
        }
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setNotification_toggle(String notification_toggle) {
        this.notification_toggle = notification_toggle;
    }

    /**
     * Resolves the project from the stored key on each call, then asks the service for the toggle
     * by project id, replacing whatever setNotification_toggle stored.
     */
    public String getNotification_toggle() {
        Project project = projectManager.getProjectObjByKey(projectKey);
        Long pid = project.getId();
        this.notification_toggle = imProjectNotificationService.getProjectNotificationToggle(pid);
        return notification_toggle;
    }

    /**
     * Returns the service's IM type, not the value kept by setImtype.
     */
    public String getImtype() {
        return imProjectNotificationService.getImtype();
    }

    public void setImtype(String imtype) {
        this.imtype = imtype;
    }

    public void setAgent_enabled_by_project(JsonObject agent_enabled_by_project) {
        this.agent_enabled_by_project = agent_enabled_by_project;
    }

    /**
     * Returns the service's enabled-by-project state for the agents, not the field set by the
     * setter.
     */
    public JsonObject getAgent_enabled_by_project() {
        return imProjectNotificationService.getProjectNotificationEnabled();
    }
}
