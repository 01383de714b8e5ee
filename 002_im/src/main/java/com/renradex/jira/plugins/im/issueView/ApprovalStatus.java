/*
 * Supplies the context for an issue-view web fragment. It puts the current value of the approval
 * instance custom field under "instance". The field is found through IMNotificationService, and
 * the issue comes from the fragment's context parameters.
 */
package com.renradex.jira.plugins.im.issueView;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.renradex.jira.plugins.im.api.IMNotificationService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalStatus extends AbstractJiraContextProvider {
    private static final Logger log = LoggerFactory.getLogger(ApprovalStatus.class);

    IMNotificationService imNotificationService;
    I18nResolver i18n;
    @Inject
    public ApprovalStatus(IMNotificationService imNotificationService,
                                I18nResolver i18n) {
        this.imNotificationService = imNotificationService;
        this.i18n = i18n;
    }
    @Override
    public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        // The issue is read from the "issue" context parameter and cast to Issue.
        Issue currentIssue = (Issue) jiraHelper.getContextParams().get("issue");

        Map contextMap = new HashMap();
        // Any failure, including a missing issue, is swallowed. The map is then returned empty, so
        // the template sees no "instance" key.
        try {
            CustomField approvalInstance = imNotificationService.getInstanceField();
            // When no instance field is configured, the map is returned empty.
            if(approvalInstance != null)
                contextMap.put("instance",currentIssue.getCustomFieldValue(approvalInstance));
        }catch (Exception e){
        }
        return contextMap;
    }
}
