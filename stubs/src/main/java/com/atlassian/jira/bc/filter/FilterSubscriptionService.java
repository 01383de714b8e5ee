// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.subscription.FilterSubscription;

public interface FilterSubscriptionService {
    String getCronExpression(JiraServiceContext context, FilterSubscription subscription);

    String getPrettySchedule(JiraServiceContext context, String cronExpression);
}
