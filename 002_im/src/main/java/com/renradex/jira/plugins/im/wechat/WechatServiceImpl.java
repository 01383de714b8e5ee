/*
 * Connects Jira to the WeChat API at the configured agent URL. It maps Jira users to remote user
 * ids, builds outgoing message JSON, sends messages, and creates and reads approval instances.
 * Each remote call takes the first stored IMAgent row for its base URL, gets an access token from
 * IMNotificationService, and sends JSON through a new RestService. The template methods only build
 * and return message strings, leaving ${...} placeholders unresolved; sendMessageToUser posts a
 * finished body and logs a nonzero errcode through setErrorLog. For approvals, getApprovalForm
 * reads a remote template's controls, createApprovalInstance fills a stored ApprovalTemplate from
 * an issue and submits it, and getApprovalInstanceDetails and isApprovalFinished read back its
 * progress.
 */
package com.renradex.jira.plugins.im.wechat;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.worklog.Worklog;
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
import com.renradex.jira.plugins.im.IMErrorLog;
import com.renradex.jira.plugins.im.IssueChangeLogHelper;
import com.renradex.jira.plugins.im.RestService;
import com.renradex.jira.plugins.im.ao.ApprovalSettings;
import com.renradex.jira.plugins.im.ao.ApprovalTemplate;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.api.IMNotificationService;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a named Spring service and exported under WechatService. Its only fields are
 * injected services and one shared formatter, so a single instance can serve all callers at once.
 */
@ExportAsService (WechatService.class)
@Named ("wechatService") 
public class WechatServiceImpl implements WechatService {
	public static final Logger log = LoggerFactory.getLogger(WechatServiceImpl.class);
        // Formats approval timestamps, which the remote API returns in seconds and which are
        // multiplied by 1000 first. FastDateFormat, unlike SimpleDateFormat, can be shared between
        // threads.
        private FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	// Source of the IMAgent, ApprovalSettings and ApprovalTemplate rows. Every IMAgent lookup in
	// this class uses only the first row returned.
	@ComponentImport ActiveObjects ao;
	@ComponentImport I18nResolver i18n;
	// Holds per-user Jira properties; jira.meta.mobile and jira.meta.wechat are read from it when
	// mapping users.
	@ComponentImport UserPropertyManager userPropertyManager;
	
	// Supplies access tokens, the error-log store, field display names, approval template
	// substitution and the approval instance custom field.
	IMNotificationService imNotificationService;
	
	
	// Constructor injection fills the same fields that carry @ComponentImport;
	// IMNotificationService is the only dependency without that annotation.
	@Inject
	public WechatServiceImpl(ActiveObjects ao, IMNotificationService imNotificationService, I18nResolver i18n, UserPropertyManager userPropertyManager){
	    this.ao = ao;
            this.imNotificationService = imNotificationService;
            this.userPropertyManager = userPropertyManager;
            this.i18n = i18n;
	}
	
	// Posts a message body exactly as given to the send endpoint. The message must already be a
	// complete JSON body, such as the strings the template methods below return. The reply is not
	// returned. Only a positive errcode leaves a trace, through setErrorLog, tagged with issueKey
	// and toUser.
	@Override
	public void sendMessageToUser(String toUser, String issueKey, String message){
            log.debug("WECHAT sendMessageToUser() has been called");
            IMAgent[] imAgents = ao.find(IMAgent.class);
            // With no agent row this index throws ArrayIndexOutOfBoundsException, which reaches
            // the caller, as do failures from the token lookup or the request.
            IMAgent imAgent = imAgents[0];
            String access_token = imNotificationService.getAccessToken(imAgent);
            String url = imAgent.getUrl() + "/cgi-bin/message/send?access_token="+access_token;
        
           RestService restService = new RestService();
           

           JsonObject result = restService.postRequest(url,null,message.toString());
          log.debug("result: "+result);
          setErrorLog(result,issueKey,toUser);
	}

    // Queries the Jira username directly as a remote userid, so it only succeeds when both systems
    // use the same identifiers. On errcode 0 the returned userid is passed back. Otherwise the
    // errmsg is stored in the error log under the agent type and an empty string is returned,
    // which createApprovalInstance treats as not found.
    @Override
    public String getWechatUseridByName(ApplicationUser user) {
        IMAgent[] imAgents = ao.find(IMAgent.class);
        IMAgent imAgent = imAgents[0];
        String userid = "";
        String accessToken = imNotificationService.getAccessToken(imAgent);
        String username = user.getUsername();
        String url = imAgent.getUrl()+"/cgi-bin/user/get?access_token="+accessToken+"&userid="+username;
        RestService restService = new RestService();
        JsonObject response = restService.getRequest(url,null);
        // A reply without errcode makes get return null, so this line throws NullPointerException,
        // and nothing here catches it.
        Integer errCode = response.get("errcode").getAsInt();
        if (errCode == 0) {
            userid = response.get("userid").getAsString();    
        } else {
            log.debug("FAILED TO GET WECHAT USERID WITH NAME {}",user.getUsername());
            String errMsg = response.get("errmsg").getAsString();
            imNotificationService.saveErrorLogs(imAgent.getType(), user.getUsername() + " , " + errMsg );
        }
    
        
        return userid;
    }

