/*
 * Builds the configuration screens of the role-copying post-function and converts form input into
 * its three stored string arguments. Input offers every multi-user picker field and every project
 * role, with a cap of "5". Edit adds the stored field, role and cap, while view shows only the
 * stored values plus a "license" message when the license service reports an error.
 * CopyRoleToFieldFunction reads these arguments back as a field id, a role id and an integer cap.
 */
package com.renradex.jira.plugin.ut.function;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CopyRoleToFieldFunctionPluginFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    private final CustomFieldManager customFieldManager;
    private final ProjectRoleManager projectRoleManager;
    @ComponentImport
    private RenradexLicenseService renradexLicenseService;
    public CopyRoleToFieldFunctionPluginFactory(CustomFieldManager customFieldManager, ProjectRoleManager projectRoleManager, RenradexLicenseService renradexLicenseService) {
        this.customFieldManager = customFieldManager;
        this.projectRoleManager = projectRoleManager;
        this.renradexLicenseService = renradexLicenseService;
    }

    protected void getVelocityParamsForInput(Map velocityParams) {
        velocityParams.put("controlFields", getMultiUserPickerFields());
        velocityParams.put("projectRoles", getAllProjectRoles());
        // Matches the "5" fallbacks in getDescriptorParams and getMaxUsers, so a new function
        // starts with a cap of five users.
        velocityParams.put("maxUsers", "5");
    }

    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        velocityParams.put("controlFields", getMultiUserPickerFields());
        velocityParams.put("controlField", getControlField(descriptor));
        velocityParams.put("projectRoles", getAllProjectRoles());
        velocityParams.put("projectRole", getProjectRole(descriptor));
        velocityParams.put("maxUsers", getMaxUsers(descriptor));
    }

    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        velocityParams.put("controlField", getControlField(descriptor));
        velocityParams.put("projectRole", getProjectRole(descriptor));
        velocityParams.put("maxUsers", getMaxUsers(descriptor));
        Map<String, String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
        if(licenseError != null){
            velocityParams.put("license", licenseError.get("message"));
        }
    }

    /**
     * Each argument is extracted in its own try, so one rejected value does not drop the others.
     * Field and role fall back to "no" and the cap to "5". The cap is stored as typed with no
     * numeric check, so a non-number only fails when the function runs.
     */
    public Map getDescriptorParams(Map functionParams) {
        Map params = new HashMap();
        try { params.put("controlField", extractSingleParam(functionParams, "controlField")); }
        catch (IllegalArgumentException e) { params.put("controlField", "no"); }
        try { params.put("projectRole", extractSingleParam(functionParams, "projectRole")); }
        catch (IllegalArgumentException e) { params.put("projectRole", "no"); }
        try { params.put("maxUsers", extractSingleParam(functionParams, "maxUsers")); }
        catch (IllegalArgumentException e) { params.put("maxUsers", "5"); }
        return params;
    }

    public ArrayList getMultiUserPickerFields() {
        ArrayList<CustomField> result = new ArrayList<CustomField>();
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        for (CustomField customField : customFields) {
            // Offers only built-in multi-user picker fields, matching the set of users the
            // function writes into the field.
            if (customField.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker")) {
                result.add(customField);
            }
        }
        return result;
    }

    /**
     * Requires a FunctionDescriptor like the other getters, and returns the field resolved from
     * the stored "controlField" id.
     */
    private CustomField getControlField(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return customFieldManager.getCustomFieldObject((String) functionDescriptor.getArgs().get("controlField"));
    }

    private ProjectRole getProjectRole(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        try {
            // Long.parseLong throws NumberFormatException for null as well as for non-numeric
            // text. A missing role argument therefore also yields null here.
            return projectRoleManager.getProjectRole(Long.parseLong((String) functionDescriptor.getArgs().get("projectRole")));
        } catch (NumberFormatException e) {
            return null; // the "no" stored when the form gave no project role
        }
    }
    /**
     * Every project role known to Jira, offered in the role selector on the input and edit
     * screens.
     */
    private Collection<ProjectRole> getAllProjectRoles() {
        return projectRoleManager.getProjectRoles();
    }
    /**
     * Returns the stored cap as text and turns an empty string into "5". The argument is expected
     * to be present, since equals is called on it directly.
     */
    private String getMaxUsers(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        String result = (String) functionDescriptor.getArgs().get("maxUsers");
        if (result.equals("")) {
            result = "5";
        }
        return result;
    }
}
