/*
 * Builds the message text of IM notifications for three agent types: wechat, dingtalk and feishu.
 * For mention events it takes a title, time, text and issue link from the Jira event and passes
 * them to the matching platform service's mention template. For ordinary issue events it asks that
 * service for its default template. Both paths then run the text through the notification
 * service's field and value mappings, but in opposite orders. The base URL, date format and i18n
 * resolver are read once, when the instance is created.
 */
package com.renradex.jira.plugins.im;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.MentionIssueCommentEvent;
import com.atlassian.jira.event.issue.MentionIssueEvent;
import com.atlassian.sal.api.message.I18nResolver;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.dingtalk.DingtalkService;
import com.renradex.jira.plugins.im.feishu.FeishuService;
import com.renradex.jira.plugins.im.wechat.WechatService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNotificationTemplate {
    private static final Logger log = LoggerFactory.getLogger(DefaultNotificationTemplate.class);
    /**
     * Read once at construction, so a later change to the Jira base URL is not seen by an existing
     * instance.
     */
    public String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    I18nResolver i18n = ComponentAccessor.getOSGiComponentInstanceOfType(I18nResolver.class);

    IMNotificationService imNotificationService;
    WechatService wechatService;
    DingtalkService dingtalkService;
    FeishuService feishuService;

    @Inject
    public DefaultNotificationTemplate( IMNotificationService imNotificationService,  WechatService wechatService,  DingtalkService dingtalkService,  FeishuService feishuService){
        this.imNotificationService = imNotificationService;
        this.wechatService=wechatService;
        this.dingtalkService=dingtalkService;
        this.feishuService=feishuService;
    }

    /**
     * An event of any class other than the two mention events leaves title, time, text and URL
     * empty. An agent type outside the three cases leaves msg empty, and that empty string still
     * goes through both mappings.
     */
    public String mention_template(IMAgent im, Object event, String toUsers) {
        String title = "";
        String mentionText = "";
        String mention_time = "";
        String url ="";
        Object mentionIssueEvent;
        // The switch matches fully qualified class names, so subclasses of these events fall
        // through both cases.
        switch (event.getClass().getName()) {
            case "com.atlassian.jira.event.issue.MentionIssueCommentEvent": {
                mentionIssueEvent = event;
                title = i18n.getText("com.renradex.jira.plugins.im.mentioned.message", new Serializable[]{((MentionIssueCommentEvent) mentionIssueEvent).getFromUser().getDisplayName(), ((MentionIssueCommentEvent) mentionIssueEvent).getIssue().getKey()});
                // Comment mentions are stamped with the comment's creation time, while plain issue
                // mentions below use the current time.
                mention_time = sdf.format(((MentionIssueCommentEvent) mentionIssueEvent).getComment().getCreated());
                mentionText = ((MentionIssueCommentEvent) mentionIssueEvent).getMentionText();
                url = baseUrl + "/browse/" + ((MentionIssueCommentEvent) mentionIssueEvent).getIssue().getKey();
                break;
            }
            case "com.atlassian.jira.event.issue.MentionIssueEvent": {
                mentionIssueEvent = event;
                title = i18n.getText("com.renradex.jira.plugins.im.mentioned.message", new Serializable[]{((MentionIssueEvent) mentionIssueEvent).getFromUser().getDisplayName(), ((MentionIssueEvent) mentionIssueEvent).getIssue().getKey()});
                mention_time = sdf.format(new Date());
                mentionText = ((MentionIssueEvent) mentionIssueEvent).getMentionText();
                url = baseUrl + "/browse/" + ((MentionIssueEvent) mentionIssueEvent).getIssue().getKey();
                break;
            }
        }
        // Keeps at most the first 50 characters; for example, a 120-character mention text becomes
        // its first 50 characters.
        mentionText = String.format("%.50s", mentionText);

        String msg="";
        switch (im.getType()){
            // Only the wechat template also receives the agent and the target users.
            case "wechat":{msg=wechatService.wechat_mention_template(mention_time, title, mentionText,url, im,toUsers); break;}
            case "dingtalk":{msg=dingtalkService.dingtalk_mention_template(mention_time, title, mentionText,url); break;}
            case "feishu":{msg=feishuService.feishu_mention_template(mention_time, title, mentionText,url); break;}
        }
        // Field mapping runs before value mapping here, whereas parseTemplateValue maps values
        // first and fields second.
        msg=imNotificationService.IssueFieldMap(msg,10);
        msg=imNotificationService.IssueValueMap(im.getType(),msg,event);
        return msg ;
    }
    /**
     * Only the wechat default template gets the agent and target user. An unknown agent type
     * leaves the template empty before both mappings are applied.
     */
    public String parseTemplateValue(IssueEvent event, IMAgent im,String touser) {
        String template = "";

        log.debug("using default template");
        String imType=im.getType();
        switch (imType){
            case "feishu":{ template=feishuService.feishu_default_template(event);   break;}
            case "wechat":{template=wechatService.wechat_default_template(im,event,touser);break;}
            case "dingtalk":{template=dingtalkService.dingtalk_default_template(event);break;}
        }
        String issueValueMap = imNotificationService.IssueValueMap(imType,template, event);
        return imNotificationService.IssueFieldMap(issueValueMap,10);
    }
}
