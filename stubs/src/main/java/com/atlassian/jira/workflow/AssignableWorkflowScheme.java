// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.workflow;

public interface AssignableWorkflowScheme {
}
