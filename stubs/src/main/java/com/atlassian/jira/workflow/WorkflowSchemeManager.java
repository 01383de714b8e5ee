// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.workflow;

import com.atlassian.jira.project.Project;
import java.util.Collection;
import java.util.List;
import org.ofbiz.core.entity.GenericValue;

public interface WorkflowSchemeManager {
    Collection<GenericValue> getSchemesForWorkflow(JiraWorkflow workflow);

    AssignableWorkflowScheme getWorkflowSchemeObj(long id);

    List<Project> getProjectsUsing(AssignableWorkflowScheme workflowScheme);
}
