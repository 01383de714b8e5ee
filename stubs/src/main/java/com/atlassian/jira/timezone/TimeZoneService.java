// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.timezone;

import com.atlassian.jira.bc.JiraServiceContext;

public interface TimeZoneService {
    TimeZoneInfo getDefaultTimeZoneInfo(JiraServiceContext jiraServiceContext);
}
