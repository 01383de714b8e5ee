// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.crowd.model.authentication;

public interface CookieConfiguration {
    String getName();
}
