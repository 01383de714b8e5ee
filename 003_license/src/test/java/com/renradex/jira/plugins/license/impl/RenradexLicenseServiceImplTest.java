/*
 * Checks two licence rules through the licence service taken from a test host built over the
 * compiled classes and a sample add-on. The rules are the message for a product key the host
 * doesn't know, and the span that makes a licence perpetual. The host starts once, and both tests
 * share the service field.
 */
package com.renradex.jira.plugins.license.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renradex.jira.plugins.license.api.RenradexLicenseService;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.TestHost;

/** The rules the licence jobs rest on, through the service as the stand-in wires it. */
public class RenradexLicenseServiceImplTest {
    static RenradexLicenseServiceImpl service;

    @BeforeClass
    public static void start() throws Exception {
        // Both paths are relative, so the classes and the sample add-on must be built and the test
        // run from the module directory.
        service = (RenradexLicenseServiceImpl) TestHost.start("target/classes", "target/test-classes/sample-addon")
                .component(RenradexLicenseService.class);
    }

    @Test
    public void anUnknownProductKeyGivesAnEmptyNameInTheMessage() {
        // With no product name found, the message keeps the two spaces around the empty name.
        assertEquals("The licence of  is invalid.", service.licenseError("com.renradex.unknown").get("message"));
    }

    @Test
    public void aLicenceOfTenYearsOrMoreIsPerpetual() {
        // A span of exactly ten years is perpetual and one a month short is not. An unparsable
        // start date gives false rather than throwing.
        assertTrue(service.isPerpetual("2020-01-01", "2030-01-01"));
        assertFalse(service.isPerpetual("2020-01-01", "2029-12-01"));
        assertFalse(service.isPerpetual("not a date", "2030-01-01"));
    }
}
