/*
 * Workflow condition that lets a transition through only when the logged-in user is among the
 * users held in a control custom field of the issue. The field id comes from
 * WorkflowUtils.getParameterFromPostFunctionString under the key "controlField".
 */
package com.renradex.jira.plugin.ut.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.renradex.jira.plugin.ut.WorkflowUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInApprovalListCondition extends AbstractJiraCondition {
    private static final Logger logger = LoggerFactory.getLogger(UserInApprovalListCondition.class);
    private final CustomFieldManager customFieldManager;

    public UserInApprovalListCondition(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // Starts false, so a missing parameter, an unknown field or an empty field value all deny
        // the transition.
        boolean passes = false;
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        Issue issue = (Issue) transientVars.get("issue");

        String controlField = WorkflowUtils.getParameterFromPostFunctionString(issue, "controlField");

        if (controlField != null) {
            logger.info("found control field: " + controlField);
            CustomField cfControlField = customFieldManager.getCustomFieldObject(controlField);
            Collection<ApplicationUser> approvalList = new ArrayList<ApplicationUser>();
            // A control field id that names no field (deleted, or the "no" placeholder) lets no one pass.
            approvalList = cfControlField == null ? null : (Collection<ApplicationUser>) cfControlField.getValue(issue);
            // The cast above expects the field to hold a collection of users, as a multi-user
            // picker does. Membership uses the equality of ApplicationUser between the logged-in
            // user and each stored user.
            if( (approvalList!=null) && (approvalList.contains(currentUser)) ) {
                passes = true;
            }
        }
        return passes;
    }
}
