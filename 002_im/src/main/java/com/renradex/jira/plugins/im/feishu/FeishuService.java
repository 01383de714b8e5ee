/*
 * Declares the Feishu operations the plugin calls: finding a Feishu user id for a Jira user by
 * phone, name or email, building message text from an issue event or template data, and sending
 * text to a user. It also covers creating, subscribing to and reading approval instances and
 * forms. The interface holds no state and requires no call order.
 */
package com.renradex.jira.plugins.im.feishu;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonObject;

public interface FeishuService {

    String getFeishuUserIdByPhone(ApplicationUser user);

    String getFeishuUseridByName(ApplicationUser user);

    void sendMessageToUser(String toUser, String issueKey, String text);

    String feishu_default_template(IssueEvent event);

    String feishu_mention_template(String mention_time, String message, String mentionText, String url);

    String feishu_subscription_template(JsonObject templateData);

    String getFeishuUserIdByEmail(ApplicationUser user);

    JsonObject createApprovalInstance(String approvalCode, ApplicationUser user, Issue issue);

    boolean isApprovalFinished(Issue issue);

    boolean subscribeApprovalEvent(String approval_id, Boolean enable);

    String getFeishuUserById(String userId);

    JsonObject getApprovalInstanceDetails(String instanceId);

    JsonObject getApprovalForm(String approvalCode);

    /**
     * This overload takes the phone number directly instead of an ApplicationUser.
     */
    String getFeishuUserIdByPhone(String phoneNumber);

}
