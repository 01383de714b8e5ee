// Jira stand-in: ofbiz's generic value (a small real one): one entity row by field name.
package org.ofbiz.core.entity;

import java.util.Map;

public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(String entityName, Map<String, Object> fields) {
        this.entityName = entityName;
        this.fields = fields;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public Long getLong(String name) {
        Object value = fields.get(name);
        return value == null ? null : ((Number) value).longValue();
    }
}
