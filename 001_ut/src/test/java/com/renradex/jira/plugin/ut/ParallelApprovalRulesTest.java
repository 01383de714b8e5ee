package com.renradex.jira.plugin.ut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.I18nHelper;
import com.renradex.jira.plugin.ut.entity.PAPWorkflow;
import com.renradex.jira.plugin.ut.function.CopyRoleToFieldFunctionPluginFactory;
import com.renradex.jira.plugin.ut.function.UnorderedApprovalFunctionPluginFactory;
import com.renradex.jira.plugin.ut.validator.CommentIsRequiredWorkflowValidatorFactory;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.TestHost;

/** The rules the jobs rest on: the workflow lookups, the feedback copy and the factories' descriptor parameters. */
public class ParallelApprovalRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        TestHost.start("../003_license/target/classes", "target/classes");
    }

    private static MutableIssue issue(String key) {
        return ComponentAccessor.getComponent(IssueManager.class).getIssueByCurrentKey(key);
    }

    @Test
    public void workflowLookupsReadTheTransitionsOfTheCurrentStatus() {
        MutableIssue waiting = issue("APR-3");
        assertEquals("2", WorkflowUtils.getApprovalRule(waiting));
        assertEquals(Integer.valueOf(24), WorkflowUtils.getActionID(waiting));
        assertEquals(Arrays.asList("customfield_10100"), WorkflowUtils.getPWTField(waiting, "controlField"));
        assertEquals("Pass approval", WorkflowUtils.getActionName(waiting, "24"));
        assertEquals("all", WorkflowUtils.getApprovalRule(issue("APR-2")));
        assertEquals(Arrays.asList("Parallel Approval Workflow"), WorkflowUtils.getPAPWorkflows());
    }

    @Test
    public void papDetailListsOnlyTheActionsWithThePluginsModulesSortedById() {
        PAPWorkflow detail = WorkflowUtils.getPAPWorkflowDetail("Parallel Approval Workflow");
        String json = new Gson().toJson(detail);
        assertTrue(json.contains("\"steps\":[{\"stepId\":1,\"step\":\"Open\",\"stepCategory\":2,\"status\":\"Open\",\"action\":[{\"id\":11,"));
        assertTrue(json.contains("\"Approval rule\":\"2 approvals\""));
        assertTrue(!json.contains("Withdraw") && !json.contains("Reopen"));
    }

    @Test
    public void copyCommentToFeedbackTogglesATrailingSpaceSoTheSameTextIsWrittenAgain() {
        MutableIssue issue = issue("APR-2");
        CustomField feedback = ComponentAccessor.getCustomFieldManager().getCustomFieldObject("customfield_10102");
        new CopyCommentToFeedback().copyCommentToFeedback(issue, "PWT_APPROVAL:Waiting for approval\nAgreed.", feedback);
        assertEquals("PWT_APPROVAL:Waiting for approval\nAgreed. ", issue.getCustomFieldValue(feedback));
        new CopyCommentToFeedback().copyCommentToFeedback(issue, "PWT_APPROVAL:Waiting for approval\nAgreed. ", feedback);
        assertEquals("PWT_APPROVAL:Waiting for approval\nAgreed.", issue.getCustomFieldValue(feedback));
        new CopyCommentToFeedback().copyCommentToFeedback(issue, "Other", feedback);
        assertEquals("Other", issue.getCustomFieldValue(feedback));
    }

    @Test
    public void factoriesFallBackToTheirDefaultsForMissingFormValues() {
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("controlField", new String[] {"customfield_10100"});
        form.put("approvalRuleValue", new String[] {"1", "2"});
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("controlField", "customfield_10100");
        expected.put("approvedField", "no");
        expected.put("targetAction", "no");
        expected.put("feedbackField", "-1");
        expected.put("approvalRule", "count");
        expected.put("approvalRuleValue", "");
        assertEquals(expected, new UnorderedApprovalFunctionPluginFactory(null, null, null).getDescriptorParams(form));
        Map<String, String> role = new HashMap<String, String>();
        role.put("controlField", "customfield_10100");
        role.put("projectRole", "no");
        role.put("maxUsers", "5");
        assertEquals(role, new CopyRoleToFieldFunctionPluginFactory(null, null, null).getDescriptorParams(form));
        I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        assertEquals(Collections.singletonMap("commentIsRequired", "A comment is required for this transition."),
                new CommentIsRequiredWorkflowValidatorFactory(i18n).getDescriptorParams(new HashMap<String, Object>()));
    }
}
