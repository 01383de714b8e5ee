// Jira stand-in: Jira's JSON array (a small real one over a list).
package com.atlassian.jira.util.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JSONArray {
    private final List<Object> list = new ArrayList<Object>();

    public JSONArray() {
    }

    public JSONArray(Collection<?> values) {
        for (Object value : values) {
            list.add(JSONObject.wrap(value));
        }
    }

    public JSONArray put(Object value) {
        list.add(JSONObject.wrap(value));
        return this;
    }

    public JSONArray put(Map<?, ?> value) {
        return put((Object) value);
    }

    public JSONArray put(Collection<?> value) {
        return put((Object) value);
    }

    public Object get(int index) throws JSONException {
        if (index < 0 || index >= list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return list.get(index);
    }

    public int length() {
        return list.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object value : list) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JSONObject.valueToString(value));
        }
        return sb.append(']').toString();
    }
}
