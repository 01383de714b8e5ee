/*
 * Implements the Feishu side of the Jira IM plugin: it resolves Jira users to Feishu user ids,
 * builds interactive card JSON for issue events, mentions and filter subscriptions, sends those
 * cards to users, and drives Feishu approval definitions and instances. Every remote call reads
 * the first IMAgent row from Active Objects for the base URL, passes that row to
 * IMNotificationService for a bearer token, and then posts or gets through a new RestService. The
 * template methods return card JSON as a string, which sendMessageToUser places unchanged in the
 * message content; the default template leaves ${...} placeholders in its text. Approval creation
 * combines the stored ApprovalTemplate, the user-id resolvers and the agent's mapping mode.
 * Approval status checks go through getApprovalInstanceDetails, which names each participant
 * through getFeishuUserById. Many failures come back as an "error" property, or as an empty id
 * with a saved error log, rather than as an exception.
 */
package com.renradex.jira.plugins.im.feishu;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renradex.jira.plugins.im.IMErrorLog;
import com.renradex.jira.plugins.im.IssueChangeLogHelper;
import com.renradex.jira.plugins.im.RestService;
import com.renradex.jira.plugins.im.ao.ApprovalSettings;
import com.renradex.jira.plugins.im.ao.ApprovalTemplate;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.api.WorkflowService;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService (FeishuService.class)
@Named(value = "feishuService")
public class FeishuServiceImpl implements FeishuService {
    private static final Logger log = LoggerFactory.getLogger(FeishuServiceImpl.class);
    // FastDateFormat is thread-safe, so all calls share one static instance. It formats the
    // approval API's timestamps as milliseconds in the JVM default time zone, so 0 becomes the
    // epoch instant rendered in that zone.
    private static final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    // Collaborators are set once by the constructor and never reassigned; @ComponentImport marks
    // the ones imported from the host application as OSGi services.
    IMNotificationService imNotificationService;
    WorkflowService workflowService;
    @ComponentImport
    UserPropertyManager userPropertyManager;
    @ComponentImport
    I18nResolver i18n;
    @ComponentImport
    ActiveObjects ao;
    @ComponentImport
    CustomFieldManager customFieldManager;
    SearchService searchService;
    ProjectManager projectManager;
    IssueTypeManager issueTypeManager;
    StatusManager statusManager;

    // Constructor injection supplies every collaborator. The instance holds no other state, so
    // each call works only from these references and the Active Objects rows it reads at that
    // moment.
    @Inject
    public FeishuServiceImpl(IMNotificationService imNotificationService,WorkflowService workflowService,
                             UserPropertyManager userPropertyManager,I18nResolver i18n,ActiveObjects ao,CustomFieldManager customFieldManager,
                             ProjectManager projectManager,IssueTypeManager issueTypeManager,StatusManager statusManager,SearchService searchService){
        this.imNotificationService=imNotificationService;
        this.workflowService=workflowService;
        this.userPropertyManager=userPropertyManager;
        this.i18n=i18n;
        this.ao=ao;
        this.customFieldManager=customFieldManager;
        this.projectManager=projectManager;
        this.issueTypeManager=issueTypeManager;
        this.statusManager=statusManager;
        this.searchService=searchService;
    }




