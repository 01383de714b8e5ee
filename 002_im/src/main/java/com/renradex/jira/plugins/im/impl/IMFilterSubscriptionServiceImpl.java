/*
 * Lists Jira filter subscriptions for an admin page, records per-subscription IM opt-outs as
 * IMSubscription rows in Active Objects, registers scheduler jobs, and sends filter results to
 * WeChat, DingTalk or Feishu users. getFilterSubscriptionPageLists filters and pages every
 * subscription and returns JSON that also carries option lists for the page's filter controls.
 * changeSubscriptionStatus adds or removes the IMSubscription row that marks a subscription
 * disabled. registerJobs first runs registerSubscriptionJobs, which registers each changed
 * subscription's cron under its id as the job key, and then registers a main job under key "0".
 * sendMessage checks the first IMAgent row's toggle and the subscription's IMSubscription row,
 * builds per-user results with getSubscriptionResult, and dispatches them by the agent type that
 * getAgentType reads.
 */
package com.renradex.jira.plugins.im.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.FilterSubscriptionService;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.subscription.FilterSubscription;
import com.atlassian.jira.issue.subscription.SubscriptionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;
import com.google.common.net.UrlEscapers;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.ao.IMSubscription;
import com.renradex.jira.plugins.im.api.IMFilterSubscriptionService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.api.IMUsersMappingService;
import com.renradex.jira.plugins.im.dingtalk.DingtalkService;
import com.renradex.jira.plugins.im.entity.IMFilterSubscriptionEntity;
import com.renradex.jira.plugins.im.entity.IMUserEntity;
import com.renradex.jira.plugins.im.feishu.FeishuService;
import com.renradex.jira.plugins.im.job.IMNotificationSubscriptionJobRunner;
import com.renradex.jira.plugins.im.wechat.WechatService;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("iMFilterSubscriptionService")
@ExportAsService(value = {IMFilterSubscriptionService.class})
public class IMFilterSubscriptionServiceImpl implements IMFilterSubscriptionService {
    private static final Logger log = LoggerFactory.getLogger(IMFilterSubscriptionServiceImpl.class);

    // Shared by all instances and used for the "time" value in notification results;
    // FastDateFormat instances are thread-safe, so concurrent sends can use this one formatter.
    public static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    // Read once, when the instance is created, so a later change to jira.baseurl only shows up in
    // built links after the component is created again; it prefixes every user-browser,
    // subscription, and issue-navigator URL this class builds.
    public String baseUrl =  ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    @ComponentImport
    ActiveObjects ao;
    @ComponentImport
    GroupManager groupManager;
    @ComponentImport
    UserManager userManager;
    @ComponentImport
    SearchService searchService;
    @ComponentImport
    SchedulerService schedulerService;
    @ComponentImport
    SearchRequestService searchRequestService;
    @ComponentImport
    FilterSubscriptionService filterSubscriptionService;
    @ComponentImport
    SubscriptionManager subscriptionManager;
    @ComponentImport
    SearchRequestManager searchRequestManager;
    @ComponentImport
    AvatarService avatarService;
    @ComponentImport
    I18nResolver i18n;
    @ComponentImport
    RenradexLicenseService renradexLicenseService;
    // These collaborators and the job runner below are set only through the constructor, not
    // through @ComponentImport field injection.
    WechatService wechatService;
    DingtalkService dingtalkService;
    FeishuService feishuService;
    IMUsersMappingService imUsersMappingService;
    // Created in the constructor from this service, the scheduler, the notification service, and
    // the license service; registerJob and unregisterJobRunner calls go through it.
    IMNotificationSubscriptionJobRunner jobRunner;
    IMNotificationService imNotificationService;

