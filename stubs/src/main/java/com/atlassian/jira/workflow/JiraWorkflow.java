// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import java.util.Collection;
import java.util.List;

public interface JiraWorkflow {
    String getName();

    WorkflowDescriptor getDescriptor();

    Collection<ActionDescriptor> getAllActions();

    StepDescriptor getLinkedStep(Status status);

    Status getLinkedStatus(StepDescriptor stepDescriptor);

    List<Status> getLinkedStatusObjects();

    boolean hasDraftWorkflow();
}
