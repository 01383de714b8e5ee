// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.changehistory;

public interface ChangeHistoryItem {
    Long getChangeGroupId();
    String getUserKey();
}
