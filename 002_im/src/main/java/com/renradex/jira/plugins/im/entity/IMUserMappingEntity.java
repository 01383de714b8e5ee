/*
 * Carries one user's Jira identity together with the IM user id and mobile. Setters store values
 * as given. Only userid and mobile have getters, so code reading the property-update body can take
 * back just those two.
 */
package com.renradex.jira.plugins.im.entity;

/**
 * One row of the user-mapping page (Gson); also the request body of the user property update.
 */
public class IMUserMappingEntity {

    /**
     * Boxed Long, so a row built without setId serializes with no id rather than 0.
     */
    Long id;
    String username;
    String displayName;
    String email;
    String userid;
    String mobile;
    String avatar;

    public void setId(Long id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
