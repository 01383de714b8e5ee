/*
 * Reads Jira workflow descriptors to answer questions about the plugin's approval post functions,
 * and builds summaries of workflows that use the plugin's conditions, validators and post
 * functions. Issue lookups resolve the issue's workflow through WorkflowManager. They scan either
 * the actions leaving the issue's current status or every action, reading the post functions of
 * each action's unconditional result and their argument maps. Workflow summaries walk every step
 * and add the first initial action to the initial step. They keep only actions carrying plugin
 * descriptors and turn those descriptors' arguments into localized label/value pairs through
 * PAPargsFields. The methods are static and fetch Jira components from ComponentAccessor when
 * called, so they need no call order.
 */
package com.renradex.jira.plugin.ut;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.renradex.jira.plugins.im.workflow.condition.HideConditionFunction;
import com.renradex.jira.plugin.ut.condition.UserInApprovalListCondition;
import com.renradex.jira.plugin.ut.entity.PAPWorkflow;
import com.renradex.jira.plugin.ut.entity.PAPWorkflowAction;
import com.renradex.jira.plugin.ut.entity.PAPWorkflowStep;
import com.renradex.jira.plugin.ut.function.CopyRoleToFieldFunction;
import com.renradex.jira.plugin.ut.function.ResetControlFieldFunction;
import com.renradex.jira.plugin.ut.function.UnorderedApprovalFunction;
import com.renradex.jira.plugin.ut.function.UnorderedFeedbackFunction;
import com.renradex.jira.plugin.ut.function.UnorderedRevokeFunction;
import com.renradex.jira.plugin.ut.validator.CommentIsRequiredWorkflowValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that read the issue's workflow descriptor to find transitions, post-function
 * arguments and the plugin's own conditions, validators and post functions. A workflow counts as
 * the plugin's when some descriptor has a "class.name" starting with
 * "com.renradex.jira.plugin.ut.".
 */
public class WorkflowUtils {
	private static final Logger logger = LoggerFactory.getLogger(WorkflowUtils.class);
	private static CustomField controlField;

	private static CustomFieldManager customFieldManager;

	/**
	 * Stores the manager in a static field, so each construction replaces the value seen through
	 * the class as a whole.
	 */
	public WorkflowUtils(CustomFieldManager customFieldManager) {
		WorkflowUtils.customFieldManager = customFieldManager;
	}

	/**
	 * Runs transition targetAction on the issue as currentUser, first validating it and then
	 * executing it; callers check the returned collection for errors.
	 */
	public static ErrorCollection transitWorkflow(MutableIssue issue, ApplicationUser currentUser,Integer targetAction) {

		IssueService issueService = ComponentAccessor.getIssueService();

		// Conditions, permissions and validators are skipped, so the transition can run even when
		// the user could not start it from the issue screen.
		TransitionOptions transitionOptions = new TransitionOptions.Builder().skipConditions().skipPermissions()
				.skipValidators().build();

		// No field values are supplied with the transition input.
		IssueService.TransitionValidationResult issueResult = issueService.validateTransition(currentUser, issue.getId(),

				targetAction,
				issueService.newIssueInputParameters(), 
				transitionOptions);

			// An invalid transition is not attempted and its validation errors come back. A valid
			// one returns the errors of the transition itself, e.g. of a failing post function.
			if (issueResult.isValid()) {
				return issueService.transition(currentUser, issueResult).getErrorCollection();
			}


		return issueResult.getErrorCollection();
	}

