// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.util;

public interface I18nHelper {
    String getText(String key);

    String getText(String key, String value1, String value2);

    String getText(String key, Object parameters);
}
