// Stand-in for the Feishu open API (open-apis): the calls the IM plug-in makes, over the seed's
// organisation data (app credentials, users, approval definitions and instances), plus the approval
// event subscriptions.
package standin.im;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class FeishuApi extends ImPlatform {
    private static final Pattern WITH_ID = Pattern.compile(
            "(/open-apis/(?:contact/v3/users|approval/v4/approvals|approval/v4/instances))/([^/]+)(/subscribe|/unsubscribe)?");
    private static final Set<String> ROUTES = new HashSet<String>(Arrays.asList(
            "POST /open-apis/im/v1/messages", "POST /open-apis/contact/v3/users/batch_get_id",
            "GET /open-apis/contact/v3/users/{}", "GET /open-apis/approval/v4/approvals/{}",
            "POST /open-apis/approval/v4/approvals/{}/subscribe", "POST /open-apis/approval/v4/approvals/{}/unsubscribe",
            "GET /open-apis/approval/v4/instances/{}"));
    private final Set<String> subscribed = new TreeSet<String>();

    FeishuApi(JsonObject data) {
        super(data, "Feishu");
    }

    @Override
    String idField() {
        return "user_id";
    }

    @Override
    String pageNote() {
        return "Approval definitions subscribed to events: " + (subscribed.isEmpty() ? "none" : String.join(", ", subscribed));
    }

    @Override
    boolean api(String path, JsonObject in, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String route = req.getMethod() + " " + path, id = null;
        Matcher m = WITH_ID.matcher(path);
        if (m.matches() && !path.endsWith("/batch_get_id")) {
            id = m.group(2);
            route = req.getMethod() + " " + m.group(1) + "/{}" + (m.group(3) == null ? "" : m.group(3));
        }
        JsonObject out;
        if (route.equals("POST /open-apis/auth/v3/tenant_access_token/internal")) {
            String app = str(in, "app_id"), secret = str(in, "app_secret");
            if (app == null || !app.equals(str(data, "app_id"))) out = err(10003, "invalid param: app_id");
            else if (secret == null || !secret.equals(str(data, "app_secret"))) out = err(10014, "app secret invalid");
            else out = obj("code", 0, "msg", "ok", "tenant_access_token", issueToken(), "expire", TOKEN_SECONDS);
        } else if (!ROUTES.contains(route)) {
            return false;
        } else {
            String auth = req.getHeader("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                out = err(99991661, "Missing access token for authorization");
            } else if (!tokenOk(auth.substring(7))) {
                out = err(99991663, "Invalid access token for authorization");
            } else {
                out = call(route, id, req, in);
            }
        }
        reply(resp, str(out, "code").equals("0") ? 200 : 400, out);
        return true;
    }

    private JsonObject call(String route, String id, HttpServletRequest req, JsonObject in) {
        String idType = req.getParameter("user_id_type") == null ? "open_id" : req.getParameter("user_id_type");
        switch (route) {
            case "POST /open-apis/im/v1/messages":
                return send(req.getParameter("receive_id_type"), in);
            case "POST /open-apis/contact/v3/users/batch_get_id":
                JsonArray users = new JsonArray();
                for (String field : Arrays.asList("emails", "mobiles")) {
                    JsonArray values = in.has(field) ? in.getAsJsonArray(field) : new JsonArray();
                    for (JsonElement v : values) {
                        String key = field.substring(0, field.length() - 1);
                        JsonObject u = user(key, v.getAsString()), entry = obj(key, v.getAsString());
                        if (u != null) entry.add("user_id", u.get(idType));
                        users.add(entry);
                    }
                }
                return ok(obj("user_list", users));
            case "GET /open-apis/contact/v3/users/{}":
                JsonObject u = user(idType, id);
                return u == null ? err(41050, "user not found") : ok(obj("user", u.deepCopy()));
            case "GET /open-apis/approval/v4/approvals/{}":
                JsonObject a = find("approvals", "approval_code", id);
                if (a == null) return err(1390002, "approval code not found");
                // The status is always ACTIVE in this stub, while Feishu reports the definition's
                // actual state, which can also be INACTIVE or DELETED.
                return ok(obj("approval_name", a.get("approval_name"), "status", "ACTIVE",
                        "form", str(a, "form"), "node_list", a.has("node_list") ? a.get("node_list") : new JsonArray()));
            case "POST /open-apis/approval/v4/approvals/{}/subscribe":
                if (find("approvals", "approval_code", id) == null) return err(1390002, "approval code not found");
                return subscribed.add(id) ? ok(new JsonObject()) : err(1390007, "subscription existed");
            case "POST /open-apis/approval/v4/approvals/{}/unsubscribe":
                if (find("approvals", "approval_code", id) == null) return err(1390002, "approval code not found");
                return subscribed.remove(id) ? ok(new JsonObject()) : err(60008, "subscription not existed");
            default: // GET instances/{}
                JsonObject i = find("instances", "instance_code", id);
                return i == null ? err(1390003, "instance code not found") : ok(i.deepCopy());
        }
    }

    private JsonObject send(String idType, JsonObject in) {
        // Only user_id, open_id and email are accepted here; Feishu also takes union_id and
        // chat_id, so sending to a group by chat_id fails field validation in this stub.
        if (!Arrays.asList("user_id", "open_id", "email").contains(String.valueOf(idType))) {
            return err(99992402, "field validation failed: receive_id_type");
        }
        JsonObject u = user(idType, str(in, "receive_id"));
        if (u == null) return err(230013, "receiver not found: " + str(in, "receive_id"));
        String type = str(in, "msg_type");
        JsonElement content;
        try {
            content = JsonParser.parseString(String.valueOf(str(in, "content")));
        } catch (JsonParseException e) {
            content = null;
        }
        if (type == null || content == null || !content.isJsonObject()) return err(230001, "invalid message content");
        // The message is only recorded against the receiver's user_id, whatever id type addressed
        // it; Feishu delivers it to the user or chat.
        record(Collections.singletonList(str(u, "user_id")), type, content);
        return ok(obj("message_id", "om_" + UUID.randomUUID().toString().replace("-", ""), "msg_type", type,
                "create_time", String.valueOf(System.currentTimeMillis())));
    }

    /** Feishu's replies (code, msg, data): these hide ImPlatform's errcode/errmsg ones. */
    static JsonObject ok(JsonObject dataPart) {
        return obj("code", 0, "msg", "success", "data", dataPart);
    }

    static JsonObject err(int code, String msg) {
        return obj("code", code, "msg", msg);
    }
}
