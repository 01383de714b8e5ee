/*
 * Active Objects entity for one filter subscription sent to IM: subscription and filter ids,
 * filter name, owner, user key and group name, the Corn string, the enabled flag, last and next
 * run times kept as strings, and the IsEmailOnEmpty flag.
 */
package com.renradex.jira.plugins.im.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IMSubscription extends Entity {
    Long getSubscriptionId();
    void setSubscriptionId(Long value);
    Long getFilterId();
    void setFilterId(Long value);
    String getFilterName();
    void setFilterName(String value);
    String getOwner();
    void setOwner(String value);
    String getCorn();
    void setCorn(String value);
    Boolean getEnabled();
    void setEnabled(Boolean value);
    String getUserKey();
    void setUserKey(String value);
    String getLastRunTime();
    void setLastRunTime(String value);
    String getGroupname();
    void setGroupname(String value);
    String getNextRun();
    void setNextRun(String value);
    Boolean getIsEmailOnEmpty();
    void setIsEmailOnEmpty(Boolean value);
}
