/*
 * Post-function that reverses approvals: the acting user must be listed in the control multi-user
 * field, then every user in the approved field is appended to the control field and the approved
 * field is emptied. Field ids come from the function arguments, with feedbackField "-1" meaning no
 * feedback field. If a feedback field is configured, the transition comment, prefixed with a
 * decline marker and the current status name, is copied into it. Failures while copying are logged
 * and do not stop the transition, while a failed license check aborts before any field is read.
 */
package com.renradex.jira.plugin.ut.function;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import com.renradex.jira.plugin.ut.CopyCommentToFeedback;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnorderedRevokeFunction extends AbstractJiraFunctionProvider {
	private static final Logger logger = LoggerFactory.getLogger(UnorderedRevokeFunction.class);
	@ComponentImport
	private RenradexLicenseService renradexLicenseService;
	/**
	 * Resolves the message keys used for each WorkflowException raised here.
	 */
	final I18nHelper i18nHelper;

	public UnorderedRevokeFunction(I18nHelper i18nHelper, RenradexLicenseService renradexLicenseService) {
		this.i18nHelper = i18nHelper;
		this.renradexLicenseService = renradexLicenseService;
	}

	/**
	 * Requires controlField, approvedField and feedbackField in args; a missing entry makes
	 * toString throw NullPointerException before any field is read.
	 */
	public void execute(Map transientVars, Map args, PropertySet propertySet) throws WorkflowException {
		//IMPLEMENT LICENSE
		Map<String,String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
		if(licenseError!=null)
		{
			// InvalidInputException is a WorkflowException, so the transition is rejected with the
			// license message.
			throw new InvalidInputException(licenseError.get("message"));
		}

		ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		MutableIssue issue = this.getIssue(transientVars);
		CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		CustomField controlField = null;
		CustomField approvedField = null;
		Collection<ApplicationUser> approvedFieldUsers = new ArrayList();
		Collection<ApplicationUser> controlFieldUsers = new ArrayList();
		String controlFieldId = args.get("controlField").toString();
		String approvedFieldId = args.get("approvedField").toString();
		controlField = customFieldManager.getCustomFieldObject(controlFieldId);
		approvedField = customFieldManager.getCustomFieldObject(approvedFieldId);

		Object controlFieldValue = null;
		try
		{
			// The read is wrapped so that any exception while reading the control field becomes a
			// localized control-field error.
			controlFieldValue = issue.getCustomFieldValue(controlField);
		} 
		catch (Exception e)
		{
			throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.control.field.error"));
		}
		// An empty control field fails the transition with the cannot-be-blank message in the else
		// branch.
		if(issue.getCustomFieldValue(controlField) != null)
		{
			controlFieldUsers = (Collection<ApplicationUser>)issue.getCustomFieldValue(controlField);
			// Only users still listed in the control field may revoke; membership relies on the
			// collection's contains, i.e. ApplicationUser equality.
			if(!controlFieldUsers.contains(currentUser)) throw new WorkflowException(i18nHelper.getText("renradex.plugin.you.are.not.on.the.list.of.approvers"));

			try
			{
				// An unset approved field keeps the empty list, so the reset then adds nothing.
				if(issue.getCustomFieldValue(approvedField) != null)
				{
					approvedFieldUsers = (Collection<ApplicationUser>)issue.getCustomFieldValue(approvedField);
				}
			}
			catch (Exception ce)
			{
				ce.printStackTrace();
				throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.approvers.field.error"));
			}

			// The collections are changed in place and then written back to the issue, so the
			// approved users end up in the control field and the approved field holds an empty
			// collection.
			this.resetControlField(controlFieldUsers, approvedFieldUsers);
			issue.setCustomFieldValue(controlField, controlFieldUsers);
			issue.setCustomFieldValue(approvedField, approvedFieldUsers);
			logger.debug("[PAP.UnorderedRevokeFunction.execute] controlField and approvedField are updated");

			CustomField feedbackField = customFieldManager.getCustomFieldObject((String) args.get("feedbackField"));
			String feedbackFieldId = args.get("feedbackField").toString();
			// "-1" is the no-feedback marker; any other id that does not resolve fails the
			// transition, after both user fields were already set on the issue.
			if(!feedbackFieldId.equals("-1") && feedbackField==null) throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.feedback.field.error"));
			try
			{
				// Example: status In Review and comment ok give the text "PWT_DECLINE:In Review",
				// a newline, then ok; without a comment the text is just (NO_COMMENT), with no
				// prefix.
				String feedbackPrefix = "PWT_DECLINE:"+issue.getStatus().getName()+"\n";
				String commentBody = "(NO_COMMENT)";
				if (feedbackField != null)
				{
					if(transientVars.get("comment") != null)
					{	
						commentBody = feedbackPrefix + transientVars.get("comment").toString();
					}

					CopyCommentToFeedback copyCommentToFeedback = new CopyCommentToFeedback();
					copyCommentToFeedback.copyCommentToFeedback(issue, commentBody, feedbackField);	
					logger.debug("[PAP.UnorderedApprovalFunction.execute] comment body is copied to feedback field");
				}
			}
			catch (Exception fe)
			{
				// Feedback errors are only logged, so a revoke still completes when the copy
				// fails.
				logger.error("[PAP.UnorderedApprovalFunction.execute] failed to copy comment body to feedback");
				fe.printStackTrace();
			}
		}
		else throw new WorkflowException(i18nHelper.getText("renradex.plugin.control.field.cannot.be.blank"));
	}

	// moves all approved users back into the control field and empties the approved list
	private void resetControlField(Collection<ApplicationUser> controlFieldUsers, Collection<ApplicationUser> approvedFieldUsers)
	{
		// Must run before the approved list is cleared, or nothing would be moved.
		for(ApplicationUser apu : approvedFieldUsers)
		{
			controlFieldUsers.add(apu);
		}
		approvedFieldUsers.clear();
	}
}
