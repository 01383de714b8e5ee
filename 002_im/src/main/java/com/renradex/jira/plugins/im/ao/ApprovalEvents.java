/*
 * Active Objects entity recording one approval event: its event time, instance, UUID, type and
 * status, whether the approval finished, the transition id or error that processing produced, when
 * it was processed, and the issue and approval it concerns.
 */
package com.renradex.jira.plugins.im.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ApprovalEvents extends Entity {
    long getEventTime();
    void setEventTime(long value);
    String getUUID();
    void setUUID(String value);//区分同一instance不同节点的action
    String getInstance();
    void setInstance(String value);
    String getType();
    void setType(String value);
    String getStatus();
    void setStatus(String value);
//  success为true表示飞书表单审批结束，否则表示审批中
    boolean getSuccess();
    void setSuccess(boolean value);
//  如果流转Jira工单时成功，transition则为工单流转的动作ID，否则为-1；如果流转失败，error为失败原因，否则为null
    int getTransition();
    void setTransition(int value);
    String getError();
    void setError(String value);
    Date getProcessTime();
    void setProcessTime(Date value);
    String getIssue();
    void setIssue(String value);
    String getApproval();
    void setApproval(String value);
}
