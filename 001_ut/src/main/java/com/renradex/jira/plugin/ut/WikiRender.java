/*
 * Renders text with whichever renderer the default field layout assigns to the comment field, so
 * the output follows that field's renderer setting. The render context is built with no issue.
 */
package com.renradex.jira.plugin.ut;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public class WikiRender {

    public static String wikiRender(final String textBody) {
        FieldLayoutItem fieldLayoutItem = ComponentAccessor.getFieldLayoutManager().getFieldLayout().getFieldLayoutItem("comment");
        JiraRendererPlugin rendererForField = ComponentAccessor.getRendererManager().getRendererForField(fieldLayoutItem);
        return rendererForField.render(textBody, new IssueRenderContext(null));
    }
}
