/*
 * Carries one user's property strings in a mutable bean. Every setter stores its argument
 * unchanged, and any field not set reads as null.
 */
package com.renradex.jira.plugins.im.entity;

public class UserPropertyEntity {

    /**
     * The fields are package-private, so code in the same package can skip the accessors.
     */
    String username;
    String value;
    /**
     * The wechat, dingtalk, feishu and mobile fields are independent of username and value;
     * nothing here keeps them consistent.
     */
    String wechat;
    String dingtalk;
    String feishu;
    String mobile;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getDingtalk() {
        return dingtalk;
    }

    public void setDingtalk(String dingtalk) {
        this.dingtalk = dingtalk;
    }

    public String getFeishu() {
        return feishu;
    }

    public void setFeishu(String feishu) {
        this.feishu = feishu;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
