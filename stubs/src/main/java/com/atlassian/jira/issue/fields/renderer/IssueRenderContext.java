// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

public class IssueRenderContext {
    public IssueRenderContext(Issue issue) {
    }
}