    public IMFilterSubscriptionServiceImpl(GroupManager groupManager,
                                           ActiveObjects ao,
                                           UserManager userManager,
                                           SchedulerService schedulerService,
                                           SearchService searchService,
                                           FilterSubscriptionService filterSubscriptionService,
                                           SubscriptionManager subscriptionManager,
                                           SearchRequestService searchRequestService,
                                           WechatService wechatService,
                                           DingtalkService dingtalkService,
                                           FeishuService feishuService,
                                           IMUsersMappingService imUsersMappingService,
                                           SearchRequestManager searchRequestManager,
                                           I18nResolver i18n,
                                           AvatarService avatarService,
                                           IMNotificationService imNotificationService,
                                           RenradexLicenseService renradexLicenseService
                                           ) {
        this.groupManager = groupManager;
        this.ao = ao;
        this.userManager = userManager;
        this.searchService = searchService;
        this.filterSubscriptionService = filterSubscriptionService;
        this.subscriptionManager = subscriptionManager;
        this.schedulerService = schedulerService;
        this.searchRequestService = searchRequestService;
        this.wechatService = wechatService;
        this.dingtalkService = dingtalkService;
        this.feishuService = feishuService;
        this.imUsersMappingService = imUsersMappingService;
        this.searchRequestManager = searchRequestManager;
        this.i18n = i18n;
        this.avatarService = avatarService;
        this.imNotificationService = imNotificationService;
        this.renradexLicenseService = renradexLicenseService;
        // Built last because it receives this instance; every field it might read has already been
        // assigned by this point.
        jobRunner = new IMNotificationSubscriptionJobRunner(this, schedulerService, imNotificationService, renradexLicenseService);
    }

    // Resolves subscription to filter id to filter name for user messages; any exception, such as
    // a missing subscription or filter, returns the id as text instead, so subscription 42 with no
    // filter yields "42".
    private String getFilterNameBySubscriptionId(Long id){
        // id.toString() runs before the try, so a null id throws here rather than falling back.
        log.debug("getFilterNameBySubscriptionId({}) HAS BEEN CALLED", id.toString());
        try{
            FilterSubscription filterSubscription = subscriptionManager.getFilterSubscription(id);
            Long filterId = filterSubscription.getFilterId();
            SearchRequest searchRequest = searchRequestManager.getSearchRequestById(filterId);
            log.debug("searchRequest.getName() is {}",searchRequest.getName());
            return searchRequest.getName();
        }catch (Exception e){
            return id.toString();
        }
    }

