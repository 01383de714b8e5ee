/*
 * Starts a Jira test host with the licence plugin and this module, saves a WeCom agent that is not
 * enabled per project, and registers a listener so that edits posted over HTTP can be caught as
 * the events the plugin receives. The tests then call the plugin's own beans directly: the
 * notification template turns a caught event into WeCom textcard JSON, the approval service reads
 * instance status and maps result words to transitions, the platform services report an
 * unreachable server as an unfinished approval, and RestService is checked for sockets left open.
 * EVENTS is static and shared, so edit() clears it before each post.
 */
package com.renradex.jira.plugins.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.MentionIssueEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renradex.jira.plugins.im.ao.ApprovalEvents;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.api.ApprovalService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.dingtalk.DingtalkService;
import com.renradex.jira.plugins.im.feishu.FeishuService;
import com.renradex.jira.plugins.im.wechat.ApprovalStatus;
import com.renradex.jira.plugins.im.wechat.WechatService;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.LoadedPlugin;
import standin.TestHost;

/** The rules the issue-side jobs rest on: messages built from issue events (and their change log), approval status and event mapping. */
public class ImIssueSideRulesTest {
    /**
     * Filled by Recorder and read by the tests. A copy-on-write list lets events be added while
     * another thread reads or iterates it without a ConcurrentModificationException.
     */
    private static final List<Object> EVENTS = new CopyOnWriteArrayList<Object>();
    private static Host host;
    private static LoadedPlugin plugin;

    /** Keeps the issue events the stand-in publishes. */
    public static class Recorder {
        /**
         * The host's event publisher finds these methods by the annotation and calls each one for
         * events of its parameter type once start() registers a Recorder.
         */
        @EventListener
        public void onIssueEvent(IssueEvent event) {
            EVENTS.add(event);
        }

        @EventListener
        public void onMention(MentionIssueEvent event) {
            EVENTS.add(event);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Loads the licence plugin's compiled classes alongside this module's, because the IM
        // plugin depends on them.
        host = TestHost.start("../003_license/target/classes", "target/classes");
        // The empty third argument leaves per-project enabling off.
        ImIssueSideTest.agent(host, "wecom", "");
        host.events.register(new Recorder());
        // Kept so that bean() resolves the instances the plugin itself wired.
        plugin = host.plugin(ImIssueSideTest.KEY);
    }

    private static <T> T bean(Class<T> type) {
        // Fetching from the plugin's Spring context gives the same singletons the running plugin
        // uses, with their saved agent and settings, rather than fresh copies.
        return plugin.context.getBean(type);
    }

    /** The events of an edit by jdoe of the issue with this form: the updated event, then the mention if any. */
    private static List<Object> edit(String key, String form) throws Exception {
        // Clearing first means the returned list holds only this edit's events. It is the shared
        // list itself, so a later edit replaces its contents.
        EVENTS.clear();
        TestHost.post("jdoe", "/secure/EditIssue.jspa", "key=" + key + "&" + form);
        return EVENTS;
    }

    private static DefaultNotificationTemplate template() {
        // Built fresh on each call from the four plugin services it needs.
        return new DefaultNotificationTemplate(bean(IMNotificationService.class), bean(WechatService.class), bean(DingtalkService.class), bean(FeishuService.class));
    }

