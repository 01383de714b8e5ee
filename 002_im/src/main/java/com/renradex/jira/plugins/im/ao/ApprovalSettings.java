/*
 * Active Objects entity for approval settings: which field holds the instance, the default IM user
 * id and Jira user, and the encrypt and token strings.
 */
package com.renradex.jira.plugins.im.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ApprovalSettings extends Entity {
    String getInstanceField();
    void setInstanceField(String value);
    String getDefaultIMUserId();
    void setDefaultIMUserId(String value);
    String getEncrypt();
    void setEncrypt(String value);
    String getToken();
    void setToken(String value);
    String getDefaultJiraUser();
    void setDefaultJiraUser(String value);
}
