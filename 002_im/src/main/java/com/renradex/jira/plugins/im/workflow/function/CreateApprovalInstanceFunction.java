/*
 * Workflow post-function that starts an approval instance in the configured messaging system
 * during a transition and records the returned instance id on the issue. It checks the plugin
 * license first and reads the approval template id stored by the factory. It then picks WeChat,
 * Feishu or DingTalk by the IM type from the notification service and calls that service's
 * createApprovalInstance. A reported error or a failed check throws WorkflowException, which stops
 * the transition.
 */
package com.renradex.jira.plugins.im.workflow.function;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.JsonObject;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.dingtalk.DingtalkService;
import com.renradex.jira.plugins.im.feishu.FeishuService;
import com.renradex.jira.plugins.im.servlet.ConfigServlet;
import com.renradex.jira.plugins.im.wechat.WechatService;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateApprovalInstanceFunction extends AbstractJiraFunctionProvider {
    private static final Logger logger = LoggerFactory.getLogger(CreateApprovalInstanceFunction.class);
    /**
     * Resolves the text shown when an earlier approval is still pending.
     */
    @ComponentImport
    final I18nResolver i18n;

    @ComponentImport
    RenradexLicenseService renradexLicenseService;
    FeishuService feishuService;
    WechatService wechatService;
    DingtalkService dingtalkService;
    IMNotificationService imNotificationService;

    @Inject
    public CreateApprovalInstanceFunction(I18nResolver i18n, FeishuService feishuService, WechatService wechatService, DingtalkService dingtalkService, IMNotificationService imNotificationService, RenradexLicenseService renradexLicenseService) {
        this.i18n = i18n;
        this.feishuService = feishuService;
        this.wechatService = wechatService;
        this.dingtalkService = dingtalkService;
        this.imNotificationService = imNotificationService;
        this.renradexLicenseService = renradexLicenseService;
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet propertySet) throws WorkflowException, InvalidInputException {
        // The license check runs before anything else, so an invalid license blocks the transition
        // with the license message and no IM call is made.
        Map<String, String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
        if (licenseError != null) {
            throw new WorkflowException(licenseError.get("message"));
        }
        MutableIssue issue = getIssue(transientVars);
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Holds whatever the factory stored under this key, which is "no" when extraction failed;
        // a missing key makes toString throw NullPointerException.
        String approvalId = args.get("SELECTED_APPROVAL_ID").toString();

        // 获取IM Instance Custom Field
        CustomField instanceField = imNotificationService.getInstanceField();
        // 获取IM Type
        String imType = imNotificationService.getImType();

        boolean approved = false;
        JsonObject result = new JsonObject();
        // A switch on a null IM type throws NullPointerException. Any value other than the three
        // cases falls through, and the transition proceeds without an approval instance.
        switch (imType) {
            case "wechat":
                // 创建审批实例
                result = wechatService.createApprovalInstance(approvalId, currentUser, issue);
                // A null result skips both checks, so the transition goes on with the instance
                // field left as it was.
                if (result != null && result.has("error")) {
                    throw new WorkflowException(result.get("error").getAsString());
                }
                if (result != null && result.has("instance")) {
                    // Sets the new instance id on the issue object in the IM instance field; this
                    // method does not store the issue itself.
                    issue.setCustomFieldValue(instanceField, result.get("instance").getAsString());
                }
                break;
            case "feishu":
                // 判断审批是否通过
                approved = feishuService.isApprovalFinished(issue);
                if(!approved){
                    throw new WorkflowException(i18n.getText("com.renradex.jira.plugins.im.approval.instance.is.pending"));
                }
                // 创建审批实例
                result = feishuService.createApprovalInstance(approvalId, currentUser, issue);
                if (result != null && result.has("error")) {
                    throw new WorkflowException(result.get("error").getAsString());
                }
                if (result != null && result.has("instance")) {
                    issue.setCustomFieldValue(instanceField, result.get("instance").getAsString());
                }
                break;
            case "dingtalk":
                approved = dingtalkService.isApprovalFinished(issue);
                if(!approved){
                    throw new WorkflowException(i18n.getText("com.renradex.jira.plugins.im.approval.instance.is.pending"));
                }
                // 创建审批实例
                result = dingtalkService.createApprovalInstance(approvalId, currentUser, issue);
                if (result != null && result.has("error")) {
                    throw new WorkflowException(result.get("error").getAsString());
                }
                if (result != null && result.has("instance")) {
                    issue.setCustomFieldValue(instanceField, result.get("instance").getAsString());
                }
                break;
        }
    }
}
