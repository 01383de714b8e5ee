/*
 * Receives DingTalk approval callbacks by POST and always answers with HTTP 200, so problems can
 * only be reported in the body. After the license check, the body is parsed as JSON. When it has
 * an "encrypt" field, the message is decrypted with the token and key of the first
 * ApprovalSettings row and the corp id of the first IMAgent row. A "check_url" event is answered
 * with an encrypted "success". A "bpms_instance_change" event is stored in ApprovalEvents, keyed
 * by its event id, and then gets the same reply, while bodies without "encrypt" and other event
 * types end with an empty reply.
 */
package com.renradex.jira.plugins.im.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renradex.jira.plugins.im.ao.ApprovalEvents;
import com.renradex.jira.plugins.im.ao.ApprovalSettings;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.api.ApprovalService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.dingtalk.DingCallbackCrypto;
import com.renradex.jira.plugins.im.dingtalk.DingtalkService;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DingtalkApprovalCallback extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(DingtalkApprovalCallback.class);

    IMNotificationService imNotificationService;
    ApprovalService approvalService;
    DingtalkService dingtalkService;
    @ComponentImport
    RenradexLicenseService renradexLicenseService;

    @ComponentImport
    ActiveObjects ao;

    private final Gson gson = new Gson();

    public DingtalkApprovalCallback(ActiveObjects ao, DingtalkService dingtalkService, IMNotificationService imNotificationService, ApprovalService approvalService, RenradexLicenseService renradexLicenseService)
    {
        this.ao = ao;
        this.dingtalkService = dingtalkService;
        this.imNotificationService = imNotificationService;
        this.approvalService = approvalService;
        this.renradexLicenseService = renradexLicenseService;
    }

    @Transactional
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Dingtalk POST Callback");

        // The status is set before any check, so every early return below, including license and
        // parse failures, still answers 200 and the outcome can only be read from the body.
        response.setStatus(HttpServletResponse.SC_OK); // Always return 200
        response.setCharacterEncoding("UTF-8");

        // A null map means the license is usable; otherwise its "message" is placed into a
        // hand-built JSON error string and nothing else is read from the request.
        Map<String,String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
        if( licenseError != null ) {
            response.getWriter().print("{\"error\":\""+licenseError.get("message")+"\"}");
            response.getWriter().flush();
            return;
        }

        // 1) Read raw body
        String body = request.getReader().lines()
                .collect(Collectors.joining(System.lineSeparator()));
        JsonObject payload;
        // One parser serves both the outer body here and the decrypted event further down.
        JsonParser jsonParser = new JsonParser();

        // 2) Parse JSON

        try{
            // getAsJsonObject also throws when the body is valid JSON but not an object, such as
            // an array, so that case too ends as "invalid JSON".
            payload = jsonParser.parse(body).getAsJsonObject();
            log.debug("[Dingtalk Callback] payload :"+payload.toString());
        }catch (Exception e){
            log.error("[Dingtalk Callback] :"+e.getMessage());
            response.getWriter().print("{\"error\":\"invalid JSON\"}");
            response.getWriter().flush();
            return;
        }

        // 3) Handle "encrypt" field
        if (payload.has("encrypt")) {
            try {
                // The signature, timestamp and nonce come from the query string, not the body; the
                // timestamp and nonce are reused below when the reply is encrypted.
                String msg_signature = request.getParameter("msg_signature");
                String timestamp = request.getParameter("timestamp");
                String nonce = request.getParameter("nonce");

                // Only the first settings row is read; with no row, the empty strings set here are
                // what the crypto object receives.
                ApprovalSettings[] approvalSettings = ao.find(ApprovalSettings.class);
                String token = "";
                String encrypt = "";
                String defaultIMUser = "";
                if(approvalSettings.length > 0){
                    ApprovalSettings s = approvalSettings[0];
                    token = s.getToken();
                    encrypt = s.getEncrypt();
                    defaultIMUser = s.getDefaultIMUserId();
                }

                IMAgent[] imAgent = ao.find(IMAgent.class);
                String corp_id = "";
                if(imAgent.length > 0){
                    IMAgent imAgentObj = imAgent[0];
                    corp_id = imAgentObj.getCorpid();
                }

                // Both the signature check and the decryption of this callback depend on these
                // three values, so they have to match the values the callback was produced with.
                DingCallbackCrypto callbackCrypto = new DingCallbackCrypto(token, encrypt, corp_id);

                String encryptMsg = payload.get("encrypt").getAsString();
                // Failures here that surface as DingTalkEncryptException reach the catch at the
                // end and leave the reply empty.
                String decryptMsg = callbackCrypto.getDecryptMsg(msg_signature,timestamp,nonce,encryptMsg);
                JsonObject eventJson = jsonParser.parse(decryptMsg).getAsJsonObject();
                // EventType chooses the branch; any type other than the two handled below falls
                // through to the empty reply after them.
                String eventType = eventJson.get("EventType").getAsString();

                if("check_url".equals( eventType )){
                    log.debug("测试回调url的正确性");
                    // The reply encrypts "success" with this request's own timestamp, parsed as a
                    // long, and its own nonce.
                    Map<String,String> successMap = callbackCrypto.getEncryptedMap("success", Long.parseLong(timestamp),nonce);
                    // 将字典转换为JSON字符串
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    String json = gson.toJson(successMap);
                    response.getWriter().write(json);
                }else if("bpms_instance_change".equals( eventType )){
                    log.debug("触发了 "+eventType+"事件");
                    // a start event carries no result and no finish time: its type and creation time stand in
                    String status = (eventJson.has("result") ? eventJson.get("result") : eventJson.get("type")).getAsString();
                    String uuid = eventJson.get("eventId").getAsString();
                    String instance_code = eventJson.get("processInstanceId").getAsString();
                    // Both times are divided by 1000 when stored, turning milliseconds into
                    // seconds: 1700000000123 becomes 1700000000.
                    long instance_operate_time = (eventJson.has("finishTime") ? eventJson.get("finishTime") : eventJson.get("createTime")).getAsLong();
                    String approval_code = eventJson.get("processCode").getAsString();
                    // The type is always taken from "type", so when "result" is missing, the
                    // stored status and type hold the same text.
                    String event_type = eventJson.get("type").getAsString();
                    ApprovalEvents[] approvalEventsList = null;
                    try {
                        // Looking up the event id first makes a redelivered event update its
                        // existing row instead of adding a second one.
                        approvalEventsList = ao.find(ApprovalEvents.class, Query.select().where("UUID = ?", new Object[]{uuid}));
                    }catch (Exception e){
                        log.error(e.getMessage());
                        response.getWriter().flush();
                        return;
                    }
                    if(approvalEventsList !=null && approvalEventsList.length>0){
                        // Every row with this id is overwritten with the newest values and saved
                        // one by one.
                        for (ApprovalEvents ae:approvalEventsList){
                            ae.setInstance(instance_code);
                            ae.setStatus(status);
                            ae.setApproval(approval_code);
                            ae.setEventTime(instance_operate_time/1000);
                            ae.setType(event_type);
                            ae.save();
                        }
                    }else{
                        try{
                        // The new row is created and saved inside its own transaction; the locals
                        // it copies are effectively final, which lets the anonymous callback read
                        // them.
                        ao.executeInTransaction(new TransactionCallback<ApprovalEvents>()
                        {
                            @Override
                            public ApprovalEvents doInTransaction()
                            {
                                final ApprovalEvents event = ao.create(ApprovalEvents.class);
                                event.setEventTime(instance_operate_time/1000);
                                event.setUUID(uuid);
                                event.setType(event_type);
                                event.setStatus(status);
                                event.setInstance(instance_code);
                                event.setApproval(approval_code);
                                event.save();
                                return event;
                            }
                        });
                        }catch (Exception e){
                            log.error(e.getMessage());
                            response.getWriter().flush();
                            return;
                        }


                    }
                    // the encrypted "success" tells DingTalk the event was received, else it sends it again
                    Map<String,String> successMap = callbackCrypto.getEncryptedMap("success", Long.parseLong(timestamp),nonce);
                    response.getWriter().write(new GsonBuilder().disableHtmlEscaping().create().toJson(successMap));
                    response.getWriter().flush();
                    return;
                }
                // Reached after the check_url reply has been written, and for unhandled event
                // types, which get an empty body.
                response.getWriter().flush();
                return;
            } catch (DingCallbackCrypto.DingTalkEncryptException e) {
                log.error(e.getMessage());
                response.getWriter().flush();
                return;
            }
        }
    }

}
