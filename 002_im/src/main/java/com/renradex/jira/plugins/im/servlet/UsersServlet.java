/*
 * Serves the IM user mapping page to system administrators. doGet rejects anyone who is not a
 * logged-in system administrator by redirecting to the login page with the current URL. It then
 * passes any license error and a column label to the imUsers.vm template. The label is looked up
 * in the i18n bundle by a key built from the IM type that the notification service reports, so the
 * user id column is named for whichever messenger is configured. redirectToLogin and getUri
 * rebuild the request URL for the redirect.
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
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the IM user mapping page for system administrators.
 */
public class UsersServlet extends HttpServlet
{
  private static final Logger                       log = LoggerFactory.getLogger(UsersServlet.class);

  public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  @ComponentImport("salUserManager")
  private final UserManager userManager;

  @ComponentImport("templateRenderer")
  private final TemplateRenderer templateRenderer;

  @ComponentImport
  private final LoginUriProvider loginUriProvider;

  @ComponentImport
  WebSudoManager webSudoManager;
  
  @ComponentImport
  I18nResolver                 i18n;

  @ComponentImport
  EventTypeManager             eventTypeManager;
  
  @ComponentImport
  private final ActiveObjects ao;
  
  @ComponentImport
  RenradexLicenseService renradexLicenseService;
  
  IMNotificationService imNotificationService;

  @Inject
  public UsersServlet(UserManager userManager,
                            TemplateRenderer templateRenderer,
                            LoginUriProvider loginUriProvider,
                            I18nResolver i18n,
                            ActiveObjects ao,
                            RenradexLicenseService renradexLicenseService,
                            EventTypeManager eventTypeManager,
                            IMNotificationService imNotificationService,
                            WebSudoManager webSudoManager)
  {
    this.userManager = userManager;
    this.templateRenderer = templateRenderer;
    this.loginUriProvider = loginUriProvider;
    this.i18n = i18n;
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
      // A missing user makes user.getKey() throw here; the catch below turns that, and any other
      // failure during the check, into the login redirect.
      UserKey userKey = new UserKey(user.getKey());
      if (user == null || !userManager.isSystemAdmin(userKey)) {
          redirectToLogin(request, response);
          return;
      }
    }catch(Exception e){
        redirectToLogin(request, response);
        return;
    }
    Map<String, Object> context = new HashMap<String, Object>();    
    // A null map means no license problem; otherwise only its message is handed to the template as
    // license.
    Map<String, String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
    if(licenseError != null){
      context.put("license", licenseError.get("message"));
    }

    // label of the user id column depends on the configured IM type
    context.put("imType_userid_label",i18n.getText("com.renradex.jira.plugins.im.notification.user.mapping."+imNotificationService.getImType()+".userid.label"));

    response.setContentType("text/html;charset=utf-8");
    PrintWriter out = response.getWriter();
    // The context holds the column label and, when present, the license message.
    templateRenderer.render("templates/config/imUsers.vm", context, out);
  }
  
  
  private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
      // The redirect target is the login URI, with this request's full URL as the return address.
      response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
 }

 private URI getUri(HttpServletRequest request)
 {
     // getRequestURL leaves out the query string, so it is appended here to keep the full address
     // for after login.
     StringBuffer builder = request.getRequestURL();
     if (request.getQueryString() != null)
     {
         builder.append("?");
         builder.append(request.getQueryString());
     }
     return URI.create(builder.toString());
 }

}
