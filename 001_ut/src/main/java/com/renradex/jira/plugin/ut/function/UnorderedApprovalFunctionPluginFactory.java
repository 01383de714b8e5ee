/*
 * Supplies the Velocity template values for setting up an approval post-function, and turns the
 * submitted form into the arguments stored on its descriptor. The input and edit pages offer every
 * multi-user picker custom field, every textarea custom field, and the transitions that leave the
 * workflow step named in the current HTTP request. The edit and view pages also read the saved
 * arguments back from the FunctionDescriptor, using the same six keys that getDescriptorParams
 * writes. UnorderedFeedbackFunction later reads controlField, approvedField and feedbackField
 * under those same keys. Only the view page checks the license and shows a message when the
 * service reports an error.
 */
package com.renradex.jira.plugin.ut.function;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ServletActionContext;

public class UnorderedApprovalFunctionPluginFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory
{
    /**
     * Used only by getAvailableActions, to load the named workflow or its draft.
     */
    private final WorkflowManager workflowManager;
    private final CustomFieldManager customFieldManager;

    /**
     * Consulted only when the view page is built.
     */
    @ComponentImport
    private RenradexLicenseService renradexLicenseService;

    public UnorderedApprovalFunctionPluginFactory(WorkflowManager workflowManager,
            CustomFieldManager customFieldManager,
            RenradexLicenseService renradexLicenseService) {

        this.workflowManager = workflowManager;
        this.customFieldManager = customFieldManager;
        this.renradexLicenseService  = renradexLicenseService;

    }

