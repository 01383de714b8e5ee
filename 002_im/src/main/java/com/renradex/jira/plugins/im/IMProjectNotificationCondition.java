/*
 * Web-fragment condition whose visibility comes only from the project-notification service's flag,
 * so the same answer applies to every user and page.
 */
package com.renradex.jira.plugins.im;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.renradex.jira.plugins.im.api.IMProjectNotificationService;

import javax.inject.Inject;

public class IMProjectNotificationCondition extends AbstractWebCondition {

    IMProjectNotificationService imProjectNotificationService;
    @Inject
    public IMProjectNotificationCondition(IMProjectNotificationService imProjectNotificationService){
        this.imProjectNotificationService = imProjectNotificationService;
    }
    @Override
    public boolean shouldDisplay(ApplicationUser appUser, JiraHelper jiraHelper) {
        // The user and helper arguments are ignored; any per-project logic would have to live in
        // the service call.
        return imProjectNotificationService.getProjectNotificationCondition();
    }
}
