// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.plugin;

public enum PluginState {
    ENABLED, DISABLED
}
