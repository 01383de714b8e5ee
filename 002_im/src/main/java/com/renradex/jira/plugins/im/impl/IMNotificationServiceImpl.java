/*
 * Sends Jira issue activity to instant-messaging apps of the "wechat", "dingtalk" or "feishu"
 * type, and handles the settings and message text this needs. It maps stored IMAgent rows to form
 * entities and checks IM credentials. It resolves notification-scheme recipients for an issue
 * event and gets access tokens, which it caches on the agent row. Message templates are filled
 * from issue, event, label and custom-field values through StringSubstitutor ${...} keys. Several
 * getters use only the first stored IMAgent or ApprovalSettings row. getAccessToken writes the
 * token and its expiry back to that row, so later calls reuse it until it lapses. getUsers and
 * jiraUserForSelect feed a user picker from a Crowd search.
 */
package com.renradex.jira.plugins.im.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.MentionIssueCommentEvent;
import com.atlassian.jira.event.issue.MentionIssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.scheduler.SchedulerService;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.IssueChangeLogHelper;
import com.renradex.jira.plugins.im.RestService;
import com.renradex.jira.plugins.im.ao.ApprovalEvents;
import com.renradex.jira.plugins.im.ao.ApprovalSettings;
import com.renradex.jira.plugins.im.ao.ApprovalTemplate;
import com.renradex.jira.plugins.im.ao.ApprovalWorkflow;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.ao.IMLog;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.api.WorkflowService;
import com.renradex.jira.plugins.im.entity.IMAgentEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an OSGi service under the IMNotificationService interface, so other plugin
 * components get this single instance and share its fields across threads.
 */
@ExportAsService(IMNotificationService.class)
@Named("iMNotificationService")

public class IMNotificationServiceImpl implements IMNotificationService {

	private static final Logger log = LoggerFactory.getLogger(IMNotificationServiceImpl.class);
	/**
	 * Read once when the instance is built; issue links in IssueValueMap use this value, so a
	 * later change to the property is not seen until the bean is recreated.
	 */
	private final String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
	/**
	 * FastDateFormat is thread-safe, so one shared instance formats every event and issue date in
	 * IssueValueMap.
	 */
	private FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@ComponentImport
	ActiveObjects ao;
	@ComponentImport
	EventTypeManager eventTypeManager;
	@ComponentImport
	SearchRequestService searchRequestService;
	@ComponentImport
	UserManager userManager;
	@ComponentImport
	SearchService searchService;
	@ComponentImport
	SchedulerService schedulerService;
	@ComponentImport
	CrowdService crowdService;
	@ComponentImport
	WatcherManager watcherManager;
	@ComponentImport
	NotificationSchemeManager notificationSchemeManager;
	@ComponentImport
	CustomFieldManager customFieldManager;
	@ComponentImport
	ProjectRoleManager projectRoleManager;
	@ComponentImport
	ProjectManager projectManager;
	@ComponentImport
	GroupManager groupManager;
	@ComponentImport
	UserPropertyManager userPropertyManager;
	@ComponentImport
	PermissionManager permissionManager;
	@ComponentImport
	I18nResolver i18n;
	@ComponentImport
	GlobalPermissionManager globalPermissionManager;
	@ComponentImport
	ApplicationRoleManager applicationRoleManager;
	/**
	 * These three fields carry no import annotation and are set only through the constructor
	 * arguments.
	 */
	IssueTypeManager issueTypeManager;
	StatusManager statusManager;
	WorkflowService workflowService;

	/**
	 * Injection goes through this constructor; the argument order differs from the field order, so
	 * new dependencies must be added to both the parameter list and the assignments.
	 */
	@Inject
	IMNotificationServiceImpl(
			ActiveObjects ao,
			EventTypeManager eventTypeManager,
			SearchRequestService searchRequestService,
			UserManager userManager, GlobalPermissionManager globalPermissionManager,
			SearchService searchService,
			SchedulerService schedulerService,
			NotificationSchemeManager notificationSchemeManager,
			WatcherManager watcherManager,
			ProjectRoleManager projectRoleManager,
			CustomFieldManager customFieldManager,
			ProjectManager projectManager,
			GroupManager groupManager,
			UserPropertyManager userPropertyManager,
			PermissionManager permissionManager,
			I18nResolver i18n,
			CrowdService crowdService,
			ApplicationRoleManager applicationRoleManager,
			IssueTypeManager issueTypeManager,
			StatusManager statusManager,
			WorkflowService workflowService
	){
		this.ao							= ao;
		this.eventTypeManager			= eventTypeManager;
		this.searchRequestService		= searchRequestService;
		this.userManager				= userManager;
		this.searchService				= searchService;
		this.schedulerService			= schedulerService;
		this.notificationSchemeManager	= notificationSchemeManager;
		this.watcherManager				= watcherManager;
		this.customFieldManager			= customFieldManager;
		this.projectRoleManager			= projectRoleManager;
		this.projectManager				= projectManager;
		this.groupManager				= groupManager;
		this.userPropertyManager		= userPropertyManager;
		this.permissionManager			= permissionManager;
		this.i18n						= i18n;
		this.crowdService				= crowdService;
		this.applicationRoleManager		= applicationRoleManager;
		this.globalPermissionManager	= globalPermissionManager;
		this.issueTypeManager			= issueTypeManager;
		this.statusManager				= statusManager;
		this.workflowService			= workflowService;
	}

