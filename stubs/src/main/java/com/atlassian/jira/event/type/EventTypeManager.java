// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.event.type;

public interface EventTypeManager {
    EventType getEventType(Long id);
}
