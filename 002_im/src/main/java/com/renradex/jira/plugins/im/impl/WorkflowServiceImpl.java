/*
 * Exposes workflow operations to other plugin code as a shared service. It runs a workflow
 * transition on an issue, lists the statuses a project and issue type's workflow passes through,
 * and lists the transitions leaving a given status. getActionName builds on getTransitionsByStatus
 * to turn string ids into a transition name. Most Jira components are fetched from
 * ComponentAccessor on each call; only the message resolver and project manager are injected and
 * kept. No other state is shared between calls.
 */
package com.renradex.jira.plugins.im.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.renradex.jira.plugins.im.api.WorkflowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Published under the WorkflowService interface so that other components receive this
 * implementation.
 */
@ExportAsService({WorkflowService.class})
@Named("workflowService")
public class WorkflowServiceImpl implements WorkflowService {

    // Only getActionName writes to this logger.
    private static final Logger log = LoggerFactory.getLogger(WorkflowServiceImpl.class);

    // Supplies the fallback text that getActionName returns when no transition matches.
    @ComponentImport
    I18nResolver i18n;
    // Used by getWorkflowStatuses; getTransitionsByStatus looks up its own project manager through
    // ComponentAccessor instead.
    ProjectManager projectManager;
    @Inject
    public WorkflowServiceImpl(I18nResolver i18n,
                               ProjectManager projectManager){
        this.i18n = i18n;
        this.projectManager = projectManager;
    }

    @Override
    public ErrorCollection transitWorkflow(MutableIssue issue, ApplicationUser currentUser, Integer targetAction) {
        IssueService issueService = ComponentAccessor.getIssueService();
        // Conditions, permissions and validators are all skipped, so the transition is attempted
        // even when the user would fail those checks. An empty set of input parameters is passed,
        // so no field values go with the transition.
        TransitionOptions transitionOptions = new TransitionOptions.Builder().skipConditions().skipPermissions().skipValidators().build();
        IssueService.TransitionValidationResult issueResult = issueService.validateTransition(currentUser, issue.getId(), targetAction, issueService.newIssueInputParameters(), transitionOptions);
        // The transition runs only when validation passed. The caller gets the transition's errors,
        // or the validation errors when it did not run; both are empty on success.
        if (issueResult.isValid())
            return issueService.transition(currentUser, issueResult).getErrorCollection();
        return issueResult.getErrorCollection();
    }

    // Static so that callers can reindex an issue without an instance. Any exception from
    // reindexing is printed and not rethrown, so the caller carries on even when the index is
    // stale.
    public static void indexIssue(Issue issue) {
        IssueIndexingService issueIndexService = ComponentAccessor.getComponent(IssueIndexingService.class);
        try {
            issueIndexService.reIndex(issue);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Returns one id/name map per workflow step, in the descriptor's step order. It returns an
    // empty list when the project id or issue type id does not resolve.
    @Override
    public List<Map<String, String>> getWorkflowStatuses(Long projectId, String issueTypeId){
        WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
        IssueTypeManager issueTypeManager = ComponentAccessor.getComponent(IssueTypeManager.class);
        Project project = projectManager.getProjectObj(projectId);
        if (project == null) return Collections.emptyList();
        IssueType issueType = issueTypeManager.getIssueType(issueTypeId);

        if (issueType == null) return Collections.emptyList();
        //查看是否有相关的工作流配置，返回可转移到的状态
        final JiraWorkflow workflow = workflowManager.getWorkflow(project.getId(), issueTypeId);

        final WorkflowDescriptor descriptor = workflow.getDescriptor();
        //迭代descriptor获得
        List<Map<String, String>> statusList = new ArrayList<>();
        // The descriptor returns a raw list, so each step is cast to StepDescriptor.
        for (Object o : descriptor.getSteps()) {
            StepDescriptor step = (StepDescriptor) o;
            // The jira.status.id meta attribute is what links a workflow step to a Jira status.
            String statusId = step.getMetaAttributes().get("jira.status.id").toString();
            if (statusId != null) {
                Status status = ComponentAccessor.getConstantsManager().getStatusObject(statusId);
                // A step whose status id no longer resolves is left out. For example, steps for
                // statuses 1 and 3 give [{id:"1",name:"Open"},{id:"3",name:"In Progress"}].
                if (status != null){
                    Map<String, String> item = new HashMap<>();
                    item.put("id", status.getId());
                    item.put("name", status.getName());
                    statusList.add(item);
                }
            }
        }
        return statusList;
    }

    // Lists the actions of the workflow step linked to the given status, each as a map with an
    // "id" (a boxed int) and a "name".
    @Override
    public List<Map<String, Object>> getTransitionsByStatus(long projectId, String issueTypeId, String statusId){

         Project project =ComponentAccessor.getProjectManager().getProjectObj(projectId);
         if(project==null)return Collections.emptyList();
         WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
        //查看是否有相关的工作流配置，返回可转移到的状态
        final JiraWorkflow workflow = workflowManager.getWorkflow(project.getId(), issueTypeId);
        if(workflow == null)return Collections.emptyList();
        StatusManager statusManager = ComponentAccessor.getComponent(StatusManager.class);
        final Status status = statusManager.getStatus(statusId);
        // An empty list is returned when the status has no step in this workflow.
        if (workflow.getLinkedStep(status) == null) return Collections.emptyList();
        final List<ActionDescriptor> actions =  workflow.getLinkedStep(status).getActions();
        final List<Map<String, Object>> result = new ArrayList<>();
        for (final ActionDescriptor action : actions) {
            final Map<String, Object> transitionInfo = new HashMap<>();
            transitionInfo.put("id", action.getId());
            transitionInfo.put("name", action.getName());
            result.add(transitionInfo);
        }
        return result;
    }

    // The project id arrives as a string and is parsed here. If parsing or any lookup fails, the
    // error is logged and the default "unknown" text is returned.
    @Override
    public String getActionName(String project, String issueType, String status, int action){
        String statusName = i18n.getText("com.renradex.concept.unknown");
        List<Map<String, Object>> actions = new ArrayList<>();
        try {
            long projectId = Long.valueOf(project);
            actions = getTransitionsByStatus(projectId, issueType, status);
            for (Map<String, Object> ac : actions) {
                // The stored id is an Integer and is compared through its string form. If several
                // transitions match, the last one wins. For example, action 21 against
                // [{11,"Start"},{21,"Done"}] gives "Done".
                if (Integer.valueOf(ac.get("id").toString()).equals(action))
                    statusName = ac.get("name").toString();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return statusName;
    }
}
