/*
 * Renders the single entry of the approval details issue tab by filling the Velocity parameters.
 * When the license check reports an error, only its message is passed. Otherwise it passes every
 * distinct non-empty value that the instance custom field has held in the issue's change history,
 * together with the field's current value. ApprovalDetailsTabPanel creates a new instance for each
 * request.
 */
package com.renradex.jira.plugins.im.issueTab;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.servlet.ConfigServlet;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class ApprovalDetailsTabAction extends AbstractIssueAction {

    private final Issue issue;
    @ComponentImport
    private RenradexLicenseService renradexLicenseService;
    IMNotificationService imNotificationService;
    ChangeHistoryManager changeHistoryManager;

    @Inject
    public ApprovalDetailsTabAction(IssueTabPanelModuleDescriptor descriptor,
                                    Issue issue,
                                    RenradexLicenseService renradexLicenseService,
                                    IMNotificationService imNotificationService,
                                    ChangeHistoryManager changeHistoryManager) {
        super(descriptor);
        this.issue = issue;
        this.renradexLicenseService = renradexLicenseService;
        this.imNotificationService = imNotificationService;
        this.changeHistoryManager = changeHistoryManager;
    }

    /**
     * The entry is always stamped with the time it is rendered, not with a time taken from the
     * history.
     */
    public Date getTimePerformed() {
        return new Date();
    }

    public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        return null;
    }

    @Override
    protected void populateVelocityParams(Map params) {
        // A null map means the license check passed; a non-null map carries the error under
        // "message".
        Map<String, String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
        if(licenseError != null){
            params.put("license", licenseError.get("message"));
        }else {
            //读取全部输出审批中增加标签
            CustomField instanceField = imNotificationService.getInstanceField();
            // When no instance field is configured, neither approval key is set.
            if (instanceField != null) {
                params.put("approval_instances", getFeishuApprovalInstances(issue, instanceField));
                try {
                    // If the value is missing or cannot be converted, the exception is swallowed
                    // and current_instance stays unset, so the method still returns normally.
                    params.put("current_instance", issue.getCustomFieldValue(instanceField).toString());
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Changes are looked up by the field's name. The HashSet removes duplicates and does not keep
     * history order: to-values "A", "", "B", "A" give {"A","B"}. Any failure leaves the set as far
     * as it was filled.
     */
    private Set<String> getFeishuApprovalInstances(Issue issue, CustomField instanceField) {
        Set<String> approvalInstances = new HashSet<>();
        try {
            List<ChangeItemBean> changeItemBeans = changeHistoryManager.getChangeItemsForField(issue, instanceField.getName());
            for (ChangeItemBean bean : changeItemBeans) {
                if (bean.getToString() != null && !bean.getToString().equals(""))
                    approvalInstances.add(bean.getToString());
            }
        } catch (Exception e) {
        }
        return approvalInstances;
    }
}
