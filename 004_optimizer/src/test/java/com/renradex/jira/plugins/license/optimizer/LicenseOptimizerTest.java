/*
 * Drives the optimizer's pages, REST resources, log-in and scheduled job as named users, through
 * requests sent to one shared test host. The host also serves the licence module's classes.
 * Settings one test stores stay for the tests that follow, so each test that depends on a
 * threshold or group list stores it first. Some tests read results back through the plug-in's own
 * beans (settings, ActiveObjects) or the mail files the host writes. Only one test changes the
 * host's licence list, and it restores the list in a finally block so later tests see both
 * licences.
 */
package com.renradex.jira.plugins.license.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;
import com.renradex.jira.plugins.license.optimizer.ao.ActivityDetail;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.java.ao.Query;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.Licences;
import standin.TestHost;
import standin.TestHost.Reply;

/**
 * The optimizer's jobs as a user reaches them in the Jira stand-in. Its own licence never decodes, so every
 * gated job ends in the licence message. Only admin and jdoe log in here: asmith and bwong stay inactive.
 */
public class LicenseOptimizerTest {
    /**
     * Base path of the settings servlet; the CSV exports are reached by appending their names to
     * it.
     */
    static final String PAGE = "/plugins/servlet/renradex/license-optimizer";
    /**
     * REST base; each call appends a resource name and its query.
     */
    static final String REST = "/rest/license-optimizer/1.0/";
    /**
     * The scheduler job id equals the runner's fully qualified class name; both the schedule
     * lookup and the run-now form use it.
     */
    static final String JOB = "com.renradex.jira.plugins.license.optimizer.jobs.CleanInactiveUsersJobRunner";
    /**
     * Same pattern as the licence service's error text, here filled with the optimizer's product
     * name, so the asserts can compare whole messages.
     */
    static final String UNLICENSED = "The licence of Renradex License Optimizer for Jira is invalid.";
    /**
     * Set once in start() and shared by every test, so state stored by one test is seen by the
     * next.
     */
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        // The licence module's compiled classes are loaded beside this module's; the relative path
        // needs both modules built and the tests run from this module's directory.
        host = TestHost.start("../003_license/target/classes", "target/classes");
    }

    /**
     * Looks the settings bean up in the plug-in's own application context on each call, so asserts
     * read stored values through its getters.
     */
    static UmPluginSetting settings() {
        return host.plugin(UmPluginConstants.PLUGIN_KEY).context.getBean(UmPluginSetting.class);
    }

    /**
     * The type parameter picks which group of settings the JSON body carries (job, notification,
     * the toggles, auto_login). An unknown type or an incomplete body answers "missing type".
     */
    static Reply rule(String user, String type, String json) throws Exception {
        return TestHost.postJson(user, REST + "rule-setting?type=" + type, json);
    }

    static Reply adminGet(String path) throws Exception {
        return TestHost.get("admin", REST + path);
    }

    @Test
    public void settingsPageShowsAdministratorsTheLicenceMessageAndSendsOthersToLogIn() throws Exception {
        Reply page = TestHost.get("admin", PAGE);
        assertEquals(200, page.status);
        assertTrue(page.body.contains("<p class=\"license-error\">" + UNLICENSED + "</p>"));
        // No ruleDays text means the page shows the licence message in place of the settings.
        assertFalse(page.body.contains("ruleDays"));
        Reply user = TestHost.get("jdoe", PAGE);
        // A user who is not an administrator is redirected to the log-in page rather than refused
        // with 403.
        assertEquals(302, user.status);
        assertTrue(user.location.contains("/login.jsp"));
    }

    @Test
    public void csvExportsEndInTheLicenceMessage() throws Exception {
        // Both exports, the inactive-user list and the log-in activity over 30 days, give the
        // licence message instead of a CSV whose header starts "User name,".
        for (String csv : new String[] {"/inactive-users.csv", "/login-activity.csv?days=30"}) {
            Reply reply = TestHost.get("admin", PAGE + csv);
            assertTrue(reply.body.contains(UNLICENSED));
            assertFalse(reply.body.contains("User name,"));
        }
    }

    @Test
    public void inactiveUsersAndDeactivationAnswer401WithTheLicenceMessage() throws Exception {
        Reply list = adminGet("inactive-users?page=1&perPage=10");
        Reply deactivate = TestHost.call("POST", "admin", REST + "deactivate-users", null, null);
        for (Reply reply : new Reply[] {list, deactivate}) {
            assertEquals(401, reply.status);
            assertEquals("{\"message\":\"" + UNLICENSED + "\"}", reply.body);
        }
        // Deactivation did nothing: asmith, inactive by the seed, still belongs to the service
        // desk group.
        assertTrue(host.users.isMember(host.users.user("asmith"), "jira-servicedesk-users"));
    }

    @Test
    public void licenceWarningGivesTheUsageAtTheThresholdAndTheDaysLeftOfTheSoftwareLicence() throws Exception {
        // Threshold 67 flags both applications: Software has 3 of its 4 seats taken and Service
        // Management 2 of its 3. Only Software's expiry is listed.
        rule("admin", "notification", "{\"threshold\":\"67\",\"mailUsers\":\"admin\",\"mailGroups\":\"\"}");
        // jdoe is no administrator, yet the warning is readable.
        Reply reply = TestHost.get("jdoe", REST + "license-warning");
        assertEquals(200, reply.status);
        assertEquals("<li>Jira Software uses 67% or more of its licensed users.</li><li>The Jira Software licence expires in 60 days.</li>"
                + "<li>Jira Service Management uses 67% or more of its licensed users.</li>", reply.body);
    }

    @Test
    public void licenceWarningLeavesOutAnApplicationWithoutALicence() throws Exception {
        rule("admin", "notification", "{\"threshold\":\"67\",\"mailUsers\":\"admin\",\"mailGroups\":\"\"}");
        // The host's licence list is live and mutable. Removing entry 1 (Service Management) hides
        // that licence until the finally block puts it back at the same index for the tests that
        // follow.
        List<LicenseDetails> licences = (List<LicenseDetails>) host.component(Licences.class).getLicenses();
        LicenseDetails serviceManagement = licences.remove(1);
        try {
            Reply reply = TestHost.get("jdoe", REST + "license-warning");
            assertEquals(200, reply.status);
            assertEquals("<li>Jira Software uses 67% or more of its licensed users.</li><li>The Jira Software licence expires in 60 days.</li>", reply.body);
        } finally {
            licences.add(1, serviceManagement);
        }
    }

    @Test
    public void groupAndUserPickersFindByNameAndRange() throws Exception {
        // The search ignores case: "DESK" finds jira-servicedesk-users.
        assertEquals("{\"results\":[{\"id\":\"jira-servicedesk-users\",\"text\":\"jira-servicedesk-users\"}]}",
                TestHost.get("jdoe", REST + "groups?search=DESK&range=all").body);
        // With an empty search, range narrows the groups offered: non-application gives
        // jira-administrators and developers, and admin gives none.
        assertEquals("{\"results\":[{\"id\":\"jira-administrators\",\"text\":\"jira-administrators\"},{\"id\":\"developers\",\"text\":\"developers\"}]}",
                TestHost.get("jdoe", REST + "groups?search=&range=non-application").body);
        assertEquals("{\"results\":[]}", TestHost.get("jdoe", REST + "groups?search=&range=admin").body);
        // Each user result shows as "Full Name (username)"; admin_only=true keeps only
        // administrators.
        assertEquals("{\"results\":[{\"id\":\"asmith\",\"text\":\"Anna Smith (asmith)\"}]}", TestHost.get("jdoe", REST + "users?search=smith&admin_only=false").body);
        assertEquals("{\"results\":[{\"id\":\"admin\",\"text\":\"Alice Admin (admin)\"}]}", TestHost.get("jdoe", REST + "users?search=&admin_only=true").body);
    }

    @Test
    public void ruleSettingStoresEachTypeForAdministratorsOnly() throws Exception {
        // Unknown names (nosuchgroup, nobody) are dropped when saving, so only existing groups and
        // users are stored.
        Reply saved = rule("admin", "job", "{\"ruleDays\":\"45\",\"excludeGroups\":\"developers,nosuchgroup\",\"excludeUsers\":\"jdoe,nobody\"}");
        assertEquals("success", saved.body);
        assertEquals("45", settings().getRuleDays());
        assertEquals(Arrays.asList("developers"), settings().getExcludeGroups());
        assertEquals(Arrays.asList("jdoe"), settings().getExcludeUsers());
        // A day count that is not an integer answers 500 with a message and leaves the 45 stored
        // before.
        Reply notInteger = rule("admin", "job", "{\"ruleDays\":\"4x\",\"excludeGroups\":\"\",\"excludeUsers\":\"\"}");
        assertEquals(500, notInteger.status);
        assertEquals("The number of days must be a whole number.", notInteger.body);
        assertEquals("45", settings().getRuleDays());
        // Administrators only: jdoe gets 403 and the stored value is unchanged.
        assertEquals(403, rule("jdoe", "job", "{\"ruleDays\":\"1\",\"excludeGroups\":\"\",\"excludeUsers\":\"\"}").status);
        assertEquals("45", settings().getRuleDays());
        rule("admin", "job_toggle", "{\"job_enabled\":\"true\"}");
        // The toggles accept the text "true" only; "yes" is stored as false.
        rule("admin", "notification_toggle", "{\"notification_enabled\":\"yes\"}");
        assertEquals("true false", settings().getJobEnabled() + " " + settings().getNotificationEnabled());
        // The date is set first so that its reset by the auto-login save can be seen.
        settings().setNextNotificationDate("2030-01-01");
        rule("admin", "auto_login", "{\"auto_login_enabled\":\"true\",\"login-control-groups\":\"\",\"license-access-groups\":\"\"}");
        assertEquals("an empty group list clears the next mail date", "", settings().getNextNotificationDate());
        assertEquals("missing type", rule("admin", "other", "{}").body);
        // A notification body without mailUsers and mailGroups is rejected the same way as an
        // unknown type.
        assertEquals("missing type", rule("admin", "notification", "{\"threshold\":\"90\"}").body);
    }

    @Test
    public void activityChartAndUserActivityComeFromTheRecordedLogInsAndTheUsers() throws Exception {
        // a second run overwrites the day's counts
        adminGet("calculate_login_activity?days=10");
        adminGet("calculate_login_activity?days=10");
        String chart = TestHost.get("jdoe", REST + "activity-chart?application=jira-software&offset=10").body;
        // The series row gives its label, then one count per day; the x row gives the matching
        // days. Here there is one log-in on each of the two listed days, three days ago and
        // yesterday.
        assertTrue(chart, chart.contains("[\"Users who logged in\",\"1\",\"1\"],[\"x\",\"" + LocalDate.now().minusDays(3) + "\",\"" + LocalDate.now().minusDays(1) + "\"]"));
        // One value per listed day: 4 licensed users and 3 holding a seat for Software.
        assertTrue(chart, chart.contains("[\"Licensed users\",\"4\",\"4\"],[\"Users with a seat\",\"3\",\"3\"]"));
        // Four users at three per page give ceil(4/3) = 2 pages, and page 2 begins with bwong.
        String users = adminGet("user-activity?page=2&perPage=3&status=all&user=").body;
        assertTrue(users, users.startsWith("{\"data\":{\"totalRecords\":4,\"totalPages\":2,\"users\":[{\"username\":\"bwong\",\"fullName\":\"Ben Wong\","));
        assertTrue(users, users.contains("\"active\":true,\"applications\":[\"jira-servicedesk\"]"));
        // A user who never logged in has an empty lastLoginDate here, not "Never" as in the
        // inactive-user scan.
        assertTrue(users, users.contains("\"lastLoginDate\":\"\""));
    }

    @Test
    public void userActivityIsForAdministratorsAndKeepsToTheApplicationAskedFor() throws Exception {
        Reply user = TestHost.get("jdoe", REST + "user-activity?page=1&perPage=10&status=all&user=");
        assertEquals(403, user.status);
        // The refusal is JSON with a message, unlike the plain 403 of the rule-setting call.
        assertEquals("{\"message\":\"You must have administrators permissions\"}", user.body);
        // Only the two users holding the service desk application, asmith and bwong, are counted.
        String desk = adminGet("user-activity?page=1&perPage=10&status=all&user=&application=jira-servicedesk").body;
        assertTrue(desk, desk.startsWith("{\"data\":{\"totalRecords\":2,\"totalPages\":1,\"users\":[{\"username\":\"asmith\","));
        assertTrue(desk, desk.contains("{\"username\":\"bwong\","));
    }

    @Test
    public void testMailGoesToTheMailUsersAndGroupMembersAsAFile() throws Exception {
        // The host writes each sent mail as a file into this folder of its data directory.
        File folder = new File(host.options.dataDir, "mail");
        rule("admin", "notification", "{\"threshold\":\"80\",\"mailUsers\":\"\",\"mailGroups\":\"\"}");
        // With no mail users and no mail groups there is no recipient, and the test mail is
        // refused with 400.
        assertEquals(400, TestHost.get("jdoe", REST + "send-test-mail").status);
        rule("admin", "notification", "{\"threshold\":\"80\",\"mailUsers\":\"bwong\",\"mailGroups\":\"developers\"}");
        // Files are counted first, since earlier tests on the shared host may already have written
        // mails.
        int before = folder.exists() ? folder.list().length : 0;
        assertEquals(200, TestHost.get("jdoe", REST + "send-test-mail").status);
        File[] mails = folder.listFiles();
        assertEquals(before + 1, mails.length);
        // The new mail is taken as the last file after sorting by path.
        Arrays.sort(mails);
        String mail = new String(Files.readAllBytes(mails[mails.length - 1].toPath()), StandardCharsets.UTF_8);
        assertTrue(mail, mail.startsWith("From: jira@localhost\nTo: "));
        // bwong is named directly; jdoe and asmith come in through the developers group.
        for (String address : new String[] {"bwong@example.com", "jdoe@example.com", "asmith@example.com"}) {
            assertTrue(mail, mail.contains(address));
        }
        assertTrue(mail, mail.contains("Subject: Jira license warning\nContent-Type: text/html; charset=UTF-8\n"));
        // Both licences' SEN values, comma-joined without a space.
        assertTrue(mail, mail.contains("<td>SEN-L10000002,SEN-L10000001</td>"));
        assertTrue(mail, mail.contains("<a href=\"" + host.baseUrl + "/plugins/servlet/renradex/license-optimizer\">View the details</a>"));
    }

    @Test
    public void administratorsRecalculateAndCleanTheLogInActivity() throws Exception {
        // Reads ActivityDetail rows straight through the plug-in's ActiveObjects, so the cleaning
        // is checked in storage and not through a resource.
        ActiveObjects ao = host.plugin(UmPluginConstants.PLUGIN_KEY).context.getBean(ActiveObjects.class);
        String old = "DATE < ?";
        Date sixtyDaysAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60));
        // The seed holds two activity rows older than 60 days.
        assertEquals(2, ao.find(ActivityDetail.class, Query.select().where(old, sixtyDaysAgo)).length);
        assertEquals("User login activity is re-calculated.", adminGet("calculate_login_activity?days=100").body);
        // Recalculating over 100 days reaches asmith's log-in 90 days ago, which then shows as a
        // dated point in the Service Management chart.
        assertTrue(TestHost.get("jdoe", REST + "activity-chart?application=jira-servicedesk&offset=100").body
                .contains("[\"x\",\"" + LocalDate.now().minusDays(90) + "\"]"));
        assertEquals("Login activity has been cleaned.", adminGet("clean_old_login_activity?days=60").body);
        // Cleaning with 60 days removes both of those rows.
        assertEquals(0, ao.find(ActivityDetail.class, Query.select().where(old, sixtyDaysAgo)).length);
        // Both maintenance resources are for administrators only.
        assertEquals(403, TestHost.get("jdoe", REST + "clean_old_login_activity?days=1").status);
        assertEquals(403, TestHost.get("jdoe", REST + "calculate_login_activity?days=1").status);
    }

    @Test
    public void logInPassesTheFilterAndAutoLoginStaysBehindTheLicence() throws Exception {
        // Auto-login names developers as the controlled group and jira-servicedesk-users as the
        // access group. jdoe, in developers, still logs in and is redirected to the dashboard, but
        // isn't added to the access group while the licence is invalid.
        rule("admin", "auto_login", "{\"auto_login_enabled\":\"true\",\"login-control-groups\":\"developers\",\"license-access-groups\":\"jira-servicedesk-users\"}");
        Reply login = TestHost.post(null, "/login.jsp", "os_username=jdoe&os_password=jdoe");
        assertEquals(302, login.status);
        assertTrue(login.location.endsWith("/secure/Dashboard.jspa"));
        assertEquals(200, TestHost.get("jdoe", "/secure/Dashboard.jspa").status);
        assertFalse(host.users.isMember(host.users.user("jdoe"), "jira-servicedesk-users"));
    }

    @Test
    public void dailyJobIsScheduledAndEndsInTheLicenceMessageWhenRunNow() throws Exception {
        JobDetails job = host.component(SchedulerService.class).getJobDetails(JobId.of(JOB));
        // Quartz-style cron of seconds, minutes, hours: the job runs daily at 01:30:00.
        assertEquals("0 30 1 * * ?", job.getSchedule().getCronScheduleInfo().getCronExpression());
        // Runs the job now through the scheduler admin page. The result appears both in the run
        // line and as a table cell of its own.
        Reply ran = TestHost.post("admin", "/secure/admin/SchedulerAdmin.jspa", "jobId=" + JOB);
        assertTrue(ran.body, ran.body.contains(JOB + " ran: FAILED " + UNLICENSED));
        // Splitting on the cell boundary shows that the status text fills a whole cell.
        List<String> columns = Arrays.asList(ran.body.split("</td><td>"));
        assertTrue(ran.body, columns.contains("FAILED " + UNLICENSED));
    }
}
