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
     * The second argument is a project id typed Long despite its name.
     */
    Set<ApplicationUser> getNotificationUsers(Issue issue, Long projectKey);

    /**
     * Takes the stored AO agent so a cached token and its expiry can be consulted.
     */
    String getAccessToken(IMAgent agent);

    void saveErrorLogs(String env, String e);

    JsonObject validateIMSetting(String tokenUrl, String corpid, String corpsecret, String appid, String type);

    String dingtalkOAPIUrl(String tokenUrl);

    /**
     * Resolves a field name for a given IM type and index.
     */
    String getFieldsName(String type, Integer i);

    boolean isApprovalActived();

    String getImType();

    /**
     * IssueFieldMap and IssueValueMap translate between issue fields and approval form entries.
     */
    String IssueFieldMap(String i, Integer approvalTitle);

    String IssueValueMap(String fieldName, String approvalTitle, Object value);

    void cleanIMAgents();

    List<CustomField> getSingleLineTextFields();

    /**
     * Adjusts line breaks in issue text for Feishu messages.
     */
    String Feishu_replaceReturnFromString(String description);
    List<Issue> getSearchResult(ApplicationUser user, String jql);



    /**
     * Prefix toggles prefix matching on lastName; results are capped by maxResults.
     */
    JSONArray getUsers(String lastName, int maxResults, String orderByProperty, Boolean prefix);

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
