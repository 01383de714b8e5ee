package com.renradex.jira.plugins.im.api;

import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonObject;

import javax.inject.Named;

@Named
public interface IMProjectNotificationService {
    //    工单通知项目启用
    JsonObject EnableProject(Long project_id);
    //    工单通知项目停用
    JsonObject DisableProject(Long project_id);
    //    判断项目是否在启用项目中
    String getProjectNotificationToggle(Long project_id);
    //    获取所有机器人的启用项目状态
    JsonObject getProjectNotificationEnabled();
    //    判断机器人启用按项目通知
    Boolean getProjectNotificationCondition();

    String getImtype();

    /**
     * Paged listing; text filters by project name and status by enabled or disabled.
     */
    JsonObject getNotificationProjects(Integer page, Integer perPage, String text, String status);

    /**
     * Takes a project key, unlike the id-based methods above.
     */
    Boolean hasProjectAdminPermission(String project_key, ApplicationUser user);
}
