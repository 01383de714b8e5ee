package com.renradex.jira.plugins.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.renradex.jira.plugins.license.ao.RenradexLicense;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.TestHost;
import standin.TestHost.Reply;

/** The licence manager's jobs as a user reaches them in the Jira stand-in. */
public class LicenseManagerTest {
    static final String PLUGIN = "com.renradex.jira.plugins.license.renradex-license-manager-for-jira";
    static final String ADDON = "com.renradex.jira.plugins.test.sample-addon";
    static final String PAGE = "/plugins/servlet/renradex/license";
    static final String REST = "/rest/renradex-license/1.0/product";
    static final String INVALID = "The licence of Sample add-on is invalid.";
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start("target/classes", "target/test-classes/sample-addon");
    }

    @Test
    public void licencePageShowsJiraLicenceAndEachLicensedAddOnWithItsStatus() throws Exception {
        Reply page = TestHost.get("admin", PAGE);
        assertEquals(200, page.status);
        assertTrue(page.body.contains("SEN-L10000001"));
        assertTrue(page.body.contains("Example Org"));
        assertTrue(page.body.contains("Sample add-on"));
        assertTrue(page.body.contains("INVALID"));
        assertTrue(page.body.contains(INVALID));
        assertFalse("the manager itself is not licensed", page.body.contains("Renradex License Manager for Jira<br>"));
    }

    @Test
    public void licencePageSendsOthersToTheLogInPage() throws Exception {
        for (String user : new String[] {"jdoe", null}) {
            Reply page = TestHost.get(user, PAGE);
            assertEquals(302, page.status);
            assertTrue(page.location.contains("/login.jsp"));
        }
    }

    @Test
    public void everyKeyIsRefusedAndNothingIsStored() throws Exception {
        Reply refused = TestHost.post("admin", PAGE, "licenseKey=AAAABBBBCCCC&addon=" + ADDON);
        assertEquals("{\"status\":406,\"message\":\"The licence key could not be updated: it is not a valid key for this Jira.\"}", refused.body);
        ActiveObjects ao = host.plugin(PLUGIN).context.getBean(ActiveObjects.class);
        assertEquals(0, ao.count(RenradexLicense.class));
        assertEquals("{}", TestHost.post("admin", PAGE, "licenseKey=AAAABBBBCCCC").body);
        Reply notAdmin = TestHost.post("jdoe", PAGE, "licenseKey=AAAABBBBCCCC&addon=" + ADDON);
        assertEquals(302, notAdmin.status);
        assertTrue(notAdmin.location.contains("/login.jsp"));
    }

    @Test
    public void restProductGivesTheLicenceStatusMap() throws Exception {
        Reply reply = TestHost.get(null, REST + "?key=" + ADDON);
        assertEquals(200, reply.status);
        assertEquals("{\"INVALID\":\"" + INVALID + "\"}", reply.body);
    }

    @Test
    public void restInvalidLicencesListsTheEnabledAddOnsForAdministratorsOnly() throws Exception {
        Reply admin = TestHost.get("admin", REST + "/invalidlicenses");
        assertEquals(200, admin.status);
        assertTrue(admin.body.startsWith("[{\"key\":\"" + ADDON + "\",\"name\":\"Sample add-on\""));
        assertTrue(admin.body.contains("\"status\":{\"message\":\"" + INVALID + "\",\"status\":\"INVALID\"}")
                || admin.body.contains("\"status\":{\"status\":\"INVALID\",\"message\":\"" + INVALID + "\"}"));
        Reply user = TestHost.get("jdoe", REST + "/invalidlicenses");
        assertEquals(401, user.status);
        assertEquals("Need login", user.body);
        assertEquals(401, TestHost.get(null, REST + "/invalidlicenses").status);
    }
}
