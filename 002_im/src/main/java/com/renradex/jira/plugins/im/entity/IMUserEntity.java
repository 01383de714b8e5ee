package com.renradex.jira.plugins.im.entity;

/**
 * Small user card nested in the JSON of the subscription and project pages.
 */
public class IMUserEntity {

    String username;
    String displayName;
    String avatar;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
