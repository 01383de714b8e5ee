/*
 * Registers the approval-feedback tab, which is shown on every issue to every user. Each call to
 * getActions returns a list with a single UnorderedApprovalIssueTabAction for that issue. The
 * panel hands the action the license service it was built with, so the action checks the license
 * when it renders.
 */
package com.renradex.jira.plugin.ut.issueTab;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.ArrayList;
import java.util.List;

public class UnorderedApprovalIssueTabPanel extends AbstractIssueTabPanel {

    @ComponentImport
    RenradexLicenseService renradexLicenseService;

    public UnorderedApprovalIssueTabPanel(RenradexLicenseService renradexLicenseService)
    {
        this.renradexLicenseService =renradexLicenseService;

    }

    public boolean showPanel(Issue issue, ApplicationUser remoteUser) {
        return true;
    }

    public List getActions(Issue issue, ApplicationUser remoteUser)
    {
        final List panelActions = new ArrayList();
        panelActions.add(new UnorderedApprovalIssueTabAction(descriptor, issue, renradexLicenseService));
        return panelActions;
    }




}
