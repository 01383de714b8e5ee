// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

public interface StatusManager {
    Status getStatus(String id);
}