    // Resolves by the Jira user's email. The address and email_type 2 are posted in the body
    // rather than the query. The result follows the username lookup: the remote userid on errcode
    // 0, otherwise an empty string, with "email , errmsg" saved to the error log.
    @Override
    public String getWechatUserIdByEmail(ApplicationUser user) {
        IMAgent[] imAgents = ao.find(IMAgent.class);
        IMAgent imAgent = imAgents[0];
        String userid = "";
        RestService restService = new RestService();
        String token = imNotificationService.getAccessToken(imAgent);
        String email = user.getEmailAddress();
        String url = imAgent.getUrl()+"/cgi-bin/user/get_userid_by_email?access_token="+token;
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("email", email);
        dataObject.addProperty("email_type", 2);
        String data = dataObject.toString();
        JsonObject response = restService.postRequest(url, null, data);
        Integer errcode = response.get("errcode").getAsInt();
        if (errcode == 0) {
            userid = response.get("userid").getAsString();
        } else {
            String errmsg = response.get("errmsg").getAsString();
            imNotificationService.saveErrorLogs(imAgent.getType(), email + " , " + errmsg );
        }
        
        return userid;
    }

    // Resolves a remote userid from a phone number by posting {"mobile": ...}. The number is sent
    // exactly as given, with no normalisation. On failure it stores "mobile: <number> , <errmsg>"
    // and returns an empty string.
    @Override
    public String getWechatUserIdByPhone(String mobile) {
        log.debug("getWechatUserIdByPhone({}) HAS BEEN CALLED",mobile);
        IMAgent[] imAgents = ao.find(IMAgent.class);
        IMAgent imAgent = imAgents[0];
        String userid = "";
        RestService restService = new RestService();
        String token = imNotificationService.getAccessToken(imAgent);
        String url = imAgent.getUrl()+"/cgi-bin/user/getuserid?access_token="+token;
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("mobile", mobile);
        String data = dataObject.toString();
        JsonObject response = restService.postRequest(url, null, data);
        Integer errcode = response.get("errcode").getAsInt();
        if (errcode == 0 ) {
            userid = response.get("userid").getAsString(); 
            log.debug("PHONE {} MAPPING USERID IS {}",mobile,userid);
        } else {
            log.debug("FAILED TO GET USERID BY PHONE");
            String errmsg = response.get("errmsg").getAsString();
            imNotificationService.saveErrorLogs(imAgent.getType(), "mobile: "+mobile + " , " + errmsg );
        }
        return userid;
    }
    
    // Reads the number from the user's jira.meta.mobile property, then delegates to the String
    // overload. A missing property makes no remote call: it saves an i18n message as serialized
    // IMErrorLog JSON under the wechat type and returns an empty string. An empty-string property
    // is not caught here and is still sent for lookup.
    @Override
    public String getWechatUserIdByPhone(ApplicationUser user) {
        log.debug("getWechatUserIdByPhone({}) HAS BEEN CALLED",user.getUsername());
        String mobile = userPropertyManager.getPropertySet(user).getString("jira.meta.mobile"); 
        if (mobile == null) {
            log.debug("USER {} HAS NOT CONFIG USER PROPERTY mobile",user.getName());
            IMErrorLog imErrorLog = new IMErrorLog();
            Gson gson = new Gson();
            imErrorLog.setMessage(i18n.getText("com.renradex.jira.plugins.im.user.mobile.mapping.failed", new Serializable[]{user.getName()}));
            imNotificationService.saveErrorLogs("wechat", gson.toJson(imErrorLog)); 
            return "";
        } else {
            return getWechatUserIdByPhone(mobile);
        }
    }
    
    // Chooses the layout from the agent's card type. Only the exact value wechat_text_notice
    // selects the template card form; any other value falls back to textcard. A null card type
    // makes the String switch throw NullPointerException. The agent's appid becomes the message
    // agentid.
    @Override
    public String wechat_subscription_template(JsonObject subscriptionResult, IMAgent imAgent, String toUsers) {
        String cardType = imAgent.getCardType();
        String appid = imAgent.getAppid();
        switch (cardType) {
        case "wechat_text_notice" :
            return this.wechat_subscription_template_text_notice(subscriptionResult, toUsers, appid);
        default :
            return this.wechat_subscription_template_textcard(subscriptionResult, toUsers, appid);
        }
    }
    
