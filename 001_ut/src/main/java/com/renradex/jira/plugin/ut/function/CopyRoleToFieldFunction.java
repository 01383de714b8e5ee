/*
 * Workflow post-function that fills a multi-user custom field with members of a project role in
 * the issue's project. The arguments "controlField", "projectRole" and "maxUsers" select the
 * field, the role id and the cap on copied users. A license error aborts before any work. Any
 * exception while reading the arguments or setting the field is logged and rethrown as a
 * WorkflowException with a localized message.
 */
package com.renradex.jira.plugin.ut.function;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyRoleToFieldFunction extends AbstractJiraFunctionProvider
{

    private final ProjectRoleManager projectRoleManager;
    private final CustomFieldManager customFieldManager;
    @ComponentImport
    private RenradexLicenseService renradexLicenseService;
    final I18nHelper i18nHelper;
    private static final Logger logger = LoggerFactory.getLogger(CopyRoleToFieldFunction.class);

    public CopyRoleToFieldFunction(ProjectRoleManager projectRoleManager,
                                         CustomFieldManager customFieldManager, I18nHelper i18nHelper, RenradexLicenseService renradexLicenseService) {
        this.projectRoleManager = projectRoleManager;
        this.customFieldManager = customFieldManager;
        this.i18nHelper = i18nHelper;
        this.renradexLicenseService = renradexLicenseService;
    }

    public void execute(Map transientVars, Map args, PropertySet propertySet) throws WorkflowException {

        Map<String,String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
        if(licenseError != null){
            throw new InvalidInputException(licenseError.get("message"));
        }
        try {
            CustomField controlField = customFieldManager.getCustomFieldObject((String) args.get("controlField"));
            // The role argument must parse as a long id and the cap as an int. A "no" or other
            // non-numeric text throws NumberFormatException, which ends in the WorkflowException
            // below.
            ProjectRole projectRole = projectRoleManager.getProjectRole(Long.parseLong((String) args.get("projectRole")));
            Integer maxUsers = Integer.parseInt((String) args.get("maxUsers"));

            MutableIssue issue = getIssue(transientVars);
            Project currentProject = issue.getProjectObject();
            ProjectRoleActors projectRoleActors = projectRoleManager.getProjectRoleActors(projectRole, currentProject);
            // The HashSet drops duplicate users and keeps no order, so the value set on the field
            // has no defined order.
            Set<ApplicationUser> roleMembers = new HashSet<ApplicationUser>();

            // Users are added in the order getApplicationUsers yields them, and the loop stops
            // once the set reaches maxUsers. With maxUsers 5 and eight actors, five are copied.
            // With 0 or less, the check only runs after the first add, so one user is still
            // copied.
            for (ApplicationUser au : projectRoleActors.getApplicationUsers()) {
                roleMembers.add(au);
                if (roleMembers.size() >= maxUsers) break;
            }
            issue.setCustomFieldValue(controlField, roleMembers);
            // The logged count is every role actor, not the capped number actually written.
            logger.debug("[PAP.CopyRoleToFieldFunction.execute] " + projectRoleActors.getApplicationUsers().size()
                            + " users in project role " + projectRole.getName()
                            + " will be coyied to custom field " + controlField.getId());
        }
        catch (Exception e) {
            // The message names the arguments whatever the failure was. The original exception
            // travels as the cause of the WorkflowException.
            logger.error("[PAP.CopyRoleToFieldFunction.execute] control field '" + (String) args.get("controlField")
                    + "' or project role '" + (String) args.get("projectRole")
                    + "' is/are missing. please check definition of workflow post-function");
            throw new WorkflowException(i18nHelper.getText("renradex.plugin.pap.copy.role.error"), e);
        }
    }
}
