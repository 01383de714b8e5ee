// Jira stand-in: Jira's JSON object (a small real one over a map; parsing through Gson).
package com.atlassian.jira.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    public JSONObject(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
        }
    }

    public JSONObject(String source) throws JSONException {
        try {
            JsonElement element = JsonParser.parseString(source);
            if (!element.isJsonObject()) {
                throw new JSONException("A JSONObject text must begin with '{'");
            }
            map.putAll(((JSONObject) fromGson(element)).map);
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    static Object fromGson(JsonElement e) {
        // A JSON null becomes a Java null in this stub, whereas Jira's JSONObject stores its own
        // NULL marker object for it.
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                o.map.put(x.getKey(), fromGson(x.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JSONArray a = new JSONArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.put(fromGson(x));
            }
            return a;
        }
        if (e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        if (e.getAsJsonPrimitive().isNumber()) {
            // A parsed number comes back as Gson's own Number type, not as the Integer, Long or
            // Double that Jira's JSONObject parses to, so instanceof checks on it differ.
            return e.getAsNumber();
        }
        return e.getAsString();
    }

    static Object wrap(Object value) {
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        return value;
    }

    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, wrap(value));
        }
        return this;
    }

    public JSONObject put(String key, Collection<?> value) throws JSONException {
        return put(key, (Object) value);
    }

    public Object get(String key) throws JSONException {
        if (!map.containsKey(key)) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found.");
        }
        return map.get(key);
    }

    public String getString(String key) throws JSONException {
        Object value = get(key);
        return value == null ? "null" : value.toString();
    }

    static String quote(String s) {
        return GSON.toJson(s);
    }

    static String valueToString(Object value) {
        if (value == null) {
            return "null";
        }
        // Numbers print through their own toString, so a Double 1.0 prints as 1.0, where Jira's
        // JSONObject trims trailing zeros and prints 1.
        if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return quote(value.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
        }
        return sb.append('}').toString();
    }
}
