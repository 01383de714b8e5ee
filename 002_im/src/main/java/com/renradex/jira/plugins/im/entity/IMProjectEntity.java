/*
 * Holds one project row for the per-project page's JSON. Values go in only through setters, which
 * store them unchanged, and come out only by field-reading serialization, since there are no
 * getters.
 */
package com.renradex.jira.plugins.im.entity;

/**
 * Project row of the per-project page (Gson). toggleDisabled is "" or "disabled", checked is
 * "checked" or "".
 */
public class IMProjectEntity {

    String key;
    String name;
    String avatar;
    IMUserEntity lead;
    /**
     * Left null unless set, so a row without a toggle state serializes with no such field.
     */
    String toggleDisabled;
    String toggleDisabledMessage;
    String checked;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setLead(IMUserEntity lead) {
        this.lead = lead;
    }

    public void setToggleDisabled(String toggleDisabled) {
        this.toggleDisabled = toggleDisabled;
    }

    public void setToggleDisabledMessage(String toggleDisabledMessage) {
        this.toggleDisabledMessage = toggleDisabledMessage;
    }

    /**
     * Independent of toggleDisabled: nothing here stops a row from being both disabled and
     * checked.
     */
    public void setChecked(String checked) {
        this.checked = checked;
    }
}
