// Jira stand-in: ofbiz's generic value (a small real one): one entity row by field name.
package org.ofbiz.core.entity;

import java.util.Map;

public class GenericValue {
    private final Map<String, Object> fields;

    public GenericValue(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public Long getLong(String name) {
        Object value = fields.get(name);
        return value == null ? null : ((Number) value).longValue();
    }
}
