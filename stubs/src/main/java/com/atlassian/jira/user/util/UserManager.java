// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByName(String userName);

    ApplicationUser getUserByKey(String userKey);

    void updateUser(ApplicationUser user);
}
