// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.priority;

public interface Priority {
    String getName();
}
