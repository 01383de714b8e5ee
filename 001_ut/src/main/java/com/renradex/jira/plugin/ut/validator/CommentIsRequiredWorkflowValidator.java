/*
 * A workflow validator that rejects a transition when no comment was supplied. The error message
 * is the one configured in the validator's args, or a localized default when none is stored.
 */
package com.renradex.jira.plugin.ut.validator;

import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Map;

public class CommentIsRequiredWorkflowValidator implements Validator {

    private I18nHelper i18nHelper;

    public CommentIsRequiredWorkflowValidator(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {
        // Only the presence of the "comment" transient variable is checked; an empty string is not
        // null and passes.
        if (transientVars.get("comment")==null) {
            String message = (String) args.get("commentIsRequired");
            if (message == null) {
                message = i18nHelper.getText("ut.validator.comment.is.required");
            }
            // Throwing InvalidInputException stops the transition and reports the message.
            throw new InvalidInputException(message);
        }
    }
}
