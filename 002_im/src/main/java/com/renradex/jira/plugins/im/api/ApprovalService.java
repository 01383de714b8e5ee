package com.renradex.jira.plugins.im.api;

import com.atlassian.jira.issue.Issue;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.entity.ApprovalEventsEntity;
import com.renradex.jira.plugins.im.entity.ApprovalTemplateEntity;
import com.renradex.jira.plugins.im.entity.ApprovalWorkflowEntity;

import java.util.List;
import java.util.Map;

public interface ApprovalService {
    void processApprovalEvents();

    /**
     * Events in a state (success, pending, error; anything else for all), narrowed to one
     * instance if given.
     */
    List<ApprovalEventsEntity> getApprovalEvents(String state, String instance);

    /**
     * With refresh, the details are requested from the IM even when cached.
     */
    JsonObject getApprovalInstanceDetails(String instance, boolean refresh);

    List<ApprovalTemplateEntity> getAllApprovalTemplates();

    JsonObject getApprovalForm(String approvalId);

    List<ApprovalWorkflowEntity> getAllApprovalWorkflows();

    /**
     * Each map pairs an issue key with the transition id for the instance's approval status.
     */
    List<Map<String, Integer>> getActionByApprovalEvent(String instance, String status);

    boolean isApprovalFinished(Issue issue);

    /**
     * Approval data goes in as a string and comes back out of getApprovalData as JSON for the same
     * instance.
     */
    void saveApprovalData(String instance, String approvalData);

    JsonObject getApprovalData(String instance);

    /**
     * @param mobile mobile phone number
     * @return userId
     */
    String getUserByMobile(String mobile);
}
