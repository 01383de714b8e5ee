/*
 * Builds the issue-view context for the approval indicator. It reads pending approvers from the
 * issue's "controlField" custom fields and users who have approved from its "approvedField"
 * fields, mapping each user to an avatar URL. From those two maps and the workflow's approval rule
 * it computes how many approvals are still needed. It returns that count together with the rule,
 * the target action id, the status, the time since the last update, and both user maps.
 */
package com.renradex.jira.plugin.ut.issueView;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.renradex.jira.plugin.ut.WorkflowUtils;

import java.net.URI;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnorderedApprovalIssueViewIndicator extends AbstractJiraContextProvider {

    private static final Logger logger = LoggerFactory.getLogger(UnorderedApprovalIssueViewIndicator.class);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        AvatarService avatarService = ComponentAccessor.getAvatarService();
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        Map contextMap = new HashMap();
        Map<ApplicationUser, URI> pwtActors = new HashMap();
        ApplicationUser pendingUser = null;
        Issue currentIssue = (Issue) jiraHelper.getContextParams().get("issue");
        Map<ApplicationUser, URI> pendingApproval = new HashMap();
		ApplicationUser approvedUser= null;
		CustomField cfPendingField = null;
        URI userAvatarUri=null;
        Date now =new Date();
        Timestamp stp = new Timestamp(now.getTime());
        List<Object> cfValue = new ArrayList<>();
        // The names returned for "controlField" are resolved below as custom field ids, and each
        // resolved field is read from the current issue.
        List<String> cfPending = WorkflowUtils.getPWTField(currentIssue, "controlField");


        if(cfPending.size()>0)
        {
            for(String cf : cfPending) {
                // An unknown field or a value of an unexpected type is logged and skipped, so the
                // remaining fields are still read.
                try {
                    cfPendingField = customFieldManager.getCustomFieldObject(cf);
					
					if (currentIssue.getCustomFieldValue(cfPendingField) != null)
					{
						// The value must be a list of users; any other type throws and ends up in
						// the catch below.
						cfValue = (ArrayList)currentIssue.getCustomFieldValue(cfPendingField);

						for(Integer i =0; i<cfValue.size();i++)
						{
							pendingUser = (ApplicationUser) cfValue.get(i);
							userAvatarUri = avatarService.getAvatarUrlNoPermCheck(pendingUser, Avatar.Size.NORMAL);
							// Keying by user merges a user who appears in several pending fields
							// into one entry.
							pendingApproval.put(pendingUser, userAvatarUri);
						}
					}
				}catch (Exception e) {
                    logger.error("control field '" + cf + "' is missing,  please check definition of workflow post-function");
                }
            }
        }

        CustomField cfApprovedField = null;
        List<String> cfApproved = WorkflowUtils.getPWTField(currentIssue, "approvedField");
        cfValue = null;
        if(cfApproved.size()>0) {
            for (String cf : cfApproved) {
                try {
                    cfApprovedField = customFieldManager.getCustomFieldObject(cf);

					if (currentIssue.getCustomFieldValue(cfApprovedField) != null) {
						cfValue = (ArrayList) currentIssue.getCustomFieldValue(cfApprovedField);

						for (Integer i = 0; i < cfValue.size(); i++) {
							approvedUser = (ApplicationUser) cfValue.get(i);
							userAvatarUri = avatarService.getAvatarUrlNoPermCheck(approvedUser, Avatar.Size.NORMAL);
							// Approved users are collected the same way as pending ones;
							// pwtActors.size() below is the number of distinct approvers.
							pwtActors.put(approvedUser, userAvatarUri);
						}
					}
				} catch (Exception e) {
                    logger.error("[PAP.UnorderedApprovalIssueViewIndicator.getContextMap] control field '"+cf +"' is missing,  please check definition of workflow post-function");
                }
            }
        }
        String approvalRule = WorkflowUtils.getApprovalRule(currentIssue);
        Double totalApproversCount = 0d;
        Double maxremainingApproversCount = 0d;
        // The rule is "all", a percentage such as "60%", or a number. Parsing fails for the first
        // two forms, leaving maxremainingApproversCount at 0, but only the numeric branch reads
        // it.
        try
        {
            totalApproversCount = new Double(pendingApproval.size() + pwtActors.size());
            maxremainingApproversCount = Double.min(totalApproversCount, Double.parseDouble(approvalRule));
        }catch (Exception e) {}

        Double remainingApproversCount = 0d;
        // Example with 3 pending and 2 approved, total 5: "all" gives 3 remaining; "60%" gives
        // ceil(5 × 0.6) − 2 = 1; "4" gives min(5, 4) − 2 = 2.
        if(approvalRule.equals("all"))
        {
            remainingApproversCount = new Double(pendingApproval.size());
        }
        else
            if(approvalRule.endsWith("%"))
            {
                String strApprovalRulePercentage = approvalRule.substring(0,approvalRule.length()-1);
                Double doubleApprovalRulePercentage = Double.parseDouble(strApprovalRulePercentage);
                // Percentages above 100 are capped, so the required count never exceeds the total
                // number of approvers.
                if (doubleApprovalRulePercentage > 100)
                {
                    doubleApprovalRulePercentage = 100d;
                }
                remainingApproversCount = Math.ceil(totalApproversCount * (doubleApprovalRulePercentage /100)) - pwtActors.size();
            }
        else
            {
                remainingApproversCount = maxremainingApproversCount - pwtActors.size();
            }

        contextMap.put("approvalRule", approvalRule);
        // Clamped at 0, so an issue with more approvals than required shows 0; for example, rule
        // "1" with 2 approved gives −1, which becomes 0.
        contextMap.put("remainingApproversCount", Math.max(remainingApproversCount, 0d));
        contextMap.put("approvalActionId",  WorkflowUtils.getActionId(currentIssue, "targetAction") );
        contextMap.put("issueStatus", currentIssue.getStatus().getName());
        // Milliseconds elapsed since the issue was last updated.
        contextMap.put("diff", stp.getTime() - currentIssue.getUpdated().getTime());
        contextMap.put("pending", pendingApproval);
        contextMap.put("approved", pwtActors);

        return contextMap;
    }

}
