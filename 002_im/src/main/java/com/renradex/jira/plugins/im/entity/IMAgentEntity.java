package com.renradex.jira.plugins.im.entity;

/**
 * View of an IMAgent row for the settings page. Fields are public and filled directly by the
 * service; the getters are for the template. The three flags hold "checked" or "".
 */
public class IMAgentEntity {

    public String url;
    public String type;
    public String secret;
    public String corpid;
    public String appid;
    public String user_mapping;
    public int agentId;
    public String cardType;
    public String enabled;
    public String enabledByProject;
    public String subscriptionToggle;

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getSecret() {
        return secret;
    }

    public String getCorpid() {
        return corpid;
    }

    public String getAppid() {
        return appid;
    }

    public String getUser_mapping() {
        return user_mapping;
    }

    public String getCardType() {
        return cardType;
    }

    public String getEnabled() {
        return enabled;
    }

    public String getEnabledByProject() {
        return enabledByProject;
    }

    public String getSubscriptionToggle() {
        return subscriptionToggle;
    }
}
