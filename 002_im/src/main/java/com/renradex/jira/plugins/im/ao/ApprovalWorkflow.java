/*
 * Active Objects entity mapping a project, issue type and status to the transition ids to run when
 * an approval is approved or rejected.
 */
package com.renradex.jira.plugins.im.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ApprovalWorkflow extends Entity {
    String getProject();
    void setProject(String value);
    String getIssueType();
    void setIssueType(String value);
    String getStatus();
    void setStatus(String value);
    int getApprovedTransitionId();
    void setApprovedTransitionId(int value);
    int getRejectedTransitionId();
    void setRejectedTransitionId(int value);
}
