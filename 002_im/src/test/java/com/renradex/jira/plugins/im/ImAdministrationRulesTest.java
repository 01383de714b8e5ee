package com.renradex.jira.plugins.im;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.servlet.ConfigServlet;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.TestHost;

/** The rules the administration rests on: the settings validation per platform and the paging of the REST lists. */
public class ImAdministrationRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        ImAdministrationTest.start();
    }

    static String validation(String type, String path, String id, String secret, String agent) {
        IMNotificationService im = ImAdministrationTest.host.plugin(ConfigServlet.PLUGIN_KEY).context.getBean(IMNotificationService.class);
        JsonObject v = im.validateIMSetting(type, ImAdministrationTest.host.baseUrl + "/standin/im/" + path, id, secret, agent);
        return v.get("status").getAsInt() + " " + v.get("message").getAsString();
    }

    @Test
    public void settingsValidationAsksThePlatformForTheAgentAfterTheToken() {
        assertEquals("500 invalid agentid", validation("wechat", "wecom", "wwstandin0000001", "wecom-secret-0001", "1"));
        assertEquals("500 agentId not found", validation("dingtalk", "dingtalk", "dingstandinkey0001", "dingtalk-secret-0001", "1"));
    }

    /** DingTalk's refused token reply carries code/message/requestid; its message is the validation message. */
    @Test
    public void settingsValidationGivesDingTalksMessageForARefusedToken() {
        assertEquals("500 invalid appKey or appSecret", validation("dingtalk", "dingtalk", "dingstandinkey0001", "x", "2000001"));
    }

    /** The values of {@code field} in the list {@code list} of each page of {@code query}, pages 1 to 3, then the total. */
    static List<String> pages(String query, String data, String list, String field) throws Exception {
        List<String> out = new ArrayList<String>();
        JsonObject o = null;
        for (int page = 1; page <= 3; page++) {
            o = JsonParser.parseString(TestHost.get("admin", ImAdministrationTest.REST + query + "&page=" + page).body).getAsJsonObject();
            o = data == null ? o : o.getAsJsonObject(data);
            List<String> values = new ArrayList<String>();
            for (JsonElement e : (JsonArray) o.get(list)) values.add(e.getAsJsonObject().get(field).getAsString());
            out.add(values.toString());
        }
        out.add(o.get("total").getAsString());
        return out;
    }

    @Test
    public void restListsArePagedAndCountTheWholeList() throws Exception {
        assertEquals("[[10100], [10101], [], 2]", pages("subscriptions?perPage=1&text=&owner=-1&subscriber=-1&recipient=-1&status=all",
                "data", "subscriptions", "id").toString());
        assertEquals("[[APR], [DEV], [], 2]", pages("projects?perPage=1&text=&status=all", "data", "projects", "key").toString());
        assertEquals("[[admin, jdoe, asmith], [bwong], [], 4]", pages("users?perPage=3&text=&missingField=", null, "users", "username").toString());
        TestHost.call("POST", "admin", ImAdministrationTest.REST + "approval/events/reset", null, null);
        for (String instance : new String[] {"i1", "i2", "i3"}) ImAdministrationTest.pendingEvent(instance);
        assertEquals("[[i1, i2], [i3], [], 3]", pages("approval/events?perPage=2&state=all", null, "events", "instance").toString());
        TestHost.call("POST", "admin", ImAdministrationTest.REST + "approval/events/reset", null, null);
    }
}
