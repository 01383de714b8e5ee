// Stand-in for the IM platforms' HTTP APIs (WeCom, DingTalk, Feishu): what the three share, i.e. the
// seed's organisation data, access tokens, JSON replies and the record of sent messages with its page.
package standin.im;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

abstract class ImPlatform {
    static final int TOKEN_SECONDS = 7200;
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    final JsonObject data;
    private final String title;
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final List<JsonObject> sent = new ArrayList<JsonObject>();

    ImPlatform(JsonObject data, String title) {
        this.data = data;
        this.title = title;
    }

    /**
     * Answers one API call (path after the platform prefix; {@code in}: the JSON body of a POST, else empty);
     * false when the call is not one of this platform's.
     */
    abstract boolean api(String path, JsonObject in, HttpServletRequest req, HttpServletResponse resp) throws IOException;

    /** Extra line for the sent-messages page, or null. */
    String pageNote() {
        return null;
    }

    synchronized boolean handle(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if ("/sent".equals(path) && "GET".equals(req.getMethod())) {
            page(resp);
            return true;
        }
        // the body is read before any query parameter, whatever its content type
        return api(path, "POST".equals(req.getMethod()) ? body(req) : new JsonObject(), req, resp);
    }

    // ---- tokens: random, valid TOKEN_SECONDS seconds
    String issueToken() {
        long now = System.currentTimeMillis();
        for (Iterator<Long> it = tokens.values().iterator(); it.hasNext(); ) {
            if (it.next() < now) it.remove();
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, now + TOKEN_SECONDS * 1000L);
        return token;
    }

    boolean tokenOk(String token) {
        Long expires = token == null ? null : tokens.get(token);
        return expires != null && expires > System.currentTimeMillis();
    }

    /** WeCom's and DingTalk's check of the access_token query parameter: the error reply, or null when the token is good. */
    JsonObject tokenError(HttpServletRequest req) {
        String token = req.getParameter("access_token");
        if (token == null || token.isEmpty()) return err(41001, "access_token missing");
        return tokenOk(token) ? null : err(40014, "invalid access_token");
    }

    // ---- seed data
    JsonArray list(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** The entry of list {@code name} whose {@code field} equals {@code value}, or null. */
    JsonObject find(String name, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : list(name)) {
            JsonObject o = e.getAsJsonObject();
            if (value.equals(str(o, field))) return o;
        }
        return null;
    }

    JsonObject user(String field, String value) {
        return find("users", field, value);
    }

    // ---- messages
    void record(List<String> to, String type, JsonElement body) {
        JsonArray recipients = new JsonArray();
        for (String t : to) recipients.add(t);
        sent.add(obj("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "to", recipients,
                "type", type, "body", body));
    }

    synchronized List<JsonObject> sent() {
        List<JsonObject> copy = new ArrayList<JsonObject>();
        for (JsonObject m : sent) copy.add(m.deepCopy());
        return copy;
    }

    private void page(HttpServletResponse resp) throws IOException {
        Escaper esc = HtmlEscapers.htmlEscaper();
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter w = resp.getWriter();
        w.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + " stand-in: messages sent</title></head><body>");
        w.println("<h1>" + title + " stand-in: messages sent (" + sent.size() + ")</h1>");
        if (pageNote() != null) w.println("<p>" + esc.escape(pageNote()) + "</p>");
        w.println("<table border=\"1\" cellpadding=\"4\"><tr><th>Time</th><th>Recipients</th><th>Type</th><th>Message</th></tr>");
        for (JsonObject m : sent) {
            List<String> to = new ArrayList<String>();
            for (JsonElement t : m.getAsJsonArray("to")) {
                JsonObject u = user(idField(), t.getAsString());
                to.add(t.getAsString() + (u == null ? "" : " (" + str(u, "name") + ")"));
            }
            w.println("<tr><td>" + esc.escape(str(m, "time")) + "</td><td>" + esc.escape(String.join(", ", to))
                    + "</td><td>" + esc.escape(String.valueOf(str(m, "type"))) + "</td><td><pre>"
                    + esc.escape(PRETTY.toJson(m.get("body"))) + "</pre></td></tr>");
        }
        w.println("</table></body></html>");
    }

    /** The user field that messages are addressed by on the page. */
    abstract String idField();

    // ---- JSON helpers
    private static JsonObject body(HttpServletRequest req) throws IOException {
        String s = new String(ByteStreams.toByteArray(req.getInputStream()), StandardCharsets.UTF_8);
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            return new JsonObject();
        }
    }

    static void reply(HttpServletResponse resp, int status, JsonObject o) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(o.toString());
    }

    /** A JSON object from name/value pairs; values are JsonElements, strings, numbers or booleans. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number
                    ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    /** WeCom's and DingTalk's success reply: {@code errcode} 0, {@code errmsg} "ok" and the members of {@code o}. */
    static JsonObject ok(JsonObject o) {
        JsonObject r = err(0, "ok");
        for (Map.Entry<String, JsonElement> e : o.entrySet()) r.add(e.getKey(), e.getValue());
        return r;
    }

    /** WeCom's and DingTalk's error reply ({@code errcode}, {@code errmsg}). */
    static JsonObject err(int code, String msg) {
        return obj("errcode", code, "errmsg", msg);
    }

    /** The member as text, or null when missing or JSON null. */
    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
