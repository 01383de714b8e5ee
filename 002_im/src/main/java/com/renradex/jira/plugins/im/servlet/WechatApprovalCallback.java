/*
 * Receives approval callbacks from WeChat and records them as ApprovalEvents rows. Both handlers
 * read the token and encoding key from the first ApprovalSettings row and the corp id from the
 * first IMAgent row, falling back to empty strings, and build a WXBizJsonMsgCrypt from them. doGet
 * answers the URL verification handshake by returning the decrypted echostr parameter. doPost
 * takes the Encrypt element from the XML body, then verifies and decrypts it with the query
 * signature. For sys_approval_change events it stores one row per approval number, create time and
 * status, reusing a matching row instead of adding another.
 */
package com.renradex.jira.plugins.im.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.gson.Gson;
import com.renradex.jira.plugins.im.ao.ApprovalEvents;
import com.renradex.jira.plugins.im.ao.ApprovalSettings;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.api.ApprovalService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.wechat.ApprovalStatus;
import com.renradex.jira.plugins.im.wechat.WechatService;
import com.renradex.jira.plugins.im.wechat.api.AesException;
import com.renradex.jira.plugins.im.wechat.api.WXBizJsonMsgCrypt;
import com.renradex.jira.plugins.im.wechat.api.XMLParse;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class WechatApprovalCallback extends HttpServlet {
  private static final Logger log = LoggerFactory.getLogger(WechatApprovalCallback.class);

  WechatService wechatService;
  IMNotificationService imNotificationService;
  ApprovalService approvalService;

  @ComponentImport
  RenradexLicenseService renradexLicenseService;

  @ComponentImport
  ActiveObjects ao;

  private final Gson gson = new Gson();

  public WechatApprovalCallback(ActiveObjects ao, WechatService wechatService,IMNotificationService imNotificationService,
                                ApprovalService approvalService, RenradexLicenseService renradexLicenseService) {
    this.ao = ao;
    this.wechatService = wechatService;
    this.imNotificationService = imNotificationService;
    this.approvalService = approvalService;
    this.renradexLicenseService = renradexLicenseService;
  }

  @Override
  @Transactional
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    log.debug("Wechat GET Callback");
    // VerifyURL checks the signature, timestamp, nonce and encrypted echo string together.
    String msg_signature = request.getParameter("msg_signature");
    String timestamp = request.getParameter("timestamp");
    String nonce = request.getParameter("nonce");
    String echostr = request.getParameter("echostr");

    IMAgent[] imAgent = ao.find(IMAgent.class);
    String token = "";
    String encrypt = "";
    String defaultIMUser = "";
    ApprovalSettings[] approvalSettings = ao.find(ApprovalSettings.class);
    // Only the first settings row is used; with none, the token, key and default user stay empty.
    if (approvalSettings.length > 0) {
      token = approvalSettings[0].getToken();
      encrypt = approvalSettings[0].getEncrypt();
      defaultIMUser = approvalSettings[0].getDefaultIMUserId();
    }
    String corp_id = "";
    if (imAgent.length > 0) {
      corp_id = imAgent[0].getCorpid();
    }
    log.debug("corp_id:"+corp_id);
    WXBizJsonMsgCrypt crypt;
    String plainEchoStr = "";
    try {
      // Building the crypt object can throw AesException, which the outer catch logs; that failure
      // or a failed verification leaves plainEchoStr empty.
      crypt = new WXBizJsonMsgCrypt(token, encrypt, corp_id);
      log.debug("WECHAT crypt: "+crypt);
      try {
        // URL verification: answer with the decrypted echo string
        plainEchoStr = crypt.VerifyURL(msg_signature, timestamp, nonce, echostr);
      } catch (Exception e) {
        log.error( e.getMessage());
      }
    } catch (AesException e) {
      log.error( e.getMessage());
    }
    // The body is the decrypted echo text, or empty when building the crypt object or verification
    // failed.
    response.getWriter().write(plainEchoStr);
  }

  @Transactional
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    log.debug("Wechat POST Callback");
    // Status 200 is set before any check, so license errors and processing failures are also
    // answered with 200.
    response.setStatus(200);
    Map<String, String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
    if (licenseError != null) {
      // When there is a license error, the callback gets a JSON error object and nothing is
      // decrypted or stored.
      response.getWriter().print("{\"error\":\"" + licenseError.get("message") + "\"}");
      response.getWriter().flush();
      return;
    }

    // Every request header is written to the debug log before the body is read.
    Enumeration<String> headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String headerName = headerNames.nextElement();
      String headerValue = request.getHeader(headerName);
      log.debug("Header [{}] = {}", headerName, headerValue);
    }
    // The body is read whole, and its lines are rejoined with the platform line separator before
    // XML parsing.
    String body =
        request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
    log.debug("body:"+body);

    String echostr = "";
    try {
      Document doc = XMLParse.parseXml(body);
      // Only the Encrypt element is taken; if parsing fails, echostr stays empty and the
      // verification below receives that empty value.
      echostr = XMLParse.getByPath(doc, "Encrypt");
    } catch (Exception e) {
      log.error( e.getMessage());

    }

    String encrypt = "";
    String msg_signature = request.getParameter("msg_signature");
    String timestamp = request.getParameter("timestamp");
    String nonce = request.getParameter("nonce");
    log.debug("msg_signature: "+msg_signature);
    log.debug("timestamp: "+timestamp);
    log.debug("nonce: "+nonce);

    IMAgent[] imAgent = ao.find(IMAgent.class);
    String token = "";
    String defaultIMUser = "";
    ApprovalSettings[] approvalSettings = ao.find(ApprovalSettings.class);
    if (approvalSettings.length > 0) {
      token = approvalSettings[0].getToken();
      encrypt = approvalSettings[0].getEncrypt();
      defaultIMUser = approvalSettings[0].getDefaultIMUserId();
    }
    String corp_id = "";
    if (imAgent.length > 0) {
      corp_id = imAgent[0].getCorpid();
    }
    log.debug("corp_id: {}", corp_id);
    WXBizJsonMsgCrypt crypt;
    String plainEchoStr = "";
    try {
      crypt = new WXBizJsonMsgCrypt(token, encrypt, corp_id);
      try {
        // Here VerifyURL checks the signature over the Encrypt value and returns its decrypted
        // content, which is parsed below as the XML event document.
        plainEchoStr = crypt.VerifyURL(msg_signature, timestamp, nonce, echostr);

        Document approvalXml = XMLParse.parseXml(plainEchoStr);
        String eventType = XMLParse.getByPath(approvalXml, "Event");
        // Other event types get an empty response and nothing is stored; a missing Event element
        // makes equals throw, and the catch below logs it.
        if(eventType.equals("sys_approval_change")) {
          String spNo = XMLParse.getByPath(approvalXml, "ApprovalInfo/SpNo");
          String createTime = XMLParse.getByPath(approvalXml, "CreateTime");
          // A missing or empty CreateTime is treated as 0 so that parseLong does not fail.
          if(createTime == null || createTime.isEmpty()) {
            createTime = "0";
          }
          long longCreateTime = Long.parseLong(createTime);
          String status_code = XMLParse.getByPath(approvalXml, "ApprovalInfo/SpStatus");
          // The numeric SpStatus is mapped to a status name; a code with no mapping gives null,
          // and the callback returns without storing anything.
          String status = ApprovalStatus.getTypeByCode(Integer.parseInt(status_code));
          if(status == null) {
            response.getWriter().flush();
            return;
          }

          ApprovalEvents[] existingEvents = null;
          try {
            // Matching on approval number, event time and status makes repeated delivery harmless:
            // a second callback with the same SpNo, CreateTime and SpStatus finds the stored row
            // instead of creating another.
            existingEvents = ao.find(ApprovalEvents.class, Query.select().where("INSTANCE = ? and EVENT_TIME = ? and STATUS = ?", spNo,longCreateTime, status));
          } catch(Exception e) {
            log.error( e.getMessage());
            // A failed lookup ends the request without creating a row.
            response.getWriter().flush();
            return;
          }
          if(existingEvents != null && existingEvents.length>0) {
            for(ApprovalEvents ae : existingEvents) {
              // Matching rows are written back with the same values they were matched on.
              ae.setInstance(spNo);
              ae.setStatus(status);
              ae.setEventTime(longCreateTime);
              ae.save();
            }
          } else {
            try {
              // A new row is created inside an explicit transaction; a failure there is only
              // logged, and the callback still ends with an empty 200 response.
              ao.executeInTransaction(new TransactionCallback<ApprovalEvents>() {
                @Override
                public ApprovalEvents doInTransaction() {

                  ApprovalEvents event = ao.create(ApprovalEvents.class);
                  event.setEventTime(longCreateTime);
                  event.setStatus(status);
                  event.setInstance(spNo);
                  event.save();
                  return event;
                }
              });
            } catch (Exception e) {
              log.error( e.getMessage());
            }
          }
        }
        // Once processing succeeds, whether a row was stored or the event was skipped, the
        // response body is empty.
        response.getWriter().flush();
        return;
      } catch (Exception e) {
        log.error( e.getMessage());
      }
    } catch (AesException e) {
      log.error( e.getMessage());
    }

    // Reached only when building the crypt object, decryption or event handling threw; the body
    // then holds whatever plainEchoStr held at that point, which is empty if decryption failed.
    response.getWriter().write(plainEchoStr);
  }

}
