// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {
    TimeZone getDefaultTimezone();
}
