/*
 * Drives the parallel approval plug-in end to end over HTTP through TestHost, which start() boots
 * once for the whole class. Helpers create an APR issue from a form, move it to "Waiting for
 * approval", fire a transition by its id and fetch an issue page. Each test then checks status
 * codes and searches the returned HTML or JSON for exact markup. All tests share one host and its
 * data, so issues and workflow drafts made by one test remain for the others, and the JQL test
 * expects exact key lists.
 */
package com.renradex.jira.plugin.ut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.TestHost;

/** The jobs of the parallel approval plug-in, tried over HTTP against the Jira stand-in with 001 and 003 loaded. */
public class ParallelApprovalJobsTest {
    /**
     * Message the licence check shows; tests search bodies for it, and one test counts how often
     * it occurs.
     */
    private static final String LICENCE = "The licence of Renradex Parallel Approval Process for Jira is invalid.";
    /**
     * Prefix of every module key, e.g. MODULE + "unordered-approval-function" names the approval
     * post function.
     */
    private static final String MODULE = "com.renradex.jira.plugin.parallel.approval.process:";

    /**
     * Runs once before any test, so every test works on the same host and the data earlier tests
     * left there.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestHost.start("../003_license/target/classes", "target/classes");
    }

    /** Creates an issue from the form; its key. */
    private static String create(String form) throws Exception {
        // CreateIssue answers with a redirect, and the key is what follows the last slash of its
        // Location, e.g. ".../browse/APR-5" gives "APR-5".
        String location = TestHost.post("admin", "/secure/CreateIssue.jspa", "pid=APR&issuetype=10001&summary=Test&" + form).location;
        return location.substring(location.lastIndexOf('/') + 1);
    }

    /** A new APR issue with those approvers and approved users, moved to "Waiting for approval"; its key. */
    private static String waitingIssue(String approvers, String approved) throws Exception {
        // Approvers are comma-separated user names, e.g. "jdoe,bwong"; an empty approved list
        // leaves that field blank.
        String key = create("customfield_10100=" + approvers + "&customfield_10101=" + approved);
        // Transition 11 needs a comment (see
        // aTransitionWithoutCommentIsRefusedWithTheConfiguredMessage), so one is always sent; 302
        // means it was accepted.
        assertEquals(302, transition("admin", key, "11&comment=please").status);
        return key;
    }

    /**
     * The action is appended raw, so callers can add more form fields after the id, e.g.
     * "11&comment=please".
     */
    private static TestHost.Reply transition(String user, String key, String action) throws Exception {
        return TestHost.post(user, "/secure/WorkflowUIDispatcher.jspa", "key=" + key + "&action=" + action);
    }

    /**
     * Only the body is returned, with no status check, so an error page comes back like any other
     * page.
     */
    private static String page(String user, String key) throws Exception {
        return TestHost.get(user, "/browse/" + key).body;
    }

    @Test
    public void eachPostFunctionIsAddedThroughItsFactoryAndShownWithTheLicenceBanner() throws Exception {
        // Shared by the add, view and edit requests; draft=true keeps the changes on the draft of
        // the workflow.
        String transition = "workflowName=Simple+Workflow&draft=true&workflowStep=2&workflowTransition=21";
        // Each row holds the module name, a field name its add form must contain, and the extra
        // fields posted to save it.
        String[][] modules = {{"unordered-approval-function", "targetAction", "&controlField=customfield_10100&targetAction=21&approvalRule=percentage&approvalRuleValue=50"},
            {"unordered-feedback-function", "targetAction", "&approvedField=customfield_10101"}, {"unordered-revoke-function", "feedbackField", "&feedbackField=customfield_10102"},
            {"reset-control-field-function", "approvedField", "&controlField=customfield_10100"}, {"copy-role-to-field-function", "projectRole", "&projectRole=10001&maxUsers=3"},
            {"copy-comment-to-field-function", "feedbackField", "&feedbackField=customfield_10102"}};
        for (String[] m : modules) {
            // A GET of this URL renders the module's form; the POST below saves it with the row's
            // own fields.
            String add = "/secure/admin/workflows/AddWorkflowTransitionDescriptor.jspa?" + transition + "&type=function&pluginModuleKey=" + URLEncoder.encode(MODULE + m[0], "UTF-8");
            assertTrue(m[0], TestHost.get("admin", add).body.contains("name=\"" + m[1] + "\""));
            assertEquals(302, TestHost.post("admin", add, transition + "&type=function&pluginModuleKey=" + MODULE + m[0] + m[2]).status);
        }
        String view = TestHost.get("admin", "/secure/admin/workflows/ViewWorkflowTransition.jspa?" + transition).body;
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of banners: one for each of the six modules.
        assertEquals(6, view.split(LICENCE, -1).length - 1);
        assertTrue(view.contains("Target transition: Done (21); Approval rule: percentage 50"));
        assertTrue(view.contains("Project role: Developers; Maximum users: 3"));
        // count=0 opens the first function on the transition, the approval function added first,
        // with its saved target 21, rule and value preselected.
        String edit = TestHost.get("admin", "/secure/admin/workflows/EditWorkflowTransitionDescriptor.jspa?" + transition + "&type=function&count=0").body;
        assertTrue(edit.contains("value=\"21\" selected") && edit.contains("value=\"percentage\" selected") && edit.contains("value=\"50\""));
    }

