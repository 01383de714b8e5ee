// Jira stand-in: the base of one entry of an issue tab panel.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIssueAction {
    protected final IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    protected abstract void populateVelocityParams(Map params);

    /** The entry: the module's "view" rendered with the parameters the action puts. */
    public String getHtml() {
        Map params = new HashMap();
        populateVelocityParams(params);
        return descriptor.getHtml("view", params);
    }
}
