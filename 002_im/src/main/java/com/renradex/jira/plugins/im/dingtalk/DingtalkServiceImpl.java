/*
 * Talks to DingTalk over HTTP for the Jira plugin, taking the base URL, app id and access token
 * for every remote call from the first stored IMAgent. The message methods build OA-type JSON
 * bodies, which sendMessageToUser posts to the asynchronous work-notification endpoint, recording
 * non-zero error codes through the notification service. The user lookups map a Jira user to a
 * DingTalk id by username or by the mobile user property. The approval methods read a form schema,
 * start an instance from a stored template filled with issue values, and flatten an instance's
 * tasks into a detail list that isApprovalFinished uses to decide whether an issue's approval is
 * still running.
 */
package com.renradex.jira.plugins.im.dingtalk;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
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
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exported as the DingtalkService OSGi service and named dingtalkService for injection; every
 * collaborator arrives through the constructor.
 */
@ExportAsService({DingtalkService.class})
@Named("dingtalkService")
public class DingtalkServiceImpl implements DingtalkService {

    private static final Logger log = LoggerFactory.getLogger(DingtalkServiceImpl.class);
    @ComponentImport
    ActiveObjects ao;
    @ComponentImport
    UserPropertyManager userPropertyManager;
    @ComponentImport
    I18nResolver i18n;
    // Supplies access tokens, API base URLs, field names, template substitution and error-log
    // storage to every method here; it carries no import annotation and is set only by the
    // constructor.
    IMNotificationService imNotificationService;

    @Inject
    public DingtalkServiceImpl(UserPropertyManager userPropertyManager, I18nResolver i18n, IMNotificationService imNotificationService,ActiveObjects ao) {

        this.userPropertyManager = userPropertyManager;
        this.i18n = i18n;
        this.imNotificationService = imNotificationService;
        this.ao = ao;
    }


    // Sends text as a work notification to toUser, which goes unchanged into userid_list. The text
    // must be a JSON message body, such as one returned by the template methods, because it is
    // parsed and nested under msg rather than sent as a string.
    @Override
    public void sendMessageToUser(final String toUser, String issueKey, String text) {

        log.debug("Dingtalk sendMessageToUser() has been called");

        // Requires at least one stored IMAgent and uses only the first one returned; an empty
        // result throws before any request is made.
        IMAgent imAgent = ao.find(IMAgent.class)[0];

        String access_token = imNotificationService.getAccessToken(imAgent);
        // The OAPI host is derived from the agent URL, and the token travels as a query parameter
        // here, whereas the approval calls send it in a header.
        String url = imNotificationService.dingtalkOAPIUrl(imAgent.getUrl()) + "/topapi/message/corpconversation/asyncsend_v2?access_token=" + access_token;

        String appid = imAgent.getAppid();

        RestService restService = new RestService();

        Gson gson = new Gson();

        JsonObject message = new JsonObject();
        message.addProperty("agent_id", appid);
        message.addProperty("userid_list", toUser);
        message.add("msg", gson.fromJson(text, JsonElement.class));

        JsonObject result = restService.postRequest(url, null, message.toString());

        log.debug("result: " + result);

        // Only a reply whose errcode is above zero becomes an error log entry, tagged with the
        // issue key and the recipient.
        setErrorLog(result, issueKey, toUser);

    }

    // Treats the Jira username as the DingTalk userid and confirms it with a user lookup. On
    // errcode 0 it returns the username itself, not any field of the reply. On any other code it
    // logs the errmsg against the agent's type and returns an empty string.
    @Override
    public String getDingtalkUseridByName(ApplicationUser user) {
        IMAgent imAgent = ao.find(IMAgent.class)[0];
        String userid = "";

        String accessToken = imNotificationService.getAccessToken(imAgent);

        String url = imNotificationService.dingtalkOAPIUrl(imAgent.getUrl()) + "/topapi/v2/user/get?access_token=" + accessToken;
        String username = user.getUsername();

        JsonObject bodyObject = new JsonObject();
        bodyObject.addProperty("userid", username);
        String body = bodyObject.toString();
        RestService restService = new RestService();
        JsonObject response = restService.postRequest(url, null, body);
        Integer errCode = response.get("errcode").getAsInt();

        if (errCode == 0) {
            userid = username;
        } else {

            log.error("FAILED TO GET USERID BY NAME {}", user.getUsername());
            String errMsg = response.get("errmsg").getAsString();
            imNotificationService.saveErrorLogs(imAgent.getType(),
                    user.getUsername() + " , " + errMsg);
        }

        return userid;

    }

