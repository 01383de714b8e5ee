/*
 * Renders the admin configuration page for the license optimizer. doGet lets in only a logged-in
 * administrator, demands a WebSudo session, and then checks the plugin's own license; if that
 * check reports an error, only its message is rendered. Otherwise it reads the stored settings,
 * builds a JiraLicenseInfo for each licensed Software or Service Desk application, and adds the
 * activity chart and the next notification and job run dates. All of this goes into one context
 * map for the general.vm template. The helpers build the login redirect and turn stored usernames
 * into id/text maps. The static sdtf formatter is shared, and convertSystemTimezoneToJiraTimezone
 * changes its time zone.
 */
package com.renradex.jira.plugins.license.optimizer.servlet;

import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;
import com.renradex.jira.plugins.license.optimizer.JiraLicenseInfo;
import com.renradex.jira.plugins.license.optimizer.UmPluginSetting;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerNotificationService;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;
import com.renradex.jira.plugins.license.optimizer.jobs.CleanInactiveUsersJobRunner;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConfigServlet extends HttpServlet {
    private static Logger log = LoggerFactory.getLogger(ConfigServlet.class);
    /**
     * Has no zone suffix. convertSystemTimezoneToJiraTimezone sets the time zone on this static
     * instance, and that zone stays in place for every later caller of sdtf.
     */
    public static final SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Used for the scheduler's next run time, so the text shown carries the name of the zone it
     * was formatted in.
     */
    public static final FastDateFormat sdtftimezone = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss z");
    public static final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Used for license expiry dates: a date with no time, followed by the zone name.
     */
    public static final FastDateFormat sdftimezone = FastDateFormat.getInstance("yyyy-MM-dd z");
    @ComponentImport("templateRenderer")
    private final TemplateRenderer templateRenderer;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    I18nResolver i18n;
    @ComponentImport
    I18nHelper i18nHelper;
    @ComponentImport
    RenradexLicenseService renradexLicenseService;
    LicenseOptimizerService licenseOptimizerService;
    LicenseOptimizerNotificationService licenseOptimizerNotificationService;
    UmPluginSetting settings;
    @ComponentImport
    UserManager userManager;
    @ComponentImport
    UserUtil userUtil;
    @ComponentImport
    private final SchedulerService schedulerService;
    @ComponentImport
    private WebSudoManager webSudoManager;

    /**
     * The job id is the runner's fully qualified class name, and doGet looks up the next run time
     * under this id.
     */
    private final static String IDENTIFIER = CleanInactiveUsersJobRunner.class.getName();
    private final static JobId JOB_ID = JobId.of(IDENTIFIER);
    @ComponentImport
    TimeZoneService timeZoneService;

    /**
     * Only stores each dependency; no work is done at construction.
     */
    @Inject
    public ConfigServlet(final TemplateRenderer templateRenderer,
                         final LoginUriProvider loginUriProvider,
                         final I18nResolver i18n,
                         final RenradexLicenseService renradexLicenseService,
                         final LicenseOptimizerService licenseOptimizerService,
                         final LicenseOptimizerNotificationService licenseOptimizerNotificationService,
                         final UmPluginSetting settings,
                         final UserManager userManager,
                         final UserUtil userUtil,
                         final SchedulerService schedulerService,
                         final TimeZoneService timeZoneService,
                         final WebSudoManager webSudoManager,
                         final I18nHelper i18nHelper
    ) {
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.i18n = i18n;
        this.renradexLicenseService = renradexLicenseService;
        this.licenseOptimizerService = licenseOptimizerService;

        this.licenseOptimizerNotificationService = licenseOptimizerNotificationService;
        this.settings = settings;
        this.userManager = userManager;
        this.userUtil = userUtil;
        this.schedulerService = schedulerService;

        this.timeZoneService = timeZoneService;
        this.webSudoManager = webSudoManager;

        this.i18nHelper = i18nHelper;
    }

    /**
     * The checks run in a fixed order: administrator, then WebSudo, then the plugin license, and
     * only then the data gathering. A failure at any step ends the request before the later steps
     * run.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
            throws IOException, ServletException {

        ApplicationUser loggedInUser;
        try {
            // Both a null user and a user for whom isAdministrator is false are sent to login. Any
            // exception thrown while checking also leads to the same redirect.
            loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            if ((loggedInUser == null) || (!licenseOptimizerService.isAdministrator(loggedInUser))) {
                redirectToLogin(request, response);
                return; /* this ensures that the admin tab will be displayed only for authorized users */
            }
        } catch (Exception e) {
            redirectToLogin(request, response);
            return; /* this ensures that the admin tab will be displayed only for authorized users */
        }

        try {
            // This throws WebSudoSessionException when no WebSudo session is active. The outer
            // catch handles it by showing the WebSudo prompt instead of the page.
            webSudoManager.willExecuteWebSudoRequest(request);

            Map<String, String>  applications = new HashMap<String, String> ();

            Map<String, Object> context = new HashMap<String, Object>();
            // A null result means no license problem. A non-null map sends only its "message"
            // entry to the template, and none of the settings or license data below is computed.
            Map<String, String > licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugins.license.optimizer.renradex-license-optimizer-for-jira");
            if(licenseError != null) {
                context.put("license", (String)licenseError.get("message"));

                response.setContentType("text/html;charset=utf-8");
                PrintWriter out = response.getWriter();
                templateRenderer.render("templates/general.vm", context, out);
                return;
            } //if license error

			String baseUrl = ComponentAccessor.getApplicationProperties().getJiraBaseUrl();

			//=== Hide Jira's Inactive Users === 隱藏群組、使用者
            List<String> excludeGroups = settings.getExcludeGroups();
            List<Map<String, String>> excludeUsers = new ArrayList<Map<String, String>>();
            List<String> excludeUsers_store = settings.getExcludeUsers();
            // Stored usernames become id/text maps so the page can show display names. Blank or
            // unknown names are handled as described in getUserTextByName.
            excludeUsers = this.getUserTextByName(excludeUsers_store);

            //=== 啟動License SSO Login ===
            String auto_login_enabled= settings.getAutoLoginEnabled();
            //=== License Control Groups === 
            List<String> loginControlGroups = settings.getLoginControlGroups();
            List<String> licenseAccessGroups = settings.getLicenseAccessGroups();

            // Filled in order, Software first and then Service Desk. Each entry is also put into
            // the context under its own key, so the template can reach it directly or by
            // iterating.
            List<JiraLicenseInfo> jiraLicenseInfos = new ArrayList<JiraLicenseInfo>();
            //==== JSW license ======
            if (licenseOptimizerService.hasApplicationLicense(ApplicationKeys.SOFTWARE)) {
                log.debug("check license info of {}",ApplicationKeys.SOFTWARE.toString() );
                JiraLicense JSWLicense = licenseOptimizerService.getLicense(ApplicationKeys.SOFTWARE);
                JiraLicenseInfo JSWLicenseInfo = new JiraLicenseInfo();
                JSWLicenseInfo.jiraLicense = JSWLicense;
                //days left
                Integer JSWDaysLeft = JSWLicense.getNumberOfDaysBeforeExpiry();
                //users
                JSWLicenseInfo.userCount = licenseOptimizerService.countLicenseConsumingUsers(ApplicationKeys.SOFTWARE);
                // license usage
                JSWLicenseInfo.licenseUsage =  licenseOptimizerService.getLicenseUsage(ApplicationKeys.SOFTWARE);
                //license period in days and elapsed percentage; none for a licence that never expires
                JSWLicenseInfo.licensePeriod = JSWLicense.getExpiryDate() == null ? null : (JSWLicense.getExpiryDate().getTime() - JSWLicense.getPurchaseDate().getTime()) / 24 / 60 / 60 / 1000;
                // licensePeriod is whole days, since the long millisecond difference is divided
                // with integer division. The percentage is the share of the period already
                // elapsed. Example: a 365-day period with 73 days left gives (365 - 73) / 365 *
                // 100 = 80. When the license has no expiry date, both values stay null.
                JSWLicenseInfo.daysLeftPercentage = JSWLicenseInfo.licensePeriod == null ? null : Math.round( (JSWLicenseInfo.licensePeriod.doubleValue() - JSWDaysLeft.doubleValue() ) / JSWLicenseInfo.licensePeriod.doubleValue() * 100);

                //licensed users, -1 means unlimited
                if (JSWLicense.getMaximumNumberOfUsers() == -1) {
                    JSWLicenseInfo.licenseUsersText = i18n.getText("com.renradex.concept.unlimited");
                } else {
                    JSWLicenseInfo.licenseUsersText = String.valueOf(JSWLicense.getMaximumNumberOfUsers());
                }

                // A null expiry date shows the localized "never" text. Otherwise the date is
                // formatted with the zone suffix.
                JSWLicenseInfo.setExpiryDate(JSWLicense.getExpiryDate() == null ? i18n.getText("com.renradex.concept.never") : sdftimezone.format(JSWLicense.getExpiryDate()));
                JSWLicenseInfo.setApplicationKey(ApplicationKeys.SOFTWARE);
                // The applicationKey identifies the entry, and this label is what the page
                // displays for it.
                JSWLicenseInfo.setApplication("Jira Software");

                context.put("JSWLicenseInfo", JSWLicenseInfo);
                jiraLicenseInfos.add(JSWLicenseInfo);

                if (JSWLicenseInfo != null) {
                    applications.put(ApplicationKeys.SOFTWARE.toString(), "Jira Software");
                }
            } //if JSWLicense

            //==== JSM license ======
            if (licenseOptimizerService.hasApplicationLicense(ApplicationKeys.SERVICE_DESK)) {
                log.debug("check license info of {}",ApplicationKeys.SERVICE_DESK.toString() );
                JiraLicense JSMLicense = licenseOptimizerService.getLicense(ApplicationKeys.SERVICE_DESK);
                JiraLicenseInfo JSMLicenseInfo = new JiraLicenseInfo();
                JSMLicenseInfo.jiraLicense = JSMLicense;
                //days left
                Integer JSMdaysLeft = JSMLicense.getNumberOfDaysBeforeExpiry();
                //users
                JSMLicenseInfo.userCount = licenseOptimizerService.countLicenseConsumingUsers(ApplicationKeys.SERVICE_DESK);
                // license usage
                JSMLicenseInfo.licenseUsage =  licenseOptimizerService.getLicenseUsage(ApplicationKeys.SERVICE_DESK);
                //license period in days and elapsed percentage; none for a licence that never expires
                JSMLicenseInfo.licensePeriod = JSMLicense.getExpiryDate() == null ? null : (JSMLicense.getExpiryDate().getTime() - JSMLicense.getPurchaseDate().getTime()) / 24 / 60 / 60 / 1000;
                // Same elapsed-percentage computation as the Software block. Example: a 100-day
                // period with 25 days left gives 75, and a license with no expiry leaves it null.
                JSMLicenseInfo.daysLeftPercentage = JSMLicenseInfo.licensePeriod == null ? null : Math.round( (JSMLicenseInfo.licensePeriod.doubleValue() - JSMdaysLeft.doubleValue() ) / JSMLicenseInfo.licensePeriod.doubleValue() * 100);

                //licensed users, -1 means unlimited
                if (JSMLicense.getMaximumNumberOfUsers() == -1) {
                    // Same -1 rule as the Software block.
                    JSMLicenseInfo.licenseUsersText = i18n.getText("com.renradex.concept.unlimited");
                } else {
                    JSMLicenseInfo.licenseUsersText = String.valueOf(JSMLicense.getMaximumNumberOfUsers());
                }

                // Same null-expiry rule as the Software block.
                JSMLicenseInfo.setExpiryDate(JSMLicense.getExpiryDate() == null ? i18n.getText("com.renradex.concept.never") : sdftimezone.format(JSMLicense.getExpiryDate()));
                JSMLicenseInfo.setApplicationKey(ApplicationKeys.SERVICE_DESK);
                JSMLicenseInfo.setApplication("Jira Service Management");

                context.put("JSMLicenseInfo", JSMLicenseInfo);
                jiraLicenseInfos.add(JSMLicenseInfo);

                if (JSMLicenseInfo != null) {
                    applications.put(ApplicationKeys.SERVICE_DESK.toString(), "Jira Service Management");
                }
            } //if JSMLicense

            //=== 差異控制的天數 ===
            Integer ruleDays = Integer.parseInt(settings.getRuleDays());
            //=== 通知閥值 ===
            String threshold = settings.getNotificationThreshold();
            //=== 通知群組 ===
            List<String> mailGroups = settings.getMailGroups();
            //=== 通知個人 ===
            List<Map<String, String>> mailUsers = new ArrayList<Map<String, String>>();
            List<String> mailUsers_store = settings.getMailUsers();
            // Converted the same way as the excluded users, so blank names are dropped and unknown
            // ones show "UNKNOWN".
            mailUsers = this.getUserTextByName(mailUsers_store);

            //=== 啟動移除job === 移除閒置帳號開關
            String job_enabled= settings.getJobEnabled();
            //=== 啟動email notification === 啟動異動通知開關
            String notification_enabled= settings.getNotificationEnabled();

			//=== activityChart Summary 事件圖表Summary ===
            licenseOptimizerService.reCalculateActivitySummary(1);
			
            // Always requested with the Software key, whichever licenses were found above.
            JSONObject activityChart =  licenseOptimizerService.activityChart(ApplicationKeys.SOFTWARE.toString(), 30);

            //============ get next notification and job run dates ===================

            String nextNotificationDate = null;
            try {
                // The description is added only when a date is stored and notifications are
                // switched on with the exact string "true". A null setting throws inside this try
                // and is swallowed, so the key is simply absent from the context.
                nextNotificationDate = settings.getNextNotificationDate();
                if ((nextNotificationDate.length() > 0) && (notification_enabled.equals("true"))) {
                    String nextNotificationDateDesc = i18n.getText("com.renradex.plugins.license.optimizer.next.notification.date.desc", settings.getNextNotificationDate());
                    context.put("nextNotificationDate", nextNotificationDateDesc);
                }
            } catch (Exception e) { }

            Date nextJobRunDate = null;
			try {
				// If the lookup throws or returns no job details, the resulting exception is
				// swallowed and "nextRunDateDesc" is left out. A null next run time is also left
				// out.
				nextJobRunDate = schedulerService.getJobDetails(JOB_ID).getNextRunTime();
				if (nextJobRunDate != null) {
					context.put("nextRunDateDesc", i18n.getText("com.renradex.plugins.licence.optimizer.job.next.run.date", sdtftimezone.format(nextJobRunDate)));
				}
			} catch (Exception e) { }

            // From here the context receives every value gathered above. The template reads them
            // by these exact key names, so a renamed key drops that value from the page.
            context.put("jiraLicenseInfos", jiraLicenseInfos);

			context.put("baseUrl", baseUrl);
            // Lets the page know whether a default SMTP server is configured.
            context.put("smtpMailServer", licenseOptimizerNotificationService.isDefaultSMTPMailServerDefined());
            context.put("activityChart", activityChart);
            context.put("ruleDays", ruleDays);
            context.put("excludeGroups", excludeGroups);
            context.put("excludeUsers", excludeUsers);
            context.put("threshold", threshold);
            context.put("mailGroups", mailGroups);
            context.put("mailUsers", mailUsers);    
            // The flags are passed as the raw strings read from the settings, not parsed into
            // booleans.
            context.put("job_enabled", job_enabled);
            context.put("notification_enabled", notification_enabled);  

            //=== License SSO Login ===
            context.put("auto_login_enabled", auto_login_enabled);
            context.put("loginControlGroups", loginControlGroups);
            context.put("licenseAccessGroups", licenseAccessGroups);

            // Passed whole so the template can look up its own localized texts.
            context.put("i18nHelper", i18nHelper);

            response.setContentType("text/html;charset=utf-8");
            PrintWriter out =  response.getWriter();
            // Same template as the license-error path, but rendered here with the full context.
            templateRenderer.render("templates/general.vm", context, out);
        } catch (WebSudoSessionException wes) {
            // This exception is thrown when there is no WebSudo session in progress. We need to forward
            // the request and response to webSudoManager.enforceWebSudoProtection() so that it can display
            // the WebSudo login page.
            webSudoManager.enforceWebSudoProtection(request, response);
        } //try

    } //public void doGet(HttpServletRequest request,

    /**
     * Sends the browser to the login page, passing the current request URI as the place to return
     * to after login.
     */
    private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the absolute request URL and appends "?query" only when a query string exists. For
     * example, a request to /config?tab=1 keeps tab=1 in the return address.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Skips empty names. For a name that resolves, id is the username and text is the display name
     * followed by the username in brackets, e.g. "User One(u1)". When the lookup throws, or
     * returns null so that reading the user fails, the entry keeps the given name as id with text
     * "UNKNOWN". If iterating the list throws, for example on a null list, the maps built so far
     * are returned, which is empty for a null list.
     */
    private List<Map<String, String>> getUserTextByName(List<String> usernames) {
        //== 取得 id/text 格式的使用者資料 ==
        List<Map<String, String>> userMaps = new ArrayList<Map<String, String>>();
		try {
            for (String username : usernames) {
                Map<String, String> usersMap = new HashMap<String, String>();
                if (username.length() > 0) {
                    try {
                        ApplicationUser user = userManager.getUserByName(username);
                        usersMap.put("id", user.getUsername());
                        usersMap.put("text", user.getDisplayName() + "(" + user.getUsername() + ")");
                    } catch (Exception e) {
                        usersMap.put("id", username);
                        usersMap.put("text", "UNKNOWN");
                    }
                    userMaps.add(usersMap);
                } // if (username.length()>0)
            }
        } catch (Exception e) { }
        return userMaps;
    }

    /**
     * Formats the date as wall-clock time in Jira's default time zone, without a zone suffix. The
     * Calendar and the parse attempt only feed debug logging, and a parse failure is ignored. The
     * result comes from the shared sdtf after its zone has been replaced.
     */
    private String convertSystemTimezoneToJiraTimezone(Date date) {
        //================ Format the date in Jira's default timezone
        log.debug("converSystemTimezoneToJiraTimezone({}) has been loaded", sdtf.format(date));
        //source timezone
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        log.debug("date timezone is {}", calendar.getTimeZone().toString());

        // With no user in the service context, the default time zone is requested rather than any
        // user's own zone.
        ApplicationUser  noUser = null;
        JiraServiceContextImpl serviceContext = new JiraServiceContextImpl(noUser);
        TimeZoneInfo tzInfo = timeZoneService.getDefaultTimeZoneInfo(serviceContext);
        log.debug("Jira default timezone is {}", tzInfo.toString());
        // This changes the static formatter itself, so later uses of sdtf anywhere also format in
        // this zone.
        sdtf.setTimeZone(tzInfo.toTimeZone());

        String strDate = sdtf.format(date);
        log.debug("sdf {} timezone is {}", strDate, sdtf.getTimeZone().getDisplayName());
        try {
            log.debug("try sdf.parse is {}", sdtf.parse(strDate));
        } catch (Exception e) {
        }
        return strDate;
    }
}
