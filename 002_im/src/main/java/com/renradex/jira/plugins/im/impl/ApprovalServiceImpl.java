/*
 * Turns approval events coming from an instant-messaging approval system into Jira workflow
 * transitions, and serves approval data to the rest of the plugin. Each public method picks its
 * provider service by the configured IM type ("feishu", "wechat" or "dingtalk"). Active Objects
 * tables hold the data: pending events, cached instance details, configured templates and the
 * mappings from project, issue type and status to approve and reject transitions.
 * processApprovalEvents reads pending events and asks getActionByApprovalEvent which issues and
 * transitions they map to. getApprovalInstanceDetails reads and refreshes the cache through
 * getApprovalData and saveApprovalData.
 */
package com.renradex.jira.plugins.im.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.bc.filter.FilterSubscriptionService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renradex.jira.plugins.im.ao.ApprovalCache;
import com.renradex.jira.plugins.im.ao.ApprovalEvents;
import com.renradex.jira.plugins.im.ao.ApprovalTemplate;
import com.renradex.jira.plugins.im.ao.ApprovalWorkflow;
import com.renradex.jira.plugins.im.api.ApprovalService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.api.WorkflowService;
import com.renradex.jira.plugins.im.dingtalk.DingtalkService;
import com.renradex.jira.plugins.im.entity.ApprovalEventsEntity;
import com.renradex.jira.plugins.im.entity.ApprovalTemplateEntity;
import com.renradex.jira.plugins.im.entity.ApprovalWorkflowEntity;
import com.renradex.jira.plugins.im.feishu.FeishuService;
import com.renradex.jira.plugins.im.wechat.WechatService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exported to other plugin modules under the ApprovalService interface, so callers reach this
 * implementation only through that contract.
 */
