// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {
    String getName();
}
