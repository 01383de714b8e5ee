/*
 * Declares the DingTalk operations the plugin relies on: sending work notifications to users,
 * resolving a Jira user to a DingTalk user id by username or mobile number, building OA message
 * bodies as JSON strings for mentions, filter subscriptions and issue events, and reading,
 * creating and checking approval instances tied to issues.
 */
package com.renradex.jira.plugins.im.dingtalk;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonObject;

public interface DingtalkService {

    public void sendMessageToUser(String to_user, String IssueKey, String content);

    public String getDingtalkUseridByName(ApplicationUser user);

    public String getDingtalkUserIdByPhone(ApplicationUser user);

    public String dingtalk_mention_template(String mention_time, String message,
            String mentioned_text, String url);
    public String dingtalk_subscription_template(JsonObject subscriptionResult);

    public String dingtalk_default_template(IssueEvent issueEvent);


    public JsonObject getApprovalForm(String approvalId);

    public JsonObject getApprovalInstanceDetails(String instance);

    public boolean isApprovalFinished(Issue issue);

    public JsonObject createApprovalInstance(String approvalId,  ApplicationUser user, Issue issue);

    public String getDingtalkUserIdByPhone(String mobile);
}
