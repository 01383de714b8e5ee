/*
 * Workflow post-function that copies the transition's comment, prefixed with the action name, into
 * a configured feedback custom field. A license error aborts the transition before anything else.
 * The field is then resolved from the "feedbackField" parameter, and the text goes to
 * CopyCommentToFeedback, which sets it on the issue object.
 */
package com.renradex.jira.plugin.ut.function;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import com.renradex.jira.plugin.ut.CopyCommentToFeedback;
import com.renradex.jira.plugin.ut.WorkflowUtils;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyCommentToFieldFunction extends AbstractJiraFunctionProvider
{
    private final CustomFieldManager customFieldManager;

    @ComponentImport
    private RenradexLicenseService renradexLicenseService;

    final I18nHelper i18nHelper;
    private static final Logger logger = LoggerFactory.getLogger(CopyCommentToFieldFunction.class);

    public CopyCommentToFieldFunction(CustomFieldManager customFieldManager, I18nHelper i18nHelper, RenradexLicenseService renradexLicenseService) {
        this.customFieldManager = customFieldManager;
        this.i18nHelper = i18nHelper;
        this.renradexLicenseService = renradexLicenseService;
    }

    public void execute(Map transientVars, Map args, PropertySet propertySet) throws WorkflowException {

        // A non-null map means the license check failed. Its "message" entry becomes the text of
        // the InvalidInputException, so no field is touched.
        Map<String,String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
        if(licenseError != null){
            throw new InvalidInputException(licenseError.get("message"));
        }
        final MutableIssue issue = getIssue(transientVars);

        CustomField customField = customFieldManager.getCustomFieldObject(WorkflowUtils.getParameterFromPostFunctionString(issue, "feedbackField"));

        // actionId is read before the field check, so it must be present in transientVars even
        // when no field is configured. WorkflowUtils.getActionName turns it into the name used as
        // the prefix.
        String actionId = transientVars.get("actionId").toString();

        String actionName = WorkflowUtils.getActionName(issue, actionId);

        // When the stored id resolves to no field, the copy is skipped without any error.
        if (customField != null) {
            logger.debug("[PAP.CopyCommentToFieldFunction.execute] found control field: " + customField.getId());
            // Example: action "Approve" with comment "ok" gives "Approve:\nok". With no comment it
            // gives "Approve: \n (NO_COMMENT)", which differs in its spacing.
            String commentBody = actionName + ": \n " + CopyCommentToFeedback.NO_COMMENT;
            if (transientVars.get("comment")!= null) {
                commentBody = actionName + ":\n" + transientVars.get("comment").toString();
            }
            CopyCommentToFeedback copyCommentToFeedback = new CopyCommentToFeedback();
            copyCommentToFeedback.copyCommentToFeedback(issue, commentBody, customField);
            logger.debug("[PAP.CopyCommentToFieldFunction.execute] comment body be copied to feedback field : " + customField.getId());
        }
     }
}
