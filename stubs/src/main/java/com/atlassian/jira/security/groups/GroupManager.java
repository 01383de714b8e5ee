// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface GroupManager {
    Collection<String> getAllGroupNames();

    Group getGroup(String groupName);

    void addUserToGroup(ApplicationUser user, Group group);

    Collection<ApplicationUser> getUsersInGroup(Group group);

    Collection<ApplicationUser> getUsersInGroup(String groupName);
}
