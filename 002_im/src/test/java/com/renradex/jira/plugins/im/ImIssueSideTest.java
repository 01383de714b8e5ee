/*
 * Drives the IM plugin end to end over HTTP on a Jira test host loaded with the licence plugin and
 * this module. With the licence invalid, most paths end in the licence message, and the tests
 * check that refusal together with what still works without a licence: listings, signatures,
 * validators and page panels. start() saves a WeCom agent enabled per project. Tests that switch
 * the platform, per-project enabling or subscriptions restore that setup in a finally block, since
 * the host and its data are shared. Helpers create DEV issues, run transitions as jdoe, add
 * workflow modules, capture log output and read numbers out of pages. ImIssueSideRulesTest reuses
 * agent(), create() and KEY.
 */
package com.renradex.jira.plugins.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.plugin.event.events.PluginEnabledEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.TestHost;

/** The issue-side jobs of the IM plug-in, tried over HTTP against the Jira stand-in with 002 and 003 loaded. */
public class ImIssueSideTest {
    /**
     * Plugin key. Workflow modules are addressed as KEY + ":" + module key.
     */
    static final String KEY = "com.renradex.jira.plugins.im.um-im-notification-for-jira";
    /**
     * The text shown on every path the licence check refuses.
     */
    static final String LICENCE = "The licence of IM Notification for Jira is invalid.";
    /**
     * Receive id for WeCom encryption: the saved corp id, and the last argument to
     * PlatformCrypto.encrypt in the callback test.
     */
    static final String CORP = "wwstandin0000001";
    /**
     * It has 43 characters, the length WXBizJsonMsgCrypt requires. Adding "=" gives 44 Base64
     * characters, which decode to a 32-byte AES key.
     */
    static final String AES_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
    /**
     * Suffix the scheduler page prints after the job id when a run-now call fails.
     */
    private static final String JOB_FAILED = " ran: FAILED Invalid license of IM notification plugin.";
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start("../003_license/target/classes", "target/classes");
        agent(host, "wecom", "checked");
    }

    private static String q(String s) throws Exception {
        // URL-encodes one form value so that URLs and keys with ":" or "/" survive inside a form
        // body.
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Saves the IM agent (WeCom, or DingTalk), enabled with filter subscriptions, then the approval settings
     * (saving the agent clears them) and, for WeCom, the approval template TPL-CHANGE-REQUEST.
     */
    static void agent(Host host, String platform, String byProject) throws Exception {
        // Subscriptions default to enabled ("checked").
        agent(host, platform, byProject, "checked");
    }

    static void agent(Host host, String platform, String byProject, String subscription) throws Exception {
        // Any platform other than "wecom" gets the DingTalk fields.
        String form = platform.equals("wecom") ? "agent_type=wechat&agent_corpid=" + CORP + "&agent_appid=1000002&agent_secret=wecom-secret-0001"
                : "agent_type=dingtalk&agent_corpid=dingstandinkey0001&agent_appid=2000001&agent_secret=dingtalk-secret-0001";
        // The agent URL points at the host's own /standin/im/<platform> path, so the plugin's API
        // calls go to pages the tests can read, such as the sent-message count.
        String saved = TestHost.post("admin", "/plugins/servlet/im/settings", form + "&agent_url=" + q(host.baseUrl + "/standin/im/" + platform)
                + "&user_mapping=username&agent_status=checked&agent_subscription_toggle=" + subscription + "&card_type=wechat_textcard&agent_enabled_by_project=" + byProject).body;
        // The settings servlet reports success inside its JSON body, so the body is checked and
        // not the HTTP status.
        assertTrue(saved, saved.contains("\"status\":200"));
        // The token "tok" is what the callback test signs with. customfield_10103 is the field
        // create() fills with an approval instance number.
        assertEquals(200, TestHost.post("admin", "/plugins/servlet/im/approval", "approval-callback-token=tok&approval-callback-encrypt=" + AES_KEY
                + "&approval-instance-field=customfield_10103&approval-user=admin&jira-trigger-user=admin").status);
        if (platform.equals("wecom")) {
            // The template registered here is the one the post-function form lists as
            // TPL-CHANGE-REQUEST.
            TestHost.postJson("admin", "/rest/im-notification/1.0/approval/template", "{\"id\":\"TPL-CHANGE-REQUEST\",\"template\":\"{}\"}");
        }
    }

    /** A new DEV issue created by admin from the form; its key. */
    static String create(String form) throws Exception {
        // Creation redirects to /browse/<key>, so the text after the last "/" is the key, e.g.
        // ".../browse/DEV-7" gives "DEV-7".
        String location = TestHost.post("admin", "/secure/CreateIssue.jspa", "pid=DEV&issuetype=10000&summary=IM+test&" + form).location;
        return location.substring(location.lastIndexOf('/') + 1);
    }

    private static TestHost.Reply transition(String key, String action) throws Exception {
        // In Simple Workflow, action 11 leaves the first step and action 21 leaves step 2.
        return TestHost.post("jdoe", "/secure/WorkflowUIDispatcher.jspa", "key=" + key + "&action=" + action);
    }

    private static String addModule(String transition, String type, String module, String form) throws Exception {
        // The GET returns the module's input form, which the caller checks. The POST with the same
        // parameters and the form values adds the module and redirects with 302.
        String add = "/secure/admin/workflows/AddWorkflowTransitionDescriptor.jspa?" + transition + "&type=" + type + "&pluginModuleKey=" + q(KEY + ":" + module);
        String input = TestHost.get("admin", add).body;
        assertEquals(302, TestHost.post("admin", add, transition + "&type=" + type + "&pluginModuleKey=" + q(KEY + ":" + module) + form).status);
        return input;
    }

    private static int number(String path, String regex) throws Exception {
        // The regex is padded with (?s).* on both sides so the whole body is replaced by capture
        // group 1. If the pattern is absent, the body stays unchanged and parseInt throws.
        return Integer.parseInt(TestHost.get("admin", path).body.replaceAll("(?s).*" + regex + ".*", "$1"));
    }

    private interface Steps {
        void run() throws Exception;
    }

    /** What the plug-ins log (slf4j-simple writes to System.err) while the steps run. */
    private static String logOf(Steps steps) throws Exception {
        // System.err is swapped for a buffer and restored in the finally block, so a failing step
        // still leaves the real stream in place.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            steps.run();
        } finally {
            System.setErr(err);
        }
        return out.toString("UTF-8");
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // occurrences, e.g. "x,y," split on "," gives 3 pieces, hence 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void issueEventsAndMentionsReachTheListenerWhichSendsNothingWithoutALicence() throws Exception {
        // The platform's sent count, read before and after, shows that no message reached it.
        int sent = number("/standin/im/wecom/sent", "messages sent \\((\\d+)\\)");
        String log = logOf(() -> {
            String key = create("description=for+[~asmith]");
            TestHost.post("jdoe", "/secure/EditIssue.jspa", "key=" + key + "&summary=Changed&description=now+[~bwong]");
            TestHost.post("jdoe", "/secure/AddComment.jspa", "key=" + key + "&comment=see+[~asmith]");
        });
        // Create, edit and comment each raise one issue event with a mention: 3 listener lines, 3
        // mention lines, and one licence line for each of the 6 events.
        assertEquals(3, count(log, "IssueEventListener - Listener [HTTP] Thread"));
        assertEquals(3, count(log, "IssueEventListener - user mentioned event is triggered."));
        assertEquals(6, count(log, "IssueEventListener - Invalid license of IM notification plugin."));
        assertEquals(sent, number("/standin/im/wecom/sent", "messages sent \\((\\d+)\\)"));
    }

    @Test
    public void initPluginsJobsAreListedAndRunNowFailsWithTheLicenceMessage() throws Exception {
        try {
            // With subscriptions off, the three jobs are not scheduled. The finally block puts
            // subscriptions back on.
            agent(host, "wecom", "checked", "");
            String page = TestHost.get("admin", "/secure/admin/SchedulerAdmin.jspa").body;
            for (String job : new String[] {"0", "10100", "10101"}) {
                assertFalse(job, page.contains("<tr><td>" + job + "</td>"));
            }
            // Publishing the enabled event makes the plugin schedule its jobs, now including the
            // approval-event runner.
            host.events.publish(new PluginEnabledEvent(host.plugin(KEY)));
            page = TestHost.get("admin", "/secure/admin/SchedulerAdmin.jspa").body;
            for (String job : new String[] {"0", "10100", "10101", "com.renradex.jira.plugins.im.job.IMApprovalEventJobRunner"}) {
                assertTrue(job, page.contains("<tr><td>" + job + "</td>"));
                // Running each job at once fails with the licence message.
                assertTrue(job, TestHost.post("admin", "/secure/admin/SchedulerAdmin.jspa", "jobId=" + job).body.contains(job + JOB_FAILED));
            }
            // Job 0 runs at the top of every hour and job 10101 daily at 08:30.
            assertTrue(page.contains("<tr><td>0</td><td>0 0 0/1 * * ?</td>") && page.contains("<tr><td>10101</td><td>0 30 8 * * ?</td>"));
        } finally {
            agent(host, "wecom", "checked");
        }
    }

    @Test
    public void approvalEventJobRunsOnceAMinute() throws Exception {
        String page = TestHost.get("admin", "/secure/admin/SchedulerAdmin.jspa").body;
        // The approval-event runner is scheduled at second 0 of every minute.
        assertTrue(page.contains("<tr><td>com.renradex.jira.plugins.im.job.IMApprovalEventJobRunner</td><td>0 0/1 * * * ?</td>"));
    }

    @Test
    public void createApprovalPostFunctionListsThePlatformsTemplatesAndRefusesWithTheLicenceMessage() throws Exception {
        // Adds the post function on transition 21 from step 2 of Simple Workflow.
        String done = "workflowName=Simple+Workflow&workflowStep=2&workflowTransition=21";
        String input = addModule(done, "function", "create-approval-instance-function", "&SELECTED_APPROVAL_ID=TPL-CHANGE-REQUEST");
        assertTrue(input, input.contains("<option value=\"TPL-CHANGE-REQUEST\">Change request (TPL-CHANGE-REQUEST)</option>"));
        String view = TestHost.get("admin", "/secure/admin/workflows/ViewWorkflowTransition.jspa?" + done).body;
        // The transition view describes the function by template name and id next to the licence
        // message.
        assertTrue(view.contains(LICENCE) && view.contains("template Change request(TPL-CHANGE-REQUEST)"));
        String key = create("");
        // Transition 11 moves the issue to In Progress. Transition 21 is then refused with 400 and
        // the licence text, so the status stays In Progress.
        assertEquals(302, transition(key, "11").status);
        TestHost.Reply refused = transition(key, "21");
        assertEquals(400, refused.status);
        assertTrue(refused.body.contains(LICENCE));
        assertTrue(TestHost.get("jdoe", "/browse/" + key).body.contains("id=\"status\">In Progress"));
    }

    @Test
    public void approvalStatusValidatorRefusesWhileThePlatformHasTheInstancePending() throws Exception {
        // Puts the validator on transition 11 from step 1, which both new issues start on.
        addModule("workflowName=Simple+Workflow&workflowStep=1&workflowTransition=11", "validator", "approval-status-validator", "");
        String pending = create("customfield_10103=202405060001");
        String finished = create("customfield_10103=202405060002");
        // Instance 0001 is still pending, so its transition is refused. 0002 is approved, so its
        // transition passes and moves the issue.
        TestHost.Reply refused = transition(pending, "11");
        assertEquals(400, refused.status);
        assertTrue(refused.body.contains("The approval instance of this issue is still pending."));
        assertEquals(302, transition(finished, "11").status);
        assertTrue(TestHost.get("jdoe", "/browse/" + finished).body.contains("id=\"status\">In Progress"));
    }

    @Test
    public void approvalTabShowsTheLicenceMessageAndThePanelOnlyForWeComOrFeishu() throws Exception {
        String key = create("customfield_10103=202405060001");
        String page = TestHost.get("jdoe", "/browse/" + key).body;
        // Cuts the page from the tab's id and checks only up to its first closing div, so the
        // licence text must be inside the tab.
        String tab = page.substring(page.indexOf("id=\"" + KEY + ":approval-details-tabpanel\""));
        assertTrue(tab.substring(0, tab.indexOf("</div>")).contains(LICENCE));
        String panel = page.substring(page.indexOf("id=\"" + KEY + ":approval-status-panel\""));
        // The panel shows the instance number and loads its status from approval/status.
        assertTrue(panel.contains("<span class=\"instance\">202405060001</span>") && panel.contains("approval/status?instance="));
        try {
            // With a DingTalk agent the status panel is not rendered at all.
            agent(host, "dingtalk", "checked");
            assertFalse(TestHost.get("jdoe", "/browse/" + key).body.contains(KEY + ":approval-status-panel"));
        } finally {
            agent(host, "wecom", "checked");
        }
    }

    @Test
    public void projectActionShowsTheToggleToProjectAdministratorsAndTheErrorViewOtherwise() throws Exception {
        String action = "/secure/ProjectIMNotificationAction.jspa";
        // jdoe gets the toggle for DEV. asmith, or a call with no projectKey, gets the permission
        // error.
        assertTrue(TestHost.get("jdoe", action + "?projectKey=DEV").body.contains("Send WeCom notifications for project DEV"));
        for (String[] call : new String[][] {{"asmith", "?projectKey=DEV"}, {"jdoe", ""}}) {
            assertTrue(TestHost.get(call[0], action + call[1]).body.contains("you do not have permission to administer it"));
        }
        // The project page link carries the /jira context path.
        String item = "href=\"/jira" + action + "?projectKey=DEV\"";
        assertTrue(TestHost.get("jdoe", "/projects/DEV").body.contains(item));
        try {
            // With per-project enabling off, the project menu item disappears.
            agent(host, "wecom", "");
            assertFalse(TestHost.get("jdoe", "/projects/DEV").body.contains(item));
        } finally {
            agent(host, "wecom", "checked");
        }
    }

    @Test
    public void callbacksVerifyTheWeComUrlAndRefuseEventsWithTheLicenceError() throws Exception {
        String callback = "/plugins/servlet/im/callback/";
        // The echo is encrypted with the saved key and corp id and signed with "tok", the token
        // saved in agent().
        String echo = PlatformCrypto.encrypt(AES_KEY, "echo-4711", CORP);
        String signed = "msg_signature=" + PlatformCrypto.sign("tok", "1700000000", "n1", echo) + "&timestamp=1700000000&nonce=n1";
        // A correct signature returns the decrypted echo. A bad one returns an empty body.
        assertEquals("echo-4711", TestHost.get(null, callback + "wechat?" + signed + "&echostr=" + q(echo)).body);
        assertEquals("", TestHost.get(null, callback + "wechat?msg_signature=bad&timestamp=1700000000&nonce=n1&echostr=" + q(echo)).body);
        String events = "/rest/im-notification/1.0/approval/events?state=all";
        // Counted before and after, so equal totals show that the refused callbacks stored no
        // approval event.
        int stored = number(events, "\"total\":(\\d+)");
        for (String platform : new String[] {"wechat", "dingtalk", "feishu"}) {
            // Each platform's callback answers with the licence error as JSON before handling the
            // body.
            assertEquals(platform, "{\"error\":\"" + LICENCE + "\"}",
                    TestHost.postJson(null, callback + platform + "?msg_signature=a&timestamp=1&nonce=n", "{\"encrypt\":\"x\"}").body.trim());
        }
        assertEquals(stored, number(events, "\"total\":(\\d+)"));
    }
}