    // Builds a textcard body summarising a filter subscription result. subscriptionResult must
    // contain total, url, name, time, owner and an issues array. If any of these is missing, get
    // returns null and the following call throws.
    public String wechat_subscription_template_textcard(JsonObject subscriptionResult, String toUsers, String appid ) {
        Integer number = subscriptionResult.get("total").getAsInt();
        String  filterUrl = subscriptionResult.get("url").getAsString();
        String filterName = subscriptionResult.get("name").getAsString();
        String runtime = subscriptionResult.get("time").getAsString();
        String owner = subscriptionResult.get("owner").getAsString();
        JsonArray issues = subscriptionResult.get("issues").getAsJsonArray();
        String issueLists = "";
        // Issues are listed in array order, and each needs key and summary strings. For example,
        // issues A-1 "Login fails" and A-2 "Slow page" append two gray divs, "A-1 - Login fails"
        // and "A-2 - Slow page".
        for ( JsonElement issue : issues ) {
            JsonObject issueDetails = issue.getAsJsonObject();
            String issueKey = issueDetails.get("key").getAsString();
            String issueSummary = issueDetails.get("summary").getAsString();
            issueLists += "<div class=\"gray\">"+issueKey + " - " + issueSummary+"</div>";
        }
        JsonObject textcard = new JsonObject();
        textcard.addProperty("title", i18n.getText("com.renradex.jira.plugins.im.subscription.notification.title.prefix")+filterName );
        // The description mixes HTML divs with a newline. First comes the owner line, then the run
        // time in gray. Next is the total followed directly by the i18n size label, for example 5
        // then the label text, and after that the issue divs.
        textcard.addProperty("description", "<div class=\"gray\">"+i18n.getText("com.renradex.jira.plugins.im.subscription.owner", new Serializable[]{owner})+"\n"+runtime+"</div> <div class=\"normal\">"+number+i18n.getText("com.renradex.jira.plugins.im.filter.results.size")+"</div>"+issueLists );
        textcard.addProperty("url", filterUrl );

        JsonObject message = new JsonObject();
        // toUsers becomes the touser value unchanged, so it must already hold the final recipient
        // string.
        message.addProperty("touser",toUsers);
        message.addProperty("msgtype", "textcard");
        message.addProperty("agentid", appid);
        message.add("textcard", textcard);
        return message.toString();
    }
    
    // Takes the same input as the textcard variant but builds a text_notice template card. An
    // empty issues array sends an empty row list instead of omitting it.
    public String wechat_subscription_template_text_notice(JsonObject subscriptionResult , String toUsers ,String appid ) {
        Integer number = subscriptionResult.get("total").getAsInt();
        String filterUrl = subscriptionResult.get("url").getAsString();
        String filterName = subscriptionResult.get("name").getAsString();
        String runtime = subscriptionResult.get("time").getAsString();
        String owner = subscriptionResult.get("owner").getAsString();
        JsonArray issues = subscriptionResult.get("issues").getAsJsonArray();
        JsonArray horizontal_content_list = new JsonArray();
        // Each issue becomes one keyname/value row: key as the name, summary as the value.
        for ( JsonElement issue : issues ) {
            JsonObject issueDetails = issue.getAsJsonObject();
            String issueKey = issueDetails.get("key").getAsString();
            String issueSummary = issueDetails.get("summary").getAsString();
            JsonObject field0 = new JsonObject();
            field0.addProperty("keyname", issueKey);
            field0.addProperty("value", issueSummary);
            horizontal_content_list.add(field0);
        }
        
        
        // Card sections: a main title with owner and run time, one jump link to the filter, the
        // total as emphasis, one row per issue, and a click action to the same filter URL.
        JsonObject template_card = new JsonObject();
        template_card.addProperty("card_type", "text_notice");
        JsonObject  main_title = new JsonObject();
        main_title.addProperty("title", i18n.getText("com.renradex.jira.plugins.im.subscription.notification.title.prefix") + filterName);
        main_title.addProperty("desc", i18n.getText("com.renradex.jira.plugins.im.subscription.owner", new Serializable[]{owner}) + "\n" + runtime );
        template_card.add("main_title", main_title);
        
        JsonArray jump_list = new JsonArray();
        JsonObject jump_list_action = new JsonObject();
        jump_list_action.addProperty("type", 0);
        jump_list_action.addProperty("title", i18n.getText("com.renradex.jira.plugins.im.filter.results.detail"));
        jump_list_action.addProperty("url", filterUrl);
        jump_list.add(jump_list_action);
        template_card.add("jump_list", jump_list);
        
        JsonObject emphasis_content = new JsonObject();
        // The count is sent as a string; a total of 12 becomes "12".
        emphasis_content.addProperty("title",number.toString());
        emphasis_content.addProperty("desc", i18n.getText("com.renradex.jira.plugins.im.filter.results.size"));
        template_card.add("emphasis_content",emphasis_content);
        
        template_card.add("horizontal_content_list",horizontal_content_list);
        
        JsonObject card_action = new JsonObject();
        card_action.addProperty("type", 1);
        card_action.addProperty("url", filterUrl);
        card_action.addProperty("pagepath", "");
        template_card.add("card_action",card_action);
        
        JsonObject message = new JsonObject();
        message.addProperty("touser",toUsers);
        message.addProperty("msgtype", "template_card");
        message.addProperty("agentid", appid);
        message.add("template_card", template_card);
        
        return message.toString();
    }
    
    
    // Issue-mention dispatcher, using the same card-type rule as wechat_subscription_template:
    // wechat_text_notice gives a template card, anything else a textcard, and null throws.
    @Override
    public String wechat_mention_template(String mention_time,String title,String mention_text,String url,IMAgent im,String toUsers) {
        String cardType = im.getCardType();
        String appid = im.getAppid();
        switch (cardType) {
        case "wechat_text_notice" :
            return this.wechat_mention_template_text_notice(mention_time, title, mention_text, url, toUsers, appid);
        default :
            return this.wechat_mention_template_textcard(mention_time, title, mention_text, url, toUsers, appid);
        }
    }
    
