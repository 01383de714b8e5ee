// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.scheme;

import java.util.List;

public interface Scheme {
    /** The scheme's entities for that entity type (for a notification scheme: the event type id). */
    List<SchemeEntity> getEntitiesByType(Object type);
}
