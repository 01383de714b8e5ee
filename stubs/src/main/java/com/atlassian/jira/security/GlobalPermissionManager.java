// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface GlobalPermissionManager {
    boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user);

    Collection<Group> getGroupsWithPermission(GlobalPermissionKey permission);
}
