/*
 * Checks the helpers the jobs rest on by calling WorkflowUtils, CopyCommentToFeedback and SQLUtils
 * directly inside the host that start() boots, with issues read by key through IssueManager. One
 * test also changes and publishes the Parallel Approval Workflow over HTTP before reading it back,
 * and that change stays for later tests in the run.
 */
package com.renradex.jira.plugin.ut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.ErrorCollection;
import java.sql.SQLException;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.TestHost;

/** The rules the jobs rest on: the workflow lookups and the feedback copy. */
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
        // The lookups follow the issue's current status: APR-3 gives rule "2" and action 24, while
        // APR-2 gives rule "all".
        MutableIssue waiting = issue("APR-3");
        assertEquals("2", WorkflowUtils.getApprovalRule(waiting));
        assertEquals(Integer.valueOf(24), WorkflowUtils.getActionID(waiting));
        assertEquals(Arrays.asList("customfield_10100"), WorkflowUtils.getPWTField(waiting, "controlField"));
        assertEquals("Pass approval", WorkflowUtils.getActionName(waiting, "24"));
        assertEquals("all", WorkflowUtils.getApprovalRule(issue("APR-2")));
        assertEquals(Arrays.asList("Parallel Approval Workflow"), WorkflowUtils.getPAPWorkflows());
    }

    @Test
    public void copyCommentToFeedbackTogglesATrailingSpaceSoTheSameTextIsWrittenAgain() {
        MutableIssue issue = issue("APR-2");
        CustomField feedback = ComponentAccessor.getCustomFieldManager().getCustomFieldObject("customfield_10102");
        // Traced: "…Agreed." is stored with a space added, the same text with that space is stored
        // without it, and "Other" is stored as given.
        new CopyCommentToFeedback().copyCommentToFeedback(issue, "PWT_APPROVAL:Waiting for approval\nAgreed.", feedback);
        assertEquals("PWT_APPROVAL:Waiting for approval\nAgreed. ", issue.getCustomFieldValue(feedback));
        new CopyCommentToFeedback().copyCommentToFeedback(issue, "PWT_APPROVAL:Waiting for approval\nAgreed. ", feedback);
        assertEquals("PWT_APPROVAL:Waiting for approval\nAgreed.", issue.getCustomFieldValue(feedback));
        new CopyCommentToFeedback().copyCommentToFeedback(issue, "Other", feedback);
        assertEquals("Other", issue.getCustomFieldValue(feedback));
    }

    @Test
    public void transitWorkflowReturnsTheErrorOfAPostFunctionThatFails() {
        // A failing post function comes back as an error in the collection, not as an exception.
        ErrorCollection errors = WorkflowUtils.transitWorkflow(issue("APR-1"), ComponentAccessor.getUserManager().getUserByName("jdoe"), 21);
        assertTrue(errors.getErrorMessages().toString().contains("The licence of Renradex Parallel Approval Process for Jira is invalid."));
    }

    @Test
    public void feedbackFieldsLeaveOutAPostFunctionSavedWithoutOne() throws Exception {
        String transition = "workflowName=Parallel+Approval+Workflow&draft=true&workflowStep=1&workflowTransition=12";
        // The copy-comment function is saved with no feedback field.
        TestHost.post("admin", "/secure/admin/workflows/AddWorkflowTransitionDescriptor.jspa",
                transition + "&type=function&pluginModuleKey=com.renradex.jira.plugin.parallel.approval.process:copy-comment-to-field-function");
        TestHost.post("admin", "/secure/admin/workflows/PublishDraftWorkflow.jspa", "workflowName=Parallel+Approval+Workflow");
        CustomField feedback = ComponentAccessor.getCustomFieldManager().getCustomFieldObject("customfield_10102");
        // After publishing, only customfield_10102 is listed, so the function saved without a
        // field adds nothing.
        assertEquals(Arrays.asList(feedback), WorkflowUtils.getFeedbackField(issue("APR-1")));
    }

    @Test
    public void aFailingQueryReleasesItsConnection() throws Exception {
        String sessions = "select count(*) from information_schema.sessions";
        // The session count is read as the text of the first cell and compared as a string after
        // the failures.
        String before = SQLUtils.SqlTableData(sessions).get(0);
        // Three failing queries, so a connection kept by each failure would change the count.
        for (int i = 0; i < 3; i++) {
            try {
                SQLUtils.SqlTableData("select NO_SUCH_COLUMN from jiraissue");
                // Reaching this line means the bad column did not raise SQLException.
                fail();
            } catch (SQLException expected) {
            }
        }
        assertEquals(before, SQLUtils.SqlTableData(sessions).get(0));
    }
}
