// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.plugin;

import java.util.Map;

public interface PluginInformation {
    Map<String, String> getParameters();
}
