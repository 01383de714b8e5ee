// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();

    String getUsername();
}
