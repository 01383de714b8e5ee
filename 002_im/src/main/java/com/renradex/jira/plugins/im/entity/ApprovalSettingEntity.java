/*
 * Holds approval settings as a plain mutable bean with six string fields. Each getter and setter
 * stores and returns its value unchanged, so a field never set reads as null.
 */
package com.renradex.jira.plugins.im.entity;

public class ApprovalSettingEntity {

    /**
     * The fields are package-private, so code in this package can read or change them without
     * going through the accessors.
     */
    String instanceField;
    String defaultIMUserId;
    String instanceFieldName;
    /**
     * This is kept as a string rather than a boolean, and nothing here parses it.
     */
    String encrypt;
    String defaultJiraUser;
    String token;

    public String getInstanceField() {
        return instanceField;
    }

    public void setInstanceField(String instanceField) {
        this.instanceField = instanceField;
    }

    public String getDefaultIMUserId() {
        return defaultIMUserId;
    }

    public void setDefaultIMUserId(String defaultIMUserId) {
        this.defaultIMUserId = defaultIMUserId;
    }

    public String getInstanceFieldName() {
        return instanceFieldName;
    }

    public void setInstanceFieldName(String instanceFieldName) {
        this.instanceFieldName = instanceFieldName;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }
    public String getDefaultJiraUser() {
        return defaultJiraUser;
    }

    public void setDefaultJiraUser(String defaultJiraUser) {
        this.defaultJiraUser = defaultJiraUser;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
