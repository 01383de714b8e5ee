// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.subscription;

import java.util.List;

public interface SubscriptionManager {
    List<FilterSubscription> getAllFilterSubscriptions();

    FilterSubscription getFilterSubscription(Long id);
}