@ExportAsService({ApprovalService.class})
@Named(value="approvalEventsService")
public class ApprovalServiceImpl
implements ApprovalService {
    private static final Logger log = LoggerFactory.getLogger(ApprovalServiceImpl.class);
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @ComponentImport
    I18nResolver i18n;
    @ComponentImport
    ActiveObjects ao;
    @ComponentImport
    FilterSubscriptionService filterSubscriptionService;
    CommentManager commentManager;
    WorkflowService workflowService;
    IssueManager issueManager;
    FeishuService feishuService;
    WechatService wechatService;
    DingtalkService dingtalkService;
    IMNotificationService imNotificationService;
    IssueTypeManager issueTypeManager;
    StatusManager statusManager;
    ProjectManager projectManager;
    @ComponentImport
    CustomFieldManager customFieldManager;

    // All collaborators come in through constructor injection, and the fields are assigned once
    // here; no method reassigns them.
    @Inject
    public ApprovalServiceImpl(FeishuService feishuService, WechatService wechatService, DingtalkService dingtalkService, IMNotificationService imNotificationService, ActiveObjects ao, FilterSubscriptionService filterSubscriptionService, IssueManager issueManager, WorkflowService workflowService, CommentManager commentManager, I18nResolver i18n, IssueTypeManager issueTypeManager, StatusManager statusManager, ProjectManager projectManager, CustomFieldManager customFieldManager) {
        this.feishuService = feishuService;
        this.wechatService = wechatService;
        this.dingtalkService = dingtalkService;
        this.imNotificationService = imNotificationService;
        this.ao = ao;
        this.filterSubscriptionService = filterSubscriptionService;
        this.issueManager = issueManager;
        this.workflowService = workflowService;
        this.commentManager = commentManager;
        this.i18n = i18n;
        this.issueTypeManager = issueTypeManager;
        this.statusManager = statusManager;
        this.projectManager = projectManager;
        this.customFieldManager = customFieldManager;
    }

    @Override
    public void processApprovalEvents() {
        log.debug("processApprovalEvents HAS BEEN CALLED");
        // Rows whose SUCCESS is null are those not yet settled. Each event below either times out
        // or is marked true or false once an issue transition runs.
        ApprovalEvents[] approvalEvents = this.ao.find(ApprovalEvents.class, Query.select().where("SUCCESS IS NULL", new Object[0]));
        log.debug("fsApprovalEvents.length:  " + approvalEvents.length);
        for (ApprovalEvents event : approvalEvents) {
            long eventTime = event.getEventTime();
            long now = new Date().getTime();
            // An event still pending one hour or more after its event time is closed as a
            // "timeout" failure and is not sent to any issue. This holds whether the stored time
            // is in seconds or milliseconds.
            if (this.diffMoreThanOneHour(eventTime, now)) {
                event.setSuccess(false);
                event.setProcessTime(new Date());
                event.setError("timeout");
                event.save();
                continue;
            }
            String instance = event.getInstance();
            String status = event.getStatus();
            // Each map in the list holds one issue key and its transition id. If the status is not
            // recognized, or no issue or workflow matches, the inner loops do nothing. The event
            // then stays pending until the timeout above closes it.
            List<Map<String, Integer>> issueActions = this.getActionByApprovalEvent(instance, status);
            // The same configured trigger user performs the transition and writes the comment, so
            // both appear under that account.
            ApplicationUser triggerUser = this.imNotificationService.getJiraTriggerUser();
            for (Map<String, Integer> issueAction : issueActions) {
                for (Map.Entry<String, Integer> entry : issueAction.entrySet()) {
                    String issueKey = entry.getKey();
                    Issue issue = this.issueManager.getIssueByCurrentKey(issueKey);
                    log.debug("FOUND ISSUE :" + issue.getKey());
                    Integer transitionId = entry.getValue();
                    // A failed transition is not thrown; it comes back as an ErrorCollection,
                    // which is checked below.
                    ErrorCollection result = this.workflowService.transitWorkflow((MutableIssue)issue, triggerUser, transitionId);
                    // When one instance matches several issues, the same event row is overwritten
                    // and saved for each one. The row ends up holding the issue, transition and
                    // outcome of the last issue processed.
                    event.setProcessTime(new Date());
                    event.setIssue(issueKey);
                    event.setTransition(transitionId);
                    if (result.hasAnyErrors()) {
                        event.setSuccess(false);
                        event.setError(result.getErrorMessages().toString());
                    } else {
                        // The automatic comment is added only after a transition with no errors,
                        // so a failed transition leaves the issue untouched apart from whatever
                        // the workflow service did.
                        String comment = this.i18n.getText("com.renradex.jira.plugins.im.default.comment.for.auto.transition");
                        this.commentManager.create(issue, triggerUser, comment, false);
                        event.setSuccess(true);
                    }
                    event.save();
                    log.debug("Issue: " + issue.getKey() + ", Transition: " + transitionId);
                }
            }
        }
    }

    @Override
    public List<ApprovalEventsEntity> getApprovalEvents(String state, String instance) {
        ArrayList<ApprovalEventsEntity> approvalEvents = new ArrayList<ApprovalEventsEntity>();
        // This unfiltered result is kept when the state is not one of the three known words and no
        // instance is given. In that case every event is returned.
        ApprovalEvents[] fSApprovalEvents = this.ao.find(ApprovalEvents.class);
        // The state word is reduced to a code: 0 for pending (SUCCESS null), 1 for success (true),
        // 2 for error (false), and -1 for anything else. The second switch then builds the
        // matching query, adding the instance filter when one is given.
        int n = -1;
        switch (state) {
            case "success": {
                n = 1;
                break;
            }
            case "pending": {
                n = 0;
                break;
            }
            case "error": {
                n = 2;
                break;
            }
            default: {
                break;
            }
        }
        switch (n) {
            case 0: {
                if (instance == null || instance.isEmpty()) {
                    fSApprovalEvents = this.ao.find(ApprovalEvents.class, Query.select().where("SUCCESS is null", new Object[0]));
                    break;
                }
                fSApprovalEvents = this.ao.find(ApprovalEvents.class, Query.select().where("SUCCESS is null and INSTANCE = ?", instance));
                break;
            }
            case 1: {
                if (instance == null || instance.isEmpty()) {
                    fSApprovalEvents = this.ao.find(ApprovalEvents.class, Query.select().where("SUCCESS = ?", true));
                    break;
                }
                fSApprovalEvents = this.ao.find(ApprovalEvents.class, Query.select().where("SUCCESS = ? and INSTANCE = ?", true, instance));
                break;
            }
            case 2: {
                if (instance == null || instance.isEmpty()) {
                    fSApprovalEvents = this.ao.find(ApprovalEvents.class, Query.select().where("SUCCESS = ?", false));
                    break;
                }
                fSApprovalEvents = this.ao.find(ApprovalEvents.class, Query.select().where("SUCCESS = ? and INSTANCE = ?", false, instance));
                break;
            }
            default: {
                // Unknown state: filter by instance only, if one is given
                if (instance != null && !instance.isEmpty()) {
                    fSApprovalEvents = this.ao.find(ApprovalEvents.class, Query.select().where("INSTANCE = ?", new Object[]{instance}));
                }
                break;
            }
        }
        log.debug("PENDING APPROVAL EVENT COUNT: " + fSApprovalEvents.length);
        for (ApprovalEvents event : fSApprovalEvents) {
            ApprovalEventsEntity entity = new ApprovalEventsEntity();
            // A new formatter is made for each event rather than sharing one across calls.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // The stored event time may be in seconds or milliseconds, as in diffMoreThanOneHour.
                long eventTime = event.getEventTime();
                // Values above 10^12 are already milliseconds. A stored 1000, for example, is
                // treated as seconds and becomes new Date(1000000).
                Date event_time = new Date(eventTime > 1000000000000L ? eventTime : eventTime * 1000L);
                entity.setEventTime(sdf.format(event_time));
            }
            catch (Exception exception) {}
            // The remaining optional columns are copied in separate try blocks. A failure while
            // reading one of them leaves only that group unset on the entity instead of dropping
            // the event from the list.
            entity.setApproval(event.getApproval());
            entity.setUuid(event.getUUID());
            entity.setInstance(event.getInstance());
            entity.setStatus(event.getStatus());
            entity.setType(event.getType());
            try {
                entity.setSuccess(event.getSuccess());
            }
            catch (Exception exception) {}
            try {
                entity.setError(event.getError());
            }
            catch (Exception exception) {}
            try {
                entity.setIssue(event.getIssue());
                int transitionId = event.getTransition();
                // A transition id of 0 or below means none was recorded, so the entity's
                // transition id is left unset.
                if (transitionId > 0) {
                    entity.setTransitionId(event.getTransition());
                }
                // Pending events have no process time, so formatting throws here and processDate
                // stays unset. The issue and transition set just above are kept.
                entity.setProcessDate(sdf.format(event.getProcessTime()));
            }
            catch (Exception exception) {}
            approvalEvents.add(entity);
        }
        return approvalEvents;
    }

    // Timestamps not above 10^12 are taken as seconds and converted to milliseconds
    private boolean diffMoreThanOneHour(long ts1, long ts2) {
        // Example: ts1 = 5000 and ts2 = 8600 are both read as seconds and become 5,000,000 and
        // 8,600,000 ms. Their difference of 3,600,000 reaches the limit, so the result is true.
        // The check uses the absolute difference, so argument order does not matter.
        boolean isT1Millis = ts1 > 1000000000000L;
        boolean isT2Millis = ts2 > 1000000000000L;
        long t1 = isT1Millis ? ts1 : ts1 * 1000L;
        long t2 = isT2Millis ? ts2 : ts2 * 1000L;
        long diff = Math.abs(t1 - t2);
        return diff >= 3600000L;
    }

    @Override
    public JsonObject getApprovalInstanceDetails(String instance, boolean refresh) {
        JsonObject approvalInstance = new JsonObject();
        String imType = this.imNotificationService.getImType();
        JsonObject details_ao = this.getApprovalData(instance);
        // An empty cached object means nothing is cached for this instance. The provider is then
        // queried, and it is also queried whenever the caller asks for a refresh.
        if ("{}".equals(details_ao.toString().trim()) || refresh) {
            switch (imType) {
                case "feishu": {
                    approvalInstance = this.feishuService.getApprovalInstanceDetails(instance);
                    // A provider answer without a status is neither cached nor cleared, and is
                    // handed back unchanged further down.
                    if (!approvalInstance.has("status")) break;
                    String status = approvalInstance.get("status").getAsString();
                    // A still-running approval is never cached: saving null deletes any cached
                    // row, so the next call asks the provider again. Only finished results stay in
                    // the cache.
                    if (status.equals("PENDING")) {
                        this.saveApprovalData(instance, null);
                        break;
                    }
                    this.saveApprovalData(instance, approvalInstance.toString());
                    break;
                }
                case "wechat": {
                    approvalInstance = this.wechatService.getApprovalInstanceDetails(instance);
                    if (!approvalInstance.has("status")) break;
                    String status = approvalInstance.get("status").getAsString();
                    if (status.equals("PENDING")) {
                        this.saveApprovalData(instance, null);
                        break;
                    }
                    this.saveApprovalData(instance, approvalInstance.toString());
                    break;
                }
                case "dingtalk": {
                    approvalInstance = this.dingtalkService.getApprovalInstanceDetails(instance);
                    if (!approvalInstance.has("status")) break;
                    String status = approvalInstance.get("status").getAsString();
                    // This provider reports an unfinished approval as RUNNING rather than PENDING.
                    if (status.equals("RUNNING")) {
                        this.saveApprovalData(instance, null);
                        break;
                    }
                    this.saveApprovalData(instance, approvalInstance.toString());
                    break;
                }
            }
        } else {
            approvalInstance = details_ao;
        }
        // A result without a status (the provider's error, or no IM type matched) is returned as
        // it is.
        if (!approvalInstance.has("status")) {
            return approvalInstance;
        }
        // The raw status is kept in final_status so that the lozenge is chosen from the
        // untranslated value after the status text has been replaced. For example, "APPROVED"
        // looks up the message key ending in ".approved" and gets the lozenge "success".
        String final_status = approvalInstance.get("status").getAsString();
        approvalInstance.addProperty("status", this.i18n.getText("com.renradex.jira.plugins.im.approval.status." + final_status.toLowerCase()));
        approvalInstance.addProperty("lozenges", this.getStatusLozenges(final_status));
        // Any object that carries a status must also carry a "details" array whose nodes each have
        // "status" and "node" strings. The status and name of each node are translated in place in
        // the same way as the top-level status.
        JsonArray details = approvalInstance.get("details").getAsJsonArray();
        for (JsonElement d : details) {
            JsonObject node = d.getAsJsonObject();
            String node_status = node.get("status").getAsString();
            node.addProperty("status", this.i18n.getText("com.renradex.jira.plugins.im.approval.status." + node_status.toLowerCase()));
            String node_name = node.get("node").getAsString();
            node.addProperty("node", this.i18n.getText("com.renradex.jira.plugins.im.approval.node." + node_name.toLowerCase()));
            node.addProperty("lozenges", this.getStatusLozenges(node_status));
        }
        return approvalInstance;
    }

    @Override
    public List<ApprovalTemplateEntity> getAllApprovalTemplates() {
        ApprovalTemplate[] allApprovals = this.ao.find(ApprovalTemplate.class);
        ArrayList<ApprovalTemplateEntity> feishuApprovalEntityList = new ArrayList<ApprovalTemplateEntity>();
        try {
            // Each stored template id is resolved to a display name by calling the provider. A
            // provider error becomes a name prefixed with "[ERROR]" instead of stopping the list.
            for (ApprovalTemplate approval : allApprovals) {
                String approvalId = approval.getApprovalId();
                String approval_name = "";
                JsonObject approvalForm = this.getApprovalForm(approvalId);
                if (approvalForm.has("error")) {
                    approval_name = "[ERROR] " + approvalForm.get("error").getAsString();
                } else {
                    approval_name = approvalForm.get("name").getAsString();
                }
                ApprovalTemplateEntity approvalTemplateEntity = new ApprovalTemplateEntity();
                approvalTemplateEntity.setId(approvalId);
                approvalTemplateEntity.setApprovalName(approval_name.trim());
                feishuApprovalEntityList.add(approvalTemplateEntity);
            }
        }
        catch (Exception exception) {}
        return feishuApprovalEntityList;
    }

    @Override
    public JsonObject getApprovalForm(String approvalId) {
        JsonObject response = new JsonObject();
        String imType = this.imNotificationService.getImType();
        // For an IM type outside the three known values, the empty object made above is returned.
        switch (imType) {
            case "feishu": {
                response = this.feishuService.getApprovalForm(approvalId);
                break;
            }
            case "wechat": {
                response = this.wechatService.getApprovalForm(approvalId);
                break;
            }
            case "dingtalk": {
                response = this.dingtalkService.getApprovalForm(approvalId);
                break;
            }
        }
        return response;
    }

    @Override
    public List<ApprovalWorkflowEntity> getAllApprovalWorkflows() {
        ApprovalWorkflow[] allWorkflows = this.ao.find(ApprovalWorkflow.class);
        ArrayList<ApprovalWorkflowEntity> approvalWorkflowEntities = new ArrayList<ApprovalWorkflowEntity>();
        for (ApprovalWorkflow workflow : allWorkflows) {
            ApprovalWorkflowEntity approvalWorkflowEntity = new ApprovalWorkflowEntity();
            approvalWorkflowEntity.setId(workflow.getID());
            // Each lookup below starts from the localized "unknown" label and is replaced only if
            // its lookup succeeds. The stored raw id is then shown in parentheses, so a missing
            // project still shows as the unknown label followed by its id.
            String projectName = this.i18n.getText("com.renradex.concept.unknown");
            String projectKey = "";
            String projectDesc = projectName + "(" + workflow.getProject() + ")";
            try {
                // The workflow row stores the project id as a string, so it is converted to a Long
                // before the lookup.
                Project projectObj = this.projectManager.getProjectObj(Long.valueOf(workflow.getProject()));
                projectName = projectObj.getName();
                projectKey = projectObj.getKey();
                projectDesc = projectName + "(" + projectKey + ")";
            }
            catch (Exception exception) {}
            approvalWorkflowEntity.setProject(projectDesc);
            String issuetypeName = this.i18n.getText("com.renradex.concept.unknown");
            try {
                IssueType issueTypeObj = this.issueTypeManager.getIssueType(workflow.getIssueType());
                issuetypeName = issueTypeObj.getName();
            }
            catch (Exception exception) {}
            approvalWorkflowEntity.setIssueType(issuetypeName + "(" + workflow.getIssueType() + ")");
            String statusName = this.i18n.getText("com.renradex.concept.unknown");
            try {
                Status statusObj = this.statusManager.getStatus(workflow.getStatus());
                statusName = statusObj.getName();
            }
            catch (Exception exception) {}
            approvalWorkflowEntity.setStatus(statusName + "(" + workflow.getStatus() + ")");
            String approvedTransitionName = this.i18n.getText("com.renradex.concept.unknown");
            String rejectedTransitionName = this.i18n.getText("com.renradex.concept.unknown");
            try {
                // Both names come from the same try block, so if the approve lookup fails the
                // reject name also stays "unknown".
                approvedTransitionName = this.workflowService.getActionName(workflow.getProject(), workflow.getIssueType(), workflow.getStatus(), workflow.getApprovedTransitionId());
                rejectedTransitionName = this.workflowService.getActionName(workflow.getProject(), workflow.getIssueType(), workflow.getStatus(), workflow.getRejectedTransitionId());
            }
            catch (Exception exception) {}
            approvalWorkflowEntity.setApprovedTransitionId(workflow.getApprovedTransitionId());
            approvalWorkflowEntity.setApprovedTransitionName(approvedTransitionName + "(" + workflow.getApprovedTransitionId() + ")");
            approvalWorkflowEntity.setRejectedTransitionId(workflow.getRejectedTransitionId());
            approvalWorkflowEntity.setRejectedTransitionName(rejectedTransitionName + "(" + workflow.getRejectedTransitionId() + ")");
            approvalWorkflowEntities.add(approvalWorkflowEntity);
        }
        return approvalWorkflowEntities;
    }

    @Override
    public List<Map<String, Integer>> getActionByApprovalEvent(String instance, String status) {
        ArrayList<Map<String, Integer>> issueActions = new ArrayList<Map<String, Integer>>();
        CustomField instance_field = this.imNotificationService.getInstanceField();
        // Escape backslashes and quotes so the instance stays inside the JQL string literal
        String escapedInstance = instance == null ? null : instance.replace("\\", "\\\\").replace("\"", "\\\"");
        // The custom field id loses its "customfield_" prefix to form a JQL cf[] reference. For
        // field customfield_10100 and instance abc, the query is cf[10100] ~ "abc".
        String jql = "cf[" + instance_field.getId().replace("customfield_", "") + "] ~ \"" + escapedInstance + "\"";
        log.debug("JQL: " + jql);
        ApplicationUser user = this.imNotificationService.getJiraTriggerUser();
        // The search runs as the trigger user, so only issues that user can see are found.
        List<Issue> getApprovalIssues = this.imNotificationService.getSearchResult(user, jql);
        log.debug("FOUND ISSUES: " + getApprovalIssues.size());
        for (Issue issue : getApprovalIssues) {
            HashMap<String, Integer> issueAction = new HashMap<String, Integer>();
            int actionId = 0;
            long projectId = issue.getProjectId();
            String issueType = issue.getIssueTypeId();
            String issueStatus = issue.getStatusId();
            // The mapping table is queried with the issue's current project, issue type and
            // status. The project id is turned into a string to match how it is stored.
            ApprovalWorkflow[] approvalWorkflows = this.ao.find(ApprovalWorkflow.class, Query.select().where("PROJECT = ? and ISSUE_TYPE = ? and STATUS = ?", String.valueOf(projectId), issueType, issueStatus));
            log.debug("fsApprovalWorkflows.length: " + approvalWorkflows.length);
            for (ApprovalWorkflow workflow : approvalWorkflows) {
                // Status matching ignores case. Three reject words and five approve words are
                // accepted, and any other status adds no entry to the map.
                switch (status.toLowerCase()) {
                    case "reject": 
                    case "rejected": 
                    case "refuse": {
                        actionId = workflow.getRejectedTransitionId();
                        issueAction.put(issue.getKey(), actionId);
                        break;
                    }
                    case "pass": 
                    case "paid": 
                    case "approve": 
                    case "approved": 
                    case "agree": {
                        actionId = workflow.getApprovedTransitionId();
                        issueAction.put(issue.getKey(), actionId);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The issue's map is appended with its first matching workflow only (contains compares
                // by content, so the empty map of an unrecognized status is listed once). Each map
                // holds at most one entry, keyed by the issue key.
                if (!issueActions.contains(issueAction)) issueActions.add(issueAction);
            }
        }
        log.debug("issueActions.size() " + issueActions.size());
        return issueActions;
    }

    @Override
    public boolean isApprovalFinished(Issue issue) {
        boolean isApprovalFinished = false;
        String imType = this.imNotificationService.getImType();
        // An unknown IM type leaves the result false.
        switch (imType) {
            case "feishu": {
                isApprovalFinished = this.feishuService.isApprovalFinished(issue);
                break;
            }
            case "wechat": {
                isApprovalFinished = this.wechatService.isApprovalFinished(issue);
                break;
            }
            case "dingtalk": {
                isApprovalFinished = this.dingtalkService.isApprovalFinished(issue);
                break;
            }
        }
        return isApprovalFinished;
    }

    @Override
    @Transactional
    public void saveApprovalData(String instance, String approvalData) {
        // Saving null or an empty string removes every cached row for the instance instead of
        // storing an empty value. getApprovalInstanceDetails relies on this to clear unfinished
        // approvals.
        if (approvalData == null || approvalData.equals("")) {
            this.ao.deleteWithSQL(ApprovalCache.class, "INSTANCE = ?", new Object[]{instance});
            return;
        }
        ApprovalCache[] issueApprovalData = this.ao.find(ApprovalCache.class, Query.select().where("INSTANCE = ?", new Object[]{instance}));
        // A new row is created only when none exists. Otherwise every existing row for the
        // instance is updated, so duplicates all keep the same data.
        if (issueApprovalData.length == 0) {
            this.ao.executeInTransaction(new TransactionCallback<ApprovalCache>(){

                @Override
                public ApprovalCache doInTransaction() {
                    ApprovalCache data = ApprovalServiceImpl.this.ao.create(ApprovalCache.class, new DBParam[0]);
                    data.setInstance(instance);
                    data.setApprovalData(approvalData);
                    data.save();
                    return data;
                }
            });
        } else {
            for (ApprovalCache data : issueApprovalData) {
                data.setApprovalData(approvalData);
                data.save();
            }
        }
    }

    @Override
    public JsonObject getApprovalData(String instance) {
        JsonObject jsonObject = new JsonObject();
        JsonParser jsonParser = new JsonParser();
        ApprovalCache[] issueApprovalData = this.ao.find(ApprovalCache.class, Query.select().where("INSTANCE = ?", new Object[]{instance}));
        // Only the first cached row is read. With no row, the empty object is returned, which
        // getApprovalInstanceDetails takes as a cache miss.
        if (issueApprovalData.length > 0) {
            String approvalData = issueApprovalData[0].getApprovalData();
            // The stored text is expected to be a JSON object, since saveApprovalData only ever
            // stores the provider's JSON object as a string.
            jsonObject = jsonParser.parse(approvalData).getAsJsonObject();
        }
        return jsonObject;
    }

    @Override
    public String getUserByMobile(String mobile) {
        String user_id = "";
        String imType = this.imNotificationService.getImType();
        // A null or empty mobile number returns an empty id before any provider is called. An
        // unknown IM type also yields the empty string.
        if (mobile == null || mobile.equals("")) {
            return "";
        }
        switch (imType) {
            case "feishu": {
                user_id = this.feishuService.getFeishuUserIdByPhone(mobile);
                break;
            }
            case "wechat": {
                user_id = this.wechatService.getWechatUserIdByPhone(mobile);
                break;
            }
            case "dingtalk": {
                user_id = this.dingtalkService.getDingtalkUserIdByPhone(mobile);
                break;
            }
        }
        return user_id;
    }

    // Maps an approval status, in any letter case, to a lozenge style name. Reject words give
    // "removed", approve words give "success", and pending, running or none give "moved". Anything
    // else gives "default", so "agree" yields "success" and "unknown" yields "default".
    public String getStatusLozenges(String status) {
        switch (status.toUpperCase()) {
            case "REJECTED": 
            case "REJECT": 
            case "REFUSE": {
                return "removed";
            }
            case "APPROVED": 
            case "PASS": 
            case "PAID": 
            case "AGREE": {
                return "success";
            }
            case "PENDING": 
            case "RUNNING": 
            case "NONE": {
                return "moved";
            }
        }
        return "default";
    }

}