    /**
     * A new configuration gets the choice lists only, with nothing selected.
     */
    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
    	// The same list goes under two keys so the form can choose the control field and the
    	// approved field separately from the multi-user pickers.
    	velocityParams.put("controlFields", getMultiUserPickerFields());
        velocityParams.put("approvedFields", getMultiUserPickerFields());
        velocityParams.put("targetAction", getAvailableActions());
        velocityParams.put("feedbackField", getRichTextFields());
    }

    /**
     * The edit page gets the choice lists plus the stored selections, so the form can preselect
     * them; every descriptor reader throws IllegalArgumentException unless the descriptor is a
     * FunctionDescriptor.
     */
    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        velocityParams.put("controlFields", getMultiUserPickerFields());
        velocityParams.put("approvedFields", getMultiUserPickerFields());
        velocityParams.put("controlField", getControlField(descriptor));
        velocityParams.put("approvedField", getApprovedField(descriptor));
        velocityParams.put("selectedWorkflowAction", getTargetAction(descriptor));
        velocityParams.put("targetAction", getAvailableActions());
        velocityParams.put("feedbackField", getRichTextFields());
        velocityParams.put("selectedFeedbackField", getFeedbackField(descriptor));
        velocityParams.put("approvalRule", getRule(descriptor));
        velocityParams.put("approvalRuleValue", getRuleValue(descriptor));
    }

    /**
     * On the view page "targetAction" holds the stored transition id, not the list of transitions
     * that the input and edit pages put under that key.
     */
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        velocityParams.put("controlField", getControlField(descriptor));
        velocityParams.put("approvedField", getApprovedField(descriptor));
        velocityParams.put("targetAction", getTargetAction(descriptor));
        velocityParams.put("feedbackField", getFeedbackField(descriptor));
        // The name is found among the current step's transitions, so the view also needs
        // workflowName and workflowStep in the request; a stored id of "no" gives an empty name.
        velocityParams.put("actionName", getActionNameById(getAvailableActions(), getTargetAction(descriptor)));
        velocityParams.put("approvalRule", getRule(descriptor));
        velocityParams.put("approvalRuleValue", getRuleValue(descriptor));

		//validate license
		Map<String, String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
		// A null map means the license is fine; otherwise its "message" entry is shown on the
		// page.
		if(licenseError != null)
			velocityParams.put("license", licenseError.get("message"));

    }


    /**
     * Each key is extracted on its own, so one missing or invalid form value gets its default
     * without affecting the others. For example, a form with no feedbackField stores "-1", and a
     * form with no approvalRule stores "count".
     */
    @Override
    public Map getDescriptorParams(Map functionParams) {
        Map params = new HashMap();
        try{
            params.put("controlField", this.extractSingleParam(functionParams, "controlField"));
        }catch(IllegalArgumentException e){
            params.put("controlField", "no");
        }
        try{
            params.put("approvedField", this.extractSingleParam(functionParams, "approvedField"));
        }catch (IllegalArgumentException e){
            params.put("approvedField", "no");
        }
        try{
            params.put("targetAction", this.extractSingleParam(functionParams, "targetAction"));
        }catch (IllegalArgumentException e){
            params.put("targetAction", "no");
        }
        try{
            params.put("feedbackField", this.extractSingleParam(functionParams, "feedbackField"));
        }catch (IllegalArgumentException e){
            // "-1" is the value UnorderedFeedbackFunction treats as "no feedback field", which
            // spares the transition its missing-field error.
            params.put("feedbackField", "-1");
        }
        try{
            params.put("approvalRule", this.extractSingleParam(functionParams, "approvalRule"));
        }catch (IllegalArgumentException e){
            params.put("approvalRule", "count");
        }
        try{
            params.put("approvalRuleValue", this.extractSingleParam(functionParams, "approvalRuleValue"));
        }catch (IllegalArgumentException e){
            params.put("approvalRuleValue", "");
        }

        return params;
    }

    //method to retrieve all multi-user picker custom fields
    public ArrayList getMultiUserPickerFields() {
    	ArrayList<CustomField> result = new ArrayList<CustomField>();

    	List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
		for (final CustomField customField : customFields) {
			if(customField.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker")) {
				result.add(customField);
			}
		}
		return result;
    }

    //Method to retrieve all Rich Text custom fields
    public ArrayList getRichTextFields() {
        ArrayList<CustomField> result = new ArrayList<CustomField>();

        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        for (final CustomField cf : customFields) {
            if(cf.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textarea")) {
                result.add(cf);
            }
        }
        return result;
    }

    /**
     * Resolves the stored field id through the custom field manager; the argument key matches the
     * one written by getDescriptorParams.
     */
    private CustomField getControlField(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return customFieldManager.getCustomFieldObject((String) functionDescriptor.getArgs().get("controlField"));
    }

    private CustomField getFeedbackField(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return customFieldManager.getCustomFieldObject((String) functionDescriptor.getArgs().get("feedbackField"));
    }

    private CustomField getApprovedField(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return customFieldManager.getCustomFieldObject((String) functionDescriptor.getArgs().get("approvedField"));
    }

    /**
     * Returns the stored id string unchanged, which is "no" when no transition was chosen.
     */
    private String getTargetAction(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return (String) functionDescriptor.getArgs().get("targetAction");
    }

    private String getRule(AbstractDescriptor descriptor){
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return (String) functionDescriptor.getArgs().get("approvalRule");
    }

    private String getRuleValue(AbstractDescriptor descriptor){
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return (String) functionDescriptor.getArgs().get("approvalRuleValue");
    }

    /*
     * List of available workflow transitions for the current step
     */
    private List<ActionDescriptor> getAvailableActions(){

        // Reads workflowName and workflowStep from the current web request, so this works only
        // during a web action with both parameters present; a missing or non-numeric workflowStep
        // makes Integer.valueOf throw.
        List<ActionDescriptor> availableAction = new ArrayList<ActionDescriptor>();

        HttpServletRequest httpServletRequest = ServletActionContext.getRequest();

        String workflowName = httpServletRequest.getParameter("workflowName");
        Integer currentStep = Integer.valueOf(httpServletRequest.getParameter("workflowStep"));
        JiraWorkflow currentWorkflow = workflowManager.getWorkflow(workflowName);

        //use the draft version of the workflow if one exists
        if(workflowManager.getWorkflow(workflowName).hasDraftWorkflow()){
                // Listing transitions from the draft lets ones just added while editing the draft
                // appear before it is published.
                currentWorkflow = workflowManager.getDraftWorkflow(workflowName);
        }

        List<StepDescriptor> steps = currentWorkflow.getDescriptor().getSteps();

        // Only the step whose id equals workflowStep contributes. Its transitions are kept unless
        // their unconditional result returns to that same step. For example, if step 3 has
        // transitions to step 3 and to step 5, only the one to step 5 is listed.
        for (StepDescriptor step : steps) {

            List<ActionDescriptor> actions = step.getActions();

            //Logic to retrieve current list of actions
            for (ActionDescriptor action : actions) {
                //Display list of available transition excluding self loop
                if(step.getId()==currentStep && action.getUnconditionalResult().getStep() != currentStep){
                    availableAction.add(action);
                }
            }
        }

        return availableAction;

    }

    /**
     * Linear scan in which the last matching id wins. Returns "" when nothing matches, e.g. for
     * the "no" stored when no target transition was chosen.
     */
    private String getActionNameById(List<ActionDescriptor> actionDescriptors, String actionId){

        String actionName = "";

        for(ActionDescriptor ad : actionDescriptors){
            // The id is compared as text because the stored argument is a String.
            if(String.valueOf(ad.getId()).equals(actionId)){
                actionName = ad.getName();
            }
        }

        return actionName;

    }


}
