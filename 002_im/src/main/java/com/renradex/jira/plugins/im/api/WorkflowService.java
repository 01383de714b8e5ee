package com.renradex.jira.plugins.im.api;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.List;
import java.util.Map;

public interface WorkflowService {
    /**
     * Returns errors instead of throwing; an empty collection means the transition ran.
     */
    ErrorCollection transitWorkflow(MutableIssue issue, ApplicationUser user, Integer actionId);

    /**
     * Each map describes one status of the workflow for the project and issue type.
     */
    List<Map<String, String>> getWorkflowStatuses(Long projectId, String issueType);

    /**
     * Lists the transitions available from one status id for a project and issue type.
     */
    List<Map<String, Object>> getTransitionsByStatus(long projectId, String issueTypeId, String statusId);

    String getActionName(String project, String issueType, String status, int action);
}
