package com.renradex.jira.plugin.ut.entity;

import java.util.List;

/**
 * One workflow step with its plugin actions. Gson writes it as JSON, so the field names are the
 * JSON keys.
 */
public class PAPWorkflowStep {

    private int stepId;
    private String step;
    private Long stepCategory;
    private String status;
    private List<PAPWorkflowAction> action;

    public int getStepId() {
        return stepId;
    }

    public void setStepId(int stepId) {
        this.stepId = stepId;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public void setStepCategory(Long stepCategory) {
        this.stepCategory = stepCategory;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAction(List<PAPWorkflowAction> action) {
        this.action = action;
    }
}
