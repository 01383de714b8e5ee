// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    UserProfile getRemoteUser(HttpServletRequest request);

    UserProfile getUserProfile(String username);

    boolean isSystemAdmin(UserKey userKey);
}
