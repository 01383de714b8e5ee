// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.Set;

public interface UserUtil {
    Set<ApplicationUser> getAllUsersInGroups(Collection<Group> groups);

    Collection<ApplicationUser> getJiraAdministrators();
}
