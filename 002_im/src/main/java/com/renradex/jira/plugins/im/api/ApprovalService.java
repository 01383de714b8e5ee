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
     * Narrows an instance's events to one node action by UUID.
     */
    List<ApprovalEventsEntity> getApprovalEvents(String instance, String UUID);

    /**
     * With instanceOnly, only instance-level details are requested.
     */
    JsonObject getApprovalInstanceDetails(String instance, boolean instanceOnly);

    List<ApprovalTemplateEntity> getAllApprovalTemplates();

    JsonObject getApprovalForm(String instance);

    List<ApprovalWorkflowEntity> getAllApprovalWorkflows();

    /**
     * Each map pairs a name with a transition id for the event's instance and UUID.
     */
    List<Map<String, Integer>> getActionByApprovalEvent(String instance, String UUID);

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
