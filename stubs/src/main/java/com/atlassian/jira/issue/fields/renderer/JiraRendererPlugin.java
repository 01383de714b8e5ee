// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.fields.renderer;

public interface JiraRendererPlugin {
    String render(String value, IssueRenderContext context);
}
