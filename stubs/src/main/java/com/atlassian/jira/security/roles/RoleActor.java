// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.security.roles;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

public interface RoleActor {
    Set<ApplicationUser> getUsers();
}