    @Test
    public void anApprovalSavedWithoutTargetTransitionIsShownOnTheTransitionAndPapPages() throws Exception {
        String transition = "workflowName=Parallel+Approval+Workflow&draft=true&workflowStep=1&workflowTransition=12";
        // No targetAction is posted, so the views below must show "(no)" for the missing target.
        assertEquals(302, TestHost.post("admin", "/secure/admin/workflows/AddWorkflowTransitionDescriptor.jspa",
                transition + "&type=function&pluginModuleKey=" + MODULE + "unordered-approval-function&controlField=customfield_10100&approvedField=customfield_10101").status);
        assertTrue(TestHost.get("admin", "/secure/admin/workflows/ViewWorkflowTransition.jspa?" + transition).body.contains("Target transition:  (no)"));
        // The draft is published before the servlet is asked for the workflow's detail.
        TestHost.post("admin", "/secure/admin/workflows/PublishDraftWorkflow.jspa", "workflowName=Parallel+Approval+Workflow");
        assertTrue(TestHost.post("admin", "/plugins/servlet/pap-workflows", "workflow=Parallel+Approval+Workflow").body.contains("\"Target transition\":\"(no)\""));
    }

    @Test
    public void gatedPostFunctionsRefuseTheTransitionWithTheLicenceMessage() throws Exception {
        String id = waitingIssue("jdoe", "");
        // Actions 21, 22, 23 and 26 are each refused with 400 and the licence message.
        for (String action : new String[] {"21", "22", "23", "26"}) {
            TestHost.Reply reply = transition("jdoe", id, action);
            assertEquals(400, reply.status);
            assertTrue(action, reply.body.contains(LICENCE));
        }
        // After the refused transitions, the approvers field and the status are unchanged.
        String page = page("jdoe", id);
        assertTrue(page.contains("id=\"customfield_10100\">John Doe (jdoe)</span>"));
        assertTrue(page.contains("id=\"status\">Waiting for approval"));
        // Runs in order: 27 must answer 302 before 12 is tried, and && stops at the first false.
        assertTrue(transition("admin", id, "27").status == 302 && transition("admin", id, "12").body.contains(LICENCE));
    }

    @Test
    public void resetMovesTheApprovedUsersBackToTheApprovers() throws Exception {
        String id = waitingIssue("jdoe", "asmith");
        // Transition 25 by an approver answers 302 with no licence refusal.
        assertEquals(302, transition("jdoe", id, "25").status);
        String page = page("jdoe", id);
        // Approved users come back after the existing approvers, in that order, and the approved
        // field is left empty.
        assertTrue(page.contains("id=\"customfield_10100\">John Doe (jdoe), Anna Smith (asmith)</span>"));
        assertTrue(page.contains("id=\"customfield_10101\"></span>"));
    }

    @Test
    public void aTransitionWithoutCommentIsRefusedWithTheConfiguredMessage() throws Exception {
        String id = create("summary=Needs+a+comment");
        // Same action 11 as waitingIssue but without a comment.
        TestHost.Reply refused = transition("admin", id, "11");
        assertEquals(400, refused.status);
        assertTrue(refused.body.contains("Please say what is to be approved."));
        // Adding only a comment turns the refused call into an accepted one.
        assertEquals(302, transition("admin", id, "11&comment=the+budget").status);
        assertTrue(page("admin", id).contains("id=\"status\">Waiting for approval"));
    }

    @Test
    public void approveIsOfferedOnlyToUsersInTheApproversField() throws Exception {
        String id = waitingIssue("jdoe", "");
        // Matches the exact option markup for transition 21, so a relabelled or reordered option
        // also fails.
        assertTrue(page("jdoe", id).contains("<option value=\"21\">Approve</option>"));
        assertFalse(page("asmith", id).contains("<option value=\"21\">Approve</option>"));
    }

