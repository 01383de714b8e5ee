/*
 * Declares the operations the plugin uses with WeChat. They map a Jira user to a WeChat user id by
 * name, email or phone, and send a message to a user about an issue. They build message text for
 * subscription, mention and default issue-event notifications. They also create, read and check
 * approval instances tied to an issue.
 */
package com.renradex.jira.plugins.im.wechat;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.ao.IMAgent;

public interface WechatService {

    void sendMessageToUser(String toUser, String issueKey, String message);

    String getWechatUseridByName(ApplicationUser user);
    String getWechatUserIdByEmail(ApplicationUser user);
    String getWechatUserIdByPhone(ApplicationUser user);

    String wechat_subscription_template(JsonObject subscriptionResult, IMAgent imAgent, String toUsers);

    String wechat_mention_template(String mention_time, String title, String mention_text, String url, IMAgent im, String toUsers);

    String wechat_default_template(IMAgent im, IssueEvent event, String toUsers);

    JsonObject getApprovalForm(String approvalId);

    JsonObject createApprovalInstance(String approvalId, ApplicationUser currentUser, Issue issue);

    /**
     * The workflow post-function calls the same-named method on the Feishu and DingTalk services
     * before creating an instance; its WeChat branch does not call this one.
     */
    boolean isApprovalFinished(Issue issue);

    String getWechatUserById(String userId);

    JsonObject getApprovalInstanceDetails(String instanceId);

    /**
     * Overload of the phone lookup that takes a raw phone number instead of a Jira user.
     */
    String getWechatUserIdByPhone(String phoneNumber);
}
