/*
 * Mutable holder that groups a Jira license with its usage figures and display values for one
 * application. Every field is public and also has a getter and setter, so callers may write either
 * way. Nothing here validates, derives or keeps fields consistent with one another.
 */
package com.renradex.jira.plugins.license.optimizer;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.extras.api.jira.JiraLicense;

public class JiraLicenseInfo {
    public JiraLicense jiraLicense;
    /**
     * A primitive int, so it reads 0 until set, unlike the boxed Long fields, which stay null
     * until assigned.
     */
    public int userCount;
    public Long licenseUsage;

    public String licenseUsersText;
    public Long licensePeriod;
    /**
     * Boxed Long, so readers must handle null when no percentage has been set, rather than
     * assuming 0.
     */
    public Long daysLeftPercentage;
    /**
     * Kept as preformatted text, not a date type, so callers cannot compare or compute with it
     * without parsing.
     */
    public String expiryDate;
    public String application;
    /**
     * Typed key for the application, kept beside the free-text application field; neither is
     * derived from the other here.
     */
    public ApplicationKey applicationKey;

    public JiraLicense getJiraLicense() {
        return jiraLicense;
    }

    public void setJiraLicense(JiraLicense jiraLicense) {
        this.jiraLicense = jiraLicense;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public Long getLicenseUsage() {
        return licenseUsage;
    }

    public void setLicenseUsage(Long licenseUsage) {
        this.licenseUsage = licenseUsage;
    }

    public String getLicenseUsersText() {
        return licenseUsersText;
    }

    public void setLicenseUsersText(String licenseUsersText) {
        this.licenseUsersText = licenseUsersText;
    }

    public Long getLicensePeriod() {
        return licensePeriod;
    }

    public void setLicensePeriod(Long licensePeriod) {
        this.licensePeriod = licensePeriod;
    }

    public Long getDaysLeftPercentage() {
        return daysLeftPercentage;
    }

    public void setDaysLeftPercentage(Long daysLeftPercentage) {
        this.daysLeftPercentage = daysLeftPercentage;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public ApplicationKey getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(ApplicationKey applicationKey) {
        this.applicationKey = applicationKey;
    }
}
