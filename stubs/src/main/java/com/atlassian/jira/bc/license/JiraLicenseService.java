// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.bc.license;

import com.atlassian.jira.license.LicenseDetails;

public interface JiraLicenseService {
    Iterable<LicenseDetails> getLicenses();
}
