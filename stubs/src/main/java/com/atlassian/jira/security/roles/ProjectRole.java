// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.security.roles;

public interface ProjectRole {
    Long getId();

    String getName();
}
