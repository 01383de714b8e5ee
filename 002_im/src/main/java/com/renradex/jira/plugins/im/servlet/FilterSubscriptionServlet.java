/*
 * Serves the admin page for filter subscriptions. doGet admits only a logged-in system
 * administrator and sends anyone else to the login page, with this URL as the return target. It
 * then adds any license error, registers the subscription jobs, builds a status message from the
 * first IMAgent's subscription toggle and renders the filterSubscription Velocity template.
 * redirectToLogin and getUri rebuild the requested URL for that redirect.
 */
package com.renradex.jira.plugins.im.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.security.groups.GroupManager;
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
import com.renradex.jira.plugins.im.api.IMFilterSubscriptionService;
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

public class FilterSubscriptionServlet extends HttpServlet{

	private static final Logger log = LoggerFactory.getLogger(FilterSubscriptionServlet.class);

	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@ComponentImport( value = "salUserManager")
	private final UserManager salUserManager;
	@ComponentImport( value="templateRenderer")
    private final TemplateRenderer templateRenderer;
	@ComponentImport
	private final LoginUriProvider loginUriProvider;
	@ComponentImport
	I18nResolver i18n;
	@ComponentImport
	EventTypeManager eventTypeManager;
	@ComponentImport
	private final ActiveObjects ao;
	@ComponentImport
	RenradexLicenseService renradexLicenseService;
	@ComponentImport
	GroupManager groupManager;
	@ComponentImport
	WebSudoManager webSudoManager;

	IMNotificationService imNotificationService;
	IMFilterSubscriptionService imFilterSubscriptionService;

    /**
     * Receives all collaborators through constructor injection; the service fields are set only
     * here.
     */
    @Inject
    FilterSubscriptionServlet(
            UserManager salUserManager,
            TemplateRenderer templateRenderer,
            LoginUriProvider loginUriProvider,
            I18nResolver i18n,
            ActiveObjects ao,
            RenradexLicenseService renradexLicenseService,
            EventTypeManager eventTypeManager,
            IMNotificationService imNotificationService,
            IMFilterSubscriptionService imFilterSubscriptionService,
            GroupManager groupManager,
            WebSudoManager webSudoManager
    ){
        this.salUserManager = salUserManager;
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.i18n = i18n;
        this.ao = ao;
        this.renradexLicenseService = renradexLicenseService;
        this.eventTypeManager = eventTypeManager;
        this.imNotificationService = imNotificationService;
        this.imFilterSubscriptionService = imFilterSubscriptionService;
        this.groupManager = groupManager;
        this.webSudoManager = webSudoManager;
    }

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
        try {
            // When no one is logged in, user is null and user.getKey() throws, so the catch below
            // is what redirects anonymous requests to login.
            ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            UserKey userKey = new UserKey(user.getKey());
            if (user == null || !salUserManager.isSystemAdmin(userKey))
            {
                redirectToLogin(request, response);
                return;
            }
        }catch(Exception e){
            redirectToLogin(request, response);
            return;
        }

        Map<String, Object> context = new HashMap<String, Object>();


		// A license error does not stop the page; its message goes to the template under
		// "license", and without an error that key is absent.
		Map<String,String> licenseError = renradexLicenseService.licenseError(ConfigServlet.PLUGIN_KEY);
		if( licenseError != null ) {
			context.put("license",licenseError.get("message"));
		}

		// Subscription jobs are registered on every load of this page, before it renders.
		imFilterSubscriptionService.registerSubscriptionJobs();

		// The message starts as a warning with the disabled text and becomes a success with the
		// enabled text only when the toggle is on. A missing IMAgent row makes [0] throw, the
		// exception is ignored and the warning remains.
		JsonObject subscriptionMessage = new JsonObject();
		subscriptionMessage.addProperty( "type","warning" );
		subscriptionMessage.addProperty( "message", i18n.getText("com.renradex.jira.plugins.im.subscription.toggle.disabled.message") );
		try{
			IMAgent imAgent = ao.find(IMAgent.class)[0];
			if(imAgent.getSubscriptionToggle()){
				subscriptionMessage.addProperty( "type","success" );
				subscriptionMessage.addProperty( "message", i18n.getText("com.renradex.jira.plugins.im.subscription.toggle.enabled.message") );
			}
		}catch (Exception e) {

		}
		context.put("subscriptionMessage",subscriptionMessage);


        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        // The template always receives "subscriptionMessage", and receives "license" only when the
        // license check failed.
        templateRenderer.render("templates/config/filterSubscription.vm",context,out);

	}
	/**
	 * LoginUriProvider builds the login address with the current request URI as the place to
	 * return to after login.
	 */
	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
	}

	/**
	 * Rebuilds the full requested address: the request URL, which has no query part, gets "?" and
	 * the query string appended when one exists, so a request with the query a=1 ends in "?a=1".
	 */
	private URI getUri(HttpServletRequest request)
	{
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null)
		{
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

}
