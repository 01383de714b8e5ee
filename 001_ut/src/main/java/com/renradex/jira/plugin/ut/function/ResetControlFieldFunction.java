/*
 * Workflow post-function that moves every user from the approved-users field back into the control
 * field and leaves the approved field empty. execute resolves both fields from the controlField
 * and approvedField arguments and reads their values. It then lets resetControlField merge them in
 * place and sets both back on the issue. Any failure along the way becomes a single
 * InvalidInputException with a localized message.
 */
package com.renradex.jira.plugin.ut.function;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetControlFieldFunction extends AbstractJiraFunctionProvider {

    private static final Logger logger = LoggerFactory.getLogger(UnorderedRevokeFunction.class);

    final I18nHelper i18nHelper;

    public ResetControlFieldFunction(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(Map transientVars, Map args, PropertySet propertySet) throws WorkflowException {
        MutableIssue issue = getIssue(transientVars);
        CustomField controlField = null;
        CustomField approvedField = null;
        Collection<ApplicationUser> approvedFieldUsers = new ArrayList<ApplicationUser>();
        Collection<ApplicationUser> controlFieldUsers = new ArrayList<ApplicationUser>();

        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();

        try {
            controlField = customFieldManager.getCustomFieldObject((String) args.get(FunctionParameters.CONTROL_FIELD));
            approvedField = customFieldManager.getCustomFieldObject((String) args.get(FunctionParameters.APPROVED_FIELD));
            logger.debug("[PAP.CopyRoleToFieldFunction.execute] found controlField: " + controlField );
            logger.debug("[PAP.CopyRoleToFieldFunction.execute] found approvedField: " + approvedField );
            //get both fields's contents
            if (issue.getCustomFieldValue(controlField) != null) { controlFieldUsers = (Collection<ApplicationUser>) issue.getCustomFieldValue(controlField);}
            if (issue.getCustomFieldValue(approvedField) != null) { approvedFieldUsers = (Collection<ApplicationUser>) issue.getCustomFieldValue(approvedField);}
            //execute users moving
            resetControlField(controlFieldUsers, approvedFieldUsers);
            //update issue
            issue.setCustomFieldValue(controlField, controlFieldUsers);
            issue.setCustomFieldValue(approvedField, approvedFieldUsers);
            logger.debug("[PAP.CopyRoleToFieldFunction.execute]: all users in approvedField are moved to controlField");
        } catch (Exception ce) {
            ce.printStackTrace();
            throw new InvalidInputException(i18nHelper.getText("ut.post-funciton.control.field.error"));
        }
    }

    /**
     * Appends each approved user to controlFieldUsers and then clears approvedFieldUsers, changing
     * both collections in place. No duplicate check is made. Example: control [A] and approved [B,
     * C] become control [A, B, C] and approved [].
     */
    private void resetControlField(Collection<ApplicationUser> controlFieldUsers, Collection<ApplicationUser> approvedFieldUsers) {
        for (ApplicationUser apu : approvedFieldUsers) {
            controlFieldUsers.add(apu);
        }
        approvedFieldUsers.clear();
    }
}
