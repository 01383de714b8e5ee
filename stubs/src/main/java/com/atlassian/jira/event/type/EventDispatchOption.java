// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.event.type;

public final class EventDispatchOption {
    public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption(EventType.ISSUE_UPDATED_ID);

    private final Long eventTypeId;

    private EventDispatchOption(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}
