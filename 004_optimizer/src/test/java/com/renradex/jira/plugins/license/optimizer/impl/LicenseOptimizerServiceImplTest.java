/*
 * Calls the optimizer and notification services directly on a shared test host. Each test first
 * writes settings through the settings bean, then reads the results back: the inactive-user scan's
 * list, or the warning mail written to the data directory. Settings stay set for later tests. The
 * mail helper removes a licence to narrow the warning, and puts it back in a finally block.
 */
package com.renradex.jira.plugins.license.optimizer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.license.LicenseDetails;
import com.renradex.jira.plugins.license.optimizer.InactiveUser;
import com.renradex.jira.plugins.license.optimizer.UmPluginConstants;
import com.renradex.jira.plugins.license.optimizer.UmPluginSetting;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerNotificationService;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.Licences;
import standin.TestHost;

/**
 * The rules the optimizer's jobs rest on, through its services as the stand-in wires them. Seed: admin
 * (administrator), jdoe (logged in 3 days ago), asmith (90 days ago, both applications), bwong (never, created
 * 200 days ago).
 */
public class LicenseOptimizerServiceImplTest {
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
        // The group is always wrapped in a one-item list, so an empty string gives a list holding
        // "" rather than an empty list, unlike the user.
        settings.setExcludeGroups(Arrays.asList(excludeGroup));
        settings.setExcludeUsers(excludeUser.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(excludeUser));
        // Sorted by user name, so toString gives a fixed order to compare against.
        Map<String, String> found = new TreeMap<String, String>();
        for (InactiveUser user : service.bulkDeactivateUsers("QUERY").getUsers()) {
            // Keeps only the first five characters of the last-login text: a four-digit year and
            // its dash, or "Never".
            found.put(user.getUsername(), user.getLastLoginDate().substring(0, 5) + " " + user.getApplication());
        }
        return found;
    }

    @Test
    public void inactiveUsersAreThoseWithoutALogInForTheRuleDaysButAdministratorsAndTheExcluded() {
        Map<String, String> found = inactive("30", "", "");
        // At 30 days, asmith (90 days since log-in) and bwong (never) are found. jdoe (3 days) is
        // too recent and admin is an administrator.
        assertEquals("{asmith=" + LocalDate.now().minusDays(90).getYear() + "- jira-software,jira-servicedesk, bwong=Never jira-servicedesk}", found.toString());
        assertEquals("never logged in: counted from the creation date", "{bwong=Never jira-servicedesk}", inactive("100", "", "").toString());
        // bwong, created 200 days ago, is under 300 days, so no one is found.
        assertEquals("{}", inactive("300", "", "").toString());
        assertEquals("[asmith]", inactive("30", "", "bwong").keySet().toString());
        // Excluding the service desk group removes both users, as both belong to it.
        assertEquals("{}", inactive("30", "jira-servicedesk-users", "").toString());
    }

    /** The mail the notification run sends while the licence of the given application is gone (not installed). */
    static String warningMailWithout(int licence, String threshold) throws Exception {
        // The list is live; the removed licence stays hidden until the finally block restores it
        // at the same index.
        List<LicenseDetails> licences = (List<LicenseDetails>) host.component(Licences.class).getLicenses();
        LicenseDetails gone = licences.remove(licence);
        File folder = new File(host.options.dataDir, "mail");
        List<String> before = folder.exists() ? Arrays.asList(folder.list()) : Collections.<String>emptyList();
        try {
            settings.setNotificationEnabled("true");
            // A past next-notification date with notifications on lets the run send now.
            settings.setNextNotificationDate("2000-01-01");
            settings.setNotificationThreshold(threshold);
            settings.setMailUsers(Arrays.asList("admin"));
            settings.setMailGroups(Collections.<String>emptyList());
            assertTrue(host.component(LicenseOptimizerNotificationService.class).triggerNotification(false));
        } finally {
            licences.add(licence, gone);
        }
        // The new mail is the first file not present before the run; null if the run wrote none.
        for (File mail : folder.listFiles()) {
            if (!before.contains(mail.getName())) {
                return new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Test
    public void warningMailNamesOnlyTheInstalledProductThatIsFlaggedWithItsDescription() throws Exception {
        // Software (4 seats, 3 taken) expires in 60 days; Service Management (3 seats, 2 taken) in 120.
        String software = warningMailWithout(1, "100");
        assertTrue(software, software.contains("Subject: Jira Software license warning\n"));
        assertTrue(software, software.contains("<p>A Jira licence expires soon.</p>"));
        // Threshold 50 flags Service Management's 2 of 3 seats (about 67%).
        String serviceManagement = warningMailWithout(0, "50");
        assertTrue(serviceManagement, serviceManagement.contains("Subject: Jira Service Management license warning\n"));
        assertTrue(serviceManagement, serviceManagement.contains("<p>A Jira licence is close to its user limit.</p>"));
        // Only the remaining licence's number is listed.
        assertTrue(serviceManagement, serviceManagement.contains("<td>SEN-L10000002</td>"));
    }
}
