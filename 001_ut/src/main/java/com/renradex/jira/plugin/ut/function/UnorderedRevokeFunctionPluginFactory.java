/*
 * Supplies the workflow editor with configuration data for a post-function using a control and an
 * approved multi-user picker field plus an optional text-area feedback field. Input and edit
 * screens receive candidate lists built by filtering all custom fields by type key; edit and view
 * also resolve the field ids stored in the function descriptor. getDescriptorParams turns the
 * submitted form into stored arguments with the same names UnorderedRevokeFunction reads, using
 * "-1" for no feedback field. The view screen also passes on any license error message.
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

public class UnorderedRevokeFunctionPluginFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

	/**
	 * Source of both the candidate lists and the lookups of stored field ids.
	 */
	private final CustomFieldManager customFieldManager;

	@ComponentImport
	RenradexLicenseService renradexLicenseService;

	public UnorderedRevokeFunctionPluginFactory(CustomFieldManager customFieldManager, RenradexLicenseService renradexLicenseService) {
		this.customFieldManager = customFieldManager;
		this.renradexLicenseService = renradexLicenseService;
	}

	@Override
	protected void getVelocityParamsForInput(Map velocityParams) {
		velocityParams.put("controlFields", getMultiUserPickerFields());
		velocityParams.put("approvedFields", getMultiUserPickerFields());
		// The template key feedbackField holds the list of text-area fields here and in edit, but
		// the single stored field on the view screen.
		velocityParams.put("feedbackField", getRichTextFields());
	}

	@Override
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		velocityParams.put("controlFields", getMultiUserPickerFields());
		velocityParams.put("approvedFields", getMultiUserPickerFields());
		// Stored ids are resolved back to CustomField objects so the template can preselect them;
		// a non-function descriptor throws IllegalArgumentException.
		velocityParams.put("controlField", getControlField(descriptor));
		velocityParams.put("approvedField", getApprovedField(descriptor));
		velocityParams.put("feedbackField", getRichTextFields());
		velocityParams.put("selectedFeedbackField", getFeedbackField(descriptor));
	}

	@Override
	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
		velocityParams.put("controlField", getControlField(descriptor));
		velocityParams.put("approvedField", getApprovedField(descriptor));
		velocityParams.put("feedbackField", getFeedbackField(descriptor));
		// IMPLEMENT LICENSE
		Map<String,String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
		if(licenseError!=null)
		{
			// Added only when licenseError returns a non-null map, and only its message entry is
			// passed on.
			velocityParams.put("license", licenseError.get("message"));
		}

	}

	/**
	 * There is no targetAction argument here. Each parameter falls back separately when
	 * extractSingleParam throws: the user fields to "no" and the feedback field to "-1", which
	 * UnorderedRevokeFunction accepts as meaning no feedback field.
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
			params.put("feedbackField", extractSingleParam(functionParams, "feedbackField"));
		}
		catch(IllegalArgumentException e) {
			params.put("feedbackField", "-1");
		}
		return params;
	}

	/**
	 * Rebuilt on each call from every custom field; matching is an exact comparison of the type
	 * key.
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
	 * Offers only textarea-type fields as feedback targets.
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
	 * Returns whatever the lookup yields for the stored id, including when it is the "-1" marker.
	 */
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

	/**
	 * Looks up the stored controlField id, which is "no" if none was submitted.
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

	/**
	 * Looks up the stored approvedField id, which is "no" if none was submitted.
	 */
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

}