    @Test
    public void theHiddenTransitionIsNotListedButGoesThroughById() throws Exception {
        String id = waitingIssue("jdoe", "");
        // Transition 24 is not listed even on its name, yet posting its id directly moves the
        // issue, here by a user who is not an approver.
        assertFalse(page("asmith", id).contains("Pass approval"));
        assertEquals(302, transition("asmith", id, "24").status);
        assertTrue(page("asmith", id).contains("id=\"status\">Approved"));
    }

    @Test
    public void theIssuePageShowsTheTabLicenceMessageAndTheApprovalPanel() throws Exception {
        String page = page("jdoe", waitingIssue("jdoe,bwong", "asmith"));
        // Cuts from the tab's id attribute to its first closing div, so the message must appear
        // before any nested div ends.
        String tab = page.substring(page.indexOf("id=\"" + MODULE + "unordered-approval-issue-tab\""));
        assertTrue(tab.substring(0, tab.indexOf("</div>")).contains(LICENCE));
        String panel = page.substring(page.indexOf("class=\"pap-indicator\""));
        // Two pending approvers, jdoe and bwong, give "2 approvals".
        assertTrue(panel.contains("2 approvals"));
        // (?s) lets . cross lines; pending names must appear in the approvers field order, then
        // the approved user.
        assertTrue(panel.matches("(?s).*pap-pending.*John Doe.*Ben Wong.*pap-approved.*Anna Smith.*"));
    }

    private static String keys(String user, String jql) throws Exception {
        TestHost.Reply reply = TestHost.get(user, "/issues/?jql=" + URLEncoder.encode(jql, "UTF-8"));
        // On 400 the greedy match keeps the text of the last error element, or the body unchanged
        // if there is none. Otherwise each key cell becomes "key " and the tail with no more key
        // cells becomes " ", so two rows give "APR-2 APR-3" after trim and no rows give "".
        return reply.status == 400 ? reply.body.replaceAll("(?s).*class=\"error\">([^<]*)<.*", "$1")
                : reply.body.replaceAll("(?s).*?<td class=\"key\"><a [^>]*>([^<]*)</a>|(?s)(?!.*<td class=\"key\">).*$", "$1 ").trim();
    }

    @Test
    public void jqlFunctionsFindTheIssuesWithThoseApprovalsInTheirHistory() throws Exception {
        // approvedBy takes a name, "*" for any user or a comma list, and rejectedBy takes
        // currentUser as the caller; an empty name is answered with 400 and the message in the
        // last check.
        assertEquals("APR-2", keys("jdoe", "issue in approvedBy(\"jdoe\")"));
        assertEquals("APR-2 APR-3", keys("jdoe", "issue in approvedBy(\"*\")"));
        assertEquals("APR-2 APR-3", keys("jdoe", "issue in approvedBy(\"jdoe, asmith\")"));
        assertEquals("APR-3", keys("jdoe", "issue in rejectedBy(currentUser)"));
        assertEquals("", keys("asmith", "issue in rejectedBy(currentUser)"));
        assertEquals("Invalid parameter: give user names, * or currentUser.", keys("jdoe", "issue in approvedBy(\"\")"));
    }

    @Test
    public void papWorkflowsPageListsTheWorkflowsAndGivesTheirDetailToAdministratorsOnly() throws Exception {
        assertTrue(TestHost.get("admin", "/plugins/servlet/pap-workflows").body.contains("<li>Parallel Approval Workflow"));
        String detail = TestHost.post("admin", "/plugins/servlet/pap-workflows", "workflow=Parallel+Approval+Workflow").body;
        // Gson keeps field order, so the JSON starts with name and then the projects with their id
        // and key.
        assertTrue(detail.startsWith("{\"name\":\"Parallel Approval Workflow\",\"projects\":[{\"id\":10000,\"key\":\"APR\""));
        // A condition is shown as a label mapped to its value.
        assertTrue(detail.contains("{\"id\":21,\"name\":\"Approve\",\"conditions\":{\"Only users in the approvers field\":\"Yes\"}"));
        TestHost.Reply user = TestHost.get("jdoe", "/plugins/servlet/pap-workflows");
        // A user who is not an administrator is redirected to the login page, for the list and for
        // the detail alike.
        assertEquals(302, user.status);
        assertTrue(user.location.contains("/login.jsp"));
        assertTrue(TestHost.post("jdoe", "/plugins/servlet/pap-workflows", "workflow=Parallel+Approval+Workflow").location.contains("/login.jsp"));
    }
}
