/*
 * Builds the configuration for the comment-required validator: the Velocity parameters for its
 * input and edit screens, and the args map saved into the workflow descriptor. The saved
 * "commentIsRequired" entry is the custom error message that CommentIsRequiredWorkflowValidator
 * later reads from its args. When the submitted form gives no usable value, the localized default
 * is saved in its place.
 */
package com.renradex.jira.plugin.ut.validator;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

public class CommentIsRequiredWorkflowValidatorFactory extends AbstractWorkflowPluginFactory
        implements WorkflowPluginValidatorFactory {
    private I18nHelper i18nHelper;

    public CommentIsRequiredWorkflowValidatorFactory(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        // A new validator's form starts out with the localized default message.
        velocityParams.put("commentIsRequired", i18nHelper.getText("ut.validator.comment.is.required"));
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        // The edit form shows the message already stored in the descriptor; getErrorMessage
        // rejects any descriptor that is not a ValidatorDescriptor.
        velocityParams.put("commentIsRequired", getErrorMessage(descriptor));
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {

    }

    @Override
    public Map getDescriptorParams(Map validatorParams) {
        Map params = new HashMap();
        // If extractSingleParam throws IllegalArgumentException, for example when the key is
        // absent from the form, the catch stores the localized default instead.
        try {
            params.put("commentIsRequired", extractSingleParam(validatorParams, "commentIsRequired"));
        } catch (IllegalArgumentException e) {
            params.put("commentIsRequired",
                    i18nHelper.getText("ut.validator.comment.is.required"));
        }

        return params;
    }

    private String getErrorMessage(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof ValidatorDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
        }

        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        // Returns null when the descriptor's args hold no "commentIsRequired" entry.
        return (String) validatorDescriptor.getArgs().get("commentIsRequired");
    }
}