    // Works in two passes: the first walks all subscriptions to collect dropdown options and the
    // matching list, and the second builds full entities only for the requested 1-based page
    // slice.
    @Override
    public JsonObject getFilterSubscriptionPageLists(Integer page, Integer perPage, String text, String owner, String subscriber, String recipient, String status){
        log.debug("getFilterSubscriptionPageLists()  HAS BEEN CALLED");
        Gson gson = new Gson();
        JsonArray subscriptionList = new JsonArray();
        JsonObject results = new JsonObject();
        JsonObject response = new JsonObject();
        List<FilterSubscription> filterSubscriptions = subscriptionManager.getAllFilterSubscriptions();
        List<FilterSubscription> filterSubscriptionListByText = new ArrayList<>();
        // Maps keyed by username or group name remove duplicates; they are filled from every
        // subscription, not only the matches, so the dropdowns always list all choices.
        Map<String,String> owners = new HashMap<>();
        Map<String,String> recipients = new HashMap<>();
        Map<String,String> subscribers = new HashMap<>();
        for (FilterSubscription fs: filterSubscriptions){
            Long filterId = fs.getFilterId();
            String userKey = fs.getUserKey();
            ApplicationUser subscriberUser = userManager.getUserByKey(userKey);
            subscribers.put(subscriberUser.getUsername(),subscriberUser.getDisplayName());
            String groupname = "";
            try {
                // A null group name makes isEmpty throw; the catch then treats it like an empty
                // one, as a personal subscription keyed by "", which is also the value a recipient
                // filter of "" compares against.
                groupname = fs.getGroupName();
                if (groupname.isEmpty()){
                    recipients.put("",i18n.getText("com.renradex.jira.plugins.im.subscription.personal.subscription"));
                }else {
                    recipients.put(groupname, groupname);
                }
            }catch (Exception e){
                groupname = "";
                recipients.put("",i18n.getText("com.renradex.jira.plugins.im.subscription.personal.subscription"));
                log.error("FAILED TO GET SUBSCRIPTION GROUP");
                log.error(e.getMessage());
            }
            SearchRequest searchRequest = searchRequestManager.getSearchRequestById(filterId);
            ApplicationUser filterOwner = searchRequest.getOwner();
            owners.put(filterOwner.getUsername(),filterOwner.getDisplayName());
            // The filter-name test is a case-insensitive substring match, and empty text matches
            // every name.
            String filterName = searchRequest.getName();
            // "-1" means no restriction for that criterion
            if((filterName.toLowerCase().contains(text.toLowerCase()) || text.length()==0)
                && (filterOwner.getUsername().equals(owner) || owner.equals("-1"))
                && (subscriberUser.getUsername().equals(subscriber) || subscriber.equals("-1"))
                && (groupname.equals(recipient) || recipient.equals("-1"))){
                // an IMSubscription row marks the subscription as disabled for IM notifications
                IMSubscription[] imSubscriptions = ao.find(IMSubscription.class, Query.select().where("SUBSCRIPTION_ID = ?", fs.getId()));

                // "enabled" keeps subscriptions without an IMSubscription row, "disabled" keeps
                // those with one, and any other status value keeps both.
                switch (status){
                    case "enabled":
                        if (imSubscriptions.length ==0){
                            filterSubscriptionListByText.add(fs);
                        }
                        break;
                    case "disabled":
                        if (imSubscriptions.length >0){
                            filterSubscriptionListByText.add(fs);
                        }
                        break;
                    default:
                        filterSubscriptionListByText.add(fs);
                        break;

                }

            }
        }

        // The total counts every match, not just the current page, and is what the pager and the
        // total message report.
        Integer totalSize = filterSubscriptionListByText.size();
        log.debug("SUBSCRIPTION RESULTS TOTAL SIZE IS {}",totalSize);
        // Example: page 2 with perPage 10 gives indexes 10 to 19; with only 15 matches endAt is
        // clamped to 15, so indexes 10 to 14 are shown, and a page past the end gives an empty
        // loop.
        Integer startAt = page*perPage-perPage;
        Integer endAt = page*perPage;
        if(endAt > totalSize){
            endAt = totalSize;
        }
        for(int p=startAt; p< endAt; p++) {
            IMFilterSubscriptionEntity ise = new IMFilterSubscriptionEntity();
            FilterSubscription filterSubscription = filterSubscriptionListByText.get(p);
            Long filterId = filterSubscription.getFilterId();
            SearchRequest searchRequest = searchRequestManager.getSearchRequestById(filterId);
            String filterName = searchRequest.getName();
            ApplicationUser filterOwner = searchRequest.getOwner();
            String userKey = filterSubscription.getUserKey();
            String groupname = filterSubscription.getGroupName();
            // Normalising null to "" here lets the escaping calls and the isEmpty test below run
            // without a null check.
            if (groupname == null) {
                groupname = "";
            }

            // The schedule text is produced in the logged-in user's service context;
            // getCronExpression gives the raw cron, and getPrettySchedule turns it into readable
            // text for the table.
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(currentUser);
            String cron = filterSubscriptionService.getCronExpression(jiraServiceContext, filterSubscription);
            cron = filterSubscriptionService.getPrettySchedule(jiraServiceContext, cron);
            ise.setId(filterSubscription.getId());
            ise.setFilterId(filterId);
            ise.setCron(cron);
            ise.setFilterName(filterName);
            ise.setUserKey(userKey);
            IMUserEntity person = new IMUserEntity();
            ApplicationUser notificationUser = userManager.getUserByKey(userKey);
            person.setUsername(notificationUser.getUsername());
            person.setDisplayName(notificationUser.getDisplayName());
            URI personAvatar = avatarService.getAvatarUrlNoPermCheck(notificationUser, Avatar.Size.SMALL);
            person.setAvatar(personAvatar.toString());
            ise.setPerson(person);
            // The group name is URL-escaped for the query parameter and HTML-escaped for the link
            // text; personal subscriptions replace the link with the translated personal label.
            String recipientHtml = "<a href='"+baseUrl+"/secure/admin/user/UserBrowser.jspa?group="+UrlEscapers.urlFormParameterEscaper().escape(groupname)+"'>"+StringEscapeUtils.escapeHtml4(groupname)+"</a>";
            if (groupname.isEmpty()){
                recipientHtml = i18n.getText("com.renradex.jira.plugins.im.subscription.personal.subscription");
            }
            ise.setGroupname(recipientHtml);
            ise.setUrl(baseUrl+"/secure/ViewSubscriptions.jspa?filterId="+filterId);
            IMUserEntity filterOwnerEntity = new IMUserEntity();
            filterOwnerEntity.setUsername(filterOwner.getUsername());
            filterOwnerEntity.setDisplayName(filterOwner.getDisplayName());
            URI filterOwnerAvatar = avatarService.getAvatarUrlNoPermCheck(filterOwner, Avatar.Size.SMALL);
            filterOwnerEntity.setAvatar(filterOwnerAvatar.toString());
            ise.setOwner(filterOwnerEntity);
            // "checked" means IM notifications are enabled (no IMSubscription row), which is the
            // same toggle value changeSubscriptionStatus treats as enable.
            IMSubscription[] imSubscriptions = ao.find(IMSubscription.class, Query.select().where("SUBSCRIPTION_ID = ?", filterSubscription.getId()));
            if(imSubscriptions.length >0){
                ise.setChecked("");
            }else{
                ise.setChecked("checked");
            }
            subscriptionList.add(gson.toJsonTree(ise));
        }
        // The response is {status:200, data:{total, owners, subscribers, totalMessage,
        // subscriptions, recipients}}; the option arrays come from HashMaps, so their order is not
        // defined.
        results.addProperty("total", totalSize);
        JsonArray jsonOwners = new JsonArray();
        owners.forEach((key,value)->{
            JsonObject jsonOwner = new JsonObject();
            jsonOwner.addProperty("username",key);
            jsonOwner.addProperty("displayName",value);
            jsonOwners.add(jsonOwner);
        });
        JsonArray jsonSubscribers = new JsonArray();
        subscribers.forEach((key,value)->{
            JsonObject jsonSubscriber = new JsonObject();
            jsonSubscriber.addProperty("username",key);
            jsonSubscriber.addProperty("displayName",value);
            jsonSubscribers.add(jsonSubscriber);
        });
        JsonArray jsonRecipients = new JsonArray();
        recipients.forEach((key,value)->{
            JsonObject jsonRecipient = new JsonObject();
            jsonRecipient.addProperty("key",key);
            jsonRecipient.addProperty("value",value);
            jsonRecipients.add(jsonRecipient);
        });
        results.add("owners",jsonOwners);
        results.add("subscribers",jsonSubscribers);
        results.addProperty("totalMessage", i18n.getText("com.renradex.concept.total.count",totalSize));
        results.add("subscriptions", subscriptionList);
        results.add("recipients", jsonRecipients);
        response.addProperty("status", 200);
        response.add("data", results);
        return response;

    }

