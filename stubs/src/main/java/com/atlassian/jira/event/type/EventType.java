// Jira stand-in: Jira's event type (a small real one) with the system event type ids.
package com.atlassian.jira.event.type;

public class EventType {
    public static final Long ISSUE_CREATED_ID = 1L;
    public static final Long ISSUE_UPDATED_ID = 2L;
    public static final Long ISSUE_COMMENTED_ID = 6L;
    public static final Long ISSUE_GENERICEVENT_ID = 13L;

    private final Long id;
    private final String name;
    private final String nameKey;

    public EventType(Long id, String name, String nameKey) {
        this.id = id;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getName() {
        return name;
    }

    public String getNameKey() {
        return nameKey;
    }

    public boolean isSystemEventType() {
        return id != null && id <= ISSUE_GENERICEVENT_ID;
    }
}
