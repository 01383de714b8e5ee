// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.subscription;

public interface FilterSubscription {
    Long getId();

    Long getFilterId();

    String getUserKey();

    String getGroupName();

    boolean isEmailOnEmpty();
}
