// Stand-in for the HTTP APIs of the three IM platforms that the IM plug-in calls (WeCom, DingTalk,
// Feishu): sends /wecom/..., /dingtalk/... and /feishu/... to each platform's stand-in.
package standin.im;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImServers {
    private final Map<String, ImPlatform> platforms = new HashMap<String, ImPlatform>();

    /** {@code imSection}: the seed's "im" object with one member per platform: "wecom", "dingtalk", "feishu". */
    public ImServers(JsonObject imSection) {
        JsonObject im = imSection == null ? new JsonObject() : imSection.deepCopy();
        platforms.put("wecom", new WecomApi(section(im, "wecom")));
        platforms.put("dingtalk", new DingtalkApi(section(im, "dingtalk")));
        platforms.put("feishu", new FeishuApi(section(im, "feishu")));
    }

    private static JsonObject section(JsonObject im, String name) {
        return im.has(name) && im.get(name).isJsonObject() ? im.getAsJsonObject(name) : new JsonObject();
    }

    /** Answers {@code path} ("/wecom/cgi-bin/gettoken", ..., or "/&lt;platform&gt;/sent"); false when it is not one of these APIs. */
    public boolean handle(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int slash = path == null ? -1 : path.indexOf('/', 1);
        ImPlatform platform = slash > 0 ? platforms.get(path.substring(1, slash)) : null;
        return platform != null && platform.handle(path.substring(slash), req, resp);
    }

    /** The messages sent so far on a platform, oldest first: {time, to:[ids], type, body}. */
    public List<JsonObject> sent(String platform) {
        ImPlatform p = platforms.get(platform);
        return p == null ? Collections.<JsonObject>emptyList() : p.sent();
    }
}
