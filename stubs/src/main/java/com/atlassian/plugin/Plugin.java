// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    PluginState getPluginState();
}
