// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public interface RendererManager {
    JiraRendererPlugin getRendererForField(FieldLayoutItem fieldConfig);
}
