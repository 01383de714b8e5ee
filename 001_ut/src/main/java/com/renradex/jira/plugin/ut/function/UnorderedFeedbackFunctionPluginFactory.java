/*
 * Supplies the workflow editor with configuration data for a post-function that uses two
 * multi-user picker fields, a target transition and a text-area feedback field. The input and edit
 * screens get candidate lists built by filtering all custom fields by type key. The target list
 * holds the transitions of the step being edited, read from the current request. Edit and view
 * also resolve the ids already stored in the function descriptor, and getDescriptorParams turns
 * the submitted form into those stored arguments, filling placeholders for any that are missing.
 * The view screen also passes on any license error message.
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

public class UnorderedFeedbackFunctionPluginFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

	/**
	 * Used only by getAvailableActions to load the edited workflow or its draft.
	 */
	private final WorkflowManager workflowManager;
	private final CustomFieldManager customFieldManager;
	/**
	 * Consulted on the view screen only; a non-null result there is treated as a license error.
	 */
	@ComponentImport
	private RenradexLicenseService renradexLicenseService;

	public UnorderedFeedbackFunctionPluginFactory(WorkflowManager workflowManager, CustomFieldManager customFieldManager, RenradexLicenseService renradexLicenseService) {
		this.workflowManager = workflowManager;
		this.customFieldManager = customFieldManager;
		this.renradexLicenseService = renradexLicenseService;
	}

	@Override
	protected void getVelocityParamsForInput(Map velocityParams) {
		// Both selectors get an identical list, so the control and approved fields are chosen from
		// the same multi-user picker options.
		velocityParams.put("controlFields", getMultiUserPickerFields());
		velocityParams.put("approvedFields", getMultiUserPickerFields());
		// Needs the workflowName and workflowStep request parameters; see getAvailableActions.
		velocityParams.put("targetAction", getAvailableActions());
		velocityParams.put("feedbackField", getRichTextFields());
	}

	@Override
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		velocityParams.put("controlFields", getMultiUserPickerFields());
		velocityParams.put("approvedFields", getMultiUserPickerFields());
		velocityParams.put("controlField", getControlField(descriptor));
		velocityParams.put("approvedField", getApprovedField(descriptor));
		// The stored target id goes under selectedWorkflowAction because targetAction already
		// carries the list of choices, whereas the view screen puts the stored id itself under
		// targetAction.
		velocityParams.put("selectedWorkflowAction", getTargetAction(descriptor));
		velocityParams.put("targetAction", getAvailableActions());
		velocityParams.put("feedbackField", getRichTextFields());
		velocityParams.put("selectedFeedbackField", getFeedbackField(descriptor));
	}

	@Override
	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
		velocityParams.put("controlField", getControlField(descriptor));
		velocityParams.put("approvedField", getApprovedField(descriptor));
		velocityParams.put("targetAction", getTargetAction(descriptor));
		velocityParams.put("feedbackField", getFeedbackField(descriptor));
		// IMPLEMENT LICENSE
		Map<String,String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
		if(licenseError!=null)
		{
			velocityParams.put("license", licenseError.get("message"));
		}

	}

	/**
	 * Each argument is read in its own try block so one missing field does not lose the others; a
	 * parameter that extractSingleParam rejects is stored as "no", except feedbackField, which
	 * gets "-1" as its no-feedback marker.
	 */
	public Map getDescriptorParams(Map functionParams) {
		Map params = new HashMap();
		try{
			params.put("controlField", extractSingleParam(functionParams, "controlField"));
		}
		catch(IllegalArgumentException e) {
			params.put("controlField", "no");
		}
		try{
			params.put("approvedField", extractSingleParam(functionParams, "approvedField"));
		}
		catch(IllegalArgumentException e) {
			params.put("approvedField", "no");
		}
		try{
			params.put("targetAction", extractSingleParam(functionParams, "targetAction"));
		}
		catch(IllegalArgumentException e) {
			params.put("targetAction", "no");
		}
		try{
			params.put("feedbackField", extractSingleParam(functionParams, "feedbackField"));
		}
		catch(IllegalArgumentException e) {
			params.put("feedbackField", "-1");
		}
		return params;
	}

	/**
	 * Scans every custom field and keeps those whose type key exactly equals the built-in
	 * multi-user picker key; the list is rebuilt on every call.
	 */
	public ArrayList getMultiUserPickerFields()
	{
		ArrayList<CustomField> result = new ArrayList();
		List<CustomField> customFields = customFieldManager.getCustomFieldObjects();

		for (CustomField customField : customFields) {

			if (customField.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin"
							+".system.customfieldtypes:multiuserpicker"))
				result.add(customField);
		}

		return result;
	}

	/**
	 * Same scan as getMultiUserPickerFields but for the built-in textarea type, which is what the
	 * feedback selector offers.
	 */
	public ArrayList getRichTextFields()
	{
		ArrayList<CustomField> result = new ArrayList();
		List<CustomField> customFields = customFieldManager.getCustomFieldObjects();

		for (CustomField cf: customFields) {

			if (cf.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin"
					+".system.customfieldtypes:textarea"))
				result.add(cf);
		}
		return result;
	}

	/**
	 * Throws IllegalArgumentException for any descriptor that is not a FunctionDescriptor; the
	 * stored id may be the "no" placeholder written by getDescriptorParams.
	 */
	private CustomField getControlField(AbstractDescriptor descriptor)
	{
		if (!(descriptor instanceof FunctionDescriptor))
		{
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}

		FunctionDescriptor functionDescriptor = (FunctionDescriptor)descriptor;
		return customFieldManager
			.getCustomFieldObject((String) functionDescriptor.getArgs().get("controlField"));
	}

	private CustomField getFeedbackField(AbstractDescriptor descriptor)
	{
		if (!(descriptor instanceof FunctionDescriptor))
		{
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}

		FunctionDescriptor functionDescriptor = (FunctionDescriptor)descriptor;
		return customFieldManager
			.getCustomFieldObject((String) functionDescriptor.getArgs().get("feedbackField"));
	}

	private CustomField getApprovedField(AbstractDescriptor descriptor)
	{
		if (!(descriptor instanceof FunctionDescriptor))
		{
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}

		FunctionDescriptor functionDescriptor = (FunctionDescriptor)descriptor;
		return customFieldManager
			.getCustomFieldObject((String) functionDescriptor.getArgs().get("approvedField"));
	}

	/**
	 * Returns the raw stored id string rather than an ActionDescriptor, so it is "no" when no
	 * target was submitted.
	 */
	private String getTargetAction(AbstractDescriptor descriptor)
	{
		if (!(descriptor instanceof FunctionDescriptor))
		{
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}

		FunctionDescriptor functionDescriptor = (FunctionDescriptor)descriptor;
		return (String )functionDescriptor.getArgs().get("targetAction");
	}

	/**
	 * Lists the transitions leaving the step being configured; workflowStep must parse as an
	 * integer or Integer.valueOf throws NumberFormatException.
	 */
	private List<ActionDescriptor> getAvailableActions()
	{
		List<ActionDescriptor> availableAction = new ArrayList<ActionDescriptor>();
		HttpServletRequest httpServletRequest = ServletActionContext.getRequest();

		String workflowName = httpServletRequest.getParameter("workflowName");
		Integer currentStep = Integer.valueOf(httpServletRequest.getParameter("workflowStep"));

		JiraWorkflow currentWorkflow = workflowManager.getWorkflow(workflowName);
		// When a draft exists its descriptor is used instead, so transitions added in an
		// unpublished draft are offered.
		if(workflowManager.getWorkflow(workflowName).hasDraftWorkflow())
		{
			currentWorkflow = workflowManager.getDraftWorkflow(workflowName);
		}
		List<StepDescriptor> steps = currentWorkflow.getDescriptor().getSteps();

		// collect the transitions of the current step that lead to a different step
		for(StepDescriptor step : steps)
		{
			List<ActionDescriptor> actions = step.getActions();
			for(ActionDescriptor action : actions)
			{
				// currentStep is unboxed, so both comparisons are numeric; e.g. with workflowStep
				// 1 and step 1 having transitions that end in step 1 and step 3, only the one to
				// step 3 is kept and other steps' actions are skipped.
				if(step.getId() == currentStep && action.getUnconditionalResult().getStep() != currentStep)
					availableAction.add(action);
			}
		}

		return availableAction;
	}

}
