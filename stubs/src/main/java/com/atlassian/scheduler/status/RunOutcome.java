// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.scheduler.status;

public enum RunOutcome {
    SUCCESS, FAILED
}