	/**
	 * Reindexes the issue so searches reflect its current state; an exception from reindexing is
	 * caught and printed here and does not reach the caller.
	 */
	public static void indexIssue(Issue issue) {
		final IssueIndexingService issueIndexService = ComponentAccessor.getComponent(IssueIndexingService.class);
		try {
			issueIndexService.reIndex(issue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a short text for the approval rule of the first approval-type post function on an
	 * action leaving the current status. Example: approvalRule "count" with value "3" gives "3",
	 * "percentage" with "50" gives "50%", and value "0" gives "all".
	 */
	public static String getApprovalRule(Issue issue){
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
		JiraWorkflow currentWorkflow = workflowManager.getWorkflow(issue);
		// getLinkedStep maps the issue's current status to its workflow step, so only transitions
		// available from that status are examined.
		List<ActionDescriptor> actions = currentWorkflow.getLinkedStep(issue.getStatus()).getActions();
		
		for (ActionDescriptor ac : actions) {
			ResultDescriptor resultDescriptor = ac.getUnconditionalResult();
			List postFunctions = resultDescriptor.getPostFunctions();
			for (Object pf : postFunctions) {
				// Only post functions that carry an approvalRule argument and belong to the
				// feedback, revoke or approval function are read.
				if (((FunctionDescriptor) pf).getArgs().containsKey("approvalRule")) {
						Object className = ((FunctionDescriptor) pf).getArgs().get("class.name");
						if(className.equals(UnorderedFeedbackFunction.class.getName())  || className.equals(UnorderedRevokeFunction.class.getName()) || className.equals(UnorderedApprovalFunction.class.getName())){
							String approvalRule = ((FunctionDescriptor) pf).getArgs().get("approvalRule").toString();
							String approvalRuleValue = ((FunctionDescriptor) pf).getArgs().get("approvalRuleValue").toString();
							Integer IntApprovalRuleValue = 0;
							try{
								IntApprovalRuleValue = Integer.parseInt(approvalRuleValue);
							} catch (Exception e){
								// a non-numeric value counts as 0, i.e. all approvers
							}
							
							if(IntApprovalRuleValue == 0){
								return "all";
							}else{
								// A rule other than "count" or "percentage" leaves only the
								// switch, so the scan goes on to later post functions and actions.
								switch(approvalRule){
								case "count":
									return approvalRuleValue;
								case "percentage":	
									return approvalRuleValue +"%";
								default:
									break;
								}
							}
						}
					}				
				}
			}
		// Reached when no matching post function produced a result, including when the current
		// step has no actions.
		return "all";
	}

	/**
	 * Collects the value of argument fieldName from every feedback, revoke or approval post
	 * function on actions leaving the current status, in scan order. The list is passed through
	 * CharUtils.removeDuplicate before it is returned.
	 */
	public static List<String> getPWTField(Issue issue, String fieldName) {
		List<String> strFieldId = new ArrayList<String>();

		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
		JiraWorkflow currentWorkflow = workflowManager.getWorkflow(issue);
		List<ActionDescriptor> actions = currentWorkflow.getLinkedStep(issue.getStatus()).getActions();

		for (ActionDescriptor ac : actions) {
			ResultDescriptor resultDescriptor = ac.getUnconditionalResult();
			List postFunctions = resultDescriptor.getPostFunctions();
			for (Object pf : postFunctions) {
				if (((FunctionDescriptor) pf).getArgs().containsKey(fieldName)) {
						Object className = ((FunctionDescriptor) pf).getArgs().get("class.name");
						//Only the feedback, revoke and approval functions are considered
						if(className.equals(UnorderedFeedbackFunction.class.getName())  || className.equals(UnorderedRevokeFunction.class.getName()) || className.equals(UnorderedApprovalFunction.class.getName())){
							strFieldId.add(((FunctionDescriptor) pf).getArgs().get(fieldName).toString());
						}
					}				
				}
			}
		
		
		return CharUtils.removeDuplicate(strFieldId);
	}

	/**
	 * Returns the value of argument fieldName from any post function on actions leaving the
	 * current status, regardless of function class. Every match overwrites the previous one, so
	 * the last match in scan order wins, and null is returned when none is found.
	 */
	public static String getParameterFromPostFunctionString(Issue issue, String fieldName) {
		String postFunctionParameter = null;
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
		JiraWorkflow currentWorkflow = workflowManager.getWorkflow(issue);
		List<ActionDescriptor> actions = currentWorkflow.getLinkedStep(issue.getStatus()).getActions();

		for (ActionDescriptor ac : actions) {
			ResultDescriptor resultDescriptor = ac.getUnconditionalResult();
			List postFunctions = resultDescriptor.getPostFunctions();
			for (Object pf : postFunctions) {
				if (((FunctionDescriptor) pf).getArgs().containsKey(fieldName)) {
					postFunctionParameter = ((FunctionDescriptor) pf).getArgs().get(fieldName).toString();
				}
			}
		}
		return postFunctionParameter;
	}

	/**
	 * Unlike the methods above, this scans every step of the workflow, not just the current
	 * status. Each field appears once, in the order first met; an id that names no field, such
	 * as the "-1" no-feedback-field marker, adds nothing.
	 */
	public static List<CustomField> getIssueFeedBackFieldFromPostFunctionCf(Issue issue, String fieldName) {

		List<CustomField> feedbackFields = new ArrayList<CustomField>();

		// A local lookup of the custom field manager is used here rather than the static field.
		CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
		JiraWorkflow currentWorkflow = workflowManager.getWorkflow(issue);

		List<StepDescriptor> workflowSteps = currentWorkflow.getDescriptor().getSteps();
		for (StepDescriptor ws : workflowSteps) {
			List<ActionDescriptor> actions = ws.getActions();
			for (ActionDescriptor ac : actions) {
				ResultDescriptor resultDescriptor = ac.getUnconditionalResult();
				List postFunctions = resultDescriptor.getPostFunctions();
				for (Object pf : postFunctions) {
					if (((FunctionDescriptor) pf).getArgs().containsKey(fieldName)) {
						String feedbackFieldId = ((FunctionDescriptor) pf).getArgs().get(fieldName).toString();
						// The stored argument is a custom field id; a lookup that yields null is
						// skipped by the check below.
						CustomField feedbackField = customFieldManager.getCustomFieldObject(feedbackFieldId);
						if (feedbackField != null && !feedbackFields.contains(feedbackField)) {
							feedbackFields.add(feedbackField);
						}
						// Only the first post function carrying the argument is read per action;
						// later ones on the same action are not examined.
						break;
					}

				}

			}
		}

		return feedbackFields;
	}

	/**
	 * Finds the action with the given id among the actions leaving the current status. The last
	 * match wins, and null is returned when the id is not among them.
	 */
	public static ActionDescriptor getActionById(Issue issue, String actionId) {
		ActionDescriptor action = null;
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();

		JiraWorkflow currentWorkflow = workflowManager.getWorkflow(issue);
		List<ActionDescriptor> actions = currentWorkflow.getLinkedStep(issue.getStatus()).getActions();
		for (ActionDescriptor ac : actions) {
			// actionId is parsed on every comparison, so a non-numeric id throws
			// NumberFormatException as soon as the step has an action.
			if (ac.getId() == Integer.parseInt(actionId)) {
				action = ac;
			}
		}

		return action;
	}

	/**
	 * Searches every action in the workflow for a post function with a non-null fieldName argument
	 * and returns that action, or null.
	 */
	public static ActionDescriptor getActionByFieldName(Issue issue, String fieldName) {
		ActionDescriptor action = null;
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
		JiraWorkflow issueWorkflow = workflowManager.getWorkflow(issue);
		Collection<ActionDescriptor> allActions = issueWorkflow.getAllActions();

		for (ActionDescriptor ac : allActions) {
			List postFunctions = ac.getUnconditionalResult().getPostFunctions();
			for (Object pf : postFunctions) {
				if (((FunctionDescriptor) pf).getArgs().get(fieldName) != null) {
					action = ac;
					// This break leaves only the post-function loop, so later actions are still
					// scanned, and the last action with a match is the one returned.
					break;
				}
			}
		}

		return action;

	}

	/**
	 * Same lookup as getActionById, but returns the action's name, or an empty string when no
	 * action leaving the current status has that id.
	 */
	public static String getActionName(Issue issue, String actionId) {
		String actionName = "";
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();

		JiraWorkflow currentWorkflow = workflowManager.getWorkflow(issue);
		List<ActionDescriptor> actions = currentWorkflow.getLinkedStep(issue.getStatus()).getActions();
		for (ActionDescriptor ac : actions) {
			if (ac.getId() == Integer.parseInt(actionId)) {
				actionName = ac.getName();
			}
		}

		return actionName;
	}

	/**
	 * Same scan as getActionByFieldName, returning the matching action's id. The last matching
	 * action wins, and 0 means no action carries the argument.
	 */
	public static Integer getActionId(Issue issue, String fieldName) {
		Integer aId = 0;
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
		JiraWorkflow issueWorkflow = workflowManager.getWorkflow(issue);
		Collection<ActionDescriptor> allActions = issueWorkflow.getAllActions();

		for (ActionDescriptor ac : allActions) {
			List postFunctions = ac.getUnconditionalResult().getPostFunctions();
			for (Object pf : postFunctions) {
				if (((FunctionDescriptor) pf).getArgs().get(fieldName) != null) {
					aId = ac.getId();
					break;
				}
			}
		}
		return aId;
	}

	/**
	 * Parses the targetAction argument up to its first "<": "31" or "31<x" both give 31. The
	 * current status must have a post function with targetAction whose leading part is an integer,
	 * or this call throws.
	 */
	public static Integer getActionID(Issue issue) {
		return Integer.parseInt(getParameterFromPostFunctionString(issue, "targetAction").split("<")[0]);
	}

	/**
	 * Resolves the feedbackField argument across all steps to custom fields, using the scan in
	 * getIssueFeedBackFieldFromPostFunctionCf.
	 */
	public static List<CustomField> getFeedbackField(Issue issue) {
		return getIssueFeedBackFieldFromPostFunctionCf(issue, "feedbackField");
	}

	/**
	 * Builds a summary of the named workflow. Its steps are sorted by step id, each holding its
	 * plugin actions sorted by action id, with every plugin descriptor turned into labels by
	 * PAPargsFields. The workflow also carries the projects using it.
	 */
	public static PAPWorkflow getPAPWorkflowDetail(String workflowName) {
		
		Set<PAPWorkflowStep> papWorkflowSteps = new HashSet<PAPWorkflowStep>();
		
		// Check workflow details
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();

		JiraWorkflow workflow = workflowManager.getWorkflow(workflowName);

		Collection<Status> statuses = workflow.getLinkedStatusObjects();

		List<StepDescriptor> allSteps = workflow.getDescriptor().getSteps();
		// Only the first initial action is used; it is treated as leaving the step it leads into,
		// so the create transition appears under that step.
		Object initialAction = workflow.getDescriptor().getInitialActions().get(0);
		int initialStepId = ((ActionDescriptor) initialAction).getUnconditionalResult().getStep();
		StepDescriptor initialStep = workflow.getDescriptor().getStep(initialStepId);//get initial step details
		Status initialStatus = workflow.getLinkedStatus(initialStep);//get initial step status

		for (StepDescriptor step : allSteps) {
			Set actions = new HashSet();
			PAPWorkflowStep papWorkflowStep = new PAPWorkflowStep();
			
			// The step's actions are copied into a new set so the initial action can be added
			// without changing the descriptor's own list.
			actions = new HashSet(step.getActions());

			if (step.equals(initialStep)) {
				actions.add(initialAction);// add initial action to the initial step
			}
			
			//Action details
			List<PAPWorkflowAction> papWorkflowActions = new ArrayList<>();
			
			for (Object ac : actions) {
				PAPWorkflowAction papWorkflowAction = new PAPWorkflowAction();
				
				ActionDescriptor action =(ActionDescriptor) ac;
	
				ResultDescriptor resultDescriptor = action.getUnconditionalResult();
				List postFunctions = resultDescriptor.getPostFunctions();
				List validators = action.getValidators();

				//Conditions details
				try {
					List conditions = action.getRestriction().getConditionsDescriptor().getConditions();

					for (Object cd : conditions) {
						Object className = ((ConditionDescriptor) cd).getArgs().get("class.name");
						// The package prefix marks a descriptor as one of this plugin's; all other
						// conditions are ignored.
						if (className.toString().startsWith("com.renradex.jira.plugin.ut.")) {
							Map<String, String> args = ((ConditionDescriptor) cd).getArgs();
							Map<String, String> PAPargs = new HashMap<>(); 							

							// The raw descriptor arguments are replaced by localized label/value
							// pairs before they are stored on the action.
							PAPargs = PAPargsFields(workflow, args);
							papWorkflowAction.setConditions(PAPargs);
						}
					}
				}catch(Exception e) {
					// actions without restriction or conditions are skipped
				}
				
				
				//Validators details
				for (Object vd : validators) {
					Object className = ((ValidatorDescriptor) vd).getArgs().get("class.name");
					if (className.toString().startsWith("com.renradex.jira.plugin.ut.")) {
						Map<String, String> args = ((ValidatorDescriptor) vd).getArgs();
						Map<String, String> PAPargs = new HashMap<>(); 	
						
						PAPargs = PAPargsFields(workflow, args);
						papWorkflowAction.setValidators(PAPargs);
					}
				}
				
				//Post functions details
				for (Object pf : postFunctions) {
					Object className = ((FunctionDescriptor) pf).getArgs().get("class.name");
					if (className.toString().startsWith("com.renradex.jira.plugin.ut.")) {
						Map<String, String> args = ((FunctionDescriptor) pf).getArgs();
						Map<String, String> PAPargs = new HashMap<>();
						
						PAPargs = PAPargsFields(workflow, args);
						papWorkflowAction.setPostfunctions(PAPargs);
					}
				}
				
				//Filter out the actions which is non-PAP actions
				if(papWorkflowAction.getConditions() == null && papWorkflowAction.getPostfunctions() == null  
						&& papWorkflowAction.getValidators() == null ) {
					continue;
				}
				
				// Id and name are set only for actions that passed the filter above.
				papWorkflowAction.setId(action.getId());
				papWorkflowAction.setName(action.getName());
				
				papWorkflowActions.add(papWorkflowAction);
				
				
			}
			// The list is created just above, so this test always passes and every step is added,
			// with an empty action list when none of its actions qualify.
			if(papWorkflowActions != null) {
				List<PAPWorkflowAction> sortedActions = papWorkflowActions.stream()
						.sorted(Comparator.comparingInt(PAPWorkflowAction::getId))
						.collect(Collectors.toList());
				papWorkflowStep.setAction(sortedActions);
				
				Status status = workflow.getLinkedStatus(step);
				papWorkflowStep.setStepId(step.getId());
				papWorkflowStep.setStep(step.getName());
				// The stored category is the numeric id of the linked status's category, not its
				// name.
				papWorkflowStep.setStepCategory(status.getStatusCategory().getId());
				papWorkflowStep.setStatus(status.getName());
				papWorkflowSteps.add(papWorkflowStep);
			}
		}
		

		// The set is turned into a list ordered by step id, so callers get steps in descriptor-id
		// order.
		List<PAPWorkflowStep> sortedResult = papWorkflowSteps.stream()
				.sorted(Comparator.comparingInt(PAPWorkflowStep::getStepId))
				.collect(Collectors.toList());
		PAPWorkflow papWorkflow = new PAPWorkflow();
		papWorkflow.setName(workflowName);
		papWorkflow.setProjects(getPAPProjects(workflowName));

		papWorkflow.setSteps(sortedResult);
		
		return papWorkflow;		
	}
	
	/**
	 * Lists the projects whose workflow scheme includes the named workflow, by looking up each
	 * scheme's id and asking for the projects using it.
	 */
	public static List<Project> getPAPProjects(String workflowname){
		List<Project> papProjects = new ArrayList<>();
		
		WorkflowSchemeManager workflowSchemeManager = ComponentAccessor.getWorkflowSchemeManager();
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();

		JiraWorkflow workflow = workflowManager.getWorkflow(workflowname);
		
		Collection<GenericValue> workflowSchemes = workflowSchemeManager.getSchemesForWorkflow(workflow);
		for(GenericValue workflowScheme : workflowSchemes)
		{		
			// Schemes arrive as generic entity rows, so the id is read from the "id" column to
			// load the scheme object.
			Long workflowSchemeId = workflowScheme.getLong("id");
			AssignableWorkflowScheme assignableWorkflowScheme = workflowSchemeManager.getWorkflowSchemeObj(workflowSchemeId);
			List<Project> projects = workflowSchemeManager.getProjectsUsing(assignableWorkflowScheme);		
			papProjects.addAll(projects);
		}
		
		// A project reached through more than one scheme appears once, in the order first met.
		return papProjects.stream().distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Returns the names of active workflows with at least one plugin condition, validator or post
	 * function on any action, including the first initial action, sorted alphabetically.
	 */
	public static List<String> getPAPWorkflows() {
		Set<String> papWorkflows = new HashSet<String>();
		
		// Check workflow details
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();

		Collection<JiraWorkflow> allJiraWorkflows = workflowManager.getActiveWorkflows();
		
		for(JiraWorkflow wf : allJiraWorkflows) {
			
			// The flag is per workflow and only ever turns true; once set, the validator and
			// post-function checks are skipped for the remaining actions.
			Boolean isPAPWorkflow = false;
			
			PAPWorkflow papWorkflow = new PAPWorkflow();

			Collection<Status> statuses = wf.getLinkedStatusObjects();
			List<StepDescriptor> allSteps = wf.getDescriptor().getSteps();
			Object initialAction = wf.getDescriptor().getInitialActions().get(0);
			int initialStepId = ((ActionDescriptor) initialAction).getUnconditionalResult().getStep();
			StepDescriptor initialStep = wf.getDescriptor().getStep(initialStepId);//get initial step details
			Status initialStatus = wf.getLinkedStatus(initialStep);//get initial step status

			List<PAPWorkflowStep> papWorkflowSteps = new ArrayList<>();
			for (StepDescriptor step : allSteps) {
				Set actions = new HashSet();
				
				actions = new HashSet(step.getActions());

				if (step.equals(initialStep)) {
					actions.add(initialAction);// add initial action to the initial step
				}
				
				//Action details
				List<PAPWorkflowAction> papWorkflowActions = new ArrayList<>();
				
				for (Object ac : actions) {
					ActionDescriptor action =(ActionDescriptor) ac;
		
					ResultDescriptor resultDescriptor = action.getUnconditionalResult();
					List postFunctions = resultDescriptor.getPostFunctions();
					List validators = action.getValidators();

					//Conditions details
					try {
						List conditions = action.getRestriction().getConditionsDescriptor().getConditions();

						for (Object cd : conditions) {
							Object className = ((ConditionDescriptor) cd).getArgs().get("class.name");
							if (className.toString().startsWith("com.renradex.jira.plugin.ut.")) {
								// This break ends only the condition loop; the loops over actions
								// and steps keep running, and later condition lists are still
								// read.
								isPAPWorkflow = true;
								break;
							}
						}
					}catch(Exception e) {
						// actions without restriction or conditions are skipped
					}
					
					
					//Validators details
					if(!isPAPWorkflow) {
						for (Object vd : validators) {
							Object className = ((ValidatorDescriptor) vd).getArgs().get("class.name");
							if (className.toString().startsWith("com.renradex.jira.plugin.ut.")) {
								isPAPWorkflow = true;
								break;
							}
						}
					}
					
					//Post functions details
					if(!isPAPWorkflow) {
						for (Object pf : postFunctions) {
							Object className = ((FunctionDescriptor) pf).getArgs().get("class.name");
							if (className.toString().startsWith("com.renradex.jira.plugin.ut.")) {
								isPAPWorkflow = true;
								break;
							}
						}
					}
				}
			}
			// The set collapses duplicate names before sorting.
			if (isPAPWorkflow == true) {
				papWorkflows.add(wf.getName());
			}
		}
		return papWorkflows.stream()
				.sorted(Comparator.naturalOrder())
				.collect(Collectors.toList());
	}
	
	/**
	 * Builds summaries for every active workflow with the same action filter and argument labels
	 * as getPAPWorkflowDetail. Unlike that method, it does not set step ids and does not sort
	 * steps or actions. The result is a hash set, so its iteration order is not defined.
	 */
	public static Set<PAPWorkflow> getActivePAPWorkflowsDetail() {
		Set<PAPWorkflow> papWorkflows = new HashSet<>();
		
		// Check workflow details
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();

		Collection<JiraWorkflow> allJiraWorkflows = workflowManager.getActiveWorkflows();
		
		for(JiraWorkflow wf : allJiraWorkflows) {			
			
			PAPWorkflow papWorkflow = new PAPWorkflow();

			Collection<Status> statuses = wf.getLinkedStatusObjects();
			List<StepDescriptor> allSteps = wf.getDescriptor().getSteps();
			Object initialAction = wf.getDescriptor().getInitialActions().get(0);
			int initialStepId = ((ActionDescriptor) initialAction).getUnconditionalResult().getStep();
			StepDescriptor initialStep = wf.getDescriptor().getStep(initialStepId);//get initial step details
			Status initialStatus = wf.getLinkedStatus(initialStep);//get initial step status

			List<PAPWorkflowStep> papWorkflowSteps = new ArrayList<>();
			for (StepDescriptor step : allSteps) {
				Set actions = new HashSet();
				// A new step entry is made for each step.
				PAPWorkflowStep papWorkflowStep = new PAPWorkflowStep();
				
				actions = new HashSet(step.getActions());

				if (step.equals(initialStep)) {
					actions.add(initialAction);// add initial action to the initial step
				}
				
				//Action details
				List<PAPWorkflowAction> papWorkflowActions = new ArrayList<>();
				
				for (Object ac : actions) {
					PAPWorkflowAction papWorkflowAction = new PAPWorkflowAction();
					
					ActionDescriptor action =(ActionDescriptor) ac;
		
					ResultDescriptor resultDescriptor = action.getUnconditionalResult();
					List postFunctions = resultDescriptor.getPostFunctions();
					List validators = action.getValidators();

					//Conditions details
					try {
						List conditions = action.getRestriction().getConditionsDescriptor().getConditions();

						for (Object cd : conditions) {
							Object className = ((ConditionDescriptor) cd).getArgs().get("class.name");
							if (className.toString().startsWith("com.renradex.jira.plugin.ut.")) {
								Map<String, String> args = ((ConditionDescriptor) cd).getArgs();
								Map<String, String> PAPargs = new HashMap<>(); 							

								PAPargs = PAPargsFields(wf, args);
								papWorkflowAction.setConditions(PAPargs);
							}
						}
					}catch(Exception e) {
						// actions without restriction or conditions are skipped
					}
					
					
					//Validators details
					for (Object vd : validators) {
						Object className = ((ValidatorDescriptor) vd).getArgs().get("class.name");
						if (className.toString().startsWith("com.renradex.jira.plugin.ut.")) {
							Map<String, String> args = ((ValidatorDescriptor) vd).getArgs();
							Map<String, String> PAPargs = new HashMap<>(); 	
							
							PAPargs = PAPargsFields(wf, args);
							papWorkflowAction.setValidators(PAPargs);
						}
					}
					
					//Post functions details
					for (Object pf : postFunctions) {
						Object className = ((FunctionDescriptor) pf).getArgs().get("class.name");
						if (className.toString().startsWith("com.renradex.jira.plugin.ut.")) {
							Map<String, String> args = ((FunctionDescriptor) pf).getArgs();
							Map<String, String> PAPargs = new HashMap<>();
							
							PAPargs = PAPargsFields(wf, args);
							papWorkflowAction.setPostfunctions(PAPargs);
						}
					}
					
					//Filter out the actions which is non-PAP actions
					if(papWorkflowAction.getConditions() == null && papWorkflowAction.getPostfunctions() == null  
							&& papWorkflowAction.getValidators() == null ) {
						continue;
					}
					
					papWorkflowAction.setId(action.getId());
					papWorkflowAction.setName(action.getName());
					
					papWorkflowActions.add(papWorkflowAction);
					
					// setAction is called only after a qualifying action has been added, each time
					// with the same list that keeps growing.
					papWorkflowStep.setAction(papWorkflowActions);
					
					
				}
				// The entry is never null, so every step of the workflow is added, whether or not
				// it has plugin actions.
				if(papWorkflowStep != null) {
					Status status = wf.getLinkedStatus(step);
					papWorkflowStep.setStep(step.getName());
					papWorkflowStep.setStepCategory(status.getStatusCategory().getId());
					papWorkflowStep.setStatus(status.getName());
					papWorkflowSteps.add(papWorkflowStep);
					papWorkflow.setSteps(papWorkflowSteps);
				}
			}
			
			// Steps are set on the summary once a step has been added, so the name is filled in
			// only for a workflow with at least one step.
			if(papWorkflow.getSteps() != null) {
				papWorkflow.setName(wf.getName());
			}	
			
			// Every active workflow yields a summary added to the result, including one with no
			// plugin descriptors.
			if(papWorkflow != null) {
				papWorkflows.add(papWorkflow);
			}
		}		
		return papWorkflows;		
	}

	/**
	 * Turns one descriptor's argument map into localized label/value pairs for display; arguments
	 * without a case here are not copied. Example: {"targetAction": "31"} on a workflow whose
	 * action 31 is named "Approve" gives the target-action label mapped to "Approve(31)".
	 */
	public static Map<String, String> PAPargsFields(JiraWorkflow workflow, Map<String, String> args) {
		CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
		I18nResolver i18n = ComponentAccessor
				.getOSGiComponentInstanceOfType(I18nResolver.class);
		
		Map<String, String> PAPargs = new HashMap<>();
		
		// Display text used in place of a field or role name that cannot be resolved; the raw id
		// follows in parentheses.
		String unknown = i18n.getText("ut.pap.customfield.is.missing");
		String cfId = "";
		// Keys are handled in the map's iteration order; cfId is reused by every field case.
		for(String key : args.keySet()) {
			switch (key) {
			case "targetAction":
				String actionId = args.get(key);
				// The name is empty when the workflow has no action with that id, e.g. for the "no"
				// stored when the post function was saved without a target transition.
				String actionName = getActionNameById(workflow, actionId);
				PAPargs.put(i18n.getText("ut.target.action"), actionName + "(" + actionId +")");
				break;
			case "approvedField":
				cfId = args.get(key);
				try {
					// A lookup that throws, or that returns no field so that getFieldName fails,
					// lands in the catch and shows the missing-field text with the stored id.
					CustomField cf = customFieldManager.getCustomFieldObject(cfId);
					PAPargs.put(i18n.getText("ut.approved.field"), cf.getFieldName() + "(" + cf.getId() +")");
				} catch (Exception e) {
					PAPargs.put(i18n.getText("ut.approved.field"), unknown + "(" + args.get(key) + ")");
				}
				break;
			case "feedbackField":
				cfId = args.get(key);
				// "-1" stands for no feedback field and is shown as the localized "none" rather
				// than being looked up.
				if(cfId.equals("-1")) {
					PAPargs.put(i18n.getText("ut.feedback.field"), i18n.getText("ut.pap.concept.none"));
					break;
				}
				try {
					CustomField cf = customFieldManager.getCustomFieldObject(cfId);
					PAPargs.put(i18n.getText("ut.feedback.field"), cf.getFieldName() + "(" + cf.getId() +")");
				} catch (Exception e) {
					PAPargs.put(i18n.getText("ut.feedback.field"), unknown + "(" + args.get(key) + ")");
				}
				break;
			case "controlField":
				cfId = args.get(key);
				try {
					CustomField cf = customFieldManager.getCustomFieldObject(cfId);
					PAPargs.put(i18n.getText("ut.approver.field"), cf.getFieldName() + "(" + cf.getId() +")");
				} catch (Exception e) {
					PAPargs.put(i18n.getText("ut.approver.field"), unknown + "(" + args.get(key) + ")");
				}
				break;
			case "projectRole":
				String projectRoleId = args.get(key);
				String maxUsers = args.get("maxUsers");
				ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
				try {
					// The role id must parse as a long; a parse failure or a missing role goes to
					// the catch, which still reports maxUsers.
					ProjectRole projectRole = projectRoleManager.getProjectRole(Long.parseLong(projectRoleId));
					PAPargs.put(i18n.getText("ut.pap.function.project.role.field"), projectRole.getName() + "(" + args.get(key) +")");
					PAPargs.put(i18n.getText("ut.pap.function.max.users.field"), args.get("maxUsers"));
				} catch (Exception e) {
					PAPargs.put(i18n.getText("ut.pap.function.project.role.field"), unknown + "(" + args.get(key) + ")");
					PAPargs.put(i18n.getText("ut.pap.function.max.users.field"), args.get("maxUsers"));
				}
				break;
			case "class.name":
				if(args.get(key).equals(UnorderedApprovalFunction.class.getName())) {
					String rule = args.get("approvalRule");
					String ruleValue = args.get("approvalRuleValue");
					// A missing rule or empty value is shown as all approvers; "count" shows the
					// value as a count, and any other rule is shown as a percentage. Example: rule
					// "percentage" with value "50" yields the percentage indicator text filled
					// with "50".
					if (rule == null || ruleValue.length() == 0) {
						PAPargs.put(i18n.getText("ut.approve.rule.field"), i18n.getText("ut.approval.rule.all.approvers"));
					}else if(rule.equals( "count")) {
						PAPargs.put(i18n.getText("ut.approve.rule.field"), i18n.getText("ut.approval.rule.issue.view.indicator.rule",ruleValue));
					}else PAPargs.put(i18n.getText("ut.approve.rule.field"), i18n.getText("ut.approval.rule.issue.view.indicator.rule.percentage",ruleValue));
					// Each recognised class adds a type label or a flag set to the localized
					// "true", so the summary shows what the descriptor is.
					PAPargs.put(i18n.getText("ut.pap.function.type"), i18n.getText("ut.pap.function.approve"));
				}
				if(args.get(key).equals(UnorderedRevokeFunction.class.getName())) {
					PAPargs.put(i18n.getText("ut.pap.function.type"), i18n.getText("ut.pap.function.revoke"));
				}
				if(args.get(key).equals(UnorderedFeedbackFunction.class.getName())) {
					PAPargs.put(i18n.getText("ut.pap.function.type"), i18n.getText("ut.pap.function.feedback"));
				}
				if(args.get(key).equals(ResetControlFieldFunction.class.getName())) {
					PAPargs.put(i18n.getText("ut.pap.function.type"), i18n.getText("ut.pap.function.reset"));
				}
				if(args.get(key).equals(CopyRoleToFieldFunction.class.getName())) {
					PAPargs.put(i18n.getText("ut.pap.function.type"), i18n.getText("ut.pap.function.copy.role"));
				}
				if(args.get(key).equals(CommentIsRequiredWorkflowValidator.class.getName())) {
					PAPargs.put(i18n.getText("ut.pap.validator.comment.is.required"), i18n.getText("ut.concept.true"));
				}
				if(args.get(key).equals(HideConditionFunction.class.getName())) {
					PAPargs.put(i18n.getText("ut.pap.condition.hide.action"), i18n.getText("ut.concept.true"));
				}
				if(args.get(key).equals(UserInApprovalListCondition.class.getName())) {
					PAPargs.put(i18n.getText("ut.pap.condition.user.in.approvers"), i18n.getText("ut.concept.true"));
				}
				break;
			}
		}
		return PAPargs;
	}
	
	/**
	 * Returns the name of the first action in the whole workflow whose id, as text, equals
	 * actionId; an empty string means no action has that id.
	 */
	private static String getActionNameById(JiraWorkflow workflow, String actionId) {
		
		Collection<ActionDescriptor> allActions = workflow.getAllActions();

		for (ActionDescriptor action : allActions) {
			if(String.valueOf(action.getId()).equals(actionId)) {
				return action.getName();
			}
		}
		return "";
	}
}
