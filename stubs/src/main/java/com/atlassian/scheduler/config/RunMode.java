// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER
}
