/*
 * Adds the approval details tab to issues. The tab is visible on every issue for every user. Each
 * request produces a list with one ApprovalDetailsTabAction, which receives the injected services
 * and the inherited module descriptor. License checks happen inside the action rather than here.
 */
package com.renradex.jira.plugins.im.issueTab;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.feishu.FeishuService;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ApprovalDetailsTabPanel extends AbstractIssueTabPanel {

    @ComponentImport
    RenradexLicenseService renradexLicenseService;
    FeishuService feishuService;
    ChangeHistoryManager changeHistoryManager;
    IMNotificationService imNotificationService;

    @Inject
    public ApprovalDetailsTabPanel(RenradexLicenseService renradexLicenseService,
                                   IMNotificationService imNotificationService,
                                   ChangeHistoryManager changeHistoryManager) {
        this.renradexLicenseService = renradexLicenseService;
        this.imNotificationService = imNotificationService;
        this.changeHistoryManager = changeHistoryManager;
    }


    /**
     * Visibility is not restricted by license or user. An unlicensed view instead shows the
     * license message that the action supplies.
     */
    public boolean showPanel(Issue issue, ApplicationUser remoteUser) {
        return true;
    }

    public List getActions(Issue issue, ApplicationUser remoteUser) {
        List<ApprovalDetailsTabAction> panelActions = new ArrayList<>();
        // descriptor is the field inherited from AbstractIssueTabPanel, passed on so that the
        // action can render with this module's templates.
        panelActions.add(new ApprovalDetailsTabAction(descriptor, issue, renradexLicenseService, imNotificationService, changeHistoryManager));
        return panelActions;
    }
}
