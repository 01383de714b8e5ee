// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.notification;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

public interface NotificationSchemeManager {
    Scheme getSchemeFor(Project project);
}
