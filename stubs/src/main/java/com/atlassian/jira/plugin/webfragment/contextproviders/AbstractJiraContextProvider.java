// Jira stand-in: the base of a web panel's context provider.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;

public abstract class AbstractJiraContextProvider {
    public void init(Map<String, String> params) {
    }

    /** The web fragment's context: "user" and "helper" come from the host. */
    public Map getContextMap(Map<String, Object> context) {
        return getContextMap((ApplicationUser) context.get("user"), (JiraHelper) context.get("helper"));
    }

    public abstract Map getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