    // Reads the mobile number from the jira.meta.mobile user property and resolves it through the
    // String overload. A missing property yields an empty string and a localized error log entry
    // naming the user, with no remote call.
    @Override
    public String getDingtalkUserIdByPhone(ApplicationUser user) {

        String mobile;

        mobile = userPropertyManager.getPropertySet(user)
                .getString("jira.meta.mobile");

        if (mobile == null) {
            log.debug("USER {} HAS NOT CONFIG USER PROPERTY mobile", user.getName());
            IMErrorLog imErrorLog = new IMErrorLog();
            Gson gson = new Gson();

            imErrorLog.setMessage(i18n.getText(
                    "com.renradex.jira.plugins.im.user.mobile.mapping.failed",
                    new Serializable[]{user.getName()}));
            // Stored under the fixed type dingtalk as the Gson form of the error object, unlike
            // the lookup failures, which store plain text under the agent's type.
            imNotificationService.saveErrorLogs("dingtalk", gson.toJson(imErrorLog));
            return "";
        } else {
            return this.getDingtalkUserIdByPhone(mobile);
        }

    }

    // Resolves a mobile number to a DingTalk userid through getbymobile, reading result.userid on
    // errcode 0. A non-zero code, or an exception while building, posting or parsing inside the
    // try, leaves the empty string as the result; only the non-zero code writes an error log
    // entry.
    @Override
    public String getDingtalkUserIdByPhone(String mobile) {
        IMAgent imAgent = ao.find(IMAgent.class)[0];

        String userid = "";

        RestService restService = new RestService();

        // The token is requested before the try, so a failure here is not caught by this method.
        String token = imNotificationService.getAccessToken(imAgent);

        try {
            String url = imNotificationService.dingtalkOAPIUrl(imAgent.getUrl())
                    + "/topapi/v2/user/getbymobile?access_token="
                    + token;

            JsonObject dataObject = new JsonObject();
            dataObject.addProperty("mobile", mobile);
            String data = dataObject.toString();

            JsonObject response = restService.postRequest(url, null, data);

            Integer errCode = response.get("errcode").getAsInt();

            if (errCode == 0) {
                userid = response.get("result").getAsJsonObject().get("userid").getAsString();
            } else {

                log.debug("FAILED TO GET USERID BY PHONE {}", mobile);

                String errMsg = response.get("errmsg").getAsString();
                imNotificationService.saveErrorLogs(imAgent.getType(),
                        "mobile :" + mobile + " , " + errMsg);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        return userid;
    }

    // Builds an OA card whose title is message, whose content is mentioned_text and whose author
    // slot holds mention_time. The url serves as both the PC link and the mobile link, and the
    // head text stays empty. No argument is checked; addProperty with null stores a JSON null
    // under the key.
    @Override
    public String dingtalk_mention_template(String mention_time, String message,
            String mentioned_text, String url) {

        JsonObject msg = new JsonObject();
        msg.addProperty("msgtype","oa");

        JsonObject oa = new JsonObject();
        oa.addProperty("pc_message_url", url);
        oa.addProperty("message_url", url);

        JsonObject head = new JsonObject();
        head.addProperty("text", "");

        JsonObject body = new JsonObject();
        body.addProperty("title", message);
        body.addProperty("content", mentioned_text);
        body.addProperty("author", mention_time);

        oa.add("head",head);
        oa.add("body",body);
        msg.add("oa",oa);

        return msg.toString();
    }

    // Turns a subscription result into an OA card. The input must carry total, url, name, time,
    // owner and an issues array whose entries each have key and summary, or the get chains throw.
    // For example, total 3 with two issues gives rich.num 3 and two form rows, so num shows the
    // reported total, not the array length.
    @Override
    public String dingtalk_subscription_template (JsonObject subscriptionResult) {

        Integer number = subscriptionResult.get("total").getAsInt();
        String filterUrl = subscriptionResult.get("url").getAsString();
        String filterName = subscriptionResult.get("name").getAsString();
        String runtime = subscriptionResult.get("time").getAsString();
        String owner = subscriptionResult.get("owner").getAsString();
        JsonArray issues = subscriptionResult.get("issues").getAsJsonArray();

        JsonObject msg = new JsonObject();
        msg.addProperty("msgtype","oa");

        JsonObject oa = new JsonObject();
        oa.addProperty("pc_message_url", filterUrl);
        oa.addProperty("message_url", filterUrl);

        JsonObject head = new JsonObject();
        head.addProperty("text", "");

        JsonObject body = new JsonObject();
        body.addProperty("author", runtime);
        // The title is the localized prefix followed directly by the filter name, with no
        // separator added here.
        body.addProperty("title", i18n.getText(
                                "com.renradex.jira.plugins.im.subscription.notification.title.prefix") + filterName);
        body.addProperty("content",i18n.getText("com.renradex.jira.plugins.im.subscription.owner",
                                        new Serializable[]{owner}));

        JsonObject rich = new JsonObject();
        rich.addProperty("num", number);
        rich.addProperty("unit", i18n.getText(
                "com.renradex.jira.plugins.im.filter.results.size"));

        body.add("rich",rich );

        JsonArray form = new JsonArray();

        // Adds one form row per issue in array order, with the issue key plus three trailing
        // spaces as the label and the summary as the value.
        for(JsonElement issue : issues){

            JsonObject details = new JsonObject();
            JsonObject issueDetails = issue.getAsJsonObject();

            String issueKey = issueDetails.get("key").getAsString();
            String issueSummary = issueDetails.get("summary").getAsString();

            details.addProperty("key", issueKey + "   " );
            details.addProperty("value", issueSummary );
            form.add(details);
        }

        body.add("form",form);

        oa.add("head",head);
        oa.add("body",body);
        msg.add("oa",oa);

        return msg.toString();
    }

    // Returns an OA card made of ${...} placeholders rather than issue values; nothing in this
    // method fills them in. Only the quoted text and the optional changelog row depend on the
    // event, and the changelog row holds real field names and change text from the event's
    // history.
    @Override
    public String dingtalk_default_template(IssueEvent event) {
        JsonObject msg = new JsonObject();

        // Quote precedence is worklog, then comment, then description, because the worklog check
        // below runs after this one and overwrites it. An event with both a comment and a worklog
        // quotes ${worklogComment}.
        String quote_text = "${description}";
        if (event.getComment() != null) {
            quote_text = "${comment}";
        }


        msg.addProperty("msgtype", "oa");

        JsonObject oa = new JsonObject();
        oa.addProperty("pc_message_url", "${issueurl}");
        oa.addProperty("message_url", "${issueurl}");

        JsonObject head = new JsonObject();
        head.addProperty("text", "");

        if (event.getWorklog() != null) {
            quote_text = "${worklogComment}";
        }

        JsonObject body = new JsonObject();
        body.addProperty("author", "${event.author} ${event.time}");
        body.addProperty("title", "${issuekey} ${event.name}");
        body.addProperty("content", quote_text);


        // The five fixed rows always appear in this order: summary, issue type, status, assignee,
        // priority.
        JsonArray form = new JsonArray();

        JsonObject form_summary = new JsonObject();
        form_summary.addProperty("key", "${SUMMARY}");
        form_summary.addProperty("value", "${summary}");

        JsonObject form_issuetype = new JsonObject();
        form_issuetype.addProperty("key", "${ISSUETYPE}");
        form_issuetype.addProperty("value", "${issuetype}");

        JsonObject form_status = new JsonObject();
        form_status.addProperty("key", "${STATUS}");
        form_status.addProperty("value", "${status}");

        JsonObject form_assignee = new JsonObject();
        form_assignee.addProperty("key", "${ASSIGNEE}");
        form_assignee.addProperty("value", "${assignee}");

        JsonObject form_priority = new JsonObject();
        form_priority.addProperty("key", "${PRIORITY}");
        form_priority.addProperty("value", "${priority}");

        form.add(form_summary);
        form.add(form_issuetype);
        form.add(form_status);
        form.add(form_assignee);
        form.add(form_priority);

        IssueChangeLogHelper issueChangeLogHelper = new IssueChangeLogHelper(i18n, imNotificationService);

        // Maps each changed field key to its change text for this event; a null map is handled as
        // no changes.
        Map<String, String> changelogs = issueChangeLogHelper.getHistoryById(event);

        String changelog = "";

        if (changelogs != null) {
            // Each line is the name from getFieldsName(key, 10), then the change text, then a
            // newline, in the map's iteration order, so two changed fields give two lines.
            for (String key : changelogs.keySet()) {
                changelog =
                        changelog + imNotificationService.getFieldsName(key, 10) + changelogs.get(
                                key) + "\n";
            }
        }

        // The changelog row is added only when at least one line was built. Its value starts with
        // a newline so the list begins on its own line.
        if (!changelog.isEmpty()) {
            JsonObject form_changelog = new JsonObject();
            form_changelog.addProperty("key", "${CHANGELOG}");
            form_changelog.addProperty("value", "\n" + changelog);

            form.add(form_changelog);
        }


        body.add("form", form);

        oa.add("head", head);
        oa.add("body", body);
        msg.add("oa", oa);

        return msg.toString();
    }

    // Records a send failure only when errcode is above zero; zero and negative codes are ignored.
    // Any exception while reading the reply, such as a missing errcode or errmsg, is swallowed, so
    // no entry is written and the caller is unaffected.
    private void setErrorLog(JsonObject result, String issueKey, String toUser) {

        Gson gson = new Gson();
        IMErrorLog imErrorLog = new IMErrorLog();
        try {
            Integer errcode = result.get("errcode").getAsInt();

            if (errcode > 0) {
                String errmsg = result.get("errmsg").getAsString();

                imErrorLog.setIssue(issueKey);
                imErrorLog.setToUser(toUser);
                imErrorLog.setMessage(errcode + " - " + errmsg);
                imNotificationService.saveErrorLogs("dingtalk", gson.toJson(imErrorLog));
            }
        } catch (Exception e) {

        }

    }

    // Fetches an approval's form schema by process code and returns its name plus a form array.
    // Each schema item becomes one entry, named from props.label and given the placeholder
    // ${JIRA_FIELD_ID} as its value; items labelled Reason and Amount give two entries with those
    // names. An error reply or any exception adds an error property instead.
    @Override
    public JsonObject getApprovalForm(String approvalId) {

        JsonObject response = new JsonObject();

        try {

            IMAgent imAgent = ao.find(IMAgent.class)[0];

            String access_token = imNotificationService.getAccessToken(imAgent);

            log.debug("send to Dingtalk user by " + imAgent.getUserMapping());

            // Uses the agent URL directly rather than the OAPI host, and sends the token in the
            // x-acs-dingtalk-access-token header.
            String url = imAgent.getUrl() + "/v1.0/workflow/forms/schemas/processCodes?processCode="
                    + approvalId;

            RestService restService = new RestService();

            Map<String, String> headers = new HashMap<>();
            headers.put("x-acs-dingtalk-access-token", access_token);
            JsonObject requestResult = restService.getRequest(url, headers);
            if (requestResult.has("code")) {
                response.addProperty("error", requestResult.get("message").getAsString());
            }
            if (requestResult.has("result")) {
                String approvalName =
                        requestResult.getAsJsonObject("result").get("name").getAsString();

                response.addProperty("name", approvalName);

                JsonObject schemaContent =
                        requestResult.getAsJsonObject("result").get("schemaContent")
                                .getAsJsonObject();
                JsonParser jsonParser = new JsonParser();
                JsonArray fields = schemaContent.get("items").getAsJsonArray();
                JsonArray result = new JsonArray();
                for (JsonElement element : fields) {
                    JsonObject field = element.getAsJsonObject();
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name",
                            field.get("props").getAsJsonObject().get("label").getAsString());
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

    // Reads one approval instance and flattens it into status, last_updated, approval_name and a
    // details array: a START row for the originator, then one APPROVAL row per task in reply
    // order. Every user id is turned into a display name by its own lookup, so one call makes the
    // instance request, one originator lookup and one lookup per task.
    @Override
    public JsonObject getApprovalInstanceDetails(String instance) {

        JsonObject approvalInstance = new JsonObject();

        JsonArray instanceComments = new JsonArray();

        long last_updated = 0L;
        // Stays empty unless a task has a finishTime; it then holds the last such time in task
        // order, which need not be the latest time.
        String lastUpdated = "";


        try {
            IMAgent imAgent = ao.find(IMAgent.class)[0];

            String access_token = imNotificationService.getAccessToken(imAgent);

            log.debug("getApprovalInstanceDetails(" + instance + ")");

            String url = imAgent.getUrl() + "/v1.0/workflow/processInstances?processInstanceId="
                    + instance;

            RestService restService = new RestService();

            Map<String, String> headers = new HashMap<>();
            headers.put("x-acs-dingtalk-access-token", access_token);
            JsonObject result = restService.getRequest(url, headers);

            if (result.has("result")) {
                JsonObject info = result.get("result").getAsJsonObject();


                // The approval name is the part of the title after the first occurrence of a fixed
                // marker string, up to any second occurrence. If the title is missing or lacks the
                // marker, the error is logged and the name stays empty.
                String sp_name = "";
                try {
                    sp_name = result.get("result").getAsJsonObject().get("title").getAsString();
                    sp_name = sp_name.split("提交的")[1];
                } catch (Exception e) {
                    log.error(e.getMessage());
                }

                approvalInstance.addProperty("approval_name", sp_name);

                String user_id = info.get("originatorUserId").getAsString();
                String username = getDingtalkUserById(user_id);

                // A COMPLETED instance reports its result in place of its status; any other
                // instance reports its raw status, which isApprovalFinished compares with RUNNING.
                String final_status = info.get("status").getAsString();
                String final_result = info.get("result").getAsString();
                if (final_status.equals("COMPLETED")) {
                    final_status = final_result;
                }
                // Every T becomes a space and every Z is removed, giving a space-separated
                // timestamp.
                String createTime = info.get("createTime").getAsString().replace("T", " ").replace("Z",
                        "");

                JsonObject instanceStart = new JsonObject();
                instanceStart.addProperty("node", "START");
                instanceStart.addProperty("user", username);
                instanceStart.addProperty("status", "START");
                instanceStart.addProperty("comment", "");
                instanceStart.addProperty("create_time", createTime);
                instanceComments.add(instanceStart);

                JsonArray operationRecords = info.get("operationRecords").getAsJsonArray();

                // Remarks are keyed by activityId|userId so each task can find the remark its own
                // user left on its own node. A later record with the same pair overwrites an
                // earlier one, and records lacking remark or activityId are skipped.
                Map<String, String> commentMap = new HashMap<>(operationRecords.size());

                for (JsonElement tl : operationRecords) {
                    JsonObject jsonTL = tl.getAsJsonObject();
                    if (jsonTL.has("remark") && jsonTL.has("activityId")) {
                        String activityId = jsonTL.get("activityId").getAsString();
                        String activityUser = jsonTL.get("userId").getAsString();
                        commentMap.put(activityId + "|" + activityUser,
                                jsonTL.get("remark").getAsString());
                    }
                }

                JsonArray tasks = info.get("tasks").getAsJsonArray();

                for (JsonElement taskRecord : tasks) {
                    JsonObject record = taskRecord.getAsJsonObject();
                    // A task's result replaces its status unless the result is NONE or empty:
                    // status S with result R reports R, while result NONE keeps S.
                    String record_status = record.get("status").getAsString();
                    String record_result = record.get("result").getAsString();
                    if (!record_result.equals("NONE") && !record_result.equals("")) {
                        record_status = record_result;
                    }
                    String nodeName = "APPROVAL";
                    String node_createTime = "";
                    // A task without finishTime gets an empty create_time and leaves lastUpdated
                    // unchanged.
                    if (record.has("finishTime")) {
                        node_createTime =
                                record.get("finishTime").getAsString().replace("T", " ").replace(
                                        "Z", "");
                        lastUpdated = node_createTime;
                    }
                    user_id = record.get("userId").getAsString();
                    username = getDingtalkUserById(user_id);

                    String record_activityId = record.get("activityId").getAsString();
                    // A task with no matching remark gets an empty comment rather than null.
                    String comment = commentMap.get(record_activityId + "|" + user_id);
                    if (comment == null) {
                        comment = "";
                    }
                    JsonObject instanceDetails = new JsonObject();
                    instanceDetails.addProperty("node", nodeName);
                    instanceDetails.addProperty("user", username);
                    instanceDetails.addProperty("status", record_status);
                    instanceDetails.addProperty("comment", comment);
                    instanceDetails.addProperty("create_time", node_createTime);
                    instanceComments.add(instanceDetails);

                }

                approvalInstance.addProperty("status", final_status);
                approvalInstance.addProperty("last_updated", lastUpdated);

            } else {
                approvalInstance.addProperty("error", result.get("message").getAsString());
            }

        } catch (Exception e) {
            // On a failure partway through, the result keeps whatever detail rows were collected
            // and has no "status" but the "error", so isApprovalFinished reports it as not finished.
            log.error(e.getMessage());
            approvalInstance.addProperty("error", e.getMessage());
        }

        // details is attached in every outcome, even after an error, so callers can always read it
        // as an array.
        approvalInstance.add("details", instanceComments);

        return approvalInstance;

    }

    // Returns the DingTalk display name for a userid. It falls back to the id itself when the
    // reply lacks errcode or reports a non-zero code. It is not part of the interface and is used
    // here to label instance rows.
    public String getDingtalkUserById(String user_id) {
        IMAgent imAgent = ao.find(IMAgent.class)[0];

        String access_token = imNotificationService.getAccessToken(imAgent);
        log.debug("get Dingtalk user by " + user_id);

        String url =
                imNotificationService.dingtalkOAPIUrl(imAgent.getUrl()) + "/topapi/v2/user/get?access_token="
                        + access_token;

        RestService restService = new RestService();

        Map<String, String> headers = new HashMap<>();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userid", user_id);
        String data = dataObject.toString();
        JsonObject result = restService.postRequest(url, headers, data);
        if (result.has("errcode")) {
            int code = result.get("errcode").getAsInt();
            if (code == 0) {
                return result.get("result").getAsJsonObject().get("name").getAsString();
            } else {
                return user_id;
            }
        } else {
            return user_id;
        }
    }

    @Override
    public boolean isApprovalFinished(Issue issue) {

        CustomField instanceField = imNotificationService.getInstanceField();

        Object instance = issue.getCustomFieldValue(instanceField);
        // Reports not finished when the instance status is exactly "RUNNING" or the lookup failed.
        // A missing instance value counts as finished.
        if (instance != null) {

            // Each check makes a full instance lookup, including one user lookup per task.
            JsonObject instanceDetails = this.getApprovalInstanceDetails(instance.toString());
            if (instanceDetails.has("error")) return false;
            if (instanceDetails.has("status")) {
                String status = instanceDetails.get("status").getAsString();
                if (status.equals("RUNNING")) {
                    return false;
                }
            }
        }

        return true;

    }

    // Starts an approval instance for an issue. It needs a stored ApprovalSettings row and an
    // ApprovalTemplate whose APPROVAL_ID equals approvalId; the template is filled with issue
    // values and must then parse as a JSON array of form values. It returns instance with the new
    // id on success and error otherwise, reporting each failure in the returned object rather than
    // throwing.
    @Override
    public JsonObject createApprovalInstance(String approvalId, ApplicationUser user, Issue issue) {

        JsonObject response = new JsonObject();

        ApprovalSettings approvalSettings = null;
        ApprovalTemplate approvalTemplate;
        try {
            // A missing settings row throws here and returns the settings error at once. A missing
            // template is caught silently and reported by the else branch below with the same
            // message.
            approvalSettings = ao.find(ApprovalSettings.class)[0];
            approvalTemplate = null;
            try {
                approvalTemplate = ao.find(ApprovalTemplate.class,
                        Query.select().where("APPROVAL_ID = ?", approvalId))[0];
            } catch (Exception e) {

            }
        } catch (Exception e) {
            response.addProperty("error", "could not found setting for approval " + approvalId);
            return response;
        }
        try {
            if (approvalTemplate != null) {
                IMAgent imAgent = ao.find(IMAgent.class)[0];

                String access_token = imNotificationService.getAccessToken(imAgent);

                String url = imAgent.getUrl() + "/v1.0/workflow/processInstances";

                RestService restService = new RestService();

                Map<String, String> headers = new HashMap<>();
                headers.put("x-acs-dingtalk-access-token", access_token);
                String template = approvalTemplate.getTemplate();

                String templateSubstitutor =
                        imNotificationService.approvalTemplateSubstitutor(template, issue);

                String user_id = "";
                String userMapping = imAgent.getUserMapping();

                // an explicit user property wins over the agent's user mapping
                try {
                    // Any exception while reading the property is ignored, which leaves the id
                    // empty so the mapping fallback runs.
                    user_id = userPropertyManager.getPropertySet(user).getString("jira.meta.dingtalk");
                } catch (Exception e) {
                }

                if (user_id == null || user_id.length() == 0) {
                    // Falls back by the agent's mapping: mobile looks up the jira.meta.mobile
                    // number, and username confirms the Jira username. Any other mapping value
                    // leaves the id empty.
                    switch (userMapping) {
                        case "mobile":
                            user_id = getDingtalkUserIdByPhone(user);
                            break;
                        case "username":
                            user_id = getDingtalkUseridByName(user);
                            break;
                    }

                }

                // The last resort is the default IM user id from the approval settings; if that is
                // also empty, no request is sent.
                if (user_id == null || user_id.isEmpty()) {
                    user_id = approvalSettings.getDefaultIMUserId();
                }
                if (user_id == null || user_id.isEmpty()) {
                    response.addProperty("error", "Could no found user id to create approval instance.");
                    return response;
                }

                JsonObject approvalInstanceObject = new JsonObject();
                approvalInstanceObject.addProperty("originatorUserId", user_id);
                approvalInstanceObject.addProperty("processCode", approvalId);
                approvalInstanceObject.addProperty("deptId", -1);

                JsonParser jsonParser = new JsonParser();
                // The substituted template must be a JSON array; anything else throws and ends up
                // as the error property.
                JsonArray contents = jsonParser.parse(templateSubstitutor).getAsJsonArray();
                approvalInstanceObject.add("formComponentValues", contents);

                JsonObject requestResult =
                        restService.postRequest(url, headers, approvalInstanceObject.toString());
                // A reply with code is an error and its message is returned; otherwise instanceId
                // is read and returned as instance.
                if (requestResult.has("code")) {
                    response.addProperty("error", requestResult.get("message").getAsString());
                } else {
                    String instance = requestResult.get("instanceId").getAsString();
                    response.addProperty("instance", instance);
                }

            } else {

                response.addProperty("error",
                        "could not found setting for approval " + approvalId);
            }
        } catch (Exception e) {
            response.addProperty("error", e.getMessage());
        }


        return response;
    }
}
