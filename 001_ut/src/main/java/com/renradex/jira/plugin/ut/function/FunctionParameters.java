/*
 * Collects the string constants that the workflow functions and their factories share: argument
 * and Velocity parameter keys, the key sent to the license service, prefixes written into feedback
 * text, and message keys. The private constructor keeps the class from being instantiated.
 */
package com.renradex.jira.plugin.ut.function;

public class FunctionParameters {

    /**
     * Key passed to RenradexLicenseService.licenseError both when a function runs and when it is
     * viewed.
     */
    public static final String PLUGIN_KEY = "com.renradex.jira.plugin.parallel.approval.process";

    public static final String MAX_USERS = "maxUsers";

    public static final String CONTROL_FIELD = "controlField";
    public static final String CONTROL_FIELD_LIST = "controlFields";
    public static final String APPROVED_FIELD = "approvedField";
    public static final String APPROVED_FIELD_LIST = "approvedFields";
    public static final String FEEDBACK_FIELD = "feedbackField";

    public static final String TARGET_ACTION = "targetAction";
    public static final String APPROVE_OR_REVOKE = "approveOrRevoke";

    public static final String PROJECT_ROLE = "projectRole";
    public static final String PROJECT_ROLE_LIST = "projectRoles";

    public static final String INVALID_LICENSE = "";

    /**
     * APPROVAL, a colon and the issue's status name begin the text that UnorderedApprovalFunction
     * copies into the feedback field.
     */
    public static final String APPROVAL = "PWT_APPROVAL";
    public static final String REJECT = "PWT_DECLINE";
    public static final String FEEDBACK = "PWT_FEEDBACK";

    /**
     * The rule names that are read are "count" and "percentage".
     */
    public static final String APPROVAL_RULE = "approvalRule";
    public static final String APPROVAL_RULE_VALUE = "approvalRuleValue";

    public static final String MSG_COMMENT_IS_REQUIRED = "commentIsRequired";

    private FunctionParameters() {
    }
}
