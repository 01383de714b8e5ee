// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);
    Project getProjectObjByKey(String key);
    List<Project> getProjects();
    List<Project> getProjectObjects();
    ApplicationUser getDefaultAssignee(Project project, Collection<ProjectComponent> components);
}
