// Jira stand-in: Jira's web fragment helper (a small real one): the context.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

public class JiraHelper {
    private final Map<String, Object> params;

    public JiraHelper(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getContextParams() {
        return params;
    }
}
