// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

public interface ApplicationAuthorizationService {
    int getUserCount(ApplicationKey key);
}