    // Mention textcard: title and url come straight from the arguments, the gray div holds
    // mention_time, and the highlight div holds the mention text. The issue lines stay as
    // placeholder pairs such as ${PROJECT}: ${project}, which this class does not fill in.
    public String wechat_mention_template_textcard(String mention_time,String title,String mention_text,String url,String toUsers, String appid) {
        JsonObject textcard = new JsonObject();
        textcard.addProperty("title", title);
        textcard.addProperty("description", "<div class=\"gray\">"+mention_time+"</div> <div class=\"highlight\">"+mention_text+"</div> <div class=\"normal\">${PROJECT}: ${project}</div> <div class=\"normal\">${SUMMARY}: ${summary}</div> <div class=\"normal\">${ISSUETYPE}: ${issuetype}</div> <div class=\"normal\">${STATUS}: ${status}</div> <div class=\"normal\">${ASSIGNEE}: ${assignee}</div> <div class=\"normal\">${PRIORITY}: ${priority}</div>");
        textcard.addProperty("url", url );

        JsonObject message = new JsonObject();
        message.addProperty("touser",toUsers);
        message.addProperty("msgtype", "textcard");
        message.addProperty("agentid", appid);
        message.add("textcard", textcard);
        return message.toString();
    }
    
    // Mention template card: mention_time becomes the main title description, and the mention text
    // goes into a quote_area with an empty title. Unlike the textcard form, it has no issue
    // placeholders, so only title, time, quote and the click-through url appear.
    public String wechat_mention_template_text_notice(String mention_time,String title,String mention_text,String url,String toUsers, String appid) {
        JsonObject template_card = new JsonObject();
        template_card.addProperty("card_type", "text_notice");
        JsonObject  main_title = new JsonObject();
        main_title.addProperty("title", title);
        main_title.addProperty("desc", mention_time);
        template_card.add("main_title", main_title);
        
        JsonObject quote_area = new JsonObject();
        quote_area.addProperty("type", 0);
        quote_area.addProperty("title", "");
        quote_area.addProperty("quote_text", mention_text);
        template_card.add("quote_area",quote_area);
        
        JsonObject card_action = new JsonObject();
        card_action.addProperty("type", 1);
        card_action.addProperty("url", url);
        card_action.addProperty("pagepath", "");
        template_card.add("card_action",card_action);
        
        JsonObject message = new JsonObject();
        message.addProperty("touser",toUsers);
        message.addProperty("msgtype", "template_card");
        message.addProperty("agentid", appid);
        message.add("template_card", template_card);
        
        return message.toString();
    }
    
    // Issue-event dispatcher, using the same card-type rule as the other two. Only the text_notice
    // variant reads anything from event; the textcard variant builds its body from placeholders,
    // recipients and agent id alone.
    @Override
    public String wechat_default_template(IMAgent im,IssueEvent event,String toUsers) {
        String cardType = im.getCardType();
        String appid = im.getAppid();
        switch (cardType) {
        case "wechat_text_notice" :
            return wechat_default_template_text_notice(event, toUsers, appid);
        default :
            return wechat_default_template_textcard(event, toUsers, appid);
        }
   }
    
    // Event textcard. The title, every description line and the url are ${...} placeholders, so
    // the output depends only on toUsers and appid.
    public String wechat_default_template_textcard(IssueEvent event,String toUsers, String appid) {
        new IssueChangeLogHelper(i18n,imNotificationService);
        
        String cardDescription = "<div class=\"gray\">${event.author} ${event.time}</div><div class=\"normal\">${PROJECT}: ${project}</div><div class=\"normal\">${SUMMARY}: ${summary}</div><div class=\"normal\">${ISSUETYPE}: ${issuetype}</div><div class=\"normal\">${STATUS}: ${status}</div><div class=\"normal\">${ASSIGNEE}: ${assignee}</div>"+
        "<div class=\"normal\">${PRIORITY}: ${priority}</div>";

        JsonObject textcard = new JsonObject();
        textcard.addProperty("title", "${issuekey} ${event.name}");
        textcard.addProperty("description", cardDescription);
        textcard.addProperty("url", "${issueurl}");
        
        JsonObject message = new JsonObject();
        message.addProperty("touser",toUsers);
        message.addProperty("msgtype", "textcard");
        message.addProperty("agentid", appid);
        message.add("textcard", textcard);
        return message.toString();
    }
    
