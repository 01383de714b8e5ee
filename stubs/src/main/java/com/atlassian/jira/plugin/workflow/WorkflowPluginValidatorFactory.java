// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginValidatorFactory extends WorkflowPluginFactory {
}
