/*
 * Holds one row linking a project, issue type and status to the transitions taken on approval and
 * on rejection. Getters cover the id, project, issue type, status and the two transition ids; the
 * two transition names and projectName have setters only, so they are filled for display and not
 * read back here.
 */
package com.renradex.jira.plugins.im.entity;

/**
 * Approval to transition mapping row. The id is primitive: 0 (also when absent from a request
 * body) means a new row.
 */
public class ApprovalWorkflowEntity {

    int id;
    /**
     * project is the value read through getProject; projectName is only its label.
     */
    String project;
    String projectName;
    String issueType;
    String status;
    /**
     * Both transition ids are int, so one missing from a request body reads as 0, not null.
     */
    int approvedTransitionId;
    String approvedTransitionName;
    int rejectedTransitionId;
    /**
     * The names are labels for the ids above and are never read through a getter.
     */
    String rejectedTransitionName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getApprovedTransitionId() {
        return approvedTransitionId;
    }

    public void setApprovedTransitionId(int approvedTransitionId) {
        this.approvedTransitionId = approvedTransitionId;
    }

    public void setApprovedTransitionName(String approvedTransitionName) {
        this.approvedTransitionName = approvedTransitionName;
    }

    public int getRejectedTransitionId() {
        return rejectedTransitionId;
    }

    public void setRejectedTransitionId(int rejectedTransitionId) {
        this.rejectedTransitionId = rejectedTransitionId;
    }

    public void setRejectedTransitionName(String rejectedTransitionName) {
        this.rejectedTransitionName = rejectedTransitionName;
    }
}
