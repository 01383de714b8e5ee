/*
 * Holds one ApprovalEvents record as display strings and flags, filled only through its setters
 * since there are no getters; Gson reads the fields directly.
 */
package com.renradex.jira.plugins.im.entity;

/**
 * Display row of an ApprovalEvents record, serialised with Gson (field names are the JSON keys).
 */
public class ApprovalEventsEntity {

    /**
     * eventTime and processDate hold already formatted text, not dates.
     */
    String eventTime;
    String approval;
    String uuid;
    String instance;
    String status;
    String type;
    /**
     * success and transitionId are primitives, so they always appear, as false and 0 when unset,
     * while Gson by default leaves out a null string.
     */
    boolean success;
    String error;
    String issue;
    int transitionId;
    String processDate;

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public void setTransitionId(int transitionId) {
        this.transitionId = transitionId;
    }

    public void setProcessDate(String processDate) {
        this.processDate = processDate;
    }
}
