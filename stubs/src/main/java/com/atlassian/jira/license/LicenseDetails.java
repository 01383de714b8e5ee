// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.license;

import com.atlassian.extras.api.jira.JiraLicense;

public interface LicenseDetails {
    JiraLicense getJiraLicense();

    LicensedApplications getLicensedApplications();
}