    // Uses the SubscriptionManager from ComponentAccessor rather than the injected field; any
    // exception becomes null, which sendMessage treats as a deleted subscription.
    @Override
    public FilterSubscription getFilterSubscriptionsById(Long subId){
        log.debug("getFilterSubscriptionsById({})",subId.toString());
        SubscriptionManager subscriptionManager = ComponentAccessor.getSubscriptionManager();
        try {
            return subscriptionManager.getFilterSubscription(subId);
        }catch (Exception e){
            log.error("Field to get subscription with id {}",subId);
            e.getMessage();
            e.printStackTrace();
            return null;

        }
    }

    // Takes the type of the first IMAgent row; with no rows the index throws and the empty type is
    // returned, which sendMessage handles on the WeChat path.
    @Override
    public String getAgentType() {
        String agentType = "";
        IMAgent[] imAgents = ao.find(IMAgent.class);
        try {
            agentType = imAgents[0].getType();
        } catch (Exception e) {
            // no agent configured, keep the empty type
        }
        return agentType;
    }

    // Registers one job per subscription, using the subscription id as the job key, so
    // subscription 42 becomes JobId "42"; a failure for one subscription is logged and the loop
    // moves on.
    @Override
    public void registerSubscriptionJobs(){
        log.debug("registerSubscriptionJobs HAS BEEN CALLED");
        List<FilterSubscription> filterSubscriptions = subscriptionManager.getAllFilterSubscriptions();
        for (FilterSubscription fs: filterSubscriptions){
            Long subId = fs.getId();
            JobId jobId = JobId.of(subId.toString());
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(currentUser);
            String cron = filterSubscriptionService.getCronExpression(jiraServiceContext, fs);
            JobDetails jobDetails = schedulerService.getJobDetails(jobId);
            try {
                log.debug("TRY TO REGISTER JOBID {}", jobId);
                IMSubscription[] imSubscriptions = ao.find(IMSubscription.class, Query.select().where("SUBSCRIPTION_ID = ?", subId));
                // Nothing is registered when an existing job already has the same cron or when the
                // subscription has an IMSubscription row; a job left over for a disabled
                // subscription still ends at sendMessage's 401 check.
                if ( (jobDetails != null && cron.equals(jobDetails.getSchedule().getCronScheduleInfo().getCronExpression() ) ) || imSubscriptions.length != 0 ){
                    log.debug("FILTER SUBSCRIPTION SCHEDULE {} NOT CHANGED", fs.getId());
                }else{
                    log.debug("FILTER SUBSCRIPTION SCHEDULE {} HAS BEEN CHANGED, UPDATE JOB ",fs.getId());
                    // A new or changed cron is passed to the runner under the same key, so the job
                    // for that id follows the subscription's current schedule.
                    jobRunner.registerJob(subId.toString(), cron);
                }
            } catch (Exception e) {
                log.error("FAILED TO REGISTER JOB WITH ID {}", subId.toString());
                e.getMessage();
                e.printStackTrace();
            }

        }
    }

