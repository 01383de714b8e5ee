package com.renradex.jira.plugins.im.entity;

/**
 * Approval template id and name; the template text comes in with the REST request body.
 */
public class ApprovalTemplateEntity {

    String id;
    String approvalName;
    String template;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApprovalName() {
        return approvalName;
    }

    public void setApprovalName(String approvalName) {
        this.approvalName = approvalName;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
