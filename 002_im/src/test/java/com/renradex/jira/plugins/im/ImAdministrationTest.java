/*
 * Drives the plug-in's administration pages and REST endpoints over HTTP, as the administrator
 * and, for refusals, as ordinary users, on one test host started once for the whole class. All
 * tests share that host and its stored data, so a test that changes a shared object puts it back
 * afterwards. Several endpoints report refusals as a "status" field inside a normal JSON body,
 * while some pages answer with HTTP 401 or a 302 redirect, so the assertions check whichever the
 * endpoint uses. bean() reaches services and ActiveObjects directly, to seed events or to call
 * validation without going through HTTP.
 */
package com.renradex.jira.plugins.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.subscription.SubscriptionManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.ao.ApprovalCache;
import com.renradex.jira.plugins.im.ao.ApprovalEvents;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.api.IMProjectNotificationService;
import com.renradex.jira.plugins.im.servlet.ConfigServlet;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.TestHost;
import standin.TestHost.Reply;
import standin.im.ImServers;

/**
 * The IM plug-in's administration jobs as an administrator reaches them in the Jira stand-in, against the stand-ins of
 * the three IM platforms (credentials from the seed). Each test saves the agent it needs first, which also clears the
 * approval settings, templates, workflows and events.
 */
public class ImAdministrationTest {
    /**
     * Every helper prepends one of these prefixes, so the paths in the tests are relative to them.
     */
    static final String PAGE = "/plugins/servlet/im/", REST = "/rest/im-notification/1.0/";
    /**
     * Text the tests expect on every administration page they open, checked along with each page's
     * own content.
     */
    static final String LICENCE = "The licence of IM Notification for Jira is invalid.";
    /** type, stand-in path, corp id / app key / app id, agent id, secret */
    static final String[] WECOM = {"wechat", "wecom", "wwstandin0000001", "1000002", "wecom-secret-0001"};
    /**
     * The same positions as WECOM: index 0 is the agent type sent in the form, index 1 is the
     * server path segment under /standin/im/, and index 4 is the secret the server accepts.
     */
    static final String[] DINGTALK = {"dingtalk", "dingtalk", "dingstandinkey0001", "2000001", "dingtalk-secret-0001"};
    static final String[] FEISHU = {"feishu", "feishu", "cli_standin0000001", "", "feishu-secret-0001"};
    /**
     * Set once in start() and shared by every test, along with all data saved through it.
     */
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        // Relative class directories resolve against the working directory, so the tests must run
        // from the module directory.
        host = TestHost.start("../003_license/target/classes", "target/classes");
        // Stores a working WeCom agent, then imports three users whose WeCom ids equal their
        // usernames. The subscription test later expects messages addressed to those ids.
        agent(WECOM, WECOM[4]);
        assertEquals(200, TestHost.postJson("admin", REST + "import", "[{\"username\":\"admin\",\"wechat\":\"admin\"},"
                + "{\"username\":\"jdoe\",\"wechat\":\"jdoe\"},{\"username\":\"asmith\",\"wechat\":\"asmith\"}]").status);
    }

    /** Saves (enabled, filter subscriptions on, users by e-mail) the agent of that platform with that secret; the JSON reply. */
    static String agent(String[] p, String secret) throws Exception {
        // The form is concatenated without encoding, which works only while no value contains "&",
        // "=" or a space. agent_url points at the server for p[1] on this host.
        return TestHost.post("admin", PAGE + "settings", "agent_type=" + p[0] + "&agent_url=" + host.baseUrl + "/standin/im/" + p[1]
                + "&agent_corpid=" + p[2] + "&agent_appid=" + p[3] + "&agent_secret=" + secret
                + "&user_mapping=email&card_type=wechat_textcard&agent_status=checked&agent_subscription_toggle=checked").body;
    }

    /**
     * Only the body is kept; use TestHost directly when the HTTP status matters.
     */
    static String get(String path) throws Exception {
        return TestHost.get("admin", path).body;
    }

    /**
     * Always sends as the administrator. A null json is passed through for calls that send no
     * body.
     */
    static Reply call(String method, String path, String json) throws Exception {
        return TestHost.call(method, "admin", REST + path, "application/json", json);
    }

    /**
     * Looks a bean up by type in the plug-in's context, so tests can call services and storage
     * without HTTP.
     */
    static <T> T bean(Class<T> type) {
        return host.plugin(ConfigServlet.PLUGIN_KEY).context.getBean(type);
    }

    static ActiveObjects ao() {
        return bean(ActiveObjects.class);
    }

    /**
     * Writes an event row directly with status "2" (APPROVED in ApprovalStatus) and the time in
     * seconds. Later assertions count it as pending.
     */
    static void pendingEvent(String instance) {
        ApprovalEvents e = ao().create(ApprovalEvents.class);
        e.setInstance(instance);
        e.setStatus("2");
        e.setEventTime(System.currentTimeMillis() / 1000);
        e.save();
    }

    @Test
    public void settingsPageStoresAnAgentOnlyWhenItsPlatformAcceptsIt() throws Exception {
        // Starts with no agent stored, so the check at 654 shows that a refused save stores
        // nothing.
        call("POST", "reset", null);
        for (String[] p : new String[][] {WECOM, DINGTALK, FEISHU}) {
            assertTrue(p[0], agent(p, "wrong").contains("\"status\":500"));
            assertFalse(p[0], get(PAGE + "settings").contains("value=\"" + p[2] + "\""));
            // With the right secret the save answers 200. The page then shows the corp id, marks
            // the platform as selected, and reports the connection check as "Connection: 200".
            assertTrue(p[0], agent(p, p[4]).contains("\"status\":200"));
            String page = get(PAGE + "settings");
            assertTrue(p[0], page.contains("value=\"" + p[2] + "\"") && page.contains("<option value=\"" + p[0] + "\" selected>"));
            assertTrue(p[0], page.contains(LICENCE) && page.contains("Connection: 200"));
        }
        // Feishu was stored last in the loop. These two refusals pass the platform's own message
        // through and leave that stored agent unchanged (checked at 662).
        assertTrue(agent(WECOM, "wrong").contains("Validation failed: check the URL, the id and the secret."));
        assertTrue(agent(DINGTALK, "wrong").contains("\"message\":\"invalid appKey or appSecret\""));
        assertTrue(get(PAGE + "settings").contains("value=\"" + FEISHU[2] + "\""));
        // A non-administrator is refused with HTTP 401 on both reading and saving the settings.
        assertEquals(401, TestHost.get("jdoe", PAGE + "settings").status);
        assertEquals(401, TestHost.post("jdoe", PAGE + "settings", "agent_type=wechat").status);
    }

    /** An agent URL pasted with a trailing ideographic space: the refusal names it, in UTF-8. */
    @Test
    public void settingsPageAnswersNonAsciiMessagesInUtf8() throws Exception {
        // U+3000 is URL-encoded as UTF-8. The refusal echoes the URL with the token path appended,
        // so the character survives only if the reply is written in UTF-8.
        String url = URLEncoder.encode(host.baseUrl + "/standin/im/dingtalk\u3000", "UTF-8");
        String reply = TestHost.post("admin", PAGE + "settings", "agent_type=dingtalk&agent_url=" + url + "&agent_corpid=k&agent_appid=1&agent_secret=s").body;
        assertTrue(reply, reply.contains("\"status\":500") && reply.contains("/dingtalk\u3000/v1.0/oauth2/accessToken"));
    }

    /** The settings validation's status and message for that platform's credentials at that URL with that agent id. */
    private static String validation(String[] p, String url, String agent) {
        // Calls the service directly, with the agent id passed separately from p[3], so a test can
        // try an id the platform doesn't know.
        JsonObject v = bean(IMNotificationService.class).validateIMSetting(p[0], url, p[2], p[4], agent);
        return v.get("status").getAsInt() + " " + v.get("message").getAsString();
    }

    @Test
    public void settingsValidationAsksThePlatformForTheAgentAfterTheToken() {
        // The token request succeeds with the real credentials; agent id "1" then fails and the
        // platform's own message is returned.
        assertEquals("500 invalid agentid", validation(WECOM, host.baseUrl + "/standin/im/" + WECOM[1], "1"));
        assertEquals("500 agentId not found", validation(DINGTALK, host.baseUrl + "/standin/im/" + DINGTALK[1], "1"));
    }

    @Test
    public void settingsValidationOfAnUnreachableDingTalkFails() throws Exception {
        // unreachableUrl comes from ImIssueSideRulesTest; a connection failure yields this fixed
        // message instead of a platform one.
        assertEquals("500 Cannot connect to IM", validation(DINGTALK, ImIssueSideRulesTest.unreachableUrl(host), DINGTALK[3]));
    }

    @Test
    public void approvalSettingsPageStoresTheSettingsAndShowsPendingEventsAndTextFields() throws Exception {
        // Saving the agent clears earlier events, so the one seeded next is the only pending event
        // the page can report.
        agent(WECOM, WECOM[4]);
        pendingEvent("202405060001");
        // The POST answers with the re-rendered page, which already includes the pending-event
        // count.
        String page = TestHost.post("admin", PAGE + "approval", "approval-callback-token=tok1&approval-callback-encrypt=key1"
                + "&approval-instance-field=customfield_10103&approval-user=jdoe&jira-trigger-user=admin").body;
        assertTrue(page.contains(LICENCE) && page.contains("Pending approval events: 1"));
        page = get(PAGE + "approval");
        assertTrue(page.contains("value=\"tok1\"") && page.contains("value=\"key1\"") && page.contains("value=\"jdoe\""));
        assertTrue(page.contains("<option value=\"customfield_10103\" selected>Approval Instance (customfield_10103)"));
        // A trigger-user option shows the display name followed by the username in parentheses.
        assertTrue(page.contains("value=\"admin\"> Alice Admin(admin)"));
        assertEquals(401, TestHost.get("jdoe", PAGE + "approval").status);
        // Removes the seeded event so it does not linger in the shared data.
        call("POST", "approval/events/reset", null);
    }

    @Test
    public void filterSubscriptionsAreListedToggledAndSentToTheRecipientsImUsers() throws Exception {
        agent(WECOM, WECOM[4]);
        assertTrue(get(PAGE + "subscriptions").contains(LICENCE));
        // Unlike the settings page, this page redirects a non-administrator (302) instead of
        // answering 401.
        assertEquals(302, TestHost.get("jdoe", PAGE + "subscriptions").status);
        // The status filter is appended at each use: "all" or "disabled".
        String list = "subscriptions?page=1&perPage=20&text=&owner=-1&subscriber=-1&recipient=-1&status=";
        assertTrue(call("GET", list + "all", null).body.contains("\"filterName\":\"Open DEV issues\""));
        // An empty toggle disables the subscription and "checked" (at 717) enables it again. The
        // disabled list shows the change each way.
        assertTrue(call("POST", "subscription?id=10100&toggle=", null).body.contains("\"status\":200"));
        assertTrue(call("GET", list + "disabled", null).body.contains("\"id\":10100"));
        // Sending a disabled subscription is refused with 401 in the body.
        assertTrue(call("POST", "send/subscription?id=10100", null).body.contains("\"status\":401"));
        call("POST", "subscription?id=10100&toggle=checked", null);
        assertFalse(call("GET", list + "disabled", null).body.contains("\"id\":10100"));
        // Counts the messages already captured, so only the two produced by this send are
        // examined: one to each recipient's imported id.
        int before = host.component(ImServers.class).sent("wecom").size();
        assertEquals("{\"status\":200,\"message\":\"\"}", call("POST", "send/subscription?id=10100", null).body);
        String sent = host.component(ImServers.class).sent("wecom").subList(before, before + 2).toString();
        assertTrue(sent.contains("\"to\":[\"jdoe\"]") && sent.contains("\"to\":[\"asmith\"]"));
        assertTrue(sent.contains("Filter subscription: Open DEV issues") && sent.contains("DEV-1 - Order office chairs"));
        // A non-administrator gets 403 in the body, even though the HTTP call itself goes through.
        assertTrue(TestHost.post("jdoe", REST + "send/subscription?id=10100", "").body.contains("\"status\":403"));
    }

    @Test
    public void aSubscriptionsGroupIsEscapedInItsRecipientLink() throws Exception {
        agent(WECOM, WECOM[4]);
        // Sets the private group field by reflection to a value containing "&". The finally block
        // puts it back because the subscription lives on the shared host.
        Object subscription = host.component(SubscriptionManager.class).getFilterSubscription(10100L);
        Field group = subscription.getClass().getDeclaredField("group");
        group.setAccessible(true);
        group.set(subscription, "R&D");
        try {
            // The group must be URL-encoded in the href (%26) and HTML-escaped in the link text
            // (&amp;).
            assertTrue(call("GET", "subscriptions?page=1&perPage=20&text=&owner=-1&subscriber=-1&recipient=-1&status=all", null).body
                    .contains("UserBrowser.jspa?group=R%26D'>R&amp;D</a>"));
        } finally {
            group.set(subscription, "developers");
        }
    }

    @Test
    public void projectsAreEnabledAndDisabledByTheirAdministrators() throws Exception {
        agent(WECOM, WECOM[4]);
        assertTrue(get(PAGE + "projects").contains(LICENCE));
        String enabled = "projects?page=1&perPage=20&text=&status=enabled";
        assertTrue(call("GET", "projects?page=1&perPage=20&text=&status=all", null).body.contains("\"total\":2"));
        // Enabling DEV moves it into the enabled list, and disabling it empties that list again
        // (752).
        assertTrue(call("POST", "enable/project?key=DEV", null).body.contains("\"status\":200"));
        assertTrue(call("GET", enabled, null).body.contains("\"key\":\"DEV\",\"name\":\"Development\""));
        // A user who is not an administrator of APR is refused with 403 in the body.
        assertTrue(TestHost.post("bwong", REST + "enable/project?key=APR", "").body.contains("\"status\":403"));
        assertTrue(call("POST", "disable/project?key=DEV", null).body.contains("\"status\":200"));
        assertTrue(call("GET", enabled, null).body.contains("\"total\":0"));
        // The lower-case query still finds DEV, and the picker answers only id, key and name.
        assertEquals("{\"projects\":[{\"id\":10001,\"key\":\"DEV\",\"name\":\"Development\"}]}", call("GET", "projects/picker?query=dev", null).body);
    }

    @Test
    public void projectNotificationConditionIsFalseWithoutAnAgent() throws Exception {
        // With no agent stored, the project notification condition is false.
        call("POST", "reset", null);
        assertFalse(bean(IMProjectNotificationService.class).getProjectNotificationCondition());
    }

    @Test
    public void usersGetTheirMobileAndImUserIdByHandImportOrMobileLookup() throws Exception {
        agent(WECOM, WECOM[4]);
        assertTrue(get(PAGE + "users").contains("WeCom user id"));
        // Stores the mobile and user id as a user property. The user list then echoes both for
        // that user.
        assertTrue(call("POST", "userProperty?username=bwong", "{\"mobile\":\"13800000004\",\"userid\":\"bwong\"}").body.contains("\"status\":200"));
        assertTrue(call("GET", "users?page=1&perPage=20&text=bwong&missingField=", null).body.contains("\"userid\":\"bwong\",\"mobile\":\"13800000004\""));
        // Importing an unknown username fails the whole request with HTTP 500. A known user is
        // updated and so leaves the missing-mobile filter.
        assertEquals(500, call("POST", "import", "[{\"username\":\"nobody\",\"mobile\":\"1\"}]").status);
        assertTrue(call("POST", "import", "[{\"username\":\"asmith\",\"mobile\":\"13800000003\"}]").body.contains("\"success\""));
        assertFalse(call("GET", "users?page=1&perPage=20&text=&missingField=mobile", null).body.contains("asmith"));
        // This test stores no user with this mobile, so the id comes from the WeCom server's own
        // lookup.
        assertEquals("{\"user_id\":\"jdoe\"}", call("GET", "im/user?mobile=13800000002", null).body);
        assertTrue(TestHost.get("jdoe", REST + "users?page=1&perPage=20&text=&missingField=").body.contains("\"status\":403"));
    }

    @Test
    public void aRefusedSendIsShownOnTheLogPage() throws Exception {
        agent(WECOM, WECOM[4]);
        // Points the administrator at an id the platform rejects, so sending subscription 10101
        // logs an error. The real id is restored afterwards because later tests share this user.
        call("POST", "userProperty?username=admin", "{\"mobile\":\"\",\"userid\":\"ghost\"}");
        call("POST", "send/subscription?id=10101", null);
        call("POST", "userProperty?username=admin", "{\"mobile\":\"\",\"userid\":\"admin\"}");
        String page = get(PAGE + "log");
        // The log row keeps the recipient and the platform's error code and text.
        assertTrue(page.contains(LICENCE) && page.contains("\"toUser\":\"ghost\",\"message\":\"81013 - user"));
        assertEquals(302, TestHost.get("jdoe", PAGE + "log").status);
    }

    @Test
    public void theLogPageNamesTheRecipientOfARefusedSend() throws Exception {
        // Saves a log entry straight through the service, without a send, and checks that the log
        // page renders the recipient in its own cell.
        IMErrorLog refused = new IMErrorLog();
        refused.setToUser("ghost");
        refused.setMessage("81013 - user & party & tag all invalid");
        bean(IMNotificationService.class).saveErrorLogs("wechat", new Gson().toJson(refused));
        assertTrue(get(PAGE + "log").contains("</td><td>ghost</td></tr>"));
    }

    @Test
    public void approvalTemplatesWorkflowsEventsAndLookupsAreAdministeredOverRest() throws Exception {
        agent(WECOM, WECOM[4]);
        assertTrue(call("GET", "approval/form?approvalId=TPL-CHANGE-REQUEST", null).body.contains("\"id\":\"Text-2\""));
        // The template is a JSON string inside JSON, hence the double escaping. Saving answers the
        // list of saved templates with their names from the platform.
        assertEquals("[{\"id\":\"TPL-CHANGE-REQUEST\",\"approvalName\":\"Change request\"}]",
                call("POST", "approval/template", "{\"id\":\"TPL-CHANGE-REQUEST\",\"template\":\"{\\\"Text-1\\\":\\\"${issue.key}\\\"}\"}").body);
        assertTrue(call("GET", "approval/templates", null).body.contains("Change request"));
        assertEquals("{\"Text-1\":\"${issue.key}\"}", call("GET", "approval/template?approvalId=TPL-CHANGE-REQUEST", null).body);
        assertTrue(call("GET", "approval/status?instance=202405060001&refresh=true", null).body.contains("\"status\":\"Pending\""));
        assertTrue(call("GET", "approval/details?instance=202405060002", null).body.contains("\"comment\":\"Approved, go ahead\""));
        // Clears the approval cache and then removes the template, leaving an empty template list.
        assertEquals(200, call("DELETE", "approval/cache", null).status);
        assertEquals(200, call("DELETE", "approval/template?approvalId=TPL-CHANGE-REQUEST", null).status);
        assertEquals("[]", call("GET", "approval/templates", null).body);

        assertTrue(call("GET", "workflow/status?project=10001&issuetype=10000", null).body.contains("{\"name\":\"In Progress\",\"id\":\"3\"}"));
        assertEquals("[{\"name\":\"Start progress\",\"id\":11}]", call("GET", "workflow/actions?project=10001&issuetype=10000&status=1", null).body);
        // The answer lists each workflow with its transition name followed by the id in
        // parentheses.
        String flow = call("POST", "approval/workflow", "{\"project\":\"10001\",\"issueType\":\"10000\",\"status\":\"1\",\"approvedTransitionId\":11,\"rejectedTransitionId\":11}").body;
        assertTrue(flow.contains("\"approvedTransitionName\":\"Start progress(11)\""));
        // The leading greedy .* makes the regex capture the last "id" in the body. With one
        // workflow saved, that is its id.
        String id = flow.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        assertTrue(call("GET", "approval/workflow?id=" + id, null).body.contains("\"projectName\":\"Development\""));
        // Posting with an id updates the existing workflow instead of adding one; the list then
        // shows the new status.
        call("POST", "approval/workflow", "{\"id\":" + id + ",\"project\":\"10001\",\"issueType\":\"10000\",\"status\":\"3\",\"approvedTransitionId\":21,\"rejectedTransitionId\":21}");
        assertTrue(call("GET", "approval/workflows", null).body.contains("\"status\":\"In Progress(3)\""));
        call("DELETE", "approval/workflow?id=" + id, null);
        assertEquals("[]", call("GET", "approval/workflows", null).body);

        pendingEvent("202405060001");
        // The event list filters by state and instance; the reset then removes every event.
        assertTrue(call("GET", "approval/events?state=pending&instance=202405060001", null).body.contains("\"total\":1"));
        call("POST", "approval/events/reset", null);
        assertTrue(call("GET", "approval/events?state=all", null).body.contains("\"total\":0"));
        // With admin_only=true, only administrators are returned, even though the search "a" may
        // match more users.
        assertEquals("{\"results\":[{\"id\":\"admin\",\"text\":\"Alice Admin (admin)\"}]}", call("GET", "trigger-users?search=a&admin_only=true", null).body);
        assertEquals("[{\"id\":\"customfield_10103\",\"name\":\"Approval Instance\"}]", call("GET", "singleLineTextFields", null).body);

        // Switches to Feishu, which clears the WeCom data. Saving and deleting a template there
        // changes which approvals the Feishu server has the plug-in subscribed to.
        agent(FEISHU, FEISHU[4]);
        call("POST", "approval/template", "{\"id\":\"APPROVAL-CHANGE-REQUEST\",\"template\":\"[]\"}");
        assertTrue(get("/standin/im/feishu/sent").contains("subscribed to events: APPROVAL-CHANGE-REQUEST"));
        call("DELETE", "approval/template?approvalId=APPROVAL-CHANGE-REQUEST", null);
        assertTrue(get("/standin/im/feishu/sent").contains("subscribed to events: none"));
        // Reset answers this fixed text and removes the stored agent, so the app id disappears
        // from the settings page.
        assertEquals("IM Agents has been cleaned", call("POST", "reset", null).body);
        assertFalse(get(PAGE + "settings").contains(FEISHU[2]));
    }

    @Test
    public void onlyAdministratorsChangeApprovalTemplatesWorkflowsEventsAndTheCache() throws Exception {
        agent(WECOM, WECOM[4]);
        // Builds state as the administrator first, so the 403 checks that follow can show that
        // none of it changed.
        call("POST", "approval/template", "{\"id\":\"TPL-CHANGE-REQUEST\",\"template\":\"{}\"}");
        String flow = "{\"project\":\"10001\",\"issueType\":\"10000\",\"status\":\"1\",\"approvedTransitionId\":11,\"rejectedTransitionId\":11}";
        String flows = call("POST", "approval/workflow", flow).body;
        String id = flows.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        pendingEvent("202405060001");
        call("GET", "approval/details?instance=202405060002", null);
        // Counted after the details call at 844, which may have added cache rows, so that the
        // comparison at 855 isolates the refused DELETE.
        int cached = ao().count(ApprovalCache.class);
        String[][] calls = {{"POST", "approval/template", "{\"id\":\"TPL-CHANGE-REQUEST\",\"template\":\"changed\"}"},
            {"DELETE", "approval/template?approvalId=TPL-CHANGE-REQUEST", null}, {"POST", "approval/workflow", flow},
            {"DELETE", "approval/workflow?id=" + id, null}, {"POST", "approval/events/reset", null}, {"DELETE", "approval/cache", null}};
        for (String[] c : calls) {
            // Every change is refused with 403 in the body; the asserts after the loop confirm the
            // template, workflows, events and cache are as before.
            assertTrue(c[1], TestHost.call(c[0], "jdoe", REST + c[1], "application/json", c[2]).body.contains("\"status\":403"));
        }
        assertEquals("{}", call("GET", "approval/template?approvalId=TPL-CHANGE-REQUEST", null).body);
        assertEquals(flows, call("GET", "approval/workflows", null).body);
        assertTrue(call("GET", "approval/events?state=all", null).body.contains("\"total\":1"));
        assertEquals(cached, ao().count(ApprovalCache.class));
    }

    @Test
    public void updatingAnApprovalWorkflowAnswersTheUpdatedList() throws Exception {
        agent(WECOM, WECOM[4]);
        String flow = "\"project\":\"10001\",\"issueType\":\"10000\",\"approvedTransitionId\":11,\"rejectedTransitionId\":11";
        // Creates a workflow, then updates it by id. The update must answer the full list,
        // starting with that workflow at its new status.
        String id = call("POST", "approval/workflow", "{" + flow + ",\"status\":\"1\"}").body.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        String updated = call("POST", "approval/workflow", "{\"id\":" + id + "," + flow + ",\"status\":\"3\"}").body;
        assertTrue(updated, updated.startsWith("[{\"id\":" + id + ",") && updated.contains("\"status\":\"In Progress(3)\""));
    }
}
