package com.renradex.jira.plugins.license.optimizer;

/**
 * One user found by the inactive-user scan. Dates are already formatted text; application holds
 * the comma-joined application keys. Equality is identity: the scan visits each user once.
 */
public class InactiveUser {
    private String username;
    private String fullName;
    private String email;
    private String application;
    private String lastLoginDate;
    private String creationDate;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(String lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }
}
