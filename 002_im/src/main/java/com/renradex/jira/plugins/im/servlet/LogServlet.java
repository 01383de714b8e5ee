/*
 * Serves an administrator page listing the twenty most recent IM notification log rows. doGet
 * first checks that the logged-in Jira user is a system administrator. Anyone else, and any
 * failure during that check, is redirected to the login page with the current URL as the return
 * target. It then adds any license error message and loads the log rows newest first. Each row
 * becomes an IMErrorLog carrying the date, the raw error text and a recipient parsed from that
 * text, and the list is rendered through the imlog.vm template.
 */
package com.renradex.jira.plugins.im.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.Gson;
import com.renradex.jira.plugins.im.IMErrorLog;
import com.renradex.jira.plugins.im.ao.IMLog;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the latest IM notification log entries.
 */
public class LogServlet extends HttpServlet
{
  private static final Logger                       log = LoggerFactory.getLogger(LogServlet.class);

  public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  @ComponentImport("salUserManager")
  private final UserManager userManager;

  @ComponentImport("templateRenderer")
  private final TemplateRenderer templateRenderer;

  @ComponentImport
  private final LoginUriProvider loginUriProvider;

  @ComponentImport
  I18nResolver                 i18nResolver;

  @ComponentImport
  EventTypeManager             eventTypeManager;
  
  @ComponentImport
  private final ActiveObjects ao;
  
  @ComponentImport
  WebSudoManager webSudoManager;
  
  @ComponentImport
  RenradexLicenseService renradexLicenseService;
  
  IMNotificationService imNotificationService;

  @Inject
  public LogServlet(UserManager userManager,
                            TemplateRenderer templateRenderer,
                            LoginUriProvider loginUriProvider,
                            I18nResolver i18nResolver,
                            ActiveObjects ao,
                            RenradexLicenseService renradexLicenseService,
                            EventTypeManager eventTypeManager,
                            IMNotificationService imNotificationService,
                            WebSudoManager webSudoManager)
  {
    this.userManager = userManager;
    this.templateRenderer = templateRenderer;
    this.loginUriProvider = loginUriProvider;
    this.i18nResolver = i18nResolver;
    this.ao = ao;
    this.renradexLicenseService = renradexLicenseService;
    this.eventTypeManager = eventTypeManager;
    this.imNotificationService = imNotificationService;
    this.webSudoManager = webSudoManager;
  }
  
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    try{
      ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
      // A failed check leads to the login page rather than an error status, and the login URI
      // carries this request's URL, so signing in as an administrator returns here.
      if (user == null || !userManager.isSystemAdmin(new UserKey(user.getKey()))) {
          redirectToLogin(request, response);
          return;
      }
    }catch(Exception e){
        // Any exception while resolving the user or the admin status is handled like a failed
        // check.
        redirectToLogin(request, response);
        return;
    }
    Map<String, Object> context = new HashMap<String, Object>();    
    // A null map means there is no license problem; otherwise only its message entry reaches the
    // template, under license, and the page still renders.
    Map<String, String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
    if(licenseError != null){
      context.put("license", licenseError.get("message"));
    }
    
    // The query caps the result at 20 rows ordered by the DATE column descending, so the newest
    // entries come first; an empty table gives an empty array and so an empty list.
    IMLog[] imLogs = ao.find(IMLog.class, Query.select().limit(20).order("DATE DESC"));
    
    List<IMErrorLog> imErrorLogList = new ArrayList<IMErrorLog>();
    
    for(IMLog imLog:imLogs){
      IMErrorLog imErrorLog = new IMErrorLog();
      imErrorLog.setDate(imLog.getDate());
      // The message keeps the stored error text as it is, even when that text is JSON.
      imErrorLog.setMessage(imLog.getError());
      // The recipient is kept in the row's error text, which the senders store as IMErrorLog JSON.
      try {
        // Text that is not JSON throws, and a null text yields null so getToUser throws; the empty
        // catch leaves toUser unset in those cases, so one unreadable row does not stop the page.
        imErrorLog.setToUser(new Gson().fromJson(imLog.getError(), IMErrorLog.class).getToUser());
      } catch (Exception e) {
      }
      imErrorLogList.add(imErrorLog);
    }
    
    context.put("imlogs", imErrorLogList);

    response.setContentType("text/html;charset=utf-8");
    PrintWriter out = response.getWriter();
    // The template receives imlogs and, when a license error exists, license.
    templateRenderer.render("templates/config/imlog.vm", context, out);
  }
  
  
  private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
      // getLoginUri is given the rebuilt request URI as the place to return to after login;
      // toASCIIString percent-encodes any non-ASCII characters before the URI goes into the
      // redirect.
      response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
 }

 private URI getUri(HttpServletRequest request)
 {
     // getRequestURL carries scheme, host and path but no query, so the query is appended by hand:
     // a request for .../log?page=2 yields a URI ending in log?page=2.
     StringBuffer builder = request.getRequestURL();
     if (request.getQueryString() != null)
     {
         builder.append("?");
         builder.append(request.getQueryString());
     }
     // URI.create throws IllegalArgumentException if the rebuilt string is not a valid URI.
     return URI.create(builder.toString());
 }

}
