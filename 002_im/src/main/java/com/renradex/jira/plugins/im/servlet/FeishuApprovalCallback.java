/*
 * Receives Feishu approval callbacks by POST. After the license check, the body is parsed,
 * decrypted when it has an "encrypt" field, and accepted only if its "token" equals the token
 * stored in the first ApprovalSettings row. A "challenge" payload is answered by echoing the
 * challenge. An event of type "approval" is stored in ApprovalEvents, keyed by the payload's
 * "uuid": existing rows with that uuid are updated, otherwise a new row is inserted. Refused
 * bodies answer 403 and storage failures 500; other cases answer 200, with an error text only for
 * license and JSON problems.
 */
package com.renradex.jira.plugins.im.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renradex.jira.plugins.im.ao.ApprovalEvents;
import com.renradex.jira.plugins.im.ao.ApprovalSettings;
import com.renradex.jira.plugins.im.feishu.FeishuDecrypt;
import com.renradex.jira.plugins.im.feishu.FeishuService;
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

public class FeishuApprovalCallback extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(FeishuApprovalCallback.class);

    FeishuService feishuService;
    @ComponentImport
	RenradexLicenseService renradexLicenseService;

    @ComponentImport
    ActiveObjects ao;

    private final Gson gson = new Gson();

    public FeishuApprovalCallback(FeishuService feishuService, ActiveObjects ao, RenradexLicenseService renradexLicenseService)
    {
        this.feishuService = feishuService;
        this.ao = ao;
        this.renradexLicenseService = renradexLicenseService;
    }

    /**
     * GET requests are accepted and answered with an empty 200 response.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
    }

    @Transactional
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK); // 200 unless the body is refused or the event cannot be stored


        Map<String,String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
        if( licenseError != null ) {
            response.getWriter().print("{\"error\":\""+licenseError.get("message")+"\"}");
            response.getWriter().flush();
            return;
        }

        // The start time is used only to log how long the challenge reply took.
        long startTime = System.currentTimeMillis();

        // 读取完整的 Feishu body
        String body = request.getReader().lines()
                .collect(Collectors.joining(System.lineSeparator()));

        log.debug("[Feishu Callback] Received request body: {}", body);
        log.debug("[Feishu Callback] From IP: {}", request.getRemoteAddr());
        log.debug("[Feishu Callback] Header User-Agent: {}", request.getHeader("User-Agent"));


        JsonObject payload;

        try{
            JsonParser jsonParser = new JsonParser();
            payload = jsonParser.parse(body).getAsJsonObject();
            log.debug("[Feishu Callback] payload :"+payload.toString());
        }catch (Exception e){
            log.error("[Feishu Callback] :"+e.getMessage());
            response.getWriter().print("{\"error\":\"invalid JSON\"}");
            response.getWriter().flush();
            return;
        }

        if (payload.has("encrypt")) {
            String encrypt = "";

            try{
                // With no settings row, indexing [0] throws, the exception is ignored and the key
                // stays empty.
                ApprovalSettings approvalSettings = ao.find(ApprovalSettings.class)[0];
                encrypt = approvalSettings.getEncrypt();
            }catch (Exception ignored){

            }

            // Any decryption or parse failure answers 403 with an empty body.
            FeishuDecrypt d = new FeishuDecrypt(encrypt);
            String encrypted = payload.get("encrypt").getAsString();
            try {
                String decryptedJson = d.decrypt(encrypted);
                log.debug("[Feishu] Decrypted JSON: " + decryptedJson);

                // Parse to JsonObject, no prettifying
                JsonParser jsonParser = new JsonParser();
                // The decrypted object replaces the payload, so the token check and the event
                // parsing below both read the plain form.
                payload = jsonParser.parse(decryptedJson).getAsJsonObject();

            } catch (Exception e) {
                // Respond 403 if decryption fails
                response.setStatus(403);
                response.getWriter().flush();
                return;

            }
        }

        // The token check runs after decryption and before the challenge branch, so a handshake
        // without the matching "token" is refused with 403 as well.
        if (!isValidSignature(request, payload.toString())) {
            response.setStatus(403);
            response.getWriter().flush();
            return;
        }

        // Feishu handshake challenge
        if (payload.has("challenge")) {
            String challenge = payload.get("challenge").getAsString();
            JsonObject responseJson = new JsonObject();
            responseJson.addProperty("challenge", challenge);

            log.debug("[Feishu Callback] Response :"+responseJson.toString());

            response.getWriter().write(responseJson.toString());
            response.getWriter().flush();
            // The cost is measured after the reply is flushed and is only logged; the reply does
            // not change when it exceeds 1000 ms.
            long cost = System.currentTimeMillis() - startTime;
            log.debug("[Feishu Callback] Response time: {} ms", cost);
            if(cost > 1000){
                log.warn("[Feishu Callback] WARNING: Response took >1s, Feishu may reject it!");
            }
            return;
        }

        // parse event
        JsonObject event = new JsonObject();
        if(payload.has("event")){
            event = payload.get("event").getAsJsonObject();
        }
        if(event.isJsonNull()){
            return;
        }
        if(!event.has("type")){ // 判断event中是否含有type
            return;
        }
        String event_type = event.get("type").getAsString();  // 获取 event 中的 type

        // Events of any other type are acknowledged with an empty 200 and are not stored.
        if(!event_type.equals("approval")) { //  如果不是approval事件
            return;
        }

        // The status is the "event" field inside the event object, while the uuid comes from the
        // top level of the payload.
        String status = event.get("event").getAsString(); // instance change 事件中的返回状态

        String uuid = payload.get("uuid").getAsString(); // 飞书中事件的 UUID， 用来判断是否是同一个事件
        String instance_code = event.get("instance_code").getAsString(); // 审批实例的ID
        // end_time is stored unchanged, with no unit conversion.
        long instance_operate_time = event.get("end_time").getAsLong();
        String approval_code = event.get("definition_code").getAsString();

        ApprovalEvents[] approvalEventsList = null;

        try {
            // Looking up the uuid first makes a resent event update its row rather than insert a
            // duplicate; a failed lookup answers 500.
            approvalEventsList = ao.find(ApprovalEvents.class, Query.select().where("UUID = ?", new Object[]{uuid}));
        }catch (Exception e){
            log.error(e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().flush();
            return;
        }

        if(approvalEventsList !=null && approvalEventsList.length>0){
            // Every row with this uuid gets the newest values.
            for (ApprovalEvents ae:approvalEventsList){
                ae.setInstance(instance_code);
                ae.setStatus(status);
                ae.setApproval(approval_code);
                ae.setEventTime(instance_operate_time);
                ae.setType(event_type);
                ae.save();
            }
        }else{
            try{
                // The insert runs in its own transaction; a failure is logged and answered with
                // 500.
                ao.executeInTransaction(new TransactionCallback<ApprovalEvents>()
                {
                    @Override
                    public ApprovalEvents doInTransaction()
                    {
                        final ApprovalEvents event = ao.create(ApprovalEvents.class);
                        event.setEventTime(instance_operate_time);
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
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        response.getWriter().flush();
    }
    
    /**
     * Reads the stored token from the first ApprovalSettings row, leaving it empty when there is
     * none. It then re-parses the payload text and returns true only when the payload has a
     * "token" equal to the stored one. With a stored "abc", a payload token of "abc" passes and a
     * missing token fails.
     */
    private boolean isValidSignature(HttpServletRequest request, String jsonPayload) {
        // Feishu sends the verification token of the approval settings in every callback body
        String token = "";
        try {
            token = ao.find(ApprovalSettings.class)[0].getToken();
        } catch (Exception ignored) {
        }
        JsonObject payload = new JsonParser().parse(jsonPayload).getAsJsonObject();
        return payload.has("token") && payload.get("token").getAsString().equals(token);
    }
}
