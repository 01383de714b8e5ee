// Stand-in for the WeCom server API (cgi-bin): the calls the IM plug-in makes, over the seed's
// organisation data (corp credentials, agent, users, approval templates and instances).
package standin.im;

import com.google.common.base.Splitter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class WecomApi extends ImPlatform {
    private static final Set<String> ROUTES = new HashSet<String>(Arrays.asList(
            "GET /cgi-bin/agent/get", "GET /cgi-bin/user/get", "POST /cgi-bin/user/get_userid_by_email",
            "POST /cgi-bin/user/getuserid", "POST /cgi-bin/message/send", "POST /cgi-bin/oa/gettemplatedetail",
            "POST /cgi-bin/oa/getapprovaldetail"));

    WecomApi(JsonObject data) {
        super(data, "WeCom");
    }

    @Override
    String idField() {
        return "userid";
    }

    @Override
    boolean api(String path, JsonObject in, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String route = req.getMethod() + " " + path;
        if (route.equals("GET /cgi-bin/gettoken")) {
            reply(resp, 200, token(req.getParameter("corpid"), req.getParameter("corpsecret")));
            return true;
        }
        if (!ROUTES.contains(route)) return false;
        // An expired token is answered like an unknown one (40014), whereas WeCom itself reports
        // expiry with its own code, 42001.
        JsonObject error = tokenError(req);
        reply(resp, 200, error != null ? error : call(path, req, in));
        return true;
    }

    private JsonObject call(String path, HttpServletRequest req, JsonObject in) {
        switch (path) {
            case "/cgi-bin/agent/get":
                return agent(req.getParameter("agentid"));
            case "/cgi-bin/user/get":
                JsonObject u = user("userid", req.getParameter("userid"));
                return u == null ? err(60111, "userid not found") : ok(u.deepCopy());
            case "/cgi-bin/user/get_userid_by_email":
                return userid(user("email", str(in, "email")));
            case "/cgi-bin/user/getuserid":
                return userid(user("mobile", str(in, "mobile")));
            case "/cgi-bin/message/send":
                return send(in);
            case "/cgi-bin/oa/gettemplatedetail":
                JsonObject t = find("templates", "template_id", str(in, "template_id"));
                return t == null ? err(301025, "template not found")
                        : ok(obj("template_names", t.get("template_names"), "template_content", t.get("template_content")));
            default: // getapprovaldetail
                JsonObject info = find("instances", "sp_no", str(in, "sp_no"));
                return info == null ? err(301055, "sp_no not found") : ok(obj("info", info.deepCopy()));
        }
    }

    private JsonObject token(String corpid, String secret) {
        if (corpid == null || !corpid.equals(str(data, "corpid"))) return err(40013, "invalid corpid");
        if (secret == null || !secret.equals(str(data, "corpsecret"))) return err(40001, "invalid credential");
        return ok(obj("access_token", issueToken(), "expires_in", TOKEN_SECONDS));
    }

    private JsonObject agent(String agentid) {
        if (agentid == null || !agentid.equals(str(data, "agentid"))) return err(40056, "invalid agentid");
        JsonArray users = new JsonArray();
        for (JsonElement e : list("users")) users.add(obj("userid", str(e.getAsJsonObject(), "userid")));
        return ok(obj("agentid", agentid, "name", str(data, "agentName"),
                "allow_userinfos", obj("user", users), "close", 0));
    }

    private JsonObject userid(JsonObject u) {
        return u == null ? err(46004, "user not exist") : ok(obj("userid", str(u, "userid")));
    }

    private JsonObject send(JsonObject in) {
        String agentid = str(in, "agentid");
        if (agentid == null || !agentid.equals(str(data, "agentid"))) return err(40056, "invalid agentid");
        String type = str(in, "msgtype");
        if (type == null || !in.has(type)) return err(40008, "invalid message type");
        List<String> to = new ArrayList<String>(), invalid = new ArrayList<String>();
        // Only ids found among the seed's users count as recipients. "@all" gets no special
        // meaning, and toparty and totag are ignored, unlike WeCom, which sends "@all" to every
        // member of the app's visible range and also accepts departments and tags.
        for (String id : Splitter.on('|').omitEmptyStrings().split(String.valueOf(str(in, "touser")))) {
            (user("userid", id) != null ? to : invalid).add(id);
        }
        if (to.isEmpty()) return err(81013, "user & party & tag all invalid");
        record(to, type, in.get(type));
        return ok(obj("invaliduser", String.join("|", invalid), "msgid", UUID.randomUUID().toString()));
    }
}
