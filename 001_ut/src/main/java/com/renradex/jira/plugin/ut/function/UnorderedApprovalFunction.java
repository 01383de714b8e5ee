/*
 * Workflow post-function for approvals in any order: the acting user must be listed in the control
 * field and is moved from it into the approved field. execute checks the license, updates both
 * fields, copies the transition comment into an optional feedback field, and saves the issue
 * through IssueManager. It then calls autoPassApproval to run the transition whose id came from
 * WorkflowUtils.getActionID. This happens when the configured count or percentage rule is met, or
 * when no users are left in the control field, and at most once per call. A user who is not
 * listed, or a control field with no value, makes execute throw a WorkflowException.
 */
package com.renradex.jira.plugin.ut.function;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import com.renradex.jira.plugin.ut.CopyCommentToFeedback;
import com.renradex.jira.plugin.ut.WorkflowUtils;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnorderedApprovalFunction extends AbstractJiraFunctionProvider {

    private static final Logger logger = LoggerFactory.getLogger(UnorderedApprovalFunction.class);

    private final CustomFieldManager customFieldManager;
    private final IssueManager issueManager;
    final I18nHelper i18nHelper;

    private Map<String,String[]> fieldsMap;

    @ComponentImport
    private RenradexLicenseService renradexLicenseService;

    @Inject
    public UnorderedApprovalFunction(CustomFieldManager customFieldManager, CommentManager commentManager, IssueEventManager issueEventManager, IssueManager issueManager, I18nHelper i18nHelper, RenradexLicenseService renradexLicenseService) {
        this.customFieldManager = customFieldManager;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.renradexLicenseService = renradexLicenseService;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(Map transientVars, Map args, PropertySet propertySet) throws WorkflowException {
        // Runs before any field is read, so an unlicensed plugin fails the transition with the
        // license service's message.
        Map<String, String> licenseError = renradexLicenseService.licenseError(FunctionParameters.PLUGIN_KEY);
        if (licenseError != null) {
            throw new InvalidInputException(licenseError.get("message"));
        }

        // The logged-in user is the approver: it is matched against the control field and is also
        // used to save the issue and run the transition.
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        MutableIssue issue = getIssue(transientVars);
        CustomField controlField = null;
        CustomField approvedField = null;
        Collection<ApplicationUser> approvedFieldUsers = new ArrayList<ApplicationUser>();
        Collection<ApplicationUser> controlFieldUsers = new ArrayList<ApplicationUser>();
        // Set from WorkflowUtils.getActionID inside the feedback try block below. If that call
        // throws, the failure is only logged, and autoPassApproval later receives 0.
        int autoTransitionId = 0;

        // Both args must be present, because a missing key makes toString throw a
        // NullPointerException that this method does not catch.
        String controlFieldId = args.get("controlField").toString();
        String approvedFieldId = args.get("approvedField").toString();

        controlField = customFieldManager.getCustomFieldObject(controlFieldId);
        approvedField = customFieldManager.getCustomFieldObject(approvedFieldId);

        Object controlFieldValue = null;

        // A failure while reading the control field becomes a WorkflowException with the localized
        // control-field error.
        try {
            controlFieldValue = issue.getCustomFieldValue(controlField);
        } catch (Exception e) {
            throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.control.field.error"));
        }

        if (controlFieldValue != null) {
            logger.debug("[PAP.UnorderedApprovalFunction.execute] controlField is not empty");
            // The collection returned by the issue is changed in place and later set back. The
            // remove below drops one occurrence of the user.
            controlFieldUsers = (Collection<ApplicationUser>) issue.getCustomFieldValue(controlField);
            if (controlFieldUsers.contains(currentUser)) {
                // remove current user from the current field
                controlFieldUsers.remove(currentUser);
                logger.debug("[PAP.UnorderedApprovalFunction.execute] " + currentUser.getKey() + " is removed from controlFieldusers.");
                logger.debug("[PAP.UnorderedApprovalFunction.execute] controlFieldUsers.size:" + controlFieldUsers.size());
                // add current user to "Who has approved field"
                try {
                    // When the approved field already holds users, the current user is appended to
                    // that collection; otherwise the user goes into the empty list created above.
                    // Either way approvedFieldUsers contains the current user afterwards, and no
                    // duplicate check is made.
                    if (issue.getCustomFieldValue(approvedField) != null) {
                        logger.debug("[PAP.UnorderedApprovalFunction.execute] approvedField is not empty");
                        approvedFieldUsers = (Collection<ApplicationUser>) issue.getCustomFieldValue(approvedField);
                        approvedFieldUsers.add(currentUser);
                        logger.debug("[PAP.UnorderedApprovalFunction.execute] " + currentUser.getKey() + " is added to approvedFieldUsers.");
                        logger.debug("[PAP.UnorderedApprovalFunction.execute] approvedFieldUsers.size:" + approvedFieldUsers.size());
                    } else {
                        logger.debug("[PAP.UnorderedApprovalFunction.execute] " + currentUser.getKey() + " is added to approvedFieldUsers.");
                        logger.debug("[PAP.UnorderedApprovalFunction.execute] approvedFieldUsers.size: " + approvedFieldUsers.size());
                        approvedFieldUsers.add(currentUser);
                    }
                } catch (Exception e) {
                    throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.approvers.field.error"));
                }
                issue.setCustomFieldValue(controlField, controlFieldUsers);
                issue.setCustomFieldValue(approvedField, approvedFieldUsers);
                logger.debug("[PAP.UnorderedApprovalFunction.execute] controlField and approvedField are updated");
                // copy the transition comment into the feedback field
                String feedbackFieldId = args.get("feedbackField").toString();
                CustomField feedbackField = customFieldManager.getCustomFieldObject(feedbackFieldId);
                if (! feedbackFieldId.equals("-1") && feedbackField == null){
                    throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.feedback.field.error"));
                }
                try {
                    autoTransitionId = WorkflowUtils.getActionID(issue);
                    // Example: status "Review" and comment "ok" give PWT_APPROVAL:Review, then a
                    // newline, then ok. Without a comment, the bare "(NO_COMMENT)" is copied
                    // without the prefix.
                    String feedbackPrefix = FunctionParameters.APPROVAL + ":" + issue.getStatus().getName() + "\n";
                    String commentBody = "(NO_COMMENT)";
                    if (feedbackField != null){
                        if (transientVars.get("comment") != null) {
                            commentBody = feedbackPrefix + transientVars.get("comment").toString();
                        }
                        CopyCommentToFeedback copyCommentToFeedback = new CopyCommentToFeedback();
                        //add comment to the feedback field
                        copyCommentToFeedback.copyCommentToFeedback(issue, commentBody, feedbackField);
                        logger.debug("[PAP.UnorderedApprovalFunction.execute] comment body is copied to feedback field");
                    }
                } catch (Exception fe) {
                    logger.error("[PAP.UnorderedApprovalFunction.execute] failed to copy comment body to feedback");
                    fe.printStackTrace();
                }
                // commit the field changes
                issueManager.updateIssue(currentUser, issue, EventDispatchOption.ISSUE_UPDATED, true);

                // -------------------------------------------
                // check approval rule
                // -------------------------------------------
                logger.debug("[PAP.UnorderedApprovalFunction.execute] check approval rule");
                String approvalRule = args.get(FunctionParameters.APPROVAL_RULE).toString();
                Double approvalRuleValue = 0.0;
                // A missing or non-numeric rule value leaves 0.0. A value of 0 skips both rule
                // cases, so only the empty-approvers check can then transition.
                try {
                    approvalRuleValue = Double.parseDouble(args.get(FunctionParameters.APPROVAL_RULE_VALUE).toString());
                } catch (Exception e) {
                    logger.debug("[PAP.UnorderedApprovalFunction.execute] failed to get approvalRuleValue");
                    logger.debug(e.getLocalizedMessage());
                }

                Double totalApprovalsCount = 0.0;
                Double approvedUsersCount = 0.0;
                // The total counts the users still waiting plus those who have approved. Example:
                // with control [A, B, C], after A approves, approved is 1 and total is 3.
                try {
                    approvedUsersCount = new Double(approvedFieldUsers.size());
                    totalApprovalsCount = new Double(controlFieldUsers.size() + approvedFieldUsers.size());
                } catch (Exception e) {
                    logger.debug("[PAP.UnorderedApprovalFunction.execute] failed to get approvalRuleValue");
                    logger.debug(e.getLocalizedMessage());
                }

                // Once the rule has moved the issue on, the empty-approvers check below must not
                // move it a second time.
                if (approvalRuleValue != 0D) {
                    // Any rule name other than "count" or "percentage" matches no case and falls
                    // through to the empty-approvers check.
                    switch (approvalRule) {
                        case "count":
                            // Example: rule "count" with value 2 transitions once two users are in
                            // the approved field.
                            if (approvedUsersCount >= approvalRuleValue) {
                                autoPassApproval(issue, currentUser, autoTransitionId);
                                return;
                            }
                            break;
                        case "percentage":
                            // The divisor is at least 1, because the current user was just added
                            // to approvedFieldUsers. Example: 1 of 3 approved gives 33.3, so a
                            // value of 50 waits while a value of 30 transitions.
                            if (approvedUsersCount / totalApprovalsCount * 100 >= approvalRuleValue) {
                                autoPassApproval(issue, currentUser, autoTransitionId);
                                return;
                            }
                            break;
                    }
                }
                logger.debug("[PAP.UnorderedApprovalFunction.execute] check if Approvers Field is empty....");
                // Once every listed approver has approved, the issue transitions whatever the rule
                // is, unless the rule has already moved it.
                if (controlFieldUsers == null || controlFieldUsers.isEmpty()) {
                    autoPassApproval(issue, currentUser, autoTransitionId);
                }
            } else {
                // Users not listed in the control field cannot approve, and no field has been
                // changed at this point.
                throw new WorkflowException(i18nHelper.getText("renradex.plugin.you.are.not.on.the.list.of.approvers"));
            }
        } else {
            // A control field with no value fails the transition.
            throw new WorkflowException(i18nHelper.getText("renradex.plugin.control.field.cannot.be.blank"));
        }
    }

    /**
     * Automatically performs transition of the current workflow to another state
     *
     * @param issue The issue you are going to change the status of
     * @param loggedInUser The application user who should perform transition
     * @param actionID The action of the workflow which is going to be performed
     */
    private void autoPassApproval(MutableIssue issue, ApplicationUser loggedInUser, int actionID) throws WorkflowException {
        logger.debug("[PAP.UnorderedApprovalFunction.execute] auto-transit workflow for issue " + issue.getKey() + " with actionId " + actionID );
        try {
            // Errors reported in the returned ErrorCollection are logged and turned into a
            // WorkflowException naming the issue key and the action id.
            ErrorCollection errorCollection = WorkflowUtils.transitWorkflow(issue, loggedInUser, actionID);
            if (errorCollection.hasAnyErrors()) {
                logger.error("[PAP.UnorderedApprovalFunction.execute] cannot transit actionID " + String.valueOf(actionID) + " of issue " + issue.getKey());
                logger.error("[PAP.UnorderedApprovalFunction.execute] " + errorCollection.getErrorMessages().toString());
                throw new WorkflowException(i18nHelper.getText("ut.plugin.workflow.transition.error", issue.getKey(), String.valueOf(actionID)));
            } else {
                logger.debug("[PAP.UnorderedApprovalFunction.execute] success transit action " + String.valueOf(actionID) + " of issue " + issue.getKey());
            }
        } catch (WorkflowException we) {
            throw we;
        } catch (Exception we) {
            // Any other exception comes out as the generic auto-transition message.
            we.printStackTrace();
            throw new WorkflowException(i18nHelper.getText("renradex.pap.workflow.auto.transition.error"));
        }
    }

}