    // Subscription jobs are registered before the main job under key "0"; the main cron "0 0 0/1 *
    // * ?" uses a seconds-first format and fires at minute 0 of every hour.
    @Override
    public void registerJobs() {
        log.debug("registerJobs HAS BEEN CALLED");
        registerSubscriptionJobs();
        try {
            log.debug("TRY TO REGISTER MAIN JOB");
            String mainJobCron = "0 0 0/1 * * ?";
            jobRunner.registerJob("0", mainJobCron);
        } catch (Exception e) {
            log.error("FAILED TO REGISTER MAIN JOB");
            e.getMessage();
        }
    }

    // Recipients are the subscriber alone when the group is null or empty, otherwise every member
    // of the group, with the Set removing duplicates; one JSON entry is built per recipient.
    @Override
    public JsonArray getSubscriptionResult(FilterSubscription filterSubscription) {
        log.debug("getSubscriptionResult has benn called");
        JsonArray subscriptionResults = new JsonArray();
        Set<ApplicationUser> notificationUsers = new HashSet<>();
        // This counter is not reset per user, so each entry's toUserCount is the number of mapped
        // users so far; with three members where the first and third have IM ids, the entries hold
        // 1, 1, 2.
        Integer toUserCount = 0;
        String userKey = filterSubscription.getUserKey();
        String groupname = "";
        try {
            groupname = filterSubscription.getGroupName();
        } catch (Exception e) {
            groupname = "";
        }
        if (null == groupname || groupname.equals("")) {
            notificationUsers.add(userManager.getUserByKey(userKey));
        } else {
            Collection<ApplicationUser> groupMembers = groupManager.getUsersInGroup(groupname);
            notificationUsers.addAll(groupMembers);
        }
        for (ApplicationUser user : notificationUsers) {
            JsonObject subscriptionResult = new JsonObject();
            JsonArray subscriptionResultIssues = new JsonArray();
            // Maps a single user to their IM recipient id; an empty result still produces an
            // entry, and sendMessage later skips sending for it.
            String toUser = imUsersMappingService.getImNotificationUsers(new HashSet<>(Arrays.asList(user)));
            log.debug("MAPPING IM TOUSER: "+toUser);
            Long filterId = filterSubscription.getFilterId();
            List<Issue> searchResults = new ArrayList<>();
            SearchRequest searchRequest = searchRequestManager.getSearchRequestById(filterId);
            com.atlassian.query.Query query = searchRequest.getQuery();
            Long searchCount = 0L;
            try {
                // Both queries run as the recipient, so each user sees only issues they may view;
                // the page holds at most five issues for the message body, while searchCount
                // supplies the full "total".
                searchResults = searchService.search(user, query, PagerFilter.newPageAlignedFilter(1, 5)).getResults();
                searchCount = searchService.searchCount(user, query);

            } catch (Exception e) {
                // On failure the entry keeps an empty issue list and a total of 0, so an entry is
                // still produced for that user.
                log.error("FAILED TO GET SEARCH RESULT FOR USER {} WITH QUERY {}",user.getUsername(),query.getQueryString() );
            }
            Date now = new Date();
            if (toUser.length()>0){
                toUserCount++;
            }
            subscriptionResult.addProperty("toUser", toUser);
            subscriptionResult.addProperty("total", searchCount);
            subscriptionResult.addProperty("name", searchRequest.getName());
            subscriptionResult.addProperty("url", baseUrl+"/issues/?filter=" + filterId);
            subscriptionResult.addProperty("time", sdf.format(now));
            subscriptionResult.addProperty("owner",user.getDisplayName());
            for (Issue issue : searchResults) {
                JsonObject subscriptionResultIssue = new JsonObject();
                subscriptionResultIssue.addProperty("key", issue.getKey());
                subscriptionResultIssue.addProperty("summary", issue.getSummary());
                subscriptionResultIssues.add(subscriptionResultIssue);
            }
            subscriptionResult.add("issues", subscriptionResultIssues);
            subscriptionResult.addProperty("notificationUserCount",notificationUsers.size());
            subscriptionResult.addProperty("toUserCount", toUserCount);
            subscriptionResults.add(subscriptionResult);
        }
        return subscriptionResults;
    }

