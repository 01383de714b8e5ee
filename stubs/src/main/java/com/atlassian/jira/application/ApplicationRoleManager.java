// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.application;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

public interface ApplicationRoleManager {
    Set<ApplicationRole> getRolesForGroup(Group group);

    Set<Group> getGroupsForLicensedRoles();

    Set<ApplicationRole> getRolesForUser(ApplicationUser user);

    boolean hasAnyRole(ApplicationUser user);
}
