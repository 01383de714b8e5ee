/*
 * Supplies the approval-feedback issue tab. UnorderedApprovalIssueTabPanel creates one action per
 * issue, and when Jira renders it, populateVelocityParams passes the template either a license
 * error message or the feedback list. getParallelApprovalFeedback builds that list by walking the
 * issue's change history one change group at a time. For each change item whose field matches a
 * feedback custom field returned by WorkflowUtils, it records the author, avatar, field name,
 * formatted date and wiki-rendered new value. The license check runs on every render, so a license
 * error hides the feedback completely.
 */
package com.renradex.jira.plugin.ut.issueTab;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.renradex.jira.plugin.ut.CustomFieldUtils;
import com.renradex.jira.plugin.ut.WikiRender;
import com.renradex.jira.plugin.ut.WorkflowUtils;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnorderedApprovalIssueTabAction extends AbstractIssueAction
{
    private final Issue issue;
    @ComponentImport
    private RenradexLicenseService renradexLicenseService;

    public UnorderedApprovalIssueTabAction(IssueTabPanelModuleDescriptor descriptor, Issue issue, RenradexLicenseService renradexLicenseService)
    {
        super(descriptor);
        this.issue = issue;
        this.renradexLicenseService =renradexLicenseService;
    }

    /**
     * The current moment is returned, so the action is dated at render time rather than by any
     * history entry.
     */
    public Date getTimePerformed()
    {
        return new Date();
    }

    public  Map getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
		return null;
    }

    /**
     * Returns null when the workflow has no feedback fields, and otherwise a possibly empty list
     * in change-history order. Each map holds the keys user, avatar, field, date and body.
     */
    public static List<Map>  getParallelApprovalFeedback(Issue issue)
            {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<CustomField> feedbackField = WorkflowUtils.getFeedbackField(issue);

        if(feedbackField.size() == 0)
        {
            return null;
        }

        AvatarService avatarService = ComponentAccessor.getAvatarService();
        CustomFieldUtils customFieldUtils = new CustomFieldUtils();
        List<Map> listFeedback = new ArrayList();

        ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
        List<ChangeHistoryItem> changeItems = changeHistoryManager.getAllChangeItems(issue);
        // Starting at 0 makes the first change item load its group, unless a group id is itself 0.
        Long prevChangeGroupId = 0l;
        List<ChangeItemBean> changeItemBean = null;
        UserManager userManager = ComponentAccessor.getUserManager();
        for(ChangeHistoryItem ci : changeItems)
        {
            URI userAvatarUri = null;
            Long changeGroupId = ci.getChangeGroupId();

            // Several change items share one group, so each group's beans are loaded and matched
            // once, and the items that directly follow it in the same group are skipped.
            if (!prevChangeGroupId.equals(changeGroupId))
            {
                changeItemBean = changeHistoryManager.getChangeHistoryById(changeGroupId).getChangeItemBeans();
                HashMap listFeedbackItem = new HashMap();

                // The author and avatar come from the first item of the group and are shared by
                // every entry created for that group.
                ApplicationUser user  = userManager.getUserByKey(ci.getUserKey());
                userAvatarUri = avatarService.getAvatarUrlNoPermCheck(user, Avatar.Size.NORMAL);
                listFeedbackItem.put("user", user);
                listFeedbackItem.put("avatar", userAvatarUri);
                prevChangeGroupId = changeGroupId;

                for (CustomField feedback : feedbackField) {
                    if (feedback != null)
                    {
                        for (ChangeItemBean cib : changeItemBean ) {
                        // A bean matches when its field name appears in the field's translated
                        // names or equals its untranslated name, so history recorded under another
                        // language is still found.
                        if ((customFieldUtils.getTranslationCFName(feedback)).contains(cib.getField()) || cib.getField().equals(feedback.getUntranslatedName()) )
                        {
                            // each feedback field of the change group gets its own entry
                            listFeedbackItem = new HashMap(listFeedbackItem);
                            listFeedbackItem.put("field", cib.getField());
                            listFeedbackItem.put("date", sdf.format(cib.getCreated()).toString());
                            // The change item's new value is rendered from wiki markup before it
                            // reaches the template.
                            listFeedbackItem.put("body", WikiRender.wikiRender(cib.getToString()));
                            listFeedback.add(listFeedbackItem);
                        }
                    }
                }
            }
        }
		 }

        return listFeedback;
    }


        @Override
    protected void populateVelocityParams(Map params)
    {
        // A null result means the license is valid; otherwise only the error's message is passed
        // and the feedback is never built.
        Map<String, String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugin.parallel.approval.process");
        if (licenseError != null){
            params.put("license", licenseError.get("message"));
        }else
            params.put("approvalFeedback", getParallelApprovalFeedback(issue));
    }

}
