/*
 * Web-fragment condition that leaves the display decision entirely to the notification service's
 * approval flag, so the element appears for every user exactly while approval is active.
 */
package com.renradex.jira.plugins.im;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.renradex.jira.plugins.im.api.IMNotificationService;

import javax.inject.Inject;

public class ApprovalActiveCondition extends AbstractWebCondition {
    IMNotificationService imNotificationService;

    @Inject
    public ApprovalActiveCondition(IMNotificationService imNotificationService){
        this.imNotificationService = imNotificationService;
    }
    @Override
    public boolean shouldDisplay(ApplicationUser appUser, JiraHelper jiraHelper) {
        return imNotificationService.isApprovalActive();
    }
}