    @Test
    public void messagesAreBuiltFromTheIssueEventAndTheMention() throws Exception {
        String key = ImIssueSideTest.create("description=Old");
        // The form changes the summary, sets the assignee and mentions asmith in the description,
        // so index 0 is the updated IssueEvent and index 1 the mention.
        List<Object> events = edit(key, "summary=Renamed&assignee=jdoe&description=Look+[~asmith]");
        IMAgent agent = bean(ActiveObjects.class).find(IMAgent.class)[0];
        // The recipient string is passed through unchanged into touser.
        JsonObject message = JsonParser.parseString(template().parseTemplateValue((IssueEvent) events.get(0), agent, "jdoe|asmith")).getAsJsonObject();
        assertEquals("jdoe|asmith", message.get("touser").getAsString());
        JsonObject card = message.getAsJsonObject("textcard");
        assertEquals(key + " Issue Updated", card.get("title").getAsString());
        assertEquals(host.baseUrl + "/browse/" + key, card.get("url").getAsString());
        String text = card.get("description").getAsString();
        // Labels are padded with ideographic spaces (U+3000) so that they line up, e.g. "Summary"
        // with two and "Assignee" with one. A changed field shows its old and new value joined by
        // "->".
        assertTrue(text, text.contains("Summary\u3000\u3000: Renamed") && text.contains("Assignee\u3000: Unassigned -> John Doe") && text.contains("Project\u3000\u3000: Development"));
        card = JsonParser.parseString(template().mention_template(agent, events.get(1), "asmith")).getAsJsonObject().getAsJsonObject("textcard");
        assertEquals("John Doe mentioned you in " + key, card.get("title").getAsString());
        assertTrue(card.get("description").getAsString().contains("Assignee\u3000: John Doe<"));
    }

    private static ApprovalEvents event(ActiveObjects ao, String instance, long secondsAgo) {
        // The status "agree" is stored on each event. The event time is in epoch seconds, so
        // secondsAgo gives one event 60 seconds old and one 7200 seconds old.
        ApprovalEvents event = ao.create(ApprovalEvents.class);
        event.setInstance(instance);
        event.setStatus("agree");
        event.setEventTime(System.currentTimeMillis() / 1000 - secondsAgo);
        event.save();
        return event;
    }

    @Test
    public void approvalStatusIsCachedOnceFinishedAndEventsRunTheMappedTransition() throws Exception {
        ApprovalService approvals = bean(ApprovalService.class);
        // A pending instance is reported as Pending but leaves the cache empty ("{}"). Only the
        // finished instance 0002 is stored, with status APPROVED.
        assertEquals("Pending", approvals.getApprovalInstanceDetails("202405060001", true).get("status").getAsString());
        assertEquals("{}", approvals.getApprovalData("202405060001").toString());
        assertEquals("Approved", approvals.getApprovalInstanceDetails("202405060002", true).get("status").getAsString());
        assertEquals("APPROVED", approvals.getApprovalData("202405060002").get("status").getAsString());
        String key = ImIssueSideTest.create("customfield_10103=RULES-4711");
        // Maps project 10001, issue type 10000 and status 1 to transition 11 on approval and
        // transition 21 on rejection.
        TestHost.postJson("admin", "/rest/im-notification/1.0/approval/workflow",
                "{\"id\":0,\"project\":\"10001\",\"issueType\":\"10000\",\"status\":\"1\",\"approvedTransitionId\":11,\"rejectedTransitionId\":21}");
        // DingTalk's result words, then the words WeCom's callback records (ApprovalStatus: APPROVED, PAID, REJECTED)
        Object[][] words = {{"Agree", 11}, {"refuse", 21}, {ApprovalStatus.getTypeByCode(2), 11}, {ApprovalStatus.getTypeByCode(10), 11},
            {ApprovalStatus.getTypeByCode(3), 21}};
        for (Object[] w : words) {
            // Each result word gives a one-element list mapping the issue key to its transition.
            // The DingTalk words differ in case ("Agree", "refuse") from WeCom's upper-case words.
            assertEquals((String) w[0], Collections.singletonList(Collections.singletonMap(key, w[1])), approvals.getActionByApprovalEvent("RULES-4711", (String) w[0]));
        }
        // A word that is neither approval nor rejection still gives one element, an empty map.
        assertEquals(Collections.singletonList(Collections.emptyMap()), approvals.getActionByApprovalEvent("RULES-4711", "running"));
        ActiveObjects ao = bean(ActiveObjects.class);
        int fresh = event(ao, "RULES-4711", 60).getID();
        int old = event(ao, "RULES-4711", 7200).getID();
        // The 60-second-old event runs transition 11 on the issue, while the 7200-second-old one
        // is only marked with the error "timeout".
        approvals.processApprovalEvents();
        ApprovalEvents done = ao.find(ApprovalEvents.class, "ID = ?", fresh)[0];
        assertTrue(done.getSuccess() && done.getTransition() == 11 && key.equals(done.getIssue()));
        assertEquals("timeout", ao.find(ApprovalEvents.class, "ID = ?", old)[0].getError());
        String page = TestHost.get("admin", "/browse/" + key).body;
        assertTrue(page.contains("id=\"status\">In Progress") && page.contains("Transition run automatically on the result of the IM approval."));
    }

