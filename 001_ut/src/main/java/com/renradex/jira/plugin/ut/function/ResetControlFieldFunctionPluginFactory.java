/*
 * Feeds the workflow editor screens for ResetControlFieldFunction and converts the submitted form
 * into its arguments. The add and edit screens receive every multi-user picker field as choices
 * for both the control field and the approved field. The edit and view screens also get the
 * currently configured fields, resolved from the ids in the FunctionDescriptor args.
 * getDescriptorParams stores the chosen ids under the keys the post-function reads, and the view
 * screen also receives a license message when the license service reports one.
 */
package com.renradex.jira.plugin.ut.function;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResetControlFieldFunctionPluginFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    private final CustomFieldManager customFieldManager;

    @ComponentImport
    private RenradexLicenseService renradexLicenseService;

    public ResetControlFieldFunctionPluginFactory(CustomFieldManager customFieldManager, RenradexLicenseService renradexLicenseService) {
        this.customFieldManager = customFieldManager;
        this.renradexLicenseService = renradexLicenseService;
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        // Each list comes from its own call, so the control and approved choices offer the same
        // fields.
        velocityParams.put(FunctionParameters.CONTROL_FIELD_LIST, getMultiUserPickerFields());
        velocityParams.put(FunctionParameters.APPROVED_FIELD_LIST, getMultiUserPickerFields());
    }

    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        velocityParams.put(FunctionParameters.CONTROL_FIELD_LIST, getMultiUserPickerFields());
        velocityParams.put(FunctionParameters.APPROVED_FIELD_LIST, getMultiUserPickerFields());
        velocityParams.put(FunctionParameters.CONTROL_FIELD, getControlField(descriptor));
        velocityParams.put(FunctionParameters.APPROVED_FIELD, getApprovedField(descriptor));
    }

    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        velocityParams.put(FunctionParameters.CONTROL_FIELD, getControlField(descriptor));
        velocityParams.put(FunctionParameters.APPROVED_FIELD, getApprovedField(descriptor));

        // A non-null map from the license service signals a license problem; its "message" entry
        // is passed to the view screen under "license".
        Map<String, String> licenseError = renradexLicenseService.licenseError(FunctionParameters.PLUGIN_KEY);
        if (licenseError != null) {
            velocityParams.put("license", licenseError.get("message"));
        }
    }

    /**
     * Builds the args that the post-function later reads. Each key holds the submitted field id,
     * or the literal "no" when extractSingleParam throws IllegalArgumentException, so both keys
     * are always present.
     */
    public Map getDescriptorParams(Map functionParams) {
        // extract the map of parameters out of the velocity context
        final Map params = new HashMap();

        try {
            params.put(FunctionParameters.CONTROL_FIELD, extractSingleParam(functionParams, FunctionParameters.CONTROL_FIELD));
        } catch (IllegalArgumentException e) {
            params.put(FunctionParameters.CONTROL_FIELD, "no");
        }

        try {
            params.put(FunctionParameters.APPROVED_FIELD, extractSingleParam(functionParams, FunctionParameters.APPROVED_FIELD));
        } catch (IllegalArgumentException e) {
            params.put(FunctionParameters.APPROVED_FIELD, "no");
        }

        return params;
    }


    /**
     * Keeps only fields whose type key is the system multi-user picker, whose values are the user
     * collections that ResetControlFieldFunction casts to.
     */
    public ArrayList getMultiUserPickerFields() {
        ArrayList<CustomField> result = new ArrayList<CustomField>();
        List<CustomField> customFields = this.customFieldManager.getCustomFieldObjects();

        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker")) {
                result.add(customField);
            }
        }
        return result;
    }

    /**
     * Accepts only a FunctionDescriptor and resolves the control-field id stored in its args.
     */
    private CustomField getControlField(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return this.customFieldManager.getCustomFieldObject((String) functionDescriptor.getArgs().get(FunctionParameters.CONTROL_FIELD));
    }

    /**
     * Same check and lookup as getControlField, using the approved-field key.
     */
    private CustomField getApprovedField(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return this.customFieldManager.getCustomFieldObject((String) functionDescriptor.getArgs().get(FunctionParameters.APPROVED_FIELD));
    }

}
