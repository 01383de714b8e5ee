/*
 * Runs when an approver takes the transition. It moves the logged-in user from the control
 * multi-user picker field to the approved field, can copy the transition comment into a feedback
 * textarea field, and saves the issue. When the control field is left empty, it fires a further
 * transition whose id WorkflowUtils supplies. The field ids come from the descriptor arguments
 * written by the factory's getDescriptorParams. The license check comes first, and a failure at
 * any step except the feedback copy stops the function with a WorkflowException carrying a
 * localized message.
 */
package com.renradex.jira.plugin.ut.function;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnorderedFeedbackFunction extends AbstractJiraFunctionProvider {

	private static final Logger logger = LoggerFactory.getLogger(UnorderedFeedbackFunction.class);

    private final CustomFieldManager customFieldManager;
    private final IssueManager issueManager;

    @ComponentImport
    RenradexLicenseService renradexLicenseService;

    final I18nHelper i18nHelper;
	private Map<String, String[]> fieldsMap;

    public UnorderedFeedbackFunction(CustomFieldManager customFieldManager, IssueManager issueManager, I18nHelper i18nHelper,  RenradexLicenseService renradexLicenseService)
    {
        this.customFieldManager = customFieldManager;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.renradexLicenseService  = renradexLicenseService;

    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet propertySet) throws WorkflowException {

		//validate license
		Map<String, String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
		// A non-null license error aborts before anything on the issue is read or changed.
		if(licenseError != null)
			throw new InvalidInputException(licenseError.get("message"));

        ApplicationUser currentUser =
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        MutableIssue issue = getIssue(transientVars);
        CustomField controlField = null;
        CustomField approvedField = null;
        Collection<ApplicationUser> approvedFieldUsers = new ArrayList<ApplicationUser>();
        Collection<ApplicationUser> controlFieldUsers = new ArrayList<ApplicationUser>();
        // Stays 0 unless the control field empties and an id is fetched for the automatic
        // transition.
        int autoTransitionId = 0;

        String controlFieldId = args.get("controlField").toString();
        String approvedFieldId = args.get("approvedField").toString();

        controlField = customFieldManager.getCustomFieldObject(controlFieldId);
        approvedField = customFieldManager.getCustomFieldObject(approvedFieldId);

    	Object controlFieldValue = null;
    	// The read is wrapped so that a bad or unresolved control field becomes a localized
    	// workflow error instead of a raw exception.
    	try {
    		controlFieldValue = issue.getCustomFieldValue(controlField);
    	}catch(Exception e) {
    		throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.control.field"));
    	}
    	if(controlFieldValue != null) {
            logger.debug("[PAP.UnorderedApprovalFunction.execute] controlField is not empty");

            //if controlField has a value, retrieve list of values
            controlFieldUsers = (Collection<ApplicationUser>) issue.getCustomFieldValue(controlField);

            // A user not in the control field gets the "not on the list of approvers" error, and
            // the issue is left unchanged.
            if(controlFieldUsers.contains(currentUser)){

                //remove current user from the Users Multi-User picker
                controlFieldUsers.remove(currentUser);

                logger.debug("[PAP.UnorderedApprovalFunction.execute] " + currentUser.getKey() + " is removed from controlFieldusers.");
                logger.debug("[PAP.UnorderedApprovalFunction.execute] controlFieldUsers.size:" + controlFieldUsers.size());

                //update approvedField
                try{
                	// If the approved field already holds users, the current user is appended to
                	// that collection; otherwise the user goes into the empty list created above.
                	// For example, control {A, B} and approved {C}: when A approves, control
                	// becomes {B} and approved becomes {C, A}.
                	if(issue.getCustomFieldValue(approvedField) != null) {
                		logger.debug("[PAP.UnorderedApprovalFunction.execute] approvedField is not empty");
                		approvedFieldUsers = (Collection<ApplicationUser>)issue.getCustomFieldValue(approvedField);
                		//Add the approving user based on user's approval and field names
                		approvedFieldUsers.add(currentUser);
                		logger.debug("[PAP.UnorderedApprovalFunction.execute] " + currentUser.getKey() + " is added to approvedFieldUsers.");
                		logger.debug("[PAP.UnorderedApprovalFunction.execute] approvedFieldUsers.size:" + approvedFieldUsers.size());

                	}else {
                    	logger.debug("[PAP.UnorderedApprovalFunction.execute] " + currentUser.getKey() + " is added to approvedFieldUsers.");
                		logger.debug("[PAP.UnorderedApprovalFunction.execute] approvedFieldUsers.size: " + approvedFieldUsers.size());
                		approvedFieldUsers.add(currentUser);
                	}
                }catch(Exception e) {
            		throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.approvers.field.error"));
                }

                //Update the Multi User Picker fields with the new set
                issue.setCustomFieldValue(controlField, controlFieldUsers);
                // These set the values on the in-memory issue only; they are saved by updateIssue
                // further down.
                issue.setCustomFieldValue(approvedField, approvedFieldUsers);
                logger.debug("[PAP.UnorderedFeedbackFunction.execute] controlField and approvedField are updated");

                //Transfer Comment to UT Feedback field
                String feedbackFieldId = args.get("feedbackField").toString();
                CustomField feedbackField = customFieldManager.getCustomFieldObject(feedbackFieldId);

                // "-1" means no feedback field was chosen. Any other id that resolves to no field
                // aborts here, before updateIssue, so the field changes above are not saved by
                // this function.
                if(!feedbackFieldId.equals("-1") && feedbackField == null){ //feedbackfield -1 means feedbackfield option to none
                	throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.feedback.field.error"));
                }

                try{
                    // Failures in this block are only logged and do not stop the approval.
                    String feedbackPrefix = "PWT_FEEDBACK:" + issue.getStatus().getName() + "\n";
                    // A transition without a comment stores "(NO_COMMENT)" with no prefix. With a
                    // comment, the status name goes between the marker and the text: status
                    // "Review" and comment "ok" give "PWT_FEEDBACK:Review" then a newline then
                    // "ok".
                    String commentBody = "(NO_COMMENT)";

                    // Having passed the check above, a null field here can only mean "-1" was
                    // chosen, so nothing is copied.
                    if(feedbackField != null){
                        if(transientVars.get("comment") != null) {
                        	commentBody = feedbackPrefix + transientVars.get("comment").toString();
                        }

                        CopyCommentToFeedback copyCommentToFeedback = new CopyCommentToFeedback();
                        copyCommentToFeedback.copyCommentToFeedback(issue, commentBody, feedbackField); //we copy the transition comment to the UT Feedback field
                        logger.debug("[PAP.UnorderedApprovalFunction.execute] comment body is copied to feedback field");
                    }
                }catch(Exception fe){
                    logger.error("[PAP.UnorderedApprovalFunction.execute] failed to copy comment body to feedback");
                    fe.printStackTrace();
                }

                // The issue is saved with an ISSUE_UPDATED event before the emptiness check, so
                // the approval and feedback stay saved even if the automatic transition below
                // fails.
                issueManager.updateIssue(currentUser, issue, EventDispatchOption.ISSUE_UPDATED, true);
                logger.debug("[PAP.UnorderedApprovalFunction.execute] check if Approvers Field is empty....");
                // The field becomes empty when the last listed approver removes themselves, and
                // that triggers the automatic transition.
                if(controlFieldUsers==null || controlFieldUsers.isEmpty()){

                    logger.debug("[PAP.UnorderedApprovalFunction.execute] Approvers Field is empty.");

                    try{
                        //Transit Workflow
                        ErrorCollection errorCollection = null;
                        // The transition id comes from WorkflowUtils.getActionID for this issue;
                        // the targetAction argument is not read in this method.
                        autoTransitionId = WorkflowUtils.getActionID(issue);
                        errorCollection = WorkflowUtils.transitWorkflow(issue, currentUser, autoTransitionId);

                        // Validation or transition errors are logged with the issue key and action
                        // id, then reported through a localized WorkflowException.
                        if(errorCollection.hasAnyErrors()){
                            logger.error("[PAP.UnorderedApprovalFunction.execute] cannot transit actionID "+String.valueOf(autoTransitionId)
                            		+" of issue " + issue.getKey());
                            logger.error("[PAP.UnorderedApprovalFunction.execute] " + errorCollection.getErrorMessages().toString());
                            throw new WorkflowException(i18nHelper.getText("ut.plugin.workflow.transition.error", issue.getKey(), String.valueOf(autoTransitionId)));
                        }else{
                            logger.debug("[PAP.UnorderedApprovalFunction.execute] success transit action "+String.valueOf(autoTransitionId) + " of issue " + issue.getKey());
                        }
                    }catch(WorkflowException we){
                        // Rethrown unchanged so the transition-specific message above is not
                        // replaced by the generic one below.
                        throw we;
                    }catch(Exception we){
                    	we.printStackTrace();
                        throw new WorkflowException(i18nHelper.getText("renradex.pap.workflow.auto.transition.error"));
                    }
                }

            }else{
            	throw new WorkflowException(i18nHelper.getText("renradex.plugin.you.are.not.on.the.list.of.approvers"));
            }
    	}else {
    		// Reached when the control field has no value at all, so there is no approver list to
    		// check the user against.
    		throw new WorkflowException(i18nHelper.getText("renradex.plugin.control.field.cannot.be.blank"));
    	}
    }
}
