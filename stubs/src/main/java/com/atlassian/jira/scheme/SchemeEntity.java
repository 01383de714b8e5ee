// Jira stand-in: one entry of a scheme (a small real one): its type (e.g. "Current_Assignee"), its parameter
// and the entity type it belongs to (for a notification scheme: the event type id).
package com.atlassian.jira.scheme;

public class SchemeEntity {
    private final String type;
    private final String parameter;
    private final Object entityTypeId;

    public SchemeEntity(String type, String parameter, Object entityTypeId) {
        this.type = type;
        this.parameter = parameter;
        this.entityTypeId = entityTypeId;
    }

    public String getType() {
        return type;
    }

    public String getParameter() {
        return parameter;
    }

    public Object getEntityTypeId() {
        return entityTypeId;
    }
}
