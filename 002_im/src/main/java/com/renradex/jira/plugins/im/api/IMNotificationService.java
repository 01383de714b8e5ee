package com.renradex.jira.plugins.im.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.entity.IMAgentEntity;

import java.util.List;
import java.util.Set;

import javax.inject.Named;

/**
 * Named so implementations can be injected by this interface type.
 */
@Named
public interface IMNotificationService {
    IMAgentEntity aoToEntity(IMAgent agent);

    /**
     * The second argument is the event type id whose notification scheme entries are used.
     */
    Set<ApplicationUser> getNotificationUsers(Issue issue, Long eventId);

    /**
     * Takes the stored AO agent so a cached token and its expiry can be consulted.
     */
    String getAccessToken(IMAgent agent);

    void saveErrorLogs(String type, String error);

    JsonObject validateIMSetting(String type, String url, String corpid, String secret, String appid);

    String dingtalkOAPIUrl(String url);

    /**
     * Pads a field name with ideographic spaces to the given width.
     */
    String getFieldsName(String field, Integer maxFieldLength);

    boolean isApprovalActive();

    String getImType();

    /**
     * IssueFieldMap fills a template's field labels, IssueValueMap its event values.
     */
    String IssueFieldMap(String template, Integer fieldWidth);

    String IssueValueMap(String imType, String template, Object event);

    void cleanIMAgents();

    List<CustomField> getSingleLineTextFields();

    /**
     * Adjusts line breaks in issue text for Feishu messages.
     */
    String Feishu_replaceReturnFromString(String description);
    List<Issue> getSearchResult(ApplicationUser user, String jql);



    /**
     * adminOnly keeps active administrators only; results are capped by limit.
     */
    JSONArray getUsers(String search, int limit, String status, Boolean adminOnly);

    ApplicationUser getUserByName(String username);

    /**
     * Converts a user list into the JSON shape used by select widgets.
     */
    JSONObject jiraUserForSelect(JSONArray jiraUsers);

    CustomField getInstanceField();

    /**
     * Jira user that approval-driven transitions run as.
     */
    ApplicationUser getJiraTriggerUser();

    /**
     * @param templateStr 模板内容,所有以‘$’开头的内容被识别为可替换变量
     * @param iss 需要替换掉的变量对应的值存放在iss
     * @return 替换完变量的模板内容
     */
    String approvalTemplateSubstitutor(String templateStr, Issue iss);

    /**
     * @param search   keyword 模糊搜索项目名称和项目key
     * @return 所有匹配的项目
     */
    List<Project> queryProjects(String search );
}
