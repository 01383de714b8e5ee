// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.project.Project;

public interface ProjectService {
    long getProjectCount();

    GetProjectResult getProjectById(Long id);

    /** The project found, or none. */
    class GetProjectResult {
        private final Project project;

        public GetProjectResult(Project project) {
            this.project = project;
        }

        public Project getProject() {
            return project;
        }
    }
}