    // Event template card. The quote area shows one placeholder chosen by precedence:
    // ${description} by default, ${comment} when the event has a comment, and ${worklogComment}
    // when it has a worklog. The worklog wins because it is checked last, so an event with both a
    // comment and a worklog quotes the worklog comment.
    public String wechat_default_template_text_notice(IssueEvent event,String touser, String appid) {
        JsonObject template_card = new JsonObject();
        template_card.addProperty("card_type", "text_notice");
        JsonObject  main_title = new JsonObject();
        main_title.addProperty("title","${issuekey} ${event.name}");
        main_title.addProperty("desc", "${event.author} ${event.time}");
        template_card.add("main_title", main_title);
        
        String quote_text = "${description}";
        if (event.getComment() != null ){
            quote_text = "${comment}"; 
        }
        
        // Five fixed rows, always in the order summary, issue type, status, assignee, priority. An
        // optional changelog row may follow them.
        JsonArray horizontal_content_list = new JsonArray();
        JsonObject field0 = new JsonObject();
        field0.addProperty("keyname", "${SUMMARY}");
        field0.addProperty("value", "${summary}");
        horizontal_content_list.add(field0);
        
        JsonObject field1 = new JsonObject();
        field1.addProperty("keyname", "${ISSUETYPE}");
        field1.addProperty("value", "${issuetype}");
        horizontal_content_list.add(field1);
        
        JsonObject field2 = new JsonObject();
        field2.addProperty("keyname", "${STATUS}");
        field2.addProperty("value", "${status}");
        horizontal_content_list.add(field2);
                
        JsonObject field3 = new JsonObject();
        field3.addProperty("keyname", "${ASSIGNEE}");
        field3.addProperty("value", "${assignee}");
        horizontal_content_list.add(field3);
        
        
        JsonObject field4 = new JsonObject();
        field4.addProperty("keyname", "${PRIORITY}");
        field4.addProperty("value", "${priority}");
        horizontal_content_list.add(field4);
        
        
        // This check must stay after the comment check so that a worklog overrides a comment in
        // the quote.
        Worklog workLog = event.getWorklog();
        if (workLog != null) {
            quote_text = "${worklogComment}";
        }
        
        // Reads the change history for the event. Each key is turned into display text by
        // getFieldsName, and each value is the text shown after it.
        IssueChangeLogHelper issueChangeLogHelper = new IssueChangeLogHelper(i18n,imNotificationService);
        Map<String, String> changelogs = issueChangeLogHelper.getHistoryById(event);
        String changelog = "";
        // Builds one line per entry: the field's display name, then " : value" only if the value
        // is non-empty, then a newline. For example, a status key with "Done" and a labels key
        // with "" give "<status name> : Done\n<labels name>\n". Line order follows the map's key
        // iteration order.
        for (String key : changelogs.keySet()) {
            String value = changelogs.get(key);
            if (!value.isEmpty()){
                value = " : "+value;
            }
            changelog += imNotificationService.getFieldsName(key,10)+value+"\n";
        }

        // An event with no changes adds no changelog row at all rather than an empty one.
        if (!changelog.isEmpty()){
            JsonObject changelogObj = new JsonObject();
            changelogObj.addProperty("keyname", "${CHANGELOG}");
            changelogObj.addProperty("value", changelog);
            horizontal_content_list.add(changelogObj);
        }
        
        template_card.add("horizontal_content_list", horizontal_content_list);
        
        JsonObject quote_area = new JsonObject();
        quote_area.addProperty("type", 0);
        quote_area.addProperty("title", "");
        quote_area.addProperty("quote_text", quote_text);
        template_card.add("quote_area",quote_area);
        
        JsonObject card_action = new JsonObject();
        card_action.addProperty("type", 1);
        card_action.addProperty("url", "${issueurl}");
        card_action.addProperty("pagepath", "");
        template_card.add("card_action",card_action);
        
        JsonObject message = new JsonObject();
        message.addProperty("touser",touser);
        message.addProperty("msgtype", "template_card");
        message.addProperty("agentid", appid);
        message.add("template_card", template_card);
        
        return message.toString();
    }
    

    
    // Saves a send failure only when the reply's errcode is positive; zero and negative codes are
    // not logged. The entry is an IMErrorLog with the issue, the recipient and "code - errmsg",
    // serialized by Gson and saved under the wechat type. Any exception while reading the reply,
    // such as a missing errcode or a null result, is dropped, so nothing is logged and nothing is
    // thrown.
    private void setErrorLog(JsonObject result,String issueKey, String toUser) {
        IMErrorLog imErrorLog = new IMErrorLog();
         Gson gson = new Gson();
          try{
              Integer errcode = result.get("errcode").getAsInt();
              if (errcode > 0 ){
                      String errmsg = result.get("errmsg").getAsString();
                      imErrorLog.setIssue(issueKey);
                      imErrorLog.setToUser(toUser);
                      imErrorLog.setMessage(errcode+" - "+errmsg);
                      imNotificationService.saveErrorLogs("wechat", gson.toJson(imErrorLog));
              }
          }catch(Exception ex){
          }  
    }

