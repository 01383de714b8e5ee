// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.workflow;

public class WorkflowException extends RuntimeException {
    public WorkflowException(String message) {
        super(message);
    }
}
