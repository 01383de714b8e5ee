// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.config.properties;

import java.util.Map;

public interface ApplicationProperties {
    String getString(String key);

    String getJiraBaseUrl();

    Map<String, Object> asMap();
}
