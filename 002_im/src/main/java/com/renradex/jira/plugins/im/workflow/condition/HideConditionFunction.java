/*
 * Workflow condition that hides a transition from the list of available actions while still
 * letting it run when Jira validates the action. It decides only by walking the current call
 * stack; it ignores its arguments, transient variables and property set.
 */
package com.renradex.jira.plugins.im.workflow.condition;

import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class HideConditionFunction extends AbstractJiraCondition {

    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet propertySet) throws WorkflowException {
        try {
            // Throwing and catching here only serves to capture the stack trace of the current
            // call.
            throw new Exception();
        } catch (Exception e) {
            final StackTraceElement[] stackTraceElement = e.getStackTrace();
            boolean result = true;
            // Frames are walked innermost first. A getAvailableActions frame only sets false, but
            // an isValidAction frame anywhere in the stack returns true at once, so validation
            // wins over listing.
            for (StackTraceElement ste : stackTraceElement) {
                if (ste.getClassName().equals("com.opensymphony.workflow.AbstractWorkflow") && ste.getMethodName().equals("getAvailableActions")) {
                    result = false;
                }
                else if(ste.getClassName().equals("com.atlassian.jira.workflow.IssueWorkflowManagerImpl") && ste.getMethodName().equals("isValidAction")){
                    return true;
                }
            }
            // Reached when no isValidAction frame was seen: false if the call came through
            // getAvailableActions, otherwise true.
            return result;
        }
    }
}
