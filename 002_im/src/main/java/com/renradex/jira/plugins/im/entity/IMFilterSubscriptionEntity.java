/*
 * Holds one filter subscription as a row of the subscription page's JSON. Each setter stores its
 * argument unchanged, with no check or default. There are no getters, so values leave the object
 * only through a serializer that reads fields directly, as Gson does.
 */
package com.renradex.jira.plugins.im.entity;

/**
 * Row of the filter-subscription page (Gson). checked is "checked" when IM sending is on.
 */
public class IMFilterSubscriptionEntity {

    Long id;
    Long filterId;
    /**
     * Kept as the raw string the caller passes; nothing here parses or validates the expression.
     */
    String cron;
    String filterName;
    String userKey;
    /**
     * Both person and owner use the same small user card, so each can be filled from a different
     * user independently.
     */
    IMUserEntity person;
    String groupname;
    String url;
    IMUserEntity owner;
    /**
     * A string, not a boolean, so the page can drop it straight into markup; any other value is
     * stored just as it comes.
     */
    String checked;

    public void setId(Long id) {
        this.id = id;
    }

    public void setFilterId(Long filterId) {
        this.filterId = filterId;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setPerson(IMUserEntity person) {
        this.person = person;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOwner(IMUserEntity owner) {
        this.owner = owner;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }
}
