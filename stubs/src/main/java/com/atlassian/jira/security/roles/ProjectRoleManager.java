// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import java.util.Collection;

public interface ProjectRoleManager {
    Collection<ProjectRole> getProjectRoles();

    ProjectRole getProjectRole(Long id);

    ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project);
}
