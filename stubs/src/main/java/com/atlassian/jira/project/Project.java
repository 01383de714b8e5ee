// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.user.ApplicationUser;

public interface Project {
    Long getId();
    String getKey();
    String getName();
    ApplicationUser getProjectLead();
    Avatar getAvatar();
}
