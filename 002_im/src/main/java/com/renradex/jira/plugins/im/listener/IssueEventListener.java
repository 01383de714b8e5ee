/*
 * Forwards Jira issue events and mention events as messages to each enabled IM agent, addressed to
 * the users who should hear of them. Spring registers the bean with the event publisher after
 * construction and unregisters it on destroy. Each handler checks the license on the publishing
 * thread, then hands the work to a NotificationExecutor. That task loads the enabled agents from
 * Active Objects and calls sendMessage once per agent. sendMessage applies the agent's project
 * filter, collects recipients (dropping the acting user unless they opted in to their own changes)
 * and maps them to IM user ids. It then builds the text from the default template and sends it
 * through the service matching the agent type.
 */
package com.renradex.jira.plugins.im.listener;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.MentionIssueCommentEvent;
import com.atlassian.jira.event.issue.MentionIssueEvent;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.DefaultNotificationTemplate;
import com.renradex.jira.plugins.im.IMErrorLog;
import com.renradex.jira.plugins.im.NotificationExecutor;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.ao.IMProject;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.api.IMUsersMappingService;
import com.renradex.jira.plugins.im.dingtalk.DingtalkService;
import com.renradex.jira.plugins.im.feishu.FeishuService;
import com.renradex.jira.plugins.im.servlet.ConfigServlet;
import com.renradex.jira.plugins.im.wechat.WechatService;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssueEventListener implements InitializingBean, DisposableBean
{
  private static final Logger log = LoggerFactory.getLogger(IssueEventListener.class);
  private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

  @JiraImport
  private final EventPublisher eventPublisher;

  @ComponentImport
  EventTypeManager eventTypeManager;

  @ComponentImport
  ActiveObjects ao;

  @ComponentImport
  RenradexLicenseService renradexLicenseService;

  @ComponentImport
  com.atlassian.sal.api.message.I18nResolver i18n;

  @ComponentImport
  SearchService searchService;

  @ComponentImport
  SearchRequestService searchRequestService;

  @ComponentImport
  UserPropertyManager userPropertyManager;

  IMNotificationService imNotificationService;

  IMUsersMappingService imUsersMapping;

  WechatService wechatService;

  DingtalkService dingtalkService;

  FeishuService feishuService;

  @Autowired
  public IssueEventListener(EventPublisher eventPublisher,
      ActiveObjects ao,
      EventTypeManager eventTypeManager,
      RenradexLicenseService renradexLicenseService,
      I18nResolver i18n, SearchService searchService, SearchRequestService searchRequestService,
      IMNotificationService imNotificationService,
      IMUsersMappingService imUsersMapping,
      UserPropertyManager userPropertyManager, WechatService wechatService, DingtalkService dingtalkService, FeishuService feishuService) {
    this.eventPublisher = eventPublisher;
    this.ao = ao;
    this.eventTypeManager = eventTypeManager;
    this.renradexLicenseService = renradexLicenseService;
    this.i18n = i18n;
    this.searchService = searchService;
    this.searchRequestService = searchRequestService;
    this.imNotificationService = imNotificationService;
    this.imUsersMapping = imUsersMapping;
    this.userPropertyManager = userPropertyManager;
    this.wechatService = wechatService;
    this.dingtalkService = dingtalkService;
    this.feishuService = feishuService;
  }

  /**
   * Called when the plugin has been enabled.
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    log.info("Enabling plugin");
    // Registration makes the @EventListener methods below receive events; without it neither
    // handler is ever called.
    eventPublisher.register(this);
  }

  /**
   * Called when the plugin is being disabled or removed.
   */
  @Override
  public void destroy() throws Exception {
    log.info("Disabling plugin");
    eventPublisher.unregister(this);
  }

  /**
   * Receives any MentionIssueEvent sent by JIRA.
   *
   * @param mentionIssueEvent the MentionIssueEvent that was broadcast
   */
  @EventListener
  public void onMentionIssueEvent(MentionIssueEvent mentionIssueEvent) {
    log.debug("user mentioned event is triggered.");
    Map<String, String> licenseError = renradexLicenseService
        .licenseError(ConfigServlet.PLUGIN_KEY);
    // With a license error the event is dropped with only a debug line, and no work is queued.
    if (licenseError!=null) {
      log.debug("Invalid license of IM notification plugin.");
      return;
    }
    // The lookup of agents and the sending run inside the executor, off the thread that published
    // the event, so IM calls do not hold up that thread.
    NotificationExecutor executor = new NotificationExecutor(4, 200);
    log.debug("IM [HTTP] Thread = " + Thread.currentThread().getName());
    executor.submit(() -> {
      try {
        // Only agents whose ENABLED column is true are loaded, and each gets its own sendMessage
        // call, so one event can yield several messages; an exception from one agent stops the
        // remaining agents for this event and is only logged.
        for (IMAgent imAgent : ao.find(IMAgent.class, Query.select().where("ENABLED = ?", true))) {
          sendMessage(imAgent, mentionIssueEvent);
        }
      } catch (Exception e) {
        log.error("Failed to send feishu message for issue ", e);
      }
    });
  }


  /**
   * Receives any generic IssueEvent sent by JIRA.
   *
   * @param issueEvent the IssueEvent that was broadcast
   */
  @EventListener
  public void onIssueEvent(IssueEvent issueEvent) {
    log.debug("Listener [HTTP] Thread = " + Thread.currentThread().getName());
    Map<String, String> licenseError = renradexLicenseService
        .licenseError(ConfigServlet.PLUGIN_KEY);
    if (licenseError!=null) {
      log.debug("Invalid license of IM notification plugin.");
      return;
    }

    NotificationExecutor executor = new NotificationExecutor(4, 200);
    log.debug("IM [HTTP] Thread = " + Thread.currentThread().getName());
    executor.submit(() -> {
      try {
        // The event type is resolved here only for the log line; sendMessage resolves it again for
        // its own use.
        Long eventTypeId = issueEvent.getEventTypeId();
        log.debug("trigger issue event " + eventTypeManager.getEventType(eventTypeId).getName());
        for (IMAgent imAgent : ao.find(IMAgent.class, Query.select().where("ENABLED = ?", true))) {
          sendMessage(imAgent, issueEvent);
        }
      } catch (Exception e) {
        log.error("Failed to send feishu message for issue ", e);
      }
    });
  }

  /**
   * Builds and sends one message for one agent. Any early return, caused by the project filter or
   * by having no recipients, means nothing is sent for this agent. The locals start empty because
   * each case fills in only the values its event provides.
   */
  private void sendMessage(IMAgent imAgent, Object event) {
    log.debug(String.format("prepare to send message"));
    DefaultNotificationTemplate defaultNotificationTemplate = new DefaultNotificationTemplate(
        imNotificationService, wechatService, dingtalkService, feishuService);
    Set<ApplicationUser> notificationuser = new HashSet<>();
    String issueKey = "";
    String message = "";
    String eventName = "";
    IMErrorLog logs = new IMErrorLog();
    Long projectId=0L;
    Set<ApplicationUser> jiraNotificationUsers = new HashSet<>();
    String toUser = "";
    String sendType = imAgent.getType();
    ApplicationUser eventUser = null;
    // dispatch on the exact event class name
    switch (event.getClass().getName()) {

      case "com.atlassian.jira.event.issue.MentionIssueCommentEvent":
      {
        MentionIssueCommentEvent mentionIssueCommentEvent = (MentionIssueCommentEvent) event;
        eventUser = mentionIssueCommentEvent.getFromUser();
        projectId=mentionIssueCommentEvent.getIssue().getProjectId();
        // Project filtering comes before recipient lookup, so an agent restricted to other
        // projects costs no user-mapping work.
        if(!isProjectNotificationEnabled(imAgent, projectId)) {
          return;
        }
        // The mentioned users are copied into a new HashSet because getToUsers may remove the
        // acting user, and that removal must not touch the event's own set.
        jiraNotificationUsers = mentionIssueCommentEvent.getToUsers();
        notificationuser.addAll(jiraNotificationUsers);
        // issueKey is still "" on the mention paths, so getToUsers and the send call below receive
        // an empty key.
        toUser = getToUsers(eventUser, notificationuser, imAgent, issueKey);
        // A mention with no IM recipient left, either null or an empty mapped string, sends
        // nothing.
        if (toUser == null || toUser.isEmpty()) {
          return;
        }
        Issue issue = mentionIssueCommentEvent.getIssue();
        message = defaultNotificationTemplate.mention_template(imAgent, event, toUser);

        break;
      }
      case "com.atlassian.jira.event.issue.MentionIssueEvent":
      {
        MentionIssueEvent mentionIssueEvent = (MentionIssueEvent) event;
        eventUser = mentionIssueEvent.getFromUser();
        projectId=mentionIssueEvent.getIssue().getProjectId();
        if(!isProjectNotificationEnabled(imAgent, projectId)) {
          return;
        }
        jiraNotificationUsers = mentionIssueEvent.getToUsers();
        notificationuser.addAll(jiraNotificationUsers);
        toUser = getToUsers(eventUser, notificationuser, imAgent, issueKey);
        if (toUser == null || toUser.isEmpty()) return;
        message = defaultNotificationTemplate
            .mention_template(imAgent, event, toUser);
        break;
      }
      case "com.atlassian.jira.event.issue.IssueEvent": {
        IssueEvent issueEvent = (IssueEvent) event;
        eventUser = issueEvent.getUser();

        Issue issue = issueEvent.getIssue();
        projectId = issueEvent.getProject().getId();
        if(!isProjectNotificationEnabled(imAgent, projectId)) {
          return;
        }
        eventName = this.eventTypeManager.getEventType(issueEvent.getEventTypeId()).getName();
        // The issue key is set only on this path, and it is passed to the send call along with the
        // recipients.
        issueKey = issueEvent.getIssue().getKey();
        // For generic events the recipients come from the notification service, keyed on the issue
        // and the event type id, not from the event itself.
        notificationuser = imNotificationService
            .getNotificationUsers(issue, issueEvent.getEventTypeId());

        toUser = getToUsers(eventUser, notificationuser, imAgent, issueKey);
        // Only null stops this path; an empty mapped string goes on to the send step.
        if (toUser == null) {
          return;
        }
        message = defaultNotificationTemplate
            .parseTemplateValue(issueEvent, imAgent, toUser);
        break;
      }
    }

    String agentType = imAgent.getType();
    JsonObject jsonResult = new JsonObject();
    Gson gson =new Gson();
    // The agent type picks the channel: "wechat" and "" both use the WeChat service, "dingtalk"
    // and "feishu" their own services, and any other value sends nothing.
    switch(agentType) {
      case "wechat":
      case "":
        log.debug("prepare to send notification to Wechat or others");
        log.debug("touser: {}", toUser);
        log.debug("message: " + message);
        wechatService.sendMessageToUser(toUser, issueKey, message);
        break;
      case "dingtalk":
        log.debug("prepare to send notification to Dingtalk");
        log.debug("touser: {}", toUser);
        dingtalkService.sendMessageToUser(toUser, issueKey, message);;
        break;
      case "feishu":
        log.debug("prepare to send notification to Feishu");
        log.debug("touser: {}", toUser);
        feishuService.sendMessageToUser(toUser, issueKey, message);
        break;
    }

  }

  /**
   * Removes the acting user from the given set in place unless that user opted in to their own
   * changes, then maps the remaining Jira users to one IM recipient string through the
   * user-mapping service; returns null when nobody is left. Example: recipients {a, b} with actor
   * a, who has not opted in, become {b}, and only b's IM id is returned.
   */
  public String getToUsers (ApplicationUser eventUser, Set<ApplicationUser> jiraNotificationUsers, IMAgent imAgent, String issueKey)
  {
    if (!NotifyMe(eventUser))
    {
      jiraNotificationUsers.remove(eventUser);
    }
    log.debug("jiraNotificationUsers.size(): "+jiraNotificationUsers.size());
    if (jiraNotificationUsers.isEmpty()) return null;
    String toUser = imUsersMapping.getImNotificationUsers(jiraNotificationUsers);
    log.debug("TOUSER LENGTH IS " + toUser.length());
    return toUser;
  }

  /**
   * An agent not restricted by project passes every project; a restricted one passes only if an
   * IMProject row with PID equal to the project id exists, e.g. project 10000 with no row where
   * PID is 10000 is rejected.
   */
  private Boolean isProjectNotificationEnabled(IMAgent imAgent, Long projectId) {
    if(imAgent.getEnabledByProject()) {
      IMProject[] imProjects = ao.find(IMProject.class,
          Query.select().where("PID = ?", projectId));
      if(imProjects == null || imProjects.length== 0) {
        log.debug("{} IS NOT ENABLED", projectId);
        return false;
      }
    }
    log.debug("{} IS ENABLED", projectId);
    return true;

  }

  /**
   * Reads the actor's "user.notify.own.changes" preference; if the lookup throws for any reason,
   * the default true is kept and the actor stays among the recipients.
   */
  private Boolean NotifyMe(ApplicationUser eventUser)
  {
    Boolean noticeMe = true;
    try{
      noticeMe=userPropertyManager.getPropertySet(eventUser).getBoolean("user.notify.own.changes");
      log.debug("NOTIFY OWN CHANGES: "+noticeMe);
    }
    catch (Exception e){}
    return  noticeMe;
  }
}
