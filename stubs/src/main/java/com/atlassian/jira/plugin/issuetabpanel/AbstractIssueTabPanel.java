// Jira stand-in: the base of a plug-in's issue tab panel (<issue-tabpanel>).
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public abstract class AbstractIssueTabPanel {
    protected IssueTabPanelModuleDescriptor descriptor;

    public void init(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public abstract boolean showPanel(Issue issue, ApplicationUser remoteUser);

    /** The panel's entries, each an AbstractIssueAction. */
    public abstract List getActions(Issue issue, ApplicationUser remoteUser);
}
