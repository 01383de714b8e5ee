package com.renradex.jira.plugins.license.optimizer.impl;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.application.ApplicationKeys;
import com.google.gson.Gson;
import com.renradex.jira.plugins.license.optimizer.InactiveUser;
import com.renradex.jira.plugins.license.optimizer.UmPluginConstants;
import com.renradex.jira.plugins.license.optimizer.UmPluginSetting;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.TestHost;

/**
 * The rules the optimizer's jobs rest on, through its services as the stand-in wires them. Seed: admin
 * (administrator), jdoe (logged in 3 days ago), asmith (90 days ago, both applications), bwong (never, created
 * 200 days ago).
 */
public class LicenseOptimizerServiceImplTest {
    static final String REST = "/rest/license-optimizer/1.0/";
    static Host host;
    static LicenseOptimizerService service;
    static UmPluginSetting settings;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start("../003_license/target/classes", "target/classes");
        service = host.component(LicenseOptimizerService.class);
        settings = host.plugin(UmPluginConstants.PLUGIN_KEY).context.getBean(UmPluginSetting.class);
    }

    /** user name → last login text of the users the scan finds inactive. */
    static Map<String, String> inactive(String days, String excludeGroup, String excludeUser) {
        settings.setRuleDays(days);
        settings.setExcludeGroups(Arrays.asList(excludeGroup));
        settings.setExcludeUsers(excludeUser.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(excludeUser));
        Map<String, String> found = new TreeMap<String, String>();
        for (InactiveUser user : service.bulkDeactivateUsers("QUERY").getUsers()) {
            found.put(user.getUsername(), user.getLastLoginDate().substring(0, 5) + " " + user.getApplication());
        }
        return found;
    }

    @Test
    public void inactiveUsersAreThoseWithoutALogInForTheRuleDaysButAdministratorsAndTheExcluded() {
        Map<String, String> found = inactive("30", "", "");
        assertEquals("{asmith=" + LocalDate.now().minusDays(90).getYear() + "- jira-software,jira-servicedesk, bwong=Never jira-servicedesk}", found.toString());
        assertEquals("never logged in: counted from the creation date", "{bwong=Never jira-servicedesk}", inactive("100", "", "").toString());
        assertEquals("{}", inactive("300", "", "").toString());
        assertEquals("[asmith]", inactive("30", "", "bwong").keySet().toString());
        assertEquals("{}", inactive("30", "jira-servicedesk-users", "").toString());
    }

    @Test
    public void activitySummaryCountsEachUserOncePerDayAndApplication() throws Exception {
        Date day = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(20));
        service.updateUserActivity("jira-software", day, "jdoe");
        service.updateUserActivity("jira-software", new Date(day.getTime() + 1000), "jdoe");
        service.updateUserActivity("jira-software", day, "admin");
        service.reCalculateActivitySummary(25);
        service.reCalculateActivitySummary(25);
        // columns: licensed users, users with a seat, users who logged in, dates
        String[][] columns = new Gson().fromJson(service.activityChart("jira-software", 25).get("columns").toString(), String[][].class);
        int at = Arrays.asList(columns[3]).indexOf(LocalDate.now().minusDays(20).toString());
        assertEquals("Users who logged in", columns[2][0]);
        assertEquals("2", columns[2][at]);
        assertEquals("3", columns[1][at]);
    }

    @Test
    public void usageIsTheRoundedShareOfSeatsAndWarningsFollowTheThresholdAndDaysLeft() throws Exception {
        assertEquals(Long.valueOf(75), service.getLicenseUsage(ApplicationKeys.SOFTWARE));
        assertEquals(Long.valueOf(67), service.getLicenseUsage(ApplicationKeys.SERVICE_DESK));
        settings.setNotificationThreshold("67");
        assertEquals("<li>Jira Software uses 67% or more of its licensed users.</li><li>The Jira Software licence expires in 60 days.</li>"
                + "<li>Jira Service Management uses 67% or more of its licensed users.</li>", TestHost.get("jdoe", REST + "license-warning").body);
    }

    @Test
    public void ruleSettingBranchesStoreTheirOwnSettings() throws Exception {
        String rule = REST + "rule-setting?type=";
        assertEquals("success", TestHost.postJson("admin", rule + "notification", "{\"threshold\":\"90\",\"mailUsers\":\"jdoe,nobody\",\"mailGroups\":\"developers,nosuchgroup\"}").body);
        assertEquals("90", settings.getNotificationThreshold());
        assertEquals(Arrays.asList("jdoe"), settings.getMailUsers());
        assertEquals(Arrays.asList("developers"), settings.getMailGroups());
        TestHost.postJson("admin", rule + "job_toggle", "{\"job_enabled\":\"true\"}");
        TestHost.postJson("admin", rule + "notification_toggle", "{\"notification_enabled\":\"yes\"}");
        assertEquals("true false", settings.getJobEnabled() + " " + settings.getNotificationEnabled());
        TestHost.postJson("admin", rule + "auto_login", "{\"auto_login_enabled\":\"true\",\"login-control-groups\":\"developers\",\"license-access-groups\":\"jira-software-users\"}");
        assertEquals("true [developers] [jira-software-users]", settings.getAUtoLoginEnabled() + " " + settings.getLoginControlGroups() + " " + settings.getLicenseAccessGroups());
        settings.setNextNotificationDate("2030-01-01");
        TestHost.postJson("admin", rule + "auto_login", "{\"auto_login_enabled\":\"true\",\"login-control-groups\":\"\",\"license-access-groups\":\"\"}");
        assertEquals("an empty group list clears the next mail date", "", settings.getNextNotificationDate());
        assertEquals("missing type", TestHost.postJson("admin", rule + "other", "{}").body);
        assertEquals("missing type", TestHost.postJson("admin", rule + "notification", "{\"threshold\":\"90\"}").body);
    }
}
