package com.renradex.jira.plugins.license.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renradex.jira.plugins.license.RenradexLicenseObject;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.TestHost;

/** The rules the licence jobs rest on, through the service as the stand-in wires it. */
public class RenradexLicenseServiceImplTest {
    static final String ADDON = "com.renradex.jira.plugins.test.sample-addon";
    static RenradexLicenseServiceImpl service;

    @BeforeClass
    public static void start() throws Exception {
        service = (RenradexLicenseServiceImpl) TestHost.start("target/classes", "target/test-classes/sample-addon")
                .component(RenradexLicenseService.class);
    }

    @Test
    public void aKeyThatDoesNotDecodeLeavesTheDetailInvalidWithJirasLicence() {
        RenradexLicenseObject detail = service.licenseDetail("AAAABBBBCCCC", ADDON, true);
        assertEquals("INVALID", detail.status.get("status"));
        assertEquals("The licence of Sample add-on is invalid.", detail.status.get("message"));
        assertEquals("Example Org", detail.organisation);
        assertEquals("SEN-L10000001", detail.sen);
        assertNull("no add-on dates without a decoded key", detail.expiryDate);
    }

    @Test
    public void anUnknownProductKeyGivesAnEmptyNameInTheMessage() {
        assertEquals("The licence of  is invalid.", service.licenseError("com.renradex.unknown").get("message"));
    }

    @Test
    public void aLicenceOfTenYearsOrMoreIsPerpetual() {
        assertTrue(service.isPerpetual("2020-01-01", "2030-01-01"));
        assertFalse(service.isPerpetual("2020-01-01", "2029-12-01"));
        assertFalse(service.isPerpetual("not a date", "2030-01-01"));
    }
}
