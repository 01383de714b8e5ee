/*
 * Exposes the plugin's REST endpoints for its admin screens. They list inactive users page by
 * page, build licence warnings, bulk-deactivate users, feed group and user pickers and save
 * settings by type. They also serve activity data, send a test mail and run login-activity
 * maintenance. Most endpoints first check that currentUser is an administrator, and the
 * inactive-user and deactivation endpoints also check the plugin licence first. The real work goes
 * to LicenseOptimizerService and the notification service, and settings are written through
 * UmPluginSetting. Results are returned as JSON or plain-text strings, with failures shown by
 * status 401, 403, 400 or 500.
 */
package com.renradex.jira.plugins.license.optimizer.rest;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;
import com.renradex.jira.plugins.license.optimizer.InactiveUser;
import com.renradex.jira.plugins.license.optimizer.InactiveUsers;
import com.renradex.jira.plugins.license.optimizer.UmPluginSetting;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerNotificationService;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class RestService
{
    // For logged-in user:
    private final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    private static final Logger log = LoggerFactory.getLogger(RestService.class);

    @ComponentImport RenradexLicenseService renradexLicenseService;
    UmPluginSetting umPluginSetting;
    @ComponentImport I18nResolver i18n;
    @ComponentImport UserManager userManager;
    private final LicenseOptimizerService licenseOptimizerService;
    private final LicenseOptimizerNotificationService notificationService;
    @ComponentImport CrowdService crowdService;

    @Inject
    public RestService(
            RenradexLicenseService renradexLicenseService,
            LicenseOptimizerService licenseOptimizerService,
            UmPluginSetting umPluginSetting,
            I18nResolver i18n,
            UserManager userManager,
            CrowdService crowdService,
            LicenseOptimizerNotificationService notificationService
            )
    {
        this.renradexLicenseService = renradexLicenseService;
        this.licenseOptimizerService = licenseOptimizerService;
        this.umPluginSetting = umPluginSetting;
        this.i18n = i18n;
        this.userManager = userManager;
        this.crowdService = crowdService;
        this.notificationService = notificationService;
    }
 
    @GET
    @Path("inactive-users")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getInactiveUsers(@QueryParam("page") Integer page, @QueryParam("perPage") Integer perPage)
    {
        log.debug("GET inactivedUsers rest service be called");
        JSONObject response = new JSONObject();
        JSONObject results = new JSONObject();
       
        // The licence check runs before the admin check, so an unlicensed plugin answers 401 with
        // the licence message even for administrators.
        Map<String, String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugins.license.optimizer.renradex-license-optimizer-for-jira");
        if (licenseError != null) {
            JSONObject unlicensed = new JSONObject();
            try {
                unlicensed.put("message", licenseError.get("message"));
            } catch (JSONException je) {
            }
            return Response.ok().status(401).entity(unlicensed.toString()).build();
        }

        // currentUser is read from the authentication context when this instance is created.
        if (!licenseOptimizerService.isAdministrator(currentUser)) {
            JSONObject result = new JSONObject();
            try {
                result.put("message", "You must have administrators permissions");
            } catch (JSONException je) { }
            return Response.ok().status(403).entity(result.toString()).build();
        }

        int status = 200;
        // "QUERY" mode is used to list candidates, while the deactivate endpoint and the nightly
        // job pass "DEACTIVATE".
        InactiveUsers inactiveUsers = licenseOptimizerService.bulkDeactivateUsers("QUERY");
        log.debug("inactiveUsers size: "+inactiveUsers.getUsers().size());
        List outputInactiveUsers = new ArrayList();
        Integer totalSize = inactiveUsers.getUsers().size();
        // This is ceiling division: 25 users with perPage 10 give 2 + 1 = 3 pages, and 20 users
        // give exactly 2.
        Integer totalPages = totalSize/perPage + ((totalSize%perPage == 0)? 0 : 1);
        Integer startAt = 0;
        Integer endAt = 0;
        try {
            // Pages are 1-based: page 3 with perPage 10 gives startAt 20 and endAt 30. If page is
            // null, unboxing throws, the catch logs it, and both stay 0, so the page is empty.
            startAt = page*perPage - perPage;
            endAt = page*perPage;
        } catch(Exception e) {
            log.error(e.getMessage());
        }
        // With 25 users, page 3's endAt of 30 is clamped to 25, so that page holds 5 users.
        if(endAt > totalSize) { endAt = totalSize; }

        int p = 0;
        // p counts users already read, and the loop stops once p reaches endAt. For page 2 with
        // perPage 10, users 0 to 9 are skipped and users 10 to 19 are emitted.
        for (Iterator<InactiveUser> iterator = inactiveUsers.getUsers().iterator(); iterator.hasNext(); ) {
            if(p >= endAt) { break; }
            InactiveUser inactiveUser = iterator.next();
            // skip the users of earlier pages
            if(p++ < startAt) { continue; }
            try {
                JSONObject jsonUser = new JSONObject();
                jsonUser.put("username", inactiveUser.getUsername());
                // The avatar is looked up through the service for each emitted user, not stored on
                // InactiveUser.
                jsonUser.put("avatar", licenseOptimizerService.getUserAvatar(inactiveUser.getUsername()));
                jsonUser.put("fullName", inactiveUser.getFullName());
                jsonUser.put("email", inactiveUser.getEmail());
                jsonUser.put("application", inactiveUser.getApplication());
                jsonUser.put("creationDate", inactiveUser.getCreationDate());
                jsonUser.put("lastLoginDate", inactiveUser.getLastLoginDate());
                outputInactiveUsers.add(jsonUser);
            } catch (JSONException je) { je.printStackTrace(); }
        }
        try { 
            results.put("totalRecords", totalSize);
            results.put("totalPages", totalPages);
            results.put("users", outputInactiveUsers);
            // The response shape is {"data": {"totalRecords", "totalPages", "users"}}.
            response.put("data", results);
        } catch (JSONException je) { je.printStackTrace(); }

        return Response.ok().status(status).entity(response.toString()).build();
    }

    @GET
    @Path("license-warning")
    @Produces({ MediaType.TEXT_PLAIN })
    public Response getLicenseWarning()
    {
        // Warnings are appended as HTML list items; when none apply the empty string is still
        // returned with status 200.
        String message = "";

        // An application without a licence has usage 0 and 365 days left, so it gives no warning.
        Long JSWlicenseUsage = licenseOptimizerService.getLicenseUsage(ApplicationKeys.SOFTWARE);
        JiraLicense JSWLicense = licenseOptimizerService.getLicense(ApplicationKeys.SOFTWARE);
        Integer JSWdaysLeft = JSWLicense == null ? 365 : JSWLicense.getNumberOfDaysBeforeExpiry();

        Long JSMlicenseUsage = licenseOptimizerService.getLicenseUsage(ApplicationKeys.SERVICE_DESK);
        JiraLicense JSMLicense = licenseOptimizerService.getLicense(ApplicationKeys.SERVICE_DESK);
        Integer JSMdaysLeft = JSMLicense == null ? 365 : JSMLicense.getNumberOfDaysBeforeExpiry();

        // The threshold is parsed for each comparison; a parse failure is swallowed, so that usage
        // warning is simply left out.
        String threshold = umPluginSetting.getNotificationThreshold();

        try { if(  JSWlicenseUsage >= Long.parseLong(threshold)) {
            message = message + "<li>" + i18n.getText("com.renradex.JSW.license.usage.threshold.warning", threshold ) +"</li>";
        } } catch (Exception e) { }
        // For the software application, 0 to 90 days left gives a days-left warning, and a
        // negative count gives an expired warning with the absolute value, so -5 shows 5 days.
        if( JSWdaysLeft <=90  && JSWdaysLeft >= 0 ) {
            message = message + "<li>" + i18n.getText("com.renradex.JSW.license.days.left.warning", JSWdaysLeft ) +"</li>";
        }
        if (JSWdaysLeft < 0 ) {
            message = message + "<li>" + i18n.getText("com.renradex.JSW.license.expired.warning", Math.abs(JSWdaysLeft)) +"</li>";
        }

        try { if( JSMlicenseUsage >= Long.parseLong(threshold)) {
            message = message + "<li>" +i18n.getText("com.renradex.JSM.license.usage.threshold.warning", threshold) +"</li>";
        } } catch (Exception e){ }
        // For the service desk application, only 1 to 90 days left gives a days-left warning, so 0
        // days left produces no service desk warning.
        if(JSMdaysLeft <=90 && JSMdaysLeft > 0) {
            message = message + "<li>" + i18n.getText("com.renradex.JSM.license.days.left.warnning", JSMdaysLeft) +"</li>";
        }
        if(JSMdaysLeft < 0) {
            message = message + "<li>" + i18n.getText("com.renradex.JSM.license.expired.warning", Math.abs(JSMdaysLeft)) + "</li>";
        }
        return Response.ok().status(200).entity(message).build();
    }


    @POST
    @Path("deactivate-users")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response deactivateUsers() 
    {
        log.debug("GET inactive Users rest service be called");
        JSONObject message = new JSONObject();

        Map<String, String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugins.license.optimizer.renradex-license-optimizer-for-jira");
        if (licenseError != null) {
            try { message.put("message", licenseError.get("message")); } catch (JSONException j) { }
            return Response.ok().status(401).entity(message.toString()).build();
        }

        if (!licenseOptimizerService.isAdministrator(currentUser)) {
            // This 403 body is plain text, unlike the JSON message the GET endpoints return.
            return Response.ok().status(403).entity("You must have administrators permissions").build();
        }

        int status = 200;

        // This call performs the actual deactivation; the number of users it returns fills the
        // localized result message.
        InactiveUsers inactiveUsers = licenseOptimizerService.bulkDeactivateUsers("DEACTIVATE");
        Integer deactivatedCount =  inactiveUsers.getUsers().size();
        log.debug("inactiveUsers size: "+inactiveUsers.getUsers().size());
        try { message.put("message",i18n.getText("com.renradex.plugins.jira.license.optimizer.deactivate.result", deactivatedCount)); } catch (JSONException je) { }
        return Response.ok().status(status).entity(message.toString()).build();
    }

    @GET
    @Path("groups")
    @Produces({ MediaType.APPLICATION_JSON })

    public Response getGroups(@QueryParam("search") String search, @QueryParam("range") String range) 
    {
        JSONObject data = new JSONObject();
        // The search, the range and a limit of 5 are passed to the service unchanged.
        List<String> groups = licenseOptimizerService.getGroups(search,range,5);
        try 
        {
            JSONArray resultArray = new JSONArray();
            for (Iterator<String> groupIterator = groups.iterator(); groupIterator.hasNext(); )
            {
                String groupName = groupIterator.next();
                Map<String, Object> groupResultsMap = new HashMap<String, Object>();
                // Each group becomes an id/text pair with the group name in both fields, wrapped
                // under "results" for the picker.
                groupResultsMap.put("id", groupName);
                groupResultsMap.put("text", groupName);
                resultArray.put(groupResultsMap);
            }
            data.put("results", resultArray);
        } catch (Exception ex) {
            log.error("An error occurred while fetching groups ", ex);
        }
        return Response.ok().status(200).entity(data.toString()).build();
    }
    
    @GET
    @Path("users")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getUsers(@QueryParam("search") String search, @QueryParam("admin_only") Boolean adminOnly)
    {
        // Only "enabled" users are searched, with a limit of 5, and adminOnly is passed through;
        // excludeUsersForSelect builds the whole response object.
        JSONArray users = licenseOptimizerService.getUsers(search,5, "enabled",adminOnly);
        JSONObject data = licenseOptimizerService.excludeUsersForSelect(users);
        return Response.ok().status(200).entity(data.toString()).build();
    }

    @POST
    @Path("job-switcher")
    @Produces({ MediaType.TEXT_PLAIN })
    public Response job_switcher()
    {
        log.debug("GET saveExcludeGroups rest service be called");

        if (!licenseOptimizerService.isAdministrator(currentUser)) {
            return Response.ok().status(403).entity("You must have administrators permissions").build();
        }
        // After the admin check this endpoint always answers 500 with "missing type".
        return Response.ok().status(500).entity("missing type").build();
    }

    @POST
    @Path("rule-setting")
    @Produces({ MediaType.TEXT_PLAIN })
    public Response saveScheduleRuleSetting(@QueryParam("type") String type, String body, @Context HttpServletRequest request )
    {
        log.debug("GET saveExcludeGroups rest service be called");

        if (!licenseOptimizerService.isAdministrator(currentUser)) {
            return Response.ok().status(403).entity("You must have administrators permissions").build();
        }
        // The body is parsed as JSON and type picks which settings are written. A malformed body
        // or a missing key raises JSONException, which returns 500 "missing type", and so does an
        // unknown type through default.
        try {
        JSONObject json = new JSONObject(body);
        switch (type) {
            case "job":
                String ruleDays = json.getString("ruleDays");
                // ruleDays must parse as an integer but is stored as the original string. A value
                // like "30d" returns 500 with the localized message before anything is saved.
                try{ Integer.valueOf(Integer.parseInt(ruleDays));  } catch (Exception e) {
                    log.error("Failed to check ruleDays: "+ e.getMessage());
                    return Response.ok().status(500).entity(i18n.getText("com.renradex.plugins.must.be.integer")).build();
                }

                // The lists are comma-split, so an empty string becomes a one-element list holding
                // "", and "a,b" becomes ["a", "b"].
                List<String> groups = Arrays.asList(json.getString("excludeGroups").split(","));
                List<String> users = Arrays.asList(json.getString("excludeUsers").split(","));
                umPluginSetting.setRuleDays(ruleDays);
                umPluginSetting.setExcludeGroups(groups);
                umPluginSetting.setExcludeUsers(users);
                return Response.ok().status(200).entity("success").build();

            case "notification":
                String threshold = json.getString("threshold");
                // The threshold is stored without validation; getLicenseWarning parses it later
                // and skips the warning when parsing fails.
                List<String> mailUsers = Arrays.asList(json.getString("mailUsers").split(","));
                umPluginSetting.setMailUsers(mailUsers);
                umPluginSetting.setMailGroups(Arrays.asList(json.getString("mailGroups").split(",")));
                umPluginSetting.setNotificationThreshold(threshold);
                return Response.ok().status(200).entity("success").build();

            case "job_toggle":
                String job_enabled = json.getString("job_enabled");
                umPluginSetting.setJobEnabled(job_enabled);
                return Response.ok().status(200).entity("success").build();

            case "notification_toggle":
                String notification_enabled = json.getString("notification_enabled");
                umPluginSetting.setNotificationEnabled(notification_enabled);
                return Response.ok().status(200).entity("success").build();

            case "auto_login":
                /*
                sample json: {
                    "auto_login_enabled":"true",
                    "login-control-groups": "jira-administrators,jira-software-users",
                    "license-access-groups": "jira-administrators,jira-software-users"
                } 
                */
                String auto_login_enabled = json.getString("auto_login_enabled");
    
                log.debug("save auto login setting: auto_login_enabled= "+auto_login_enabled);
                List<String> loginControlGroups = Arrays.asList(json.getString("login-control-groups").split(","));
                List<String> licenseAccessGroups = Arrays.asList(json.getString("license-access-groups").split(","));
                log.debug("loginControlGroups: "+loginControlGroups);
                log.debug("LicenseAccessGroups: "+licenseAccessGroups);

                umPluginSetting.setAutoLoginEnabled(auto_login_enabled);
                umPluginSetting.setLoginControlGroups(loginControlGroups);
                umPluginSetting.setLicenseAccessGroups(licenseAccessGroups);

                try {
                    // An empty input splits to [""], so a first element of length 0 means no
                    // groups and clears the next notification date. An input of just "," splits to
                    // an empty list, get(0) throws, and the catch clears the date too.
                    if(loginControlGroups.get(0).length() == 0 || licenseAccessGroups.get(0).length() == 0 ) {
                        umPluginSetting.setNextNotificationDate("");
                    }
                } catch (Exception e) {
                    umPluginSetting.setNextNotificationDate("");
                }

                return Response.ok().status(200).entity("success").build();

            default:
        }
         
        } catch(JSONException je) {
            return Response.ok().status(500).entity("missing type").build();
        }
        return Response.ok().status(500).entity("missing type").build();
    }

    @GET
    @Path("activity-chart")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getActivityChartData(
            @QueryParam("application") String application,
            @QueryParam("offset") String offset) {

        // offset defaults to 30 days when it is missing or not numeric.
        Integer intOffset = 30;
        try{ intOffset= Integer.parseInt(offset); } catch (Exception e) { }
        JSONObject data = licenseOptimizerService.activityChart(application, intOffset);

        return Response.ok().status(200).entity(data.toString()).build();
    }

    @GET
    @Path("user-activity")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getUserActivity(
            @QueryParam("page") Integer page,
            @QueryParam("perPage") Integer perPage,
            @QueryParam("user") String userQuery,
            @QueryParam("application") String application,
            @QueryParam("status") String status) {
        if (!licenseOptimizerService.isAdministrator(currentUser)) {
            JSONObject result = new JSONObject();
            try {
                result.put("message", "You must have administrators permissions");
            } catch (JSONException je) { }
            return Response.ok().status(403).entity(result.toString()).build();
        }

       // Paging and filter parameters go to the service unchanged, and the response keeps the
       // default status 200.
       JSONObject  allUsers = licenseOptimizerService.getAllUserActivity( page, perPage, userQuery, application, status);   

       return Response.ok().entity(allUsers.toString()).build();
    }

    @GET
    @Path("send-test-mail")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response sendTestMail() {
        // true marks this as a test send, whereas the nightly job passes false. A true result
        // returns 200 and anything else returns 400, both with empty bodies.
        Boolean send = notificationService.triggerNotification(true);
        if(send) {
            return Response.ok().entity("").build();
        }
        return Response.status(400).entity("").build();
    }

    @GET
    @Path("calculate_login_activity")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response calculateLoginActivity(@QueryParam("days") Integer days) {
        if (!licenseOptimizerService.isAdministrator(currentUser)) {
            JSONObject result = new JSONObject();
            try {
                result.put("message", "You must have administrators permissions");
            } catch (JSONException je) { }
            return Response.ok().status(403).entity(result.toString()).build();
        }

        // days goes to the service as given; the nightly job uses 2 for the same call.
        licenseOptimizerService.reCalculateActivitySummary(days);
        return Response.ok().entity("User login activity is re-calculated.").build();
    }

    @GET
    @Path("clean_old_login_activity")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response cleanLoginActivity(@QueryParam("days") Integer days) {
        if (!licenseOptimizerService.isAdministrator(currentUser)) {
            JSONObject result = new JSONObject();
            try {
                result.put("message", "You must have administrators permissions");
            } catch (JSONException je) { }
            return Response.ok().status(403).entity(result.toString()).build();
        }

        // Any failure during cleanup is answered as 403 with the exception's message as the body.
        try {
            licenseOptimizerService.cleanOldLoginActivity(days);
            return Response.ok().entity("Login activity has been cleaned.").build();
        } catch (Exception e) {
            return Response.ok().status(403).entity(e.getMessage()).build();
        }
    }
}