    /**
     * Get the approval form from wechat
     * 
     * @param approvalId  the approval_id
     * 
     * @return JsonObject the approval form {"name": "name", "form": [{"control": "Text", "id": "Required-1", "value": {"text": "${JIRA_FIELD_ID}"}}]}, or {"error": [error details]}
     */
    @Override
    public JsonObject getApprovalForm(String approvalId) {
        // All failures end up in a single error property, and the method itself does not throw.
        // These include a missing agent row, a nonzero errcode, and a reply shaped differently
        // from the one parsed below.
        JsonObject response = new JsonObject();
        try {
            IMAgent[] imAgents = ao.find(IMAgent.class);
            IMAgent imAgent = imAgents[0];
            String access_token = imNotificationService.getAccessToken(imAgent);
            log.debug("send to Wechat approval form by "+imAgent.getUserMapping() );
            String url = imAgent.getUrl() + "/cgi-bin/oa/gettemplatedetail?access_token="+access_token;
            
            RestService restService = new RestService();
            JsonObject dataObject = new JsonObject();
            dataObject.addProperty("template_id", approvalId);
            String data = dataObject.toString();
            Map<String,String> headers = new HashMap<String,String>();
            JsonObject requestResult = restService.postRequest(url,headers, data);
            // errcode is compared as text: getAsString on the JSON number 0 gives "0".
            if (!requestResult.get("errcode").getAsString().equals("0")) {
                response.addProperty("error", requestResult.get("errmsg").getAsString());
            } else {
                JsonArray approvalNames = requestResult.get("template_names").getAsJsonArray();
                // Only the first entry of template_names is used; an empty array throws and is
                // reported as the error.
                String approvalName = approvalNames.get(0).getAsJsonObject().get("text").getAsString();
                response.addProperty("name", approvalName);
                JsonArray controls = requestResult.getAsJsonObject("template_content").get("controls").getAsJsonArray();
                JsonArray forms = new JsonArray();
                // Each remote control becomes one form entry that keeps its control type and id.
                // Every entry gets the same ${JIRA_FIELD_ID} text value, whatever the control
                // type. No controls gives an empty form array.
                for ( JsonElement element  : controls ) {
                    JsonObject property = element.getAsJsonObject().get("property").getAsJsonObject();
                    String control = property.get("control").getAsString();
                    String id = property.get("id").getAsString();
                    JsonObject form = new JsonObject();
                    form.addProperty("control", control);
                    form.addProperty("id", id);
                    JsonObject value = new JsonObject();
                    value.addProperty("text","${JIRA_FIELD_ID}");
                    form.add("value",value);
                    forms.add(form);
                }
                response.add("form", forms);
            }
                
        } catch ( Exception e) {
            response.addProperty("error", e.getMessage());
        }
        
        return response;
    }
    
    /**
     * Create an approval for given user and issue
     * @param approvalId        the approval id
     * @param user             the Jira APplication User
     * @param issue            the Jira issue
     * 
     * @return JsonObject      if error {"error": [error details]} else {"instance": [instance id]}
     */
    @Override
    public JsonObject createApprovalInstance(String approvalId, ApplicationUser user, Issue issue) {
        // Preconditions are checked in order, and each failure returns an error object early.
        // First an ApprovalSettings row must exist, then an ApprovalTemplate whose APPROVAL_ID
        // equals approvalId, then a creator user id. Only after that is the request built and
        // posted.
        JsonObject response = new JsonObject();
        ApprovalSettings approvalSettings = null;
        try {
            // Only the first settings row is read. If there is none, the index throws here and the
            // method returns an error.
            approvalSettings = ao.find(ApprovalSettings.class)[0];
        } catch ( Exception e ) {
            response.addProperty("error", "could not found setting for approval "+approvalId);
            return response;
        }
        ApprovalTemplate approvalTemplate = null;
        try {
            // With no matching row, the index access throws and is ignored, leaving
            // approvalTemplate null for the check below. With several matches, the first is used.
            approvalTemplate  = ao.find(ApprovalTemplate.class, Query.select().where("APPROVAL_ID = ?",approvalId))[0];
        } catch ( Exception e ) {
        }
        
        if (approvalTemplate == null){
            response.addProperty("error", "could not found setting for approval "+approvalId);
            return response;
        }
        
        try {
            IMAgent[] imAgents = ao.find(IMAgent.class);
            IMAgent imAgent = imAgents[0];
            String access_token = imNotificationService.getAccessToken(imAgent);
            String url = imAgent.getUrl() + "/cgi-bin/oa/applyevent?access_token="+access_token;
            RestService restService = new RestService();
            Map<String,String> headers = new HashMap<String,String>();
            String template = approvalTemplate.getTemplate(); 
            // The stored template text is filled with values from the issue. The result must be a
            // JSON array, because it is parsed further down as the contents list.
            String templateSubstitutor = imNotificationService.approvalTemplateSubstitutor(template, issue);
            String user_id = "";
            String userMapping = imAgent.getUserMapping();
            // Resolving the creator id starts with an explicit jira.meta.wechat user property,
            // which takes priority; a failure reading it is ignored.
            try {
                user_id = userPropertyManager.getPropertySet(user).getString("jira.meta.wechat");
            } catch ( Exception e ) {}
            // Without an explicit id, the agent's user mapping chooses the lookup: email, mobile
            // or username. Any other mapping value leaves user_id empty. A null mapping makes the
            // switch throw, and the outer catch reports that as the error.
            if ( user_id == null || user_id.length() == 0 ) {
                switch (userMapping){
                  case "email" :
                      user_id = this.getWechatUserIdByEmail(user);
                      break;
                  case "mobile" : 
                     user_id = this.getWechatUserIdByPhone(user);
                     break;
                  case "username" :
                      user_id = this.getWechatUseridByName(user);
                      break;
                }
            }
            // The last fallback is the settings row's default user id, so an approval can still be
            // created when the user has no remote account. Only if that is also empty does the
            // method return an error.
            if (user_id == null || user_id.isEmpty()) { user_id = approvalSettings.getDefaultIMUserId(); }
            if (user_id == null || user_id.isEmpty()) {
                response.addProperty("error", "Could no found user id to create approval instance.");
                return response;
            }
            
            JsonObject approvalInstanceObject = new JsonObject();
            approvalInstanceObject.addProperty("template_id",approvalId);
            approvalInstanceObject.addProperty("creator_userid",user_id);
            approvalInstanceObject.addProperty("use_template_approver",1);
            
            // set contents
            JsonParser jsonParser = new JsonParser();
            // A substituted template that is not a JSON array makes getAsJsonArray throw, and its
            // message becomes the error.
            JsonArray contents = jsonParser.parse(templateSubstitutor).getAsJsonArray();
            JsonObject apply_data = new JsonObject();
            apply_data.add("contents",contents);
            approvalInstanceObject.add("apply_data", apply_data);
            
            JsonObject info = new JsonObject();
            // %.20s keeps at most the first 20 characters of the summary: "Database migration for
            // reporting" becomes "Database migration f". A null summary is formatted as "null".
            info.addProperty("text", String.format("%.20s", issue.getSummary()));
            info.addProperty("lang", "zh_CN");
            JsonArray summaryInfoArray = new JsonArray();
            summaryInfoArray.add(info);
            JsonObject summaryItem = new JsonObject();
            summaryItem.add("summary_info", summaryInfoArray);
            JsonArray summaryListArray = new JsonArray();
            summaryListArray.add(summaryItem);
            approvalInstanceObject.add("summary_list", summaryListArray);
            JsonObject requestResult = restService.postRequest(url,headers, approvalInstanceObject.toString());
            // On success, the returned sp_no is the identifier that getApprovalInstanceDetails
            // later sends as its instance argument.
            if (!requestResult.get("errcode").getAsString().equals("0")) {
                response.addProperty("error", requestResult.get("errmsg").getAsString());
            } else {
                String instance  = requestResult.get("sp_no").getAsString();
                response.addProperty("instance", instance);
            }
        } catch ( Exception e) {
            response.addProperty("error", e.getMessage());
        }
        
        return response;
    }
    