    // Sends the same interactive card to each comma-separated Feishu user id in toUser, with one
    // POST per id. text must already be card JSON (as produced by the template methods), because
    // it goes into the content field unchanged. An empty toUser still splits into one empty id and
    // makes one request. If no IMAgent row exists, indexing the find result throws and nothing is
    // sent.
    @Override
    public void sendMessageToUser(String toUser, String issueKey, String text) {

        IMAgent imAgent = ao.find(IMAgent.class)[0];
        String[] userLists = toUser.split(",");
        for (String userid : userLists) {
            // The token is requested inside the loop, so n recipients cause n token requests
            // through IMNotificationService, interleaved with the n message posts.
            String access_token = imNotificationService.getAccessToken(imAgent);

            log.debug("send to Feishu user by " + imAgent.getUserMapping());
            // receive_id_type=user_id tells Feishu to read receive_id as a user_id, which is the
            // form the resolver methods below return.
            String url = imAgent.getUrl() + "/open-apis/im/v1/messages?receive_id_type=user_id";
            RestService restService = new RestService();

            JsonObject message = new JsonObject();
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + access_token);

            // msg_type interactive marks the content string as a card rather than plain text.
            message.addProperty("msg_type","interactive");
            message.addProperty("receive_id", userid);
            message.addProperty("content", text);
            JsonObject result = restService.postRequest(url, headers, message.toString());
            log.debug("result: " + result);
            // The error log records the whole toUser string, not the single id that failed; for
            // "a,b" a failure on b is logged against "a,b".
            setErrorLog(result, issueKey, toUser);
        }

    }
    // Resolves a Jira user to a Feishu user_id through the contact batch_get_id lookup, keyed by
    // email. It returns an empty string when the user has no email (after saving an error log),
    // when Feishu answers with a nonzero code (with no log), or when the reply has no usable
    // user_list entry (with a log). Only the first match in user_list is used.
    @Override
    public  String getFeishuUserIdByEmail(ApplicationUser user){
        String userid="";
        IMAgent imAgent = ao.find(IMAgent.class)[0];

        RestService restService = new RestService();
        String token = imNotificationService.getAccessToken(imAgent);
        String email = user.getEmailAddress();
        // A user without an email cannot be looked up, so the method saves a Feishu error log with
        // the i18n message for the username and returns an empty id before the lookup request is
        // sent.
        if(email==null){
            IMErrorLog imErrorLog = new IMErrorLog();
            Gson gson = new Gson();
            imErrorLog.setMessage(i18n.getText("com.renradex.jira.plugins.im.user.mobile.mapping.failed",user.getUsername()));
            imNotificationService.saveErrorLogs("feishu",gson.toJson(imErrorLog));
            return "";
        }
        //get userid by email
        String url =imAgent.getUrl() + "/open-apis/contact/v3/users/batch_get_id?user_id_type=user_id";
        // The request body has the form {"emails":["x@y"]}. Because of user_id_type=user_id, the
        // code below reads the match from data.user_list[0].user_id.
        JsonObject body = new JsonObject();
        JsonArray emails = new JsonArray();
        emails.add(new JsonPrimitive(email));
        body.add("emails", emails);
        String data=body.toString();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        //start to get userid
        JsonObject response =restService.postRequest(url, headers,data);
        // A reply without a code field makes get return null, and getAsInt then throws; that
        // exception is not caught here and reaches the caller.
        Integer errCode=response.get("code").getAsInt();

        if(errCode==0){
            try{
                JsonArray user_list=response.get("data").getAsJsonObject().
                        get("user_list").getAsJsonArray();
                // Taking element 0 throws when user_list is empty or its first entry has no
                // user_id. The catch turns this into a saved error log, and the empty id is
                // returned.
                userid=user_list.get(0).getAsJsonObject().get("user_id").getAsString();
            }catch (Exception e){
                imNotificationService.saveErrorLogs(imAgent.getType(), i18n.getText("com.renradex.jira.plugins.im.failed.to.get.im.user.by",user.getUsername()+":"+email));
            }
        }

        return  userid;
    }
    // Uses the Jira username itself as the Feishu user id. It requests
    // /contact/v3/users/{username}, and if the reply's code is 0 it returns the username unchanged
    // without reading the rest of the body. Any other code is logged, the Feishu msg is saved with
    // the username, and an empty string is returned.
    @Override
    public String getFeishuUseridByName(ApplicationUser user) {
        String userid="";
        IMAgent imAgent = ao.find(IMAgent.class)[0];
        String username = user.getUsername();
        String accessToken = imNotificationService.getAccessToken(imAgent);
        String url = imAgent.getUrl() + "/open-apis/contact/v3/users/"+username;
        RestService restService = new RestService();

        Map<String, String> headers = new HashMap<>();

        headers.put("Authorization", "Bearer "+accessToken);
        JsonObject response =restService.getRequest(url, headers);
        Integer errCode=response.get("code").getAsInt();
        if(errCode==0){
            userid=username;
        }else{
            log.error("FAILED TO GET USERID BY NAME {}",user.getUsername());
            String errMsg =response.get("msg").getAsString();
            imNotificationService.saveErrorLogs(imAgent.getType(),user.getUsername()+" ,  "+errMsg);
        }
        log.debug("USERID IS {}",userid);
        return userid;
    }
    // Runs the same batch_get_id lookup as the email variant, but keyed by mobile number with the
    // body {"mobiles":["..."]}. A nonzero code returns an empty string silently; an empty or
    // malformed user_list is logged and saved, and also returns empty.
    @Override
    public String getFeishuUserIdByPhone(String mobile){
        String userid="";
        IMAgent imAgent = ao.find(IMAgent.class)[0];

        RestService restService = new RestService();
        String token = imNotificationService.getAccessToken(imAgent);

        String url =imAgent.getUrl() + "/open-apis/contact/v3/users/batch_get_id?user_id_type=user_id";
        JsonObject body = new JsonObject();
        JsonArray mobiles = new JsonArray();
        // String.valueOf turns a null mobile into the text "null", which is what would be sent.
        // The ApplicationUser overload returns early before a null can reach this point.
        mobiles.add(new JsonPrimitive(String.valueOf(mobile)));
        body.add("mobiles", mobiles);
        String data=body.toString();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        //start to get userid
        JsonObject response =restService.postRequest(url, headers,data);
        Integer errCode=response.get("code").getAsInt();

        if(errCode==0){
            try{
                JsonArray user_list=response.get("data").getAsJsonObject().
                        get("user_list").getAsJsonArray();
                userid=user_list.get(0).getAsJsonObject().get("user_id").getAsString();
            }catch (Exception e){
                log.error("FAILED TO GET USER ID BY PHONE {}",mobile);
                imNotificationService.saveErrorLogs(imAgent.getType(), i18n.getText("com.renradex.jira.plugins.im.failed.to.get.im.user.by","mobile :"+mobile));
            }
        }
        log.debug("USERID IS {} ",userid);
        return  userid;
    }
    // Reads the mobile number from the user's jira.meta.mobile property and delegates to the
    // string overload. When the property is absent, it saves a Feishu error log naming the user
    // and returns an empty id, so no lookup request is made.
    @Override
    public String  getFeishuUserIdByPhone(ApplicationUser user){
        String mobile=userPropertyManager.getPropertySet(user).getString("jira.meta.mobile");
        if(mobile==null){
            IMErrorLog imErrorLog = new IMErrorLog();
            Gson gson = new Gson();
            imErrorLog.setMessage(i18n.getText("com.renradex.jira.plugins.im.user.mobile.mapping.failed",user.getName()));
            imNotificationService.saveErrorLogs("feishu",gson.toJson(imErrorLog));
            return "";

        }
        return  getFeishuUserIdByPhone(mobile);
    }
    // Builds a Feishu interactive card as a JSON string for a mention. The card has a lark_md text
    // block with mentionText, a divider, a full-width primary button that opens url, and a note
    // with mention_time, all under a turquoise header titled with message. The string is in the
    // form sendMessageToUser puts into the content field.
    @Override
    public String feishu_mention_template(String mention_time,String message,String mentionText,String url){


        JsonObject content = new JsonObject();
        JsonObject config = new JsonObject();
        config.addProperty("wide_screen_mode", false);
        JsonArray elements = new JsonArray();
        JsonObject mentionElement = new JsonObject();
        mentionElement.addProperty("tag", "div");
        JsonObject mentionElementContent = new JsonObject();
        mentionElementContent.addProperty("content", mentionText);
        // lark_md renders mentionText as Feishu markdown, unlike the plain_text tag used for the
        // header title and the button label.
        mentionElementContent.addProperty("tag", "lark_md");
        mentionElement.add("text", mentionElementContent);
        elements.add(mentionElement);

        JsonObject hr = new JsonObject();
        hr.addProperty("tag", "hr");
        elements.add(hr);
        JsonObject button = new JsonObject();

        button.addProperty("tag", "action");
        JsonArray actions = new JsonArray();
        JsonObject action = new JsonObject();
        action.addProperty("tag", "button");
        JsonObject actionText = new JsonObject();
        actionText.addProperty("tag", "plain_text");
        actionText.addProperty("content", i18n.getText("com.renradex.jira.plugins.im.view.details"));
        action.add("text", actionText);
        action.addProperty("type", "primary");
        action.addProperty("complex_interaction", true);
        action.addProperty("width", "fill");
        action.addProperty("size", "medium");
        // multi_url repeats the same link for the default, desktop, iOS and Android targets, so
        // the button opens url on each client.
        JsonObject multi_url = new JsonObject();
        multi_url.addProperty("url",url);
        multi_url.addProperty("pc_url", url);
        multi_url.addProperty("ios_url", url);
        multi_url.addProperty("android_url",  url);
        action.add("multi_url", multi_url);
        actions.add(action);
        button.add("actions", actions);
        elements.add(button);
        //finish the last two part
        JsonObject eventInfoSection = new JsonObject();
        // The note is appended last, so the elements stay in the order text, divider, button,
        // note.
        eventInfoSection.addProperty("tag", "note");
        JsonArray eventInfoElements = new JsonArray();
        JsonObject eventInfo = new JsonObject();
        eventInfo.addProperty("content",mention_time);
        eventInfo.addProperty("tag", "lark_md");
        eventInfoElements.add(eventInfo);
        eventInfoSection.add("elements", eventInfoElements);
        elements.add(eventInfoSection);

        //the header
        JsonObject header= new JsonObject();
        header.addProperty("template", "turquoise");
        JsonObject headerTitle=new JsonObject();
        headerTitle.addProperty("content", message);
        headerTitle.addProperty("tag", "plain_text");
        header.add("title", headerTitle);
        //final part
        content.add("config", config);
        content.add("elements", elements);
        content.add("header", header);
        return  content.toString();
    }
    // Builds the standard issue-event card as a JSON string full of ${...} placeholders such as
    // ${issuekey}, ${summary} and ${status}. Only three things are taken from the event here:
    // which quote to show, whether the quote block appears, and the change log. The element order
    // is: an optional grey quote block, the bold key and summary, a field section, a details
    // button linking ${issueurl}, a divider, and a note with author and time, all under a blue
    // header.
    @Override
    public String feishu_default_template(IssueEvent event) {
        // The quote placeholder is chosen in three steps, and the last match wins. It is the
        // description by default, the comment if the event has one, and then the worklog comment
        // if the event has a worklog. An event with both a comment and a worklog therefore quotes
        // ${worklogComment}.
        String quote_text = "${description}";

        if (event.getComment() != null) {
            quote_text = "${comment}";
        }

        JsonObject content = new JsonObject();
        JsonObject config = new JsonObject();
        config.addProperty("wide_screen_mode", false);
        JsonArray elements = new JsonArray();

        if (event.getWorklog() != null) {
            quote_text  = "${worklogComment}";
        }

        // The quote block is added only when the event has a comment or the issue has a
        // description. A worklog-only event on an issue with no description gets no quote block,
        // even though quote_text was set to ${worklogComment}.
        if (event.getComment() != null || event.getIssue().getDescription() != null) {
            JsonObject column_set = new JsonObject();
            column_set.addProperty("tag", "column_set");
            column_set.addProperty("flex_mode", "none");
            column_set.addProperty("background_style", "grey");

            JsonArray columns = new JsonArray();
            JsonObject column = new JsonObject();
            column.addProperty("tag", "column");
            column.addProperty("width", "weighted");
            column.addProperty("weight", 1);
            column.addProperty("vertical_align", "top");

            JsonArray columnElements = new JsonArray();
            JsonObject columnElement = new JsonObject();
            columnElement.addProperty("tag", "div");
            JsonObject  columnElementText=new JsonObject();
            columnElementText.addProperty("content",quote_text);
            columnElementText.addProperty("tag", "plain_text");
            columnElement.add("text",columnElementText);
            columnElements.add(columnElement);
            column.add("elements", columnElements);
            columns.add(column);
            column_set.add("columns", columns);
            elements.add(column_set);
        }

        JsonObject issueSummary = new JsonObject();
        issueSummary.addProperty("tag", "div");

        JsonObject issueSummaryText = new JsonObject();
        issueSummaryText.addProperty("content", "**${issuekey} ${summary}**");
        issueSummaryText.addProperty("tag", "lark_md");
        issueSummary.add("text",issueSummaryText);

        JsonObject fieldSection = new JsonObject();
        fieldSection.addProperty("tag", "div");
        JsonArray fields = new JsonArray();

        // Each of the four short fields pairs a bold upper-case label placeholder with its
        // lower-case value placeholder on the next line, e.g. **${STATUS}**, a newline, then
        // ${status}.
        JsonObject issueType = new JsonObject();
        issueType.addProperty("is_short", true);
        JsonObject  issueTypeText =new JsonObject();
        issueTypeText.addProperty("content", "**${ISSUETYPE}**\n${issuetype}");
        issueTypeText.addProperty("tag", "lark_md");
        issueType.add("text",issueTypeText);

        JsonObject issueStatus = new JsonObject();
        issueStatus.addProperty("is_short", true);
        JsonObject  issueStatusText =new JsonObject();
        issueStatusText.addProperty("content", "**${STATUS}**\n${status}");
        issueStatusText.addProperty("tag", "lark_md");
        issueStatus.add("text",issueStatusText);

        JsonObject issueAssignee = new JsonObject();
        issueAssignee.addProperty("is_short", true);
        JsonObject  issueAssigneeText =new JsonObject();
        issueAssigneeText.addProperty("content", "**${ASSIGNEE}**\n${assignee}");
        issueAssigneeText.addProperty("tag", "lark_md");
        issueAssignee.add("text",issueAssigneeText);

        JsonObject issuePriority = new JsonObject();
        issuePriority.addProperty("is_short", true);
        JsonObject  issuePriorityText =new JsonObject();
        issuePriorityText.addProperty("content", "**${PRIORITY}**\n${priority}");
        issuePriorityText.addProperty("tag", "lark_md");
        issuePriority.add("text",issuePriorityText);

        fields.add(issueType);
        fields.add(issueStatus);
        fields.add(issueAssignee);
        fields.add(issuePriority);

        // IssueChangeLogHelper returns the event's changes as a map keyed by field. Each entry
        // becomes one line made of getFieldsName(key, 10), then the map value, then a newline. Two
        // entries yield two lines, in the map's iteration order.
        IssueChangeLogHelper issueChangeLogHelper = new IssueChangeLogHelper(i18n,imNotificationService);

        Map<String,String> changelogs = issueChangeLogHelper.getHistoryById(event);

        String changelog="";
        if(changelogs!=null){
            for (String key : changelogs.keySet()) {
                changelog= changelog+imNotificationService.getFieldsName(key,10) + changelogs.get(key)+"\n";
            }
        }

        // A null or empty map leaves changelog empty, and then no change-log field is added, so
        // the section holds only the four fixed fields.
        if(!changelog.isEmpty()){
            JsonObject change_logs = new JsonObject();
            change_logs.addProperty("is_short", false);
            JsonObject  changelogText = new JsonObject();
            changelogText.addProperty("content","**${CHANGELOG}** \n"+changelog);
            changelogText.addProperty("tag", "lark_md");
            change_logs.add("text", changelogText);
            fields.add(change_logs);
        }

        fieldSection.add("fields", fields);

        // The details button, divider and note are built as in the mention card, except that the
        // link is the ${issueurl} placeholder rather than a concrete URL.
        JsonObject button = new JsonObject();
        button.addProperty("tag", "action");

        JsonArray actions = new JsonArray();
        JsonObject action = new JsonObject();
        action.addProperty("tag", "button");
        JsonObject actionText = new JsonObject();
        actionText.addProperty("tag", "plain_text");
        actionText.addProperty("content", i18n.getText("com.renradex.jira.plugins.im.view.details"));
        action.add("text",actionText);
        action.addProperty("type", "primary");
        action.addProperty("complex_interaction", true);
        action.addProperty("width", "fill");
        action.addProperty("size", "medium");
        JsonObject multi_url = new JsonObject();
        multi_url.addProperty("url","${issueurl}");
        multi_url.addProperty("pc_url", "${issueurl}");
        multi_url.addProperty("ios_url", "${issueurl}");
        multi_url.addProperty("android_url",  "${issueurl}");
        action.add("multi_url", multi_url);
        actions.add(action);
        button.add("actions", actions);

        JsonObject hr1 = new JsonObject();
        hr1.addProperty("tag", "hr");

        // The optional quote block was appended earlier, so appending here puts it first, followed
        // by the summary, fields, button, divider and note.
        elements.add(issueSummary);
        elements.add(fieldSection);
        elements.add(button);
        elements.add(hr1);

        JsonObject eventInfoSection = new JsonObject();
        eventInfoSection.addProperty("tag", "note");
        JsonArray eventInfoElements = new JsonArray();
        JsonObject eventInfo = new JsonObject();
        eventInfo.addProperty("content",  "${event.author} ${event.time}");
        eventInfo.addProperty("tag", "lark_md");
        eventInfoElements.add(eventInfo);
        eventInfoSection.add("elements", eventInfoElements);
        elements.add(eventInfoSection);

        JsonObject header= new JsonObject();
        header.addProperty("template", "blue");
        JsonObject headerTitle=new JsonObject();
        headerTitle.addProperty("content", "${issuekey} ${event.name}" );
        headerTitle.addProperty("tag", "plain_text");
        header.add("title", headerTitle);
        content.add("config", config);
        content.add("elements", elements);
        content.add("header", header);
        return  content.toString();
    }

    // Builds a filter-subscription card from a result object that must contain total, url, name,
    // time, owner and issues; if a key is missing, get returns null and the following getAs call
    // throws. The layout is a note with the owner line and run time, a grey three-column band with
    // the result count in the middle, a markdown list of issues, a divider, a details button that
    // opens the filter URL, and an orange header made of the i18n prefix and the filter name.
    @Override
    public String feishu_subscription_template(JsonObject subscriptionResult){


        Integer number = subscriptionResult.get("total").getAsInt();
        String filterUrl = subscriptionResult.get("url").getAsString();
        String filterName = subscriptionResult.get("name").getAsString();
        String runtime = subscriptionResult.get("time").getAsString();
        String owner = subscriptionResult.get("owner").getAsString();
        JsonArray issues = subscriptionResult.get("issues").getAsJsonArray();

        JsonObject content = new JsonObject();
        JsonObject config = new JsonObject();
        config.addProperty("wide_screen_mode", false);
        JsonArray elements = new JsonArray();

        JsonObject runInfo = new JsonObject();
        runInfo.addProperty("tag", "note");
        JsonArray runInfoElements = new JsonArray();
        JsonObject runInfoContent = new JsonObject();
        runInfoContent.addProperty("tag", "plain_text");
        runInfoContent.addProperty("content", i18n.getText("com.renradex.jira.plugins.im.subscription.owner",owner)+"\n"+runtime);
        runInfoElements.add(runInfoContent);
        runInfo.add("elements", runInfoElements);
        elements.add(runInfo);
        /**
         *         "tag": "column_set","flex_mode": "none","background_style": "grey","columns": [
         *             "tag": "column","width": "weighted","weight": 1,"vertical_align": "top",
         */
        JsonObject  summaryColumn_set = new JsonObject();
        summaryColumn_set.addProperty("tag", "column_set");
        summaryColumn_set.addProperty("flex_mode", "none");
        summaryColumn_set.addProperty("background_style", "grey");
        JsonArray summaryColumns = new JsonArray();

        JsonObject summaryColumnLeft = new JsonObject();
        summaryColumnLeft.addProperty("tag", "column");
        summaryColumnLeft.addProperty("width", "weighted");
        summaryColumnLeft.addProperty("weight", 1);
        summaryColumnLeft.addProperty("vertical_align", "top");

        // The left and right columns have empty element arrays. With equal weights of 1 they flank
        // the middle column, so the count sits in the centre of the band.
        summaryColumnLeft.add("elements",new JsonArray());

        JsonObject summaryColumnCenter = new JsonObject();
        summaryColumnCenter.addProperty("tag", "column");
        summaryColumnCenter.addProperty("width", "weighted");
        summaryColumnCenter.addProperty("weight", 1);
        summaryColumnCenter.addProperty("vertical_align", "top");
        JsonArray summaryColumnCenterElements = new JsonArray();
        JsonObject summaryColumnCenterElementsContent = new JsonObject();
        summaryColumnCenterElementsContent.addProperty("tag", "markdown");
        // The count is shown in bold above its label; a total of 12 gives **12**, a newline, the
        // results-size text, and a trailing newline.
        summaryColumnCenterElementsContent.addProperty("content", "**"+number +"**\n"+i18n.getText("com.renradex.jira.plugins.im.filter.results.size") +"\n");
        summaryColumnCenterElementsContent.addProperty("text_align", "center");
        summaryColumnCenterElements.add(summaryColumnCenterElementsContent);
        summaryColumnCenter.add("elements",summaryColumnCenterElements);

        JsonObject summaryColumnRight = new JsonObject();
        summaryColumnRight.addProperty("tag", "column");
        summaryColumnRight.addProperty("width", "weighted");
        summaryColumnRight.addProperty("weight", 1);
        summaryColumnRight.addProperty("vertical_align", "top");
        summaryColumnRight.add("elements",new JsonArray());

        summaryColumns.add(summaryColumnLeft);
        summaryColumns.add(summaryColumnCenter);
        summaryColumns.add(summaryColumnRight);
        summaryColumn_set.add("columns",summaryColumns);

        elements.add(summaryColumn_set);
        String subscriptionDetails = "";
        // Each issue produces one line: getFieldsName(key, 10), then the summary, then a newline,
        // in the order of the issues array. An empty array leaves the markdown block with empty
        // content.
        for(JsonElement issue : issues){
            JsonObject issueDetails = issue.getAsJsonObject();
            String issueKey = issueDetails.get("key").getAsString();
            String issueSummary = issueDetails.get("summary").getAsString();
            subscriptionDetails= subscriptionDetails+imNotificationService.getFieldsName(issueKey,10) +issueSummary+"\n";
        }

        JsonObject details=new JsonObject();

        details.addProperty("tag","markdown");
        details.addProperty("content",subscriptionDetails);
        details.addProperty("text_align","left");
        details.addProperty("text_size","normal");

        elements.add(details);
        JsonObject hr = new JsonObject();
        hr.addProperty("tag", "hr");
        elements.add(hr);
        //action
        JsonObject button = new JsonObject();
        button.addProperty("tag", "action");

        JsonArray actions = new JsonArray();
        JsonObject action = new JsonObject();
        action.addProperty("tag", "button");
        JsonObject actionText = new JsonObject();
        actionText.addProperty("tag", "plain_text");
        actionText.addProperty("content", i18n.getText("com.renradex.jira.plugins.im.view.details"));
        action.add("text", actionText);
        action.addProperty("type", "primary");
        action.addProperty("complex_interaction", true);
        action.addProperty("width", "fill");
        action.addProperty("size", "medium");
        JsonObject multi_url = new JsonObject();
        multi_url.addProperty("url",filterUrl);
        multi_url.addProperty("pc_url", filterUrl);
        multi_url.addProperty("ios_url", filterUrl);
        multi_url.addProperty("android_url",  filterUrl);
        action.add("multi_url", multi_url);
        actions.add(action);
        button.add("actions", actions);

        elements.add(button);

        JsonObject header= new JsonObject();
        header.addProperty("template", "orange");
        JsonObject headerTitle=new JsonObject();
        headerTitle.addProperty("content", i18n.getText("com.renradex.jira.plugins.im.subscription.notification.title.prefix")+filterName );
        headerTitle.addProperty("tag", "plain_text");
        header.add("title", headerTitle);
        content.add("config", config);
        content.add("elements", elements);
        content.add("header", header);
        return  content.toString();
    }
    // Saves a Feishu error log only when the reply's code is greater than 0. The log records the
    // issue key, the code and msg joined as "code - msg", and the recipient string. Any exception
    // while reading the reply or saving the log, such as a null result or a missing code or msg
    // field, is swallowed, so logging never stops the send loop.
    private void setErrorLog(JsonObject result,String issueKey,String toUser){
        IMErrorLog imErrorLog = new IMErrorLog();
        Gson gson = new Gson();
        try{
            Integer errcode = result.get("code").getAsInt();
            if(errcode>0){
                String errmsg = result.get("msg").getAsString();
                imErrorLog.setIssue(issueKey);
                imErrorLog.setMessage(errcode+" - "+errmsg);
                imErrorLog.setToUser(toUser);
                imNotificationService.saveErrorLogs("feishu",gson.toJson(imErrorLog));
            }
        }catch (Exception e){

        }
    }


    // Fetches an approval definition and reduces it to {"name": ..., "form": [{id, name, type,
    // value}]}. It returns {"error": msg} instead on a nonzero code or on any exception. Feishu
    // returns the form as a JSON string inside data.form, so that string is parsed again into an
    // array before each field is trimmed to four properties.
    @Override
    public JsonObject getApprovalForm(String approvalId) {

        JsonObject response = new JsonObject();

        try {
            IMAgent imAgent = ao.find(IMAgent.class)[0];
            String access_token = imNotificationService.getAccessToken(imAgent);

            log.debug("send to Feishu user by " + imAgent.getUserMapping());
            String url = imAgent.getUrl() + "/open-apis/approval/v4/approvals/" + approvalId;
            RestService restService = new RestService();

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + access_token);

            JsonObject requestResult = restService.getRequest(url, headers);

            // The code is compared as a string, so a numeric 0 reads as "0" and passes. Any other
            // code copies msg into the error property.
            if (!requestResult.get("code").getAsString().equals("0")) {
                response.addProperty("error", requestResult.get("msg").getAsString());
            } else {
                String approvalName = requestResult.getAsJsonObject("data").get("approval_name").getAsString();
                response.addProperty("name", approvalName);

                String formString = requestResult.getAsJsonObject("data").get("form").getAsString();
                JsonParser jsonParser = new JsonParser();
                // If formString is not a JSON array, getAsJsonArray throws, and the outer catch
                // returns the exception message as the error.
                JsonArray fields = jsonParser.parse(formString).getAsJsonArray();
                JsonArray result = new JsonArray();
                for (JsonElement element : fields) {
                    JsonObject field = element.getAsJsonObject();
                    JsonObject entry = new JsonObject();
                    entry.addProperty("id", field.get("id").getAsString());
                    entry.addProperty("name", field.get("name").getAsString());
                    entry.addProperty("type", field.get("type").getAsString());
                    // Then add the value of the field, value always is ${JIRA_FIELD_ID}
                    entry.addProperty("value", "${JIRA_FIELD_ID}");

                    result.add(entry);
                }

                response.add("form", result);
            }
        } catch (Exception e) {
            response.addProperty("error", e.getMessage());
        }

        return response;
    }

    // Starts a Feishu approval instance for an issue on behalf of a Jira user and returns
    // {"instance": code} or {"error": ...}. It needs the first ApprovalSettings row and an
    // ApprovalTemplate whose APPROVAL_ID equals approvalId. approvalTemplateSubstitutor fills the
    // template for the issue, and the result is sent as the instance form.
    @Override
    public JsonObject createApprovalInstance(String approvalId, ApplicationUser user, Issue issue) {
        JsonObject response = new JsonObject();

        ApprovalSettings approvalSettings = null;
        try {
            // If the settings table is empty, index 0 throws, and the catch returns an error
            // before any template lookup or remote request.
            approvalSettings = ao.find(ApprovalSettings.class)[0];
        } catch (Exception e) {
            response.addProperty("error", "could not found setting for Feishu approval " + approvalId);
            return response;
        }

        ApprovalTemplate approvalTemplate = null;
        try {
            // If no template matches, index 0 also throws. That exception is ignored and handled
            // by the null check below, which returns the same error text used for a missing
            // settings row.
            approvalTemplate = ao.find(ApprovalTemplate.class, Query.select().where("APPROVAL_ID = ?", approvalId))[0];
        } catch (Exception e) {
        }

        if (approvalTemplate == null) {
            response.addProperty("error", "could not found setting for Feishu approval " + approvalId);
            return response;
        }

        try {
            IMAgent imAgent = ao.find(IMAgent.class)[0];
            String access_token = imNotificationService.getAccessToken(imAgent);

            // create instance
            String url = imAgent.getUrl() + "/open-apis/approval/v4/instances";

            RestService restService = new RestService();

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + access_token);

            String template = approvalTemplate.getTemplate();

            String templateSubstitutor = imNotificationService.approvalTemplateSubstitutor(template, issue);

            String user_id = "";

            // The Feishu user id is resolved in this order: the user's jira.meta.feishu property,
            // then the agent's mapping mode (email, mobile or username), then the default id from
            // the approval settings. A mapping value outside those three cases leaves the id empty
            // and falls through to the default. A null mapping makes the switch throw, and the
            // outer catch reports that as an error.
            String userMapping = imAgent.getUserMapping();

            // Avoid NPE when check user property
            try {
                // Any failure while reading the property set is ignored, so resolution continues
                // with the mapping step.
                user_id = userPropertyManager.getPropertySet(user).getString("jira.meta.feishu");
            } catch (Exception e) {
            }

            if (user_id == null || user_id.length() == 0) {
                // No user_mapping found in meta, so start mapping...
                switch (userMapping) {
                    case "email":
                        user_id = getFeishuUserIdByEmail(user);
                        break;
                    case "mobile":
                        user_id = getFeishuUserIdByPhone(user);
                        break;
                    case "username":
                        user_id = getFeishuUseridByName(user);
                        break;
                }
            }

            if (user_id == null || user_id.isEmpty()) {
                user_id = approvalSettings.getDefaultIMUserId();
            }

            // The method stops here only when all three sources gave an empty id, and in that case
            // the instance endpoint is never called.
            if (user_id == null || user_id.isEmpty()) {
                response.addProperty("error", "Could no found user id to create approval instance.");
                return response;
            }

            // Carriage returns are removed from the filled template, and each line feed is
            // replaced by the two characters backslash and n; "a\r\nb" becomes a, backslash, n, b.
            // Gson escapes that backslash again when the request body is serialized.
            String result = StringUtils.remove(templateSubstitutor, "\r");
            result = StringUtils.replace(result, "\n", "\\n");

            JsonObject approvalInstanceObject = new JsonObject();
            approvalInstanceObject.addProperty("approval_code", approvalId);
            approvalInstanceObject.addProperty("user_id", user_id);
            approvalInstanceObject.addProperty("form", result);

            // On success only data.instance_code is kept, and the caller receives it as the
            // instance property.
            JsonObject requestResult = restService.postRequest(url, headers, approvalInstanceObject.toString());

            if (!requestResult.get("code").getAsString().equals("0")) {
                response.addProperty("error", requestResult.get("msg").getAsString());
            } else {
                String instance = requestResult.getAsJsonObject("data").get("instance_code").getAsString();
                response.addProperty("instance", instance);
            }
        } catch (Exception e) {
            response.addProperty("error", e.getMessage());
        }

        return response;
    }

    /**
     * CHECK IF this approval request is finished
     *
     * @param issue
     * @return
     */
    @Override
    public boolean isApprovalFinished(Issue issue) {
        //we need to call the  REST API
        CustomField instanceField = imNotificationService.getInstanceField();
        // Returns true when no instance is stored. A lookup error, or a status other than APPROVED
        // or REJECTED, such as PENDING, returns false.
        Object instance = issue.getCustomFieldValue(instanceField);
        if (instance != null) {
            // The field value's toString is used as the instance code. getApprovalInstanceDetails
            // also resolves every participant's name, so each check costs one instance request
            // plus one user request for the creator and for each task.
            JsonObject instanceDetails = getApprovalInstanceDetails(instance.toString());
            if (instanceDetails.has("error")) return false;
            if (instanceDetails.has("status")) {
                String status = instanceDetails.get("status").getAsString();
                if (!status.equals("APPROVED") && !status.equals("REJECTED")) {
                    return false;
                }
            }
        }
        return true;
    }

    // Subscribes or unsubscribes event delivery for the approval definition by POSTing with no
    // body to .../subscribe or .../unsubscribe. Only an explicit false unsubscribes; true and null
    // both subscribe. It returns true for the accepted codes below, and false for any other code
    // or for any exception, which is logged.
    @Override
    public boolean subscribeApprovalEvent(String approval_id, Boolean enable) {
        log.debug("TRY TO SUBSCRIBE/UNSUBSCRIBE APPROVAL EVENT WITH ID "+approval_id+"，"+enable);
        try{
            IMAgent imAgent = ao.find(IMAgent.class)[0];
            String access_token = imNotificationService.getAccessToken(imAgent);

            String subscribe="subscribe";
            if(enable!=null && !enable){
                subscribe="unsubscribe";
            }
            String url = imAgent.getUrl() + "/open-apis/approval/v4/approvals/"+approval_id+"/"+subscribe;
            RestService restService = new RestService();

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + access_token);

            JsonObject result = restService.postRequest(url, headers,null);
            /**
             *  {
             *    "code": 0,
             *    "msg": "SUCCESS"
             *    }
             *    如果返回以下错误码，说明事件订阅成功：
             * 0（成功）
             * 1390007（审批定义已经订阅事件）
             * 60008（审批定义已经是无订阅事件状态）
             */
            int code = result.get("code").getAsInt();
            String msg = result.get("msg").getAsString();
            log.debug("SUBSCRIPTION CODE ："+code);
            log.debug("SUBSCRIPTION MSG ："+msg);
            // Because the already-subscribed and already-unsubscribed codes count as success,
            // repeating the same call returns true rather than false.
            if(code==0 || code==1390007 || code==60008){
                return true;
            }
            return false;

        }catch (Exception e){
            log.error("FAILED TO SUBSCRIBE/UNSUBSCRIBE APPROVAL EVENT ");
            log.error( e.getMessage());
            return false;
        }
    }

    // Returns an approval instance as {approval_name, status, last_updated, details}. details is a
    // timeline: a START entry for the creator, one entry per task in task_list, and a COMPLETE
    // entry from the system when the status is not PENDING. On a nonzero code or any exception the
    // object carries error instead, but details is still attached with whatever entries were built
    // before the failure.
    @Override
    public JsonObject getApprovalInstanceDetails(String instance) {
        JsonObject approvalInstance = new JsonObject();
        JsonArray instanceComments = new JsonArray();
        // last_updated tracks the largest end time seen, in milliseconds. Because it starts at 0,
        // a PENDING instance with no finished tasks reports the epoch instant as formatted by sdf.
        long last_updated = 0;
        try {
            IMAgent imAgent = ao.find(IMAgent.class)[0];
            String access_token = imNotificationService.getAccessToken(imAgent);

            log.debug("getApprovalInstanceDetails(" + instance + ")");
            String url = imAgent.getUrl() + "/open-apis/approval/v4/instances/" + instance;
            RestService restService = new RestService();
            JsonObject response = new JsonObject();

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + access_token);

            JsonObject result = restService.getRequest(url, headers);
            Boolean instanceCompleted = false;

            if (result.get("code").getAsInt() == 0) {
                JsonObject data = result.get("data").getAsJsonObject();

                String approval_name = data.get("approval_name").getAsString();
                approvalInstance.addProperty("approval_name", approval_name);

                String instanceStatus = data.get("status").getAsString();
                approvalInstance.addProperty("status", instanceStatus);

                // Any status other than PENDING marks the instance complete, which later adds the
                // COMPLETE entry using data.end_time.
                if (!instanceStatus.equals("PENDING")) {
                    instanceCompleted = true;
                }

                // Start adding data from approval
                String creator_id = data.get("user_id").getAsString();
                // The creator and each task user are turned into display names with one contact
                // request each; an id that cannot be resolved stays as the raw id.
                String creator = getFeishuUserById(creator_id);
                long start_time = data.get("start_time").getAsLong();
                final String startTime = sdf.format(new Date(start_time));

                JsonObject instanceStart = new JsonObject();
                instanceStart.addProperty("node","START");
                instanceStart.addProperty("user",creator);
                instanceStart.addProperty("status","START");
                instanceStart.addProperty("comment","");
                instanceStart.addProperty("create_time", startTime);

                instanceComments.add(instanceStart);

                JsonArray timelines = data.get("timeline").getAsJsonArray();

                // map to items
                Map<String, String> commentMap = new HashMap<>(timelines.size());
                // Timeline entries that have a comment are indexed by task_id, so each task can
                // find its comment by its own id. If several timeline entries share a task_id, the
                // later one overwrites the earlier.
                for (final JsonElement tl : timelines) {
                    final JsonObject jsonTL = tl.getAsJsonObject();

                    if (jsonTL.has("comment")) {
                        commentMap.put(jsonTL.get("task_id").getAsString(), jsonTL.get("comment").getAsString());
                    }
                }

                JsonArray tasklist = data.get("task_list").getAsJsonArray();

                // Tasks are added in task_list order. A task of type OR is labelled
                // ANY.ONE.APPROVAL; every other type is labelled APPROVAL.
                for (final JsonElement tl : tasklist) {
                    final JsonObject jsonTL = tl.getAsJsonObject();

                    String node = "APPROVAL";
                    // AND means we need a approval from everyone
                    String node_type = jsonTL.get("type").getAsString();
                    //OR means any one from the user approves.
                    if (node_type.equals("OR")) {
                        node = "ANY.ONE.APPROVAL";
                    }

                    JsonObject instanceDetails = new JsonObject();
                    String user_id = jsonTL.get("user_id").getAsString();
                    String username = getFeishuUserById(user_id);

                    String endTime = "";
                    try {
                        // A task without end_time throws here; the error is logged and the task
                        // keeps an empty time. A value of 0 or less also leaves the time empty and
                        // does not change last_updated. For task end times 1000 and 3000,
                        // last_updated becomes 3000.
                        long end_time = jsonTL.get("end_time").getAsLong();
                        if (end_time > 0) {
                            endTime = sdf.format(new Date(end_time));
                            if (end_time > last_updated) {
                                last_updated = end_time;
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }

                    String status = jsonTL.get("status").getAsString();

                    String taskId = jsonTL.get("id").getAsString();
                    // A task with no matching timeline comment gets an empty comment instead of
                    // null, so every entry has the same five properties.
                    String comment = commentMap.get(taskId);

                    if (comment == null) {
                        comment = "";
                    }

                    instanceDetails.addProperty("node",node);
                    instanceDetails.addProperty("user",username);
                    instanceDetails.addProperty("status",status);
                    instanceDetails.addProperty("comment",comment);
                    instanceDetails.addProperty("create_time", endTime);

                    instanceComments.add(instanceDetails);
                }

                // The instance end time can raise last_updated above every task's end time, so the
                // reported last update is the later of the two.
                if (instanceCompleted) {
                    long end_time = data.get("end_time").getAsLong();
                    final String endTime = sdf.format(new Date(end_time));

                    if (end_time > last_updated) {
                        last_updated = end_time;
                    }

                    JsonObject instanceDetails = new JsonObject();

                    instanceDetails.addProperty("node","COMPLETE");
                    instanceDetails.addProperty("user",i18n.getText("com.renradex.jira.plugins.im.approval.node.system"));
                    instanceDetails.addProperty("status","COMPLETE");
                    instanceDetails.addProperty("comment","");
                    instanceDetails.addProperty("create_time", endTime);

                    instanceComments.add(instanceDetails);
                }

                approvalInstance.addProperty("last_updated", sdf.format(new Date(last_updated)));
            } else {
                approvalInstance.addProperty("error",result.get("msg").getAsString());
            }
        } catch (Exception e) {
            approvalInstance.addProperty("error", e.getMessage());
        }
        // This is added outside the try, so callers can always read details, even next to an error
        // property.
        approvalInstance.add("details", instanceComments);
        return approvalInstance;
    }

    // Looks up a Feishu user by user_id and returns the user's name. A reply without a code, or
    // with a nonzero code, returns the id unchanged. A zero code whose data lacks user or name
    // throws to the caller.
    @Override
    public String getFeishuUserById(String user_id) {
        IMAgent imAgent = ao.find(IMAgent.class)[0];
        String access_token = imNotificationService.getAccessToken(imAgent);

        log.debug("get Feishu user by " + user_id);

        String url = imAgent.getUrl() + "/open-apis/contact/v3/users/" + user_id + "?user_id_type=user_id";
        RestService restService = new RestService();
        JsonObject response = new JsonObject();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + access_token);

        JsonObject result = restService.getRequest(url, headers);

        if (result.has("code")) {
            int code = result.get("code").getAsInt();
            if (code == 0) {
                JsonObject user = result.get("data").getAsJsonObject().get("user").getAsJsonObject();
                return user.get("name").getAsString();
            } else {
                return user_id;
            }
        } else {
            return user_id;
        }
    }
}
