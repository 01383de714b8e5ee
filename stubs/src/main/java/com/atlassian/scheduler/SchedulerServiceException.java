// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