    /**
     * Get the details for Approval
     * @param instance   the approval instance id
     * 
     * @return JsonObject: {"status": "PENDING", "details": [{"node": "APPROVAL","user": "username","comment": "user comment","create_time": "create time "}]}
     */
    @Override
    public JsonObject getApprovalInstanceDetails(String instance){
        // Returns a partial result on failure: an error sets the error property, yet details, and
        // last_updated if any timestamp was read, are still added after the try block.
        // last_updated tracks the largest epoch-second value among apply_time and every sptime.
        JsonObject approvalInstance = new JsonObject();
        JsonArray instanceComments = new JsonArray();
        long last_updated = 0;
        try {
            IMAgent[] imAgents = ao.find(IMAgent.class);
            IMAgent imAgent = imAgents[0];
            String access_token = imNotificationService.getAccessToken(imAgent);
            log.debug("getApprovalInstanceDetails(" + instance +")" );
            String url = imAgent.getUrl() + "/cgi-bin/oa/getapprovaldetail?access_token="+access_token;
            RestService restService = new RestService();
            Map<String,String> headers = new HashMap<String,String>();
            JsonObject spNoObject = new JsonObject();
            spNoObject.addProperty("sp_no", instance);
            String data = spNoObject.toString();
            JsonObject result = restService.postRequest(url,headers, data);
            // Here errcode is read as an int, not compared as a string as in the other approval
            // methods. A missing errcode throws and is reported as the error.
            if (result.get("errcode").getAsInt() == 0) {
                // get heads
                JsonObject info = result.get("info").getAsJsonObject();
                String sp_name = info.get("sp_name").getAsString();
                approvalInstance.addProperty("approval_name", sp_name);
                int sp_status = info.get("sp_status").getAsInt();
                String sp_status_name = ApprovalStatus.getNameByCode(sp_status);
                long apply_time = info.get("apply_time").getAsLong();
                // API times are epoch seconds, so they are multiplied by 1000 for Date; for
                // example, 1,000 seconds becomes 1,000,000 milliseconds.
                String applyTime = sdf.format(new Date(apply_time * 1000));
                if ( apply_time > last_updated ) last_updated = apply_time;
                approvalInstance.addProperty("status", sp_status_name); 
                JsonObject applyer = info.get("applyer").getAsJsonObject();
                String user_id = applyer.get("userid").getAsString();
                // Each listed user costs one extra remote lookup to turn the userid into a display
                // name; if the lookup fails, the raw userid is shown.
                String username = getWechatUserById(user_id);
                // The applicant is always the first details entry, with both node and status set
                // to START and an empty comment.
                JsonObject instanceDetails_start = new JsonObject();
                instanceDetails_start.addProperty("node", "START");
                instanceDetails_start.addProperty("user", username);
                instanceDetails_start.addProperty("status", "START");
                instanceDetails_start.addProperty("comment", "");
                instanceDetails_start.addProperty("create_time", applyTime);
                instanceComments.add(instanceDetails_start);
                
                // get process lists
                JsonObject process_list = info.get("process_list").getAsJsonObject();
                JsonArray node_list = process_list.get("node_list").getAsJsonArray();
                // One details entry is added for each sub-node of each node, in the order the
                // reply lists them.
                for (JsonElement nodeEL : node_list) {
                    JsonObject node = nodeEL.getAsJsonObject();
                    int apv_rel = node.get("apv_rel").getAsInt();
                    JsonArray sub_node_list = node.get("sub_node_list").getAsJsonArray();
                    for (JsonElement subEL : sub_node_list) {
                        JsonObject sub = subEL.getAsJsonObject();
                        int status_code = sub.get("sp_yj").getAsInt();
                        String nodeName = "APPROVAL";
                        // Nodes with apv_rel 2 are labelled ANY.ONE.APPROVAL, and a sub-node whose
                        // own sp_yj differs from the instance's overall sp_status is reported with
                        // code 0. For example, with overall status 2, a sub-node at 1 gets code 0,
                        // while a sub-node at 2 keeps 2.
                        if (apv_rel == 2) {
                            nodeName = "ANY.ONE.APPROVAL";
                            if ( status_code != sp_status ) {
                                status_code = 0;
                            }
                        }
                        String status = ApprovalStatus.getNameByCode(status_code);
                        long create_time = sub.get("sptime").getAsLong();
                        if ( create_time > last_updated ) last_updated = create_time;
                        String createTime = "";
                        // An sptime of 0 leaves create_time empty instead of formatting the epoch
                        // start. Such a value also never raises last_updated.
                        if ( create_time > 0 ) {
                            createTime = sdf.format(new Date(create_time*1000));
                        }
                        
                        user_id = sub.get("userid").getAsString();
                        username = getWechatUserById(user_id);
                        String comment = sub.get("speech").getAsString();
                        JsonObject instanceDetails = new JsonObject();
                        instanceDetails.addProperty("node", nodeName);
                        instanceDetails.addProperty("user", username);
                        instanceDetails.addProperty("status", status);
                        instanceDetails.addProperty("comment", comment);
                        instanceDetails.addProperty("create_time", createTime);
                        instanceComments.add(instanceDetails);
                    }
                }
            } else {
                approvalInstance.addProperty("error", result.get("errmsg").getAsString());
            }
        } catch (Exception e ) {
            log.error(e.getMessage());
            approvalInstance.addProperty("error", e.getMessage());
        }
        
        // last_updated is formatted once from the largest timestamp; if the call failed before any
        // time was read, the key is left out.
        if ( last_updated > 0) {
            String lastUpdated = sdf.format(new Date(last_updated*1000));
            approvalInstance.addProperty("last_updated", lastUpdated);
        }
        approvalInstance.add("details", instanceComments);
        return approvalInstance;
    }