    /** The stand-in's base URL with the port of a socket just closed: an IM server that does not answer. */
    static String unreachableUrl(Host host) throws Exception {
        // Port 0 asks the system for a free port. Closing the socket at once leaves a port number
        // with nothing listening on it.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // Replaces only the first ":port/" of the base URL, keeping its host and path.
        return host.baseUrl.replaceFirst(":\\d+/", ":" + socket.getLocalPort() + "/");
    }

    @Test
    public void approvalDetailsThatCannotBeFetchedAreTheErrorAndNoFinishedApproval() throws Exception {
        // An unknown sp_no gives a JSON object with an error field instead of a status.
        assertEquals("sp_no not found", bean(ApprovalService.class).getApprovalInstanceDetails("209900000099", true).get("error").getAsString());
        Issue issue = ComponentAccessor.getComponent(IssueManager.class).getIssueByCurrentKey(ImIssueSideTest.create("customfield_10103=202405060002"));
        // While the server answers, the approved instance 202405060002 counts as finished.
        assertTrue(bean(WechatService.class).isApprovalFinished(issue));
        IMAgent agent = bean(ActiveObjects.class).find(IMAgent.class)[0];
        String url = agent.getUrl();
        // Each platform service reports false for an unreachable server rather than throwing. The
        // finally block restores the URL, because the agent row is shared with the other tests.
        agent.setUrl(unreachableUrl(host));
        agent.save();
        try {
            assertFalse(bean(WechatService.class).isApprovalFinished(issue));
            assertFalse(bean(DingtalkService.class).isApprovalFinished(issue));
            assertFalse(bean(FeishuService.class).isApprovalFinished(issue));
        } finally {
            agent.setUrl(url);
            agent.save();
        }
    }

    /** This machine's open TCP connections to the stand-in's port, counted at the client end (Linux). */
    private static long openConnectionsToTheStandIn() throws Exception {
        // /proc/net/tcp writes ports as four upper-case hex digits after a colon, e.g. port 8080
        // becomes ":1F90".
        String port = String.format(":%04X", new URL(host.baseUrl).getPort());
        long open = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                // Field 2 is the remote address and port, and field 3 the state, where "01" is
                // ESTABLISHED. A match is therefore a live connection from this machine to the
                // host's port.
                String[] f = line.trim().split("\\s+");
                open += f[2].endsWith(port) && f[3].equals("01") ? 1 : 0;
            }
        }
        return open;
    }

    @Test
    public void restCallsCloseTheirConnections() throws Exception {
        long open = openConnectionsToTheStandIn();
        // Ten GETs and ten POSTs could leave up to 20 connections if responses were not closed.
        for (int i = 0; i < 10; i++) {
            new RestService().getRequest(host.baseUrl + "/standin/im/wecom/cgi-bin/gettoken?corpid=x&corpsecret=y", null);
            new RestService().postRequest(host.baseUrl + "/standin/im/dingtalk/v1.0/oauth2/accessToken", null, "{}");
        }
        // Compared with <= because connections open before the loop may close meanwhile.
        assertTrue(openConnectionsToTheStandIn() <= open);
    }
}
