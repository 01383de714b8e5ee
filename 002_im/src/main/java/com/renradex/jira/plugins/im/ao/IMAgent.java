/*
 * Active Objects entity for one IM bot configuration: its type, URL, corpid, appid and secret, a
 * cached access token with its expiry date, the user mapping and card type, and flags for enabled,
 * enabled-by-project and subscription toggle. LastRun and AccessToken are stored as
 * unlimited-length text.
 */
package com.renradex.jira.plugins.im.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface IMAgent extends Entity {
    String getUrl();
    void setUrl(String value);
    String getCorpid();
    void setCorpid(String value);
    String getSecret();
    void setSecret(String value);
    /**
     * The flag columns are boxed Booleans, so each can read back as null as well as true or false.
     */
    Boolean getEnabled();
    void setEnabled(Boolean value);
    @StringLength(StringLength.UNLIMITED)
    String getLastRun();
    void setLastRun(String value);
    @StringLength(StringLength.UNLIMITED)
    String getAccessToken();
    void setAccessToken(String value);
    Date getAccessTokenExpires();
    void setAccessTokenExpires(Date value);
    String getAppid();
    void setAppid(String value);
    String getType();
    void setType(String value);
    String getUserMapping();
    void setUserMapping(String value);
    Boolean getEnabledByProject();
    void setEnabledByProject(Boolean value);
    Boolean getSubscriptionToggle();
    void setSubscriptionToggle(Boolean value);
    String getCardType();
    void setCardType(String value);
}