	@Override
	public IMAgentEntity aoToEntity(IMAgent imAgent) {
		IMAgentEntity entity = new IMAgentEntity();
		String url		= imAgent.getUrl();
		String type		= imAgent.getType();
		String corpid	= imAgent.getCorpid();
		String appid	= imAgent.getAppid();
		String userMapping	= imAgent.getUserMapping();
		String secret	= imAgent.getSecret();
		imAgent.getEnabled();
		String cardType = imAgent.getCardType();
		entity.url				= url;
		entity.type				= type;
		entity.secret			= secret;
		entity.corpid			= corpid;
		entity.appid			= appid;
		entity.user_mapping		= userMapping;
		// The Active Objects primary key becomes agentId, so later saves can find the same row.
		entity.agentId			= imAgent.getID();
		entity.cardType			= cardType;
		try {
			if(imAgent.getEnabled()) {
				entity.enabled = "checked";
			}else {
				entity.enabled = "";
			}
		} catch (Exception e) {
			entity.enabled = "";
		}
		try {
			if(imAgent.getEnabledByProject()) {
				entity.enabledByProject = "checked";
			}else {
				entity.enabledByProject = "";
			}
		} catch (Exception e) {
			entity.enabledByProject = "";
		}
		try {
			if(imAgent.getSubscriptionToggle()) {
				entity.subscriptionToggle = "checked";
			}else {
				entity.subscriptionToggle = "";
			}
		} catch (Exception e) {
			entity.subscriptionToggle = "";
		}
		return entity;
	}

	@Override
	public void cleanIMAgents() {
		ao.deleteWithSQL(IMAgent.class, "ID > 0", new Object[] {});
		ao.deleteWithSQL(ApprovalEvents.class, "ID >= 0", new Object[] {});
		ao.deleteWithSQL(ApprovalTemplate.class, "ID >= 0", new Object[] {});
		ao.deleteWithSQL(ApprovalWorkflow.class, "ID >= 0", new Object[] {});
		ao.deleteWithSQL(ApprovalSettings.class, "ID >= 0", new Object[] {});
	}