    // Delegates to the runner built in the constructor.
    @Override
    public void unregisterJobRunner() {
        jobRunner.unregisterJobRunner();
    }

    // Returns JSON with status 200 when the agent's global toggle is off, 401 when this
    // subscription has an IMSubscription row, 500 when the subscription is missing or yields no
    // entries, and otherwise 200 after sending.
    @Override
    public JsonObject sendMessage(String subId){
        log.debug("sendMessage({}) has been called", subId);
        JsonObject result = new JsonObject();
        String message = "";
        // This lookup is outside the try, so with no IMAgent row the index exception reaches the
        // caller instead of becoming a status 500.
        IMAgent imAgent = ao.find(IMAgent.class)[0];
        Boolean subscriptionEnabled = imAgent.getSubscriptionToggle();
        try {
            // A null toggle counts as enabled; only an explicit false stops sending.
            if(null != subscriptionEnabled && !subscriptionEnabled){
                result.addProperty("status", 200);
                result.addProperty("message",i18n.getText("com.renradex.jira.plugins.im.subscription.is.disabled",""));
                return result;
            }
        }catch(Exception e){
            result.addProperty("status", 500);
            result.addProperty("message", e.getMessage());
            return result;
        }
        // A subId that is not numeric makes Long.parseLong throw NumberFormatException out of the
        // method.
        IMSubscription[] imSubscriptions = ao.find(IMSubscription.class, Query.select().where("SUBSCRIPTION_ID = ?", Long.parseLong(subId)));
        if(imSubscriptions.length >0){
            log.debug("SUbID {} is disabled.",subId);
            result.addProperty("status", 401);
            result.addProperty("message",i18n.getText("com.renradex.jira.plugins.im.subscription.is.disabled",subId));
            return result;
        }
        FilterSubscription filterSubscription = getFilterSubscriptionsById(Long.parseLong(subId));
        if (null == filterSubscription ) {
            log.debug("FILTERSUBSCRIPTION {} IS NULL, UNSCHEDULE JOB",subId);
            // The job key is the same subscription id string registerSubscriptionJobs used, so a
            // deleted subscription stops its own schedule.
            schedulerService.unscheduleJob(JobId.of(subId));
            result.addProperty("status", 500);
            result.addProperty("message",i18n.getText("com.renradex.jira.plugins.im.subscription.id.does.not.exists",subId));
            return result;
        }
        getFilterNameBySubscriptionId(Long.parseLong(subId));
        JsonArray subscriptionResults = getSubscriptionResult(filterSubscription);
        // An empty array arises when the recipient group has no members.
        if(subscriptionResults !=null && subscriptionResults.size()!=0){
            String agentType = getAgentType();
            for (JsonElement je : subscriptionResults) {
                JsonObject notificationMessage = je.getAsJsonObject();
                Integer totalResults = notificationMessage.get("total").getAsInt();
                // The total is per recipient, so when sending on empty results is off, one group
                // member can get a message while another whose search found nothing does not.
                if (!filterSubscription.isEmailOnEmpty() && totalResults == 0) {
                    log.debug("DO NOT SEND NOTIFICAITON IF FILTER SUBSCRIPTION RESULT IS EMPTY");
                } else {
                    String toUser = "";
                    Integer notificationUsersSize = 0;
                    Integer validUsersSize = 0;
                    try {
                        notificationUsersSize = notificationMessage.get("notificationUserCount").getAsInt();
                        validUsersSize = notificationMessage.get("toUserCount").getAsInt();
                    }catch (Exception e){
                        // counts are only used for the error message below
                    }
                    // If the mapping produced no recipient value, reading it as a string throws,
                    // and the method stops with status 500 and a message built from the two user
                    // counts.
                    try {
                        toUser = notificationMessage.get("toUser").getAsString();
                    } catch (Exception e) {
                        message = i18n.getText("com.renradex.jira.plugins.im.notification.users.is.empty",notificationUsersSize,validUsersSize);
                        result.addProperty("status", 500);
                        result.addProperty("message",message);
                        return result;
                    }
                    // The empty type shares the WeChat branch, so an unconfigured agent sends
                    // through WeChat; an unrecognised type sends nothing, yet the method still
                    // returns 200.
                    switch (agentType) {
                        case "":
                        case "wechat":
                            log.debug("prepare to send notification to Wechat");
                            if (!toUser.equals("")) {
                                // Only the WeChat template also receives the agent and the
                                // recipient id; the other templates build text from the result
                                // entry alone.
                                String text = wechatService.wechat_subscription_template(notificationMessage, imAgent, toUser);
                                wechatService.sendMessageToUser(toUser, i18n.getText("com.renradex.jira.plugins.im.notification.filter.subscription.label"), text);
                            } else {
                                log.debug("toUser is empty");
                            }
                            break;
                        case "dingtalk":
                            log.debug("prepare to send notification to Dingtalk");
                            if (!toUser.equals("")) {
                                String text = dingtalkService.dingtalk_subscription_template(notificationMessage);
                                dingtalkService.sendMessageToUser(toUser, i18n.getText("com.renradex.jira.plugins.im.notification.filter.subscription.label"), text);
                                log.debug("DINGTALK RESPONSE {}", result.toString());
                            } else {
                                log.debug("toUser is empty");
                            }
                            break;
                        case "feishu":
                            log.debug("prepare to send notification to Feishu");
                            if (!toUser.equals("")) {
                                String text = feishuService.feishu_subscription_template(notificationMessage);
                                feishuService.sendMessageToUser(toUser, i18n.getText("com.renradex.jira.plugins.im.notification.filter.subscription.label"), text);
                            } else {
                                log.debug("toUser is empty");
                            }
                            break;
                    }
                }

            }
            // message stays "" on success, because it is only assigned on the failure path above.
            result.addProperty("status", 200);
            result.addProperty("message", message);
            return result;
        }else{
            result.addProperty("status", 500);
            result.addProperty("message",i18n.getText("com.renradex.jira.plugins.im.subscription.results.is.empty.or.im.user.is.empty"));
            return result;
        }

    }

