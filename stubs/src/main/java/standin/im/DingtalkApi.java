// Stand-in for the DingTalk server API, both families the IM plug-in calls: the old one (token in the
// access_token query parameter, errcode/errmsg replies) and v1.0 (token in the x-acs-dingtalk-access-token
// header, code/message on errors), over the seed's organisation data.
package standin.im;

import com.google.common.base.Splitter;
import com.google.gson.JsonArray;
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

class DingtalkApi extends ImPlatform {
    private static final Set<String> OAPI = new HashSet<String>(Arrays.asList(
            "POST /microapp/visible_scopes", "POST /topapi/message/corpconversation/asyncsend_v2",
            "POST /topapi/v2/user/get", "POST /topapi/v2/user/getbymobile"));
    private static final Set<String> V1 = new HashSet<String>(Arrays.asList(
            "GET /v1.0/workflow/forms/schemas/processCodes", "GET /v1.0/workflow/processInstances"));
    private long taskId = 100000;

    DingtalkApi(JsonObject data) {
        super(data, "DingTalk");
    }

    @Override
    String idField() {
        return "userid";
    }

    @Override
    boolean api(String path, JsonObject in, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String route = req.getMethod() + " " + path;
        if (route.equals("POST /v1.0/oauth2/accessToken")) {
            String key = str(in, "appKey"), secret = str(in, "appSecret");
            if (key == null || secret == null || !key.equals(str(data, "appKey")) || !secret.equals(str(data, "appSecret"))) {
                reply(resp, 400, v1err("invalidClientIdOrSecret", "invalid appKey or appSecret"));
            } else {
                reply(resp, 200, obj("accessToken", issueToken(), "expireIn", TOKEN_SECONDS));
            }
        } else if (OAPI.contains(route)) {
            JsonObject error = tokenError(req);
            reply(resp, 200, error != null ? error : oapi(path, in));
        } else if (V1.contains(route)) {
            String token = req.getHeader("x-acs-dingtalk-access-token");
            if (token == null || token.isEmpty()) reply(resp, 401, v1err("MissingAuthentication", "access token missing"));
            else if (!tokenOk(token)) reply(resp, 401, v1err("InvalidAuthentication", "invalid access token"));
            else {
                JsonObject out = v1(route, req);
                reply(resp, out.has("code") ? 400 : 200, out);
            }
        } else {
            return false;
        }
        return true;
    }

    private JsonObject oapi(String path, JsonObject in) {
        switch (path) {
            case "/microapp/visible_scopes":
                String agentId = str(in, "agentId");
                if (agentId == null || !agentId.equals(str(data, "agentId"))) return err(60011, "agentId not found");
                // Visibility is fixed here: any matching agentId gives isHidden false and empty
                // department and user scopes, whereas DingTalk returns the scopes configured for
                // the micro app.
                return ok(obj("isHidden", false, "deptVisibleScopes", new JsonArray(), "userVisibleScopes", new JsonArray()));
            case "/topapi/v2/user/get":
                JsonObject u = user("userid", str(in, "userid"));
                return u == null ? err(60121, "user not found") : ok(obj("result", u.deepCopy()));
            case "/topapi/v2/user/getbymobile":
                u = user("mobile", str(in, "mobile"));
                return u == null ? err(60121, "user not found") : ok(obj("result", obj("userid", str(u, "userid"))));
            default: // asyncsend_v2
                String agent = str(in, "agent_id");
                if (agent == null || !agent.equals(str(data, "agentId"))) return err(60011, "agent_id not found");
                if (!in.has("msg") || !in.get("msg").isJsonObject() || str(in.getAsJsonObject("msg"), "msgtype") == null) {
                    return err(40035, "invalid msg");
                }
                List<String> to = new ArrayList<String>();
                for (String id : Splitter.on(',').omitEmptyStrings().split(String.valueOf(str(in, "userid_list")))) {
                    if (user("userid", id) != null) to.add(id);
                }
                if (to.isEmpty()) return err(60121, "no valid user in userid_list");
                JsonObject msg = in.getAsJsonObject("msg");
                // The message is only recorded for the listed users in this stub; DingTalk
                // delivers it to them as a work notification.
                record(to, str(msg, "msgtype"), msg);
                return ok(obj("task_id", ++taskId, "request_id", requestId()));
        }
    }

    private JsonObject v1(String route, HttpServletRequest req) {
        if (route.startsWith("GET /v1.0/workflow/forms")) {
            JsonObject f = find("forms", "processCode", req.getParameter("processCode"));
            if (f == null) return v1err("processCodeNotFound", "process code not found");
            return obj("result", obj("name", f.get("name"), "processCode", f.get("processCode"), "schemaContent", f.get("schemaContent")));
        }
        JsonObject i = find("instances", "processInstanceId", req.getParameter("processInstanceId"));
        if (i == null) return v1err("processInstanceNotFound", "process instance not found");
        JsonObject result = i.deepCopy();
        result.remove("processInstanceId");
        return obj("success", true, "result", result);
    }

    private static String requestId() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    private static JsonObject v1err(String code, String message) {
        return obj("code", code, "message", message, "requestid", requestId());
    }
}
