// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.bc.security.login;

public interface LoginInfo {
    Long getLastLoginTime();
}