    // "checked" enables IM notifications by deleting the subscription's IMSubscription rows; any
    // other toggle disables them by adding one. The filter name is only used in the reply, with
    // the id as the fallback.
    @Override
    public JsonObject changeSubscriptionStatus(Long id, String toggle){
        log.debug("changeSubscriptionStatus({},{}) HAS BEEN CALLED", id.toString(), toggle);
        JsonObject response = new JsonObject();
        String filterName = getFilterNameBySubscriptionId(id);
        if(toggle.equals("checked")){
            ao.deleteWithSQL(IMSubscription.class, "SUBSCRIPTION_ID = ?", id);
            log.debug("changeSubscriptionStatus({},{}) HAS BEEN DELETED", id.toString(), toggle);
            response.addProperty("status", 200);
            response.addProperty("message", i18n.getText("com.renradex.jira.plugins.im.subscription.has.been.enabled",filterName));
        }else{
            // The existence check means this path adds at most one row per subscription, so a
            // repeated disable does not create duplicates.
            IMSubscription[] imFilters =  ao.find(IMSubscription.class, Query.select().where("SUBSCRIPTION_ID = ?", id));
            if(imFilters.length ==0){
                try{
                    // The row is created and saved in one transaction; if it fails, the exception
                    // message is returned with status 500.
                    ao.executeInTransaction(new TransactionCallback<IMSubscription>()
                    {
                        @Override
                        public IMSubscription doInTransaction()
                        {
                            IMSubscription imFilter = ao.create(IMSubscription.class);
                            imFilter.setSubscriptionId(id);
                            imFilter.save();
                            log.debug("changeSubscriptionStatus({},{}) HAS BEEN SAVED", id.toString(), toggle);
                            return imFilter;
                        }
                    });
                    response.addProperty("status", 200);
                    response.addProperty("message", i18n.getText("com.renradex.jira.plugins.im.subscription.has.been.disabled",filterName));
                }catch (Exception e){
                    e.printStackTrace();
                    response.addProperty("status", 500);
                    response.addProperty("message", e.getMessage());
                }

            }else{
                // The subscription is already disabled, so nothing is written and a plain success
                // is returned.
                response.addProperty("status", 200);
                response.addProperty("message", "success");
            }

        }
        return response;
    }
}
