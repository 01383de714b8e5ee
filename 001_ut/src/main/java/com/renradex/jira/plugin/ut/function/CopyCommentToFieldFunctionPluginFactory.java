/*
 * Supplies the configuration screens of the comment-copying post-function and converts submitted
 * form values into its stored arguments. Input and edit screens receive every multi-line text
 * custom field under "feedbackField", and edit also receives the stored field as
 * "selectedCustomField". View receives the stored field, plus a "license" message when the license
 * service reports an error. getDescriptorParams writes the single "feedbackField" argument that
 * CopyCommentToFieldFunction reads at run time.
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

public class CopyCommentToFieldFunctionPluginFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory{

    private final CustomFieldManager customFieldManager;

    @ComponentImport
    private RenradexLicenseService renradexLicenseService;

    public CopyCommentToFieldFunctionPluginFactory(CustomFieldManager customFieldManager, RenradexLicenseService renradexLicenseService) {
        this.customFieldManager = customFieldManager;
        this.renradexLicenseService = renradexLicenseService;
    }

    protected void getVelocityParamsForInput(Map velocityParams) {
        velocityParams.put("feedbackField", getRichTextFields());
    }

    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        velocityParams.put("feedbackField", getRichTextFields());
        velocityParams.put("selectedCustomField", getFeedbackField(descriptor));
    }

    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        // On the view screen "feedbackField" holds the one configured field, while input and edit
        // use the same key for the list of candidates.
        velocityParams.put("feedbackField", getFeedbackField(descriptor));
        Map<String, String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
        if(licenseError != null){
            velocityParams.put("license", licenseError.get("message"));
        }
    }

    public Map getDescriptorParams(Map functionParams) {
        Map params = new HashMap();
        // When extractSingleParam rejects the form value, "-1" is stored as the field id.
        // getFeedbackField and the function then look it up like any other id.
        try { params.put("feedbackField", extractSingleParam(functionParams, "feedbackField")); }
        catch (IllegalArgumentException e) { params.put("feedbackField", "-1"); }
        return params;
    }

    /**
     * Accepts only a FunctionDescriptor and throws IllegalArgumentException for any other kind. It
     * returns the field that the manager resolves from the stored "feedbackField" id.
     */
    private CustomField getFeedbackField(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return customFieldManager.getCustomFieldObject((String) functionDescriptor.getArgs().get("feedbackField"));
    }

    public ArrayList getRichTextFields() {
        ArrayList<CustomField> result = new ArrayList<CustomField>();
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        for (CustomField cf : customFields) {
            // Matches only the built-in multi-line text type key, so single-line text fields and
            // other field types are not offered.
            if (cf.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textarea")) {
                result.add(cf);
            }
        }
        return result;
    }
}
