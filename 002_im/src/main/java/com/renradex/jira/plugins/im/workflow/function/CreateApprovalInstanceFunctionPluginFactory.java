/*
 * Supplies the configuration screens for the approval post-function and turns the submitted form
 * into its stored arguments. The input and edit screens receive the full list of approval
 * templates, and edit also gets the current selection. The view screen shows the template name
 * with its id plus any license error. getDescriptorParams stores the single chosen id that the
 * post-function later reads as its approval id.
 */
package com.renradex.jira.plugins.im.workflow.function;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.JsonObject;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.renradex.jira.plugins.im.api.ApprovalService;
import com.renradex.jira.plugins.im.entity.ApprovalTemplateEntity;
import com.renradex.jira.plugins.im.servlet.ConfigServlet;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateApprovalInstanceFunctionPluginFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    /**
     * These are Velocity keys; SELECTED_APPROVAL_ID is also the descriptor argument name the
     * post-function reads.
     */
    private final String APPROVAL_ID_LIST = "APPROVAL_ID_LIST";
    private final String SELECTED_APPROVAL_ID = "SELECTED_APPROVAL_ID";

    ApprovalService approvalService;

    @ComponentImport
    private RenradexLicenseService renradexLicenseService;

    public CreateApprovalInstanceFunctionPluginFactory(RenradexLicenseService renradexLicenseService, ApprovalService approvalService) {
        this.renradexLicenseService = renradexLicenseService;
        this.approvalService = approvalService;
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        List<ApprovalTemplateEntity> allApprovals = approvalService.getAllApprovalTemplates();
        velocityParams.put(APPROVAL_ID_LIST, allApprovals);
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        List<ApprovalTemplateEntity> allApprovals = approvalService.getAllApprovalTemplates();
        velocityParams.put(APPROVAL_ID_LIST, allApprovals);
        velocityParams.put(SELECTED_APPROVAL_ID, getApprovalId(descriptor));
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        String selected_approval = getApprovalId(descriptor);
        String approvalName = "UNKNOWN";
        // Any failure looking up the form, including a null form or a missing name, is swallowed
        // so the view still renders; for example, an unknown id 42 shows as UNKNOWN(42).
        try {
            JsonObject approvalForm = approvalService.getApprovalForm(selected_approval);
            approvalName = approvalForm.get("name").getAsString();
        }catch (Exception e){}


        velocityParams.put(SELECTED_APPROVAL_ID, approvalName + "("+selected_approval+")");
        // A license problem does not stop the view; it only adds the message under the "license"
        // key.
        Map<String, String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
        if (licenseError != null) {
            velocityParams.put("license", licenseError.get("message"));
        }
    }

    @Override
    public Map getDescriptorParams(Map functionParams) {
        Map params = new HashMap();
        // When single-parameter extraction throws IllegalArgumentException, the literal "no" is
        // stored, and the post-function then passes "no" on as the approval id.
        try {
            params.put(SELECTED_APPROVAL_ID, extractSingleParam(functionParams, SELECTED_APPROVAL_ID));
        } catch (IllegalArgumentException e) {
            params.put(SELECTED_APPROVAL_ID, "no");
        }
        return params;
    }

    /**
     * Reads the stored id back from the descriptor arguments. It returns null if the argument was
     * never set and rejects any descriptor that is not a FunctionDescriptor.
     */
    private String getApprovalId(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return (String) functionDescriptor.getArgs().get(SELECTED_APPROVAL_ID);
    }

}
