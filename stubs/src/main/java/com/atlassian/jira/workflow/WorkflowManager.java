// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;
import java.util.Collection;

public interface WorkflowManager {
    JiraWorkflow getWorkflow(Issue issue);

    JiraWorkflow getWorkflow(String name);

    JiraWorkflow getWorkflow(Long projectId, String issueTypeId);

    Collection<JiraWorkflow> getActiveWorkflows();

    JiraWorkflow getDraftWorkflow(String parentWorkflowName);
}
