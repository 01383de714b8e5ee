/*
 * Serves the per-project notification settings page to system administrators. doGet checks the
 * logged-in user's admin status and otherwise redirects to login with the current URL. It then
 * builds a template context holding any license error and a status banner. The banner is a small
 * JSON object with a type and a message, derived from the first IMAgent row. Disabled
 * notifications give a warning, notifications not limited by project give a success message, and
 * otherwise the default informational text stays. The page is rendered from
 * notificationProjects.vm, and redirectToLogin and getUri rebuild the request URL for the login
 * redirect.
 */
package com.renradex.jira.plugins.im.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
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
 * Renders the per-project notification settings page for system administrators.
 */
public class ProjectsServlet extends HttpServlet
{
  private static final Logger                       log = LoggerFactory.getLogger(ProjectsServlet.class);

  @ComponentImport("salUserManager")
  private final UserManager userManager;

  @ComponentImport("templateRenderer")
  private final TemplateRenderer templateRenderer;

  @ComponentImport
  private final LoginUriProvider loginUriProvider;

  @ComponentImport
  I18nResolver                 i18n;

  @ComponentImport
  EventTypeManager             eventTypeManager;
  
  @ComponentImport
  ProjectManager               projectManager;
  
  @ComponentImport
  private final ActiveObjects ao;
  
  @ComponentImport
  WebSudoManager webSudoManager;
  
  @ComponentImport
  RenradexLicenseService renradexLicenseService;
  
  IMNotificationService imNotificationService;

  @Inject
  public ProjectsServlet(UserManager userManager,
                            TemplateRenderer templateRenderer,
                            ProjectManager projectManager,
                            LoginUriProvider loginUriProvider,
                            I18nResolver i18n,
                            ActiveObjects ao,
                            RenradexLicenseService renradexLicenseService,
                            EventTypeManager eventTypeManager,
                            IMNotificationService imNotificationService,
                            WebSudoManager webSudoManager)
  {
    this.userManager = userManager;
    this.projectManager = projectManager;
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
    ApplicationUser user = null;
    try{
      user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
      // With no logged-in user, user.getKey() throws before the null test is reached, and the
      // catch below performs the redirect, so the outcome matches the null branch.
      UserKey userKey = new UserKey(user.getKey());
      if (user == null || !userManager.isSystemAdmin(userKey)) {
        redirectToLogin(request, response);
        return;
      }
    }catch(Exception e){
        // Every failure during the lookup, a missing user included, ends in the login redirect.
        redirectToLogin(request, response);
        return;
    }
    Map<String, Object> context = new HashMap<String, Object>();    
    // Only the message text of a license error is passed on; a null map leaves license out of the
    // context.
    Map<String, String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
    if(licenseError != null){
      context.put("license", licenseError.get("message"));
    }
    
    JsonObject projectMessage = new JsonObject();
    // These defaults stand when the agent is enabled and limited by project; the branches below
    // overwrite both properties, because addProperty replaces an existing key.
    projectMessage.addProperty("type", "info");
    projectMessage.addProperty("message",i18n.getText("com.renradex.jira.plugins.im.notification.by.project.message"));
    try{
      // Only the first IMAgent row is read; with no rows the index throws and the catch shows the
      // disabled warning.
      IMAgent imAgent = ao.find(IMAgent.class)[0];
      // The enabled flag is tested first, so a disabled agent shows the warning whatever its
      // per-project flag says.
      if(!imAgent.getEnabled()){
        projectMessage.addProperty("type", "warning");
        projectMessage.addProperty("message",i18n.getText("com.renradex.jira.plugins.im.notification.is.disabled"));  
      }else if(!imAgent.getEnabledByProject()){
        // Enabled but not limited by project means every project is notified, which is reported as
        // success.
        projectMessage.addProperty("type", "success");
        projectMessage.addProperty("message",i18n.getText("com.renradex.jira.plugins.im.all.project.notification.enabled.message"));        
      }
    }catch(Exception e){
      // no agent configured yet
      projectMessage.addProperty("type", "warning");
      projectMessage.addProperty("message",i18n.getText("com.renradex.jira.plugins.im.notification.is.disabled")); 
    }
    // The banner object is placed in the context under projectMessage.
    context.put("projectMessage",projectMessage);
    response.setContentType("text/html;charset=utf-8");
    PrintWriter out = response.getWriter();
    templateRenderer.render("templates/config/notificationProjects.vm", context, out);
  }
  
  
  private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
      // The login URI carries this request's full URL as the place to return to.
      response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
 }

 private URI getUri(HttpServletRequest request)
 {
     // The query string is re-attached because getRequestURL leaves it out.
     StringBuffer builder = request.getRequestURL();
     if (request.getQueryString() != null)
     {
         builder.append("?");
         builder.append(request.getQueryString());
     }
     return URI.create(builder.toString());
 }

 
}