	@Override
	public Set<ApplicationUser> getNotificationUsers(Issue issue, Long eventId) {
		Set<ApplicationUser> notificationUsers = new HashSet<ApplicationUser>();
		Project project = issue.getProjectObject();
		Scheme scheme = notificationSchemeManager.getSchemeFor(project);

		// An event id with no entities in the scheme gives an empty collection, and the method
		// then returns an empty set.
		Collection<SchemeEntity> schemeEntities = scheme.getEntitiesByType(eventId);
		for (SchemeEntity se : schemeEntities) {
			String entityType = se.getType();
			log.debug("ISSUE " + issue.getKey() + ", " + "SchemeEntity: "+ entityType);
			switch(entityType){
			case "Current_Assignee":
				// The assignee is null-checked before the permission test; the reporter and lead
				// branches are not, and they rely on the final remove(null).
				if(issue.getAssigneeUser() != null) {
					if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,issue.getAssigneeUser())) {
						notificationUsers.add(issue.getAssigneeUser());
						log.debug(entityType + ": " + issue.getAssigneeUser());
					}
				}
				break;
				// Reporter
			case "Current_Reporter":
				ApplicationUser user = issue.getReporter();
				if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,user)){
					notificationUsers.add(user);
					log.debug(entityType + ": " + user);
				}
				break;

			case "All_Watchers":
				Collection<ApplicationUser> watchers = watcherManager.getWatchersUnsorted(issue);
				for (ApplicationUser watcher : watchers) {
					if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,watcher)){
						notificationUsers.add(watcher);
					}
				}
				break;
			case "Remote_user":
				// Uses the user bound to the current thread's authentication context, so the
				// result depends on which thread triggers the lookup.
				ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
				if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,currentUser)){
					notificationUsers.add(currentUser);
				}
				break;
			case "Project_Lead":
				ApplicationUser projectLead = issue.getProjectObject().getProjectLead();
				if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,projectLead)){
					notificationUsers.add(projectLead);
				}
				break;
			case "Component_Lead":
				// The default assignee for the issue's components is added without a browse check;
				// any exception from the lookup is dropped and this entity adds nobody.
				try {
					Collection<ProjectComponent> components = issue.getComponents();
					ApplicationUser componentAssignee = projectManager.getDefaultAssignee(project, components);
					notificationUsers.add(componentAssignee);
				} catch (Exception e) {}
				break;
			case "Single_User":
				// The scheme parameter is resolved as a user key, not a username.
				String singleUserName = se.getParameter();
				try {
					ApplicationUser singleUser = userManager.getUserByKey(singleUserName);
					if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,singleUser)){
						notificationUsers.add(singleUser);
					}
				} catch (Exception e) {}
				break;

			case "Group_Dropdown":
				String groupname = se.getParameter();
				try {
					Collection<ApplicationUser> groupUsers = groupManager.getUsersInGroup(groupname);
					for (ApplicationUser gduser : groupUsers) {
						// Same browse check as HasProjectPermission, called directly without its
						// debug logging.
						Boolean hasBrowsePermission = permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, gduser);
						if(hasBrowsePermission){
							notificationUsers.add(gduser);
						}
					}
				} catch (Exception e) {}
				break;
			case "Project_Role":
				// The parameter holds the role id as text; a non-numeric value makes parseLong
				// throw, and the empty catch skips the role.
				String projectRoleId = se.getParameter();
				try {
					ProjectRole projectRole = projectRoleManager.getProjectRole(Long.parseLong(projectRoleId));
					ProjectRoleActors actors = projectRoleManager.getProjectRoleActors(projectRole, project);
					Set<RoleActor> roleActors = actors.getRoleActors();

					// Each role actor is expanded to its users, so a group actor adds every member
					// who can browse the issue.
					for ( RoleActor actor : roleActors ) {
						for ( ApplicationUser pruser : actor.getUsers() ) {
							if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,pruser)){
								notificationUsers.add(pruser);
							}
						}
					}
				} catch (Exception e) {}
				break;
			case "User_Custom_Field_Value":
				String fieldId = se.getParameter();
				try {
					CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
					String customFieldType = customField.getCustomFieldType().getKey();
					Object cfValue = issue.getCustomFieldValue(customField);
					// A multi-user picker stores a List; any other field type is cast to a single
					// user. A value of another type, or a null list, throws inside the try and
					// adds nobody.
					if(customFieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker")) {
						List<ApplicationUser> cfUsers = (List<ApplicationUser>) cfValue;
						for (ApplicationUser ucuser : cfUsers) {
							if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,ucuser)){
								notificationUsers.add(ucuser);
							}
						}
					}else {
						ApplicationUser cfUser = (ApplicationUser)cfValue;
						if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,cfUser)){
							notificationUsers.add(cfUser);
						}
					}
				} catch (Exception e) {}
				break;
			case "Group_Custom_Field_Value":
				String groupCfId = se.getParameter();
				try {
					CustomField customField = customFieldManager.getCustomFieldObject(groupCfId);
					String customFieldType = customField.getCustomFieldType().getKey();
					Object cfValue =  issue.getCustomFieldValue(customField);
					// A multi-group picker yields a List of groups and any other field type a
					// single Group; each group is expanded to its members through GroupManager
					// before the browse check.
					if(customFieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker")) {
						List<Group> groups = (List<Group>)cfValue;
						for (Group g : groups) {
							Collection<ApplicationUser> groupUsers = groupManager.getUsersInGroup(g.getName());
							for (ApplicationUser cguser : groupUsers) {
								if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,cguser)){
									notificationUsers.add(cguser);
								}
							}
						}
					}else {
						Group group = (Group) cfValue;
						Collection<ApplicationUser> groupUsers = groupManager.getUsersInGroup(group.getName());
						for (ApplicationUser guser : groupUsers) {
							if(HasProjectPermission(issue,ProjectPermissions.BROWSE_PROJECTS,guser)){
								notificationUsers.add(guser);
							}
						}
					}
				} catch (Exception e) {}
				break;
			}
		}
		// Clears a null entry left by a lookup that returned no user but still passed the
		// permission check or had none.
		notificationUsers.remove(null);
		log.debug("notificationUsers.size():"+ notificationUsers);
		return notificationUsers;
	}

	@Override
	public String getAccessToken(IMAgent imAgent) {
		log.debug("getAccessToken() has been called. ");
		String access_token = "";
		Date today = new Date();
		// Captured before the HTTP call, so the stored expiry is counted from the start of the
		// call, not from when the response arrives.
		Calendar calendar = Calendar.getInstance();
		Integer corpid_length = 0;
		Integer corpsecret_length = 0;
		try {
			// check if access token is exist and within valid period
			log.debug("tried to get access_token from ao");
			access_token = imAgent.getAccessToken();
			Date expires = imAgent.getAccessTokenExpires();
			if(today.before(expires)) {
				log.debug("access token is valid");
				return access_token;
			}
		} catch (Exception e) {
			log.error("Failed to validate access token, len(corpid)={}, len(corpsecret)={}",
					corpid_length,corpsecret_length);
		}
		log.debug("access token expired, try to request an new one");
		RestService restService = new RestService();
		try {
			String corpid = imAgent.getCorpid();
			String corpsecret = imAgent.getSecret();
			String imtype = imAgent.getType();
			Integer expires_in = 0;
			switch (imtype) {
			case "wechat":
				// This type sends the id and secret as query parameters on a GET; the other two
				// send them in a POST body.
				String wechatAccessTokenUrl = imAgent.getUrl()+ "/cgi-bin/gettoken?corpid=" + corpid + "&corpsecret=" + corpsecret;
				JsonObject response = restService.getRequest(wechatAccessTokenUrl, null);
				access_token = response.get("access_token").getAsString();
				expires_in = response.get("expires_in").getAsInt();
				break;
			case "dingtalk":
				String dingtalkAccesstokenUrl = imAgent.getUrl()+"/v1.0/oauth2/accessToken";
				JsonObject dingtalkdata = new JsonObject();
				dingtalkdata.addProperty("appKey", corpid);
				dingtalkdata.addProperty("appSecret",corpsecret);
				// The dingtalk response names its fields accessToken and expireIn, while the other
				// two types use different keys, so each case reads its own field names.
				response = restService.postRequest(dingtalkAccesstokenUrl,null,dingtalkdata.toString());
				access_token = response.get("accessToken").getAsString();
				expires_in = response.get("expireIn").getAsInt();
				break;
			case "feishu":
				String feishuAccesstokenUrl = imAgent.getUrl()+"/open-apis/auth/v3/tenant_access_token/internal";
				String data = "{\"app_id\":\""+corpid+"\",\"app_secret\":\""+corpsecret+"\"}";
				response = restService.postRequest(feishuAccesstokenUrl,null,data);
				access_token = response.get("tenant_access_token").getAsString();
				expires_in = response.get("expire").getAsInt();
				break;
			}

			// Stores an expiry 200 seconds earlier than the IM reports, so a token is refreshed
			// before the server rejects it; with expires_in = 7200 the saved expiry is 7000
			// seconds after the call began. For a type outside the three cases, expires_in stays 0
			// and the old token is saved with an expiry 200 seconds in the past.
			calendar.add(Calendar.SECOND, expires_in - 200);
			Date access_token_expired_date = calendar.getTime();
			log.debug("update access_token and expired date");
			imAgent.setAccessToken(access_token);
			imAgent.setAccessTokenExpires(access_token_expired_date);
			// Persisting to the agent row lets later calls, including ones on other threads, reuse
			// the token instead of requesting a new one.
			imAgent.save();
		} catch (Exception  e) {
			log.error("Failed to request access token, len(corpid)={}, len(corpsecret)={}",corpid_length,corpsecret_length);
			log.error(e.getMessage());
			e.printStackTrace();
		}
		return access_token;
	}


	/**
	 * Logs a browse-style permission check and returns the PermissionManager result for the given
	 * user on the issue. The permission is evaluated twice, once for the debug line and once for
	 * the return value. The logging guards against a null user, so callers may pass one.
	 */
	private Boolean HasProjectPermission(Issue issue,ProjectPermissionKey projectPermissionKey,ApplicationUser user) {
		log.debug("CHECK IF " + (user == null ? null : user.getName())+" HAS PERMISSION " + projectPermissionKey+" FOR ISSUE "+ issue.getKey());
		log.debug("RESULT: " + permissionManager.hasPermission(projectPermissionKey, issue, user));
		return permissionManager.hasPermission(projectPermissionKey, issue, user);
	}


	@Override
	public void saveErrorLogs(final String type, final String error) {
		log.debug("saveErrorLogs({},{}) HAS BEEN CALLED",type,error);
		Calendar calendar = Calendar.getInstance();
		// Moves the calendar back seven days, so the cutoff is this moment one week ago and rows
		// at or before it are deleted.
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		try {
			ao.deleteWithSQL(IMLog.class, "DATE <= ?",calendar.getTime());
		} catch (Exception e) {}
		try {
			final Date date = new Date();
			ao.executeInTransaction(new TransactionCallback<IMLog>() {
				@Override
				public IMLog doInTransaction() {
					// The row is created with no initial column values and then filled and saved
					// inside the same transaction callback.
					IMLog imLog = ao.create(IMLog.class, new DBParam[0]);
					imLog.setType(type);
					imLog.setDate(date);
					imLog.setError(error);
					imLog.save();
					return imLog;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public JsonObject validateIMSetting(String type, String url, String corpid, String secret , String appid) {
		log.debug("validateIMSetting HAS BEEN CALLED");
		RestService restService =new RestService();
		JsonObject validation = new JsonObject();
		Integer status = 500;
		String message = "Cannot connect to IM";
		log.debug("type: "+type);
		switch (type) {
		case "wechat":
			String wechatAccessTokenUrl = url + "/cgi-bin/gettoken?corpid=" + corpid + "&corpsecret=" + secret;
			log.debug("wechatAccessTokenUrl: "+url + "/cgi-bin/gettoken?corpid=" + corpid);
			JsonObject res = restService.getRequest(wechatAccessTokenUrl, null);
			String wechatAccessToken = "";

			// If response is successful
			try {
				wechatAccessToken = res.get("access_token").getAsString();
			} catch (Exception e) {
				log.error("FAILED TO GET ACCESS_TOKEN");
				log.error(e.getMessage());
				// return 500 message
				validation.addProperty("status",500);
				validation.addProperty("message",i18n.getText("com.renradex.jira.plugins.im.validation.failed"));
				return validation;
			}

			if (wechatAccessToken != "") {
				// The second call checks that the agent id given as appid exists for the token;
				// errcode 0 is the only success value.
				String getWechatAgentUrl = url + "/cgi-bin/agent/get?access_token=" + wechatAccessToken + "&agentid=" + appid;
				JsonObject response = restService.getRequest(getWechatAgentUrl, null);
				try {
					Integer wechatErrcode = response.get("errcode").getAsInt();
					String wechatErrmsg = response.get("errmsg").getAsString() ;
					if(wechatErrcode == 0) {
						status = 200;
						message = i18n.getText("com.renradex.jira.plugins.im.agent.connection.successful");
					}else {
						status = 500;
						message = wechatErrmsg;
					}
				} catch (Exception e) {
					log.error("FAILED TO VALIDATE WECHAT SETTING");
					log.error(e.getMessage());
					status = 500; message = e.getMessage();
				}
			}else {
				//  Wechat failed to get token
				message = res.get("errmsg").getAsString();
				validation.addProperty("status",status);
				validation.addProperty("message",message);
				return validation;
			}
			break;
		case "dingtalk":
			log.debug("get access token");
			String dingtalkAccesstokenUrl = url+"/v1.0/oauth2/accessToken";
			JsonObject dingtalkdata = new JsonObject();
			dingtalkdata.addProperty("appKey", corpid);
			dingtalkdata.addProperty("appSecret",secret);
			log.debug("dingtalk appKey:"+corpid);
			// Unlike the wechat branch, a failed token read is only logged here, and the
			// empty-token branch below reports it.
			JsonObject response = restService.postRequest(dingtalkAccesstokenUrl,null,dingtalkdata.toString());
			log.debug("dingtalk validation response: "+response);
			String dingtalk_token = "";
			try {
				dingtalk_token = response.get("accessToken").getAsString();
				log.debug("dingtalk token is retrieved");
			} catch (Exception e) {
				log.error("FAILED GET TOKEN FROM DINGTALK");
				log.error(e.getMessage());
			}
			if(dingtalk_token != "") {
				// Checks the agent's visible scopes with the token; the URL is the given base url,
				// so no api-to-oapi rewrite is applied here.
				String checkAgentUrl = url+"/microapp/visible_scopes?access_token="+dingtalk_token;
				JsonObject dingtalkAgent = new JsonObject();
				dingtalkAgent.addProperty("agentId",appid);
				response = restService.postRequest(checkAgentUrl,null,dingtalkAgent.toString());
				log.debug("dingtalk agent check response: "+response);
				try {
					Integer dingtalkErrcode = response.get("errcode").getAsInt();
					String dingtalkErrmsg = response.get("errmsg").getAsString() ;
					log.debug("dingtalk errcode: "+dingtalkErrcode);
					// status already starts at 500, so a nonzero errcode changes only the message.
					if(dingtalkErrcode == 0) {
						status = 200;
						message = i18n.getText("com.renradex.jira.plugins.im.agent.connection.successful");
					}else {
						message = dingtalkErrmsg;
					}
					log.debug("dingtalk agent check result: "+message);
				} catch (Exception e) {
					log.error("FAILED TO VALIDATE DINGTALK SETTING");
					log.error(e.getMessage());
					status = 500; message = e.getMessage();
				}
			}else {
				// Uses the IM's message field when the token response carries one; otherwise the
				// default connection-failure text is kept.
				if (response.has("message")) message = response.get("message").getAsString() ;
				validation.addProperty("status",500);
				validation.addProperty("message",message);
				log.debug("dingtalk token is empty");
				return validation;
			}
			break;
		case "feishu":
			// Only the token request is made for this type, so a code of 0 counts as success and
			// appid is not checked.
			String feishuAccesstokenUrl = url+"/open-apis/auth/v3/tenant_access_token/internal";
			String data = "{\"app_id\":\""+corpid+"\",\"app_secret\":\""+secret+"\"}";
			response = restService.postRequest(feishuAccesstokenUrl,null,data);
			try {
				Integer feishuErrcode = response.get("code").getAsInt();
				String feishuErrMsg = response.get("msg").getAsString();
				if(feishuErrcode == 0) {
					status = 200;
					message = i18n.getText("com.renradex.jira.plugins.im.agent.connection.successful");
				}else {
					message = feishuErrMsg;
				}
			} catch (Exception e) {
				log.error("FAILED TO VALIDATE FEISHU SETTING");
				log.error(e.getMessage());
				status = 500; message = e.getMessage();
			}
			break;
		}
		validation.addProperty("status",status);
		validation.addProperty("message",message);
		log.debug("IM VALIDATION RESULT: "+message);
		return validation;
	}


	@Override
	public String dingtalkOAPIUrl(String url) {
		return url.replace("https://api.","https://oapi.");
	}

	@Override
	public String getFieldsName(String field, Integer maxFieldLength) {
		Integer fieldLength = lenb(field);
		if (fieldLength >= maxFieldLength) {
			return field;
		} else {
			for (int l = fieldLength; l<maxFieldLength; l=l+2) {
				field= field+"\u3000";
			}
		}
		return field;
	}

	/**
	 * Counts display width with 1 for a character that encodes to one byte and 2 for any longer
	 * one, using the platform default charset. Under UTF-8 every non-ASCII character, including a
	 * two-character label in CJK script, counts 2 each, giving 4. Each half of a surrogate pair is
	 * measured on its own.
	 */
	private Integer lenb(String s) {
		int retval = 0;
		for (int i = 0; i < s.length(); i++) {
			retval += String.valueOf(s.charAt(i)).getBytes().length>1?2:1;
		}
		return retval;
	}


	@Override
	public String getImType() {
		IMAgent[] imAgents = ao.find(IMAgent.class);
		if(imAgents.length == 0) {return"";}
		return imAgents[0].getType();
	}

	@Override
	public String IssueValueMap(String imType,String template,Object event) {
		Locale defaultLocale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
		IssueChangeLogHelper issueChangeLogHelper = new IssueChangeLogHelper(i18n,this);
		Issue issue = null;
		Map<String,String> valuesMap = new HashMap<String,String>();
		String comment = "";
		Map<String, String> changelog = new HashMap<>();
		String worklogComment = "";

		Class<?> clazz = event.getClass();
		switch(clazz.getName()) {
		case "com.atlassian.jira.event.issue.MentionIssueCommentEvent":
			MentionIssueCommentEvent mentionIssueCommentEvent = (MentionIssueCommentEvent)  event;
			issue = mentionIssueCommentEvent.getIssue();
			comment = mentionIssueCommentEvent.getMentionText();
			String title = i18n.getText("com.renradex.jira.plugins.im.mentioned.message",mentionIssueCommentEvent.getFromUser().getDisplayName(),issue.getKey());
			valuesMap.put("event.name", title);
			valuesMap.put("event.author", mentionIssueCommentEvent.getFromUser().getDisplayName());
			// The comment mention uses the comment's creation time, while the issue mention below
			// uses the time of this call.
			valuesMap.put("event.time", sdf.format(mentionIssueCommentEvent.getComment().getCreated()));
			valuesMap.put("issuetype", issue.getIssueType().getName());
			valuesMap.put("status",  issue.getStatus().getName());
			valuesMap.put("assignee", issue.getAssignee() == null ? i18n.getText("com.renradex.issue.field.unassigned") : issue.getAssigneeUser().getDisplayName());
			valuesMap.put("priority", issue.getPriority().getName());
			break;

		case "com.atlassian.jira.event.issue.MentionIssueEvent":
			MentionIssueEvent mentionIssueEvent = (MentionIssueEvent)  event;
			issue = mentionIssueEvent.getIssue();
			comment = mentionIssueEvent.getMentionText();
			title = i18n.getText("com.renradex.jira.plugins.im.mentioned.message",mentionIssueEvent.getFromUser().getDisplayName(),issue.getKey());
			valuesMap.put("event.name", title);
			valuesMap.put("event.author", mentionIssueEvent.getFromUser().getDisplayName());
			valuesMap.put("event.time", sdf.format(new Date()));
			valuesMap.put("issuetype", issue.getIssueType().getName());
			valuesMap.put("status",  issue.getStatus().getName());
			valuesMap.put("assignee", issue.getAssignee() == null ? i18n.getText("com.renradex.issue.field.unassigned") : issue.getAssigneeUser().getDisplayName());
			valuesMap.put("priority", issue.getPriority().getName());
			break;

		case "com.atlassian.jira.event.issue.IssueEvent":
			IssueEvent issueEvent = (IssueEvent) event;
			EventTypeManager eventTypeManager = ComponentAccessor.getEventTypeManager();
			EventType eventType = eventTypeManager.getEventType(issueEvent.getEventTypeId());
			Long eventTypeId = issueEvent.getEventTypeId();
			// Title rules: the generic event id gets the status-changed text in the user's locale,
			// and system event types translate their name key. Custom event types keep the raw
			// name key. A non-empty resolution history then overrides all of these with the
			// issue-closed title.
			title = eventType.getNameKey();
			if (eventTypeId.equals(EventType.ISSUE_GENERICEVENT_ID)) {
				title = i18n.getText(defaultLocale,"com.renradex.issue.status.was.changed");
			}else if(eventType.isSystemEventType()) {
				title = i18n.getText(title);
			}
			String resolutionValue = issueChangeLogHelper.getMainFieldsHistory(issueEvent, "resolution");
			if (resolutionValue != "") {
				title = i18n.getText("com.renradex.jira.plugins.im.event.issue.closed.name");
			}
			issue = issueEvent.getIssue();
			comment = issueEvent.getComment() == null ? "" : issueEvent.getComment().getBody();
			changelog = issueChangeLogHelper.getHistoryById(issueEvent);
			worklogComment = issueEvent.getWorklog() == null ? "" : issueEvent.getWorklog().getComment();
			if (worklogComment != null) {
				// "%.50s" keeps at most the first 50 characters; a 120-character worklog comment
				// becomes its first 50. The null check avoids formatting a missing worklog
				// comment.
				worklogComment = String.format("%.50s", worklogComment);
			}
			comment = String.format("%.50s", comment);
			valuesMap.put("event.name", title);
			valuesMap.put("event.author", issueEvent.getUser().getDisplayName());
			valuesMap.put("event.time", sdf.format(issueEvent.getTime()));
			valuesMap.put("issuetype", issueChangeLogHelper.getMainFieldsHistory(issueEvent, "issuetype"));
			valuesMap.put("status", issueChangeLogHelper.getMainFieldsHistory(issueEvent, "status"));
			valuesMap.put("assignee", issueChangeLogHelper.getMainFieldsHistory(issueEvent, "assignee"));
			valuesMap.put("priority", issueChangeLogHelper.getMainFieldsHistory(issueEvent, "priority"));
			valuesMap.put("worklog", issueChangeLogHelper.getMainFieldsHistory(issueEvent, "worklog"));

			break;
		}
		if(issue == null) {return "";}

		// The description is cut to 50 characters in the same way; a null description becomes "".
		String description = (issue.getDescription() == null? "" : String.format("%.50s",issue.getDescription()));
		// Line breaks are adapted per IM: "feishu" turns them into literal \n sequences,
		// "dingtalk" collapses each double CRLF into one LF, and "wechat" keeps the text as it is.
		switch (imType) {
		case "feishu":
			try {
				description = Feishu_replaceReturnFromString(description);
				comment = Feishu_replaceReturnFromString(comment);
				worklogComment = Feishu_replaceReturnFromString(worklogComment);
			} catch (Exception e) { }
			break;
		case "dingtalk":
			try {
				description = StringUtils.replace(description, "\r\n\r\n","\n");
				comment = StringUtils.replace(comment,"\r\n\r\n", "\n");
				worklogComment = StringUtils.replace(worklogComment, "\r\n\r\n", "\n");
			} catch (Exception e) { }
			break;
		case "wechat":
			break;
		}
		// These keys are filled for every event kind, after the event-specific ones; an issue key
		// such as ABC-1 gives issueurl baseUrl + "/browse/ABC-1".
		valuesMap.put("baseUrl", baseUrl);
		valuesMap.put("project", issue.getProjectObject().getName());
		valuesMap.put("issueurl", baseUrl+"/browse/"+issue.getKey());
		valuesMap.put("issuekey", issue.getKey());
		valuesMap.put("summary", issue.getSummary());
		valuesMap.put("description", description);
		valuesMap.put("resolution", (issue.getResolution() == null ? i18n.getText(defaultLocale,"common.resolution.unresolved") : issue.getResolution().getName()));
		valuesMap.put("reporter", (issue.getReporter()==null ? "" : issue.getReporter().getDisplayName()));
		valuesMap.put("duedate", (issue.getDueDate()==null ? "" : sdf.format(issue.getDueDate())));
		valuesMap.put("created", sdf.format(issue.getCreated()));
		valuesMap.put("updated", sdf.format(issue.getUpdated()));
		valuesMap.put("resolved", (issue.getResolutionDate()==null ? "" : sdf.format(issue.getResolutionDate())));
		// Version lists are rendered with the collection's toString form rather than being joined
		// by hand.
		valuesMap.put("fix_versions", (issue.getFixVersions()==null ? "" : issue.getFixVersions().toString()));
		valuesMap.put("affected_versions", (issue.getAffectedVersions()==null ? "" : issue.getAffectedVersions().toString()));
		valuesMap.put("comment", comment);
		valuesMap.put("worklogComment", worklogComment);

		// With default settings StringSubstitutor replaces ${key} markers, e.g. ${issuekey}, and
		// leaves markers for unknown keys unchanged.
		StringSubstitutor stringSubstitutor = new StringSubstitutor(valuesMap);
		return stringSubstitutor.replace(template);

	}



	@Override
	public String IssueFieldMap(String template,Integer fieldWidth) {
		Locale defaultLocale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
		Map<String,String> valuesMap = new HashMap<String,String>();
		valuesMap.put("PROJECT", getFieldsName(i18n.getText(defaultLocale,"issue.field.project"),fieldWidth));
		valuesMap.put("ISSUETYPE", getFieldsName(i18n.getText(defaultLocale,"issue.field.issuetype"),fieldWidth));
		valuesMap.put("ISSUEKEY", getFieldsName(i18n.getText(defaultLocale,"issue.field.issuekey"),fieldWidth));
		valuesMap.put("SUMMARY", getFieldsName(i18n.getText(defaultLocale,"issue.field.summary"),fieldWidth));
		valuesMap.put("DESCRIPTION",getFieldsName(i18n.getText(defaultLocale,"issue.field.description"),fieldWidth));
		valuesMap.put("STATUS", getFieldsName(i18n.getText(defaultLocale,"issue.field.status"),fieldWidth));
		valuesMap.put("WORKLOG",getFieldsName(i18n.getText(defaultLocale,"issue.field.worklog"),fieldWidth));
		valuesMap.put("ASSIGNEE", getFieldsName(i18n.getText(defaultLocale,"issue.field.assignee"),fieldWidth));
		valuesMap.put("REPORTER",getFieldsName(i18n.getText(defaultLocale,"issue.field.reporter"),fieldWidth));
		valuesMap.put("PRIORITY",getFieldsName(i18n.getText(defaultLocale,"issue.field.priority"),fieldWidth));
		valuesMap.put("DUEDATE",getFieldsName(i18n.getText(defaultLocale,"issue.field.duedate"),fieldWidth));
		valuesMap.put("CREATED",getFieldsName(i18n.getText(defaultLocale,"issue.field.created"),fieldWidth));
		valuesMap.put("UPDATED",getFieldsName(i18n.getText(defaultLocale,"issue.field.updated"),fieldWidth));
		valuesMap.put("RESOLVED",getFieldsName(i18n.getText(defaultLocale,"issue.field.resolution.date"),fieldWidth));
		valuesMap.put("RESOLUTION",getFieldsName(i18n.getText(defaultLocale,"issue.field.resolution"),fieldWidth));
		valuesMap.put("FIX_VERSIONS",getFieldsName(i18n.getText(defaultLocale,"issue.field.fixversions"),fieldWidth));
		valuesMap.put("AFFECTED_VERSIONS",getFieldsName(i18n.getText(defaultLocale,"issue.field.affectsversions"),fieldWidth));
		valuesMap.put("CHANGELOG",getFieldsName(i18n.getText(defaultLocale,"common.concepts.changelog"),fieldWidth));
		StringSubstitutor stringSubstitutor = new StringSubstitutor(valuesMap);
		String result = stringSubstitutor.replace(template);
		log.debug("got template message");
		return result;
	}


	@Override
	public String Feishu_replaceReturnFromString(String message) {
		String result = message ;
		result = StringUtils.remove(message, "\r");
		result = StringUtils.replace(result, "\n", "\\n");
		return result ;

	}


	@Override
	public List<CustomField> getSingleLineTextFields() {
		ArrayList<CustomField> result = new ArrayList<CustomField>();
		List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
		for(CustomField cf: customFields) {
			if(cf.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield")) {
				result.add(cf);
			}
		}
		return result;
	}


	@Override
	public List<Issue> getSearchResult(ApplicationUser user, String jql) {
		List<Issue> searchResults = new ArrayList<Issue>();
		try {
			SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
			searchResults = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter()).getResults();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return searchResults;
	}

	@Override
	public ApplicationUser getUserByName(String username) {
		return userManager.getUserByName(username);
	}

	@Override
	public JSONArray getUsers(String search, int limit, String status, Boolean adminOnly) {
		log.debug("getUsers has been called");
		JSONArray usersJsonArray = new JSONArray();
		String username = search;
		if (StringUtils.equalsIgnoreCase(search, "*")) {
			username = "";
		}
		Collection<Boolean> actives = new ArrayList<>();
		switch (status) {
		case "all":
			actives.add(true);  // Active
			actives.add(false); // inactive
			break;
		case "enabled":
			actives.add(true);
			break;
		case "disabled":
			actives.add(false);
			break;
		default:
			actives.add(true);
			actives.add(false);
			break;
		}
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(
						Combine.allOf(
								Combine.anyOf(
										Restriction.on(UserTermKeys.USERNAME).containing(username),
										Restriction.on(UserTermKeys.EMAIL).containing(username),
										Restriction.on(UserTermKeys.DISPLAY_NAME).containing(username)))
				).returningAtMost(100);
		Iterable<User> users = crowdService.search(query);
		Iterator iterator = users.iterator();
		while(iterator.hasNext() && usersJsonArray.length()<limit) {
			User userObject = (User)iterator.next();
			ApplicationUser appUser = userManager.getUserByName(userObject.getName());
			log.debug("user from Jira  = " + userObject.getName());
			if(adminOnly) {
				assert appUser != null;
				if(isAdministrator(appUser) && appUser.isActive() ) { // Check if a user is admin and must be active
					usersJsonArray.put(userObject);
				}
			}else {
				Set<Group> applicationRoles = getApplicationRoles();
				// A null group set keeps nobody, so in the non-admin path the result is then
				// empty.
				if (applicationRoles != null) {
					if(userInGroups(userObject.getName(),applicationRoles)) {
						usersJsonArray.put(userObject);
					}
				}
			}
		}
		return usersJsonArray;
	}

	@Override
	public JSONObject jiraUserForSelect(JSONArray users) {
		log.debug("excludeUsersForSelect({}) has been called", users);
		JSONObject data = new JSONObject();
		JSONArray resultArray = new JSONArray();
		try {
			for(int u=0;u<users.length();u++) {
				User user = (User)users.get(u);
				Map<String,Object> userResultsMap = new HashMap<String, Object>();
				userResultsMap.put("id",user.getName());
				userResultsMap.put("text",user.getDisplayName()+" ("+user.getName()+")");
				resultArray.put(userResultsMap);
			}
			data.put("results", resultArray);
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Returns true at the first group whose membership Crowd confirms for the username; an empty
	 * set gives false.
	 */
	public Boolean userInGroups(String username,Set<Group> groups) {
		log.debug("userInGroups({},Set {}) has been called", username,StringUtils.join(groups,","));
		for(Group group : groups) {
			if(crowdService.isUserMemberOfGroup(username,group.getName())) {
				log.debug("crowdService.isUserMemberOfGroup({},{}) = true", username,group.getName());
				return true;
			}
		}
		log.debug("userInGroups({},{}) = false", username,StringUtils.join(groups,","));
		return false;
	}

	/**
	 * True when the user holds either global ADMINISTER or SYSTEM_ADMIN.
	 */
	public Boolean isAdministrator(ApplicationUser user){
		log.debug("isAdmin({}) has been called", user.getName());
		Boolean adminPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER,user);
		Boolean sysadminPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN,user);
		log.debug("(adminPermission || sysadminPermission )= {}",(adminPermission || sysadminPermission ));
		return (adminPermission || sysadminPermission );
	}

	/**
	 * Returns the groups granting licensed application roles; the debug line asks the manager once
	 * more just to log the count.
	 */
	public Set<Group> getApplicationRoles() {
		log.debug("getApplicationRoles() has been called");
		log.debug("applicationRoleManager.getGroupsForLicensedRoles().size() = {}", applicationRoleManager.getGroupsForLicensedRoles().size());
		return applicationRoleManager.getGroupsForLicensedRoles();
	}

	@Override
	public boolean isApprovalActive() {
		boolean active = false;
		try {
			IMAgent imAgent = ao.find(IMAgent.class)[0];
			if(imAgent.getType().equals("feishu") || imAgent.getType().equals("wechat")) {
				active = true;
			}
		} catch (Exception e) {}
		return active;
	}

	@Override
	public CustomField getInstanceField() {
		CustomField instanceField = null;
		try {
			ApprovalSettings approval = ao.find(ApprovalSettings.class)[0];
			String field = approval.getInstanceField();
			instanceField = customFieldManager.getCustomFieldObject(field);
		} catch (Exception e) {}
		return instanceField;
	}

	@Override
	public ApplicationUser getJiraTriggerUser() {
		ApplicationUser user = null;
		try {
			ApprovalSettings approvalSettings = ao.find(ApprovalSettings.class)[0];
			user = getUserByName(approvalSettings.getDefaultJiraUser());
		} catch (Exception e) {}
		return user;
	}

	@Override
	public String approvalTemplateSubstitutor(String template, Issue issue) {
		Map<String,String> valuesMap = new HashMap<String,String>();
		valuesMap.put("issue.key",issue.getKey());
		valuesMap.put("issue.summary", issue.getSummary());
		valuesMap.put("issue.description", (issue.getDescription() != null && !issue.getDescription().equals("")) ? issue.getDescription() : " ");
		List<CustomField> allIssueCustomFields = customFieldManager.getCustomFieldObjects(issue);
		for(CustomField cf: allIssueCustomFields) {
			Object value = cf.getValue(issue);
			valuesMap.put(("issue."+cf.getId()), normalizeValue(value));
		}
		StringSubstitutor stringSubstitutor = new StringSubstitutor(valuesMap);
		return stringSubstitutor.replace(template);
	}

	private String normalizeValue(Object value) {
		// Renders a custom-field value as text. Null or "" become " ", users their display name,
		// options their value, and lists each item recursively joined by ", ". A multi-select
		// holding Red and Blue gives "Red, Blue". Anything else uses toString with line breaks
		// escaped by Feishu_replaceReturnFromString.
		if(value == null || value.equals("")) { return " ";}

		if(value instanceof ApplicationUser) {
			return ((ApplicationUser) value).getDisplayName();
		}

		if(value instanceof Option) {
			return ((Option)value).getValue();
		}

		if(value instanceof List<?>) {
			List<?> list = (List<?>) value;
			List<String> stringValues = new ArrayList<String>();
			for(Object item: list) {
				stringValues.add(normalizeValue(item));
			}
			return String.join(", ", stringValues);

		}

		value = Feishu_replaceReturnFromString(value.toString());
		return value.toString();
	}

	@Override
	public List<Project> queryProjects(String keyword) {
        String kwLower = keyword.toLowerCase();
        return projectManager.getProjectObjects().stream()
                .filter(p -> p.getKey().toLowerCase().contains(kwLower) ||
                        p.getName().toLowerCase().contains(kwLower))
                .collect(Collectors.toList());
    }
}