    /**
     * Check if approval finished
     *
     * @param issue  - the JIRA Issue
     * 
     * @return true - finished, false - not finished
     */
    @Override
    public boolean isApprovalFinished(Issue issue) {
        // An issue with no instance value counts as finished, so only issues with a stored
        // instance are checked remotely. An error reply or a PENDING status gives false. Any other
        // status, and a reply without a status, gives true.
        CustomField instanceField = imNotificationService.getInstanceField();
        Object instance = issue.getCustomFieldValue(instanceField);
        if (instance != null) {
            JsonObject instanceDetails = getApprovalInstanceDetails(instance.toString());
            if ( instanceDetails.has("error") ) return false;
            if ( instanceDetails.has("status") ) {
                String status = instanceDetails.get("status").getAsString();
                if ( status.equals("PENDING") ) return false;
            }
        }

         return true;
    }

    /**
     * Get the wechat user name for the given wechat user id
     * @param user_id   the wechat user id
     * @return the user name, or the user id itself if the lookup fails
     */
    @Override
    public String getWechatUserById(String user_id) {
        // With no agent row this method throws, unlike the approval methods that catch that case.
        // A reply without errcode, or with a nonzero one, returns the input id unchanged, so a
        // failed lookup still gives a value to display.
        IMAgent[] imAgents = ao.find(IMAgent.class);
        IMAgent imAgent = imAgents[0];
        String access_token = imNotificationService.getAccessToken(imAgent);
        log.debug("get Wechat user by " + user_id );
        String url = imAgent.getUrl() + "/cgi-bin/user/get?access_token="+access_token+"&userid="+user_id;
        RestService restService = new RestService();
        Map<String,String> headers = new HashMap<String,String>();
        JsonObject result = restService.getRequest(url,headers);
        if ( result.has("errcode") ) {
            int code = result.get("errcode").getAsInt();
            if ( code == 0 ) {
                return result.get("name").getAsString();
            } else {
                return user_id;
            }
        } else {
            return user_id;
        }
    }

}
