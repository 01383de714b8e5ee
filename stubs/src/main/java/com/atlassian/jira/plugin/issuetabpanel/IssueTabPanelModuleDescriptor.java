// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Map;

public interface IssueTabPanelModuleDescriptor {
    /** The module's velocity resource of that name rendered with the parameters. */
    String getHtml(String resourceName, Map params);
}
