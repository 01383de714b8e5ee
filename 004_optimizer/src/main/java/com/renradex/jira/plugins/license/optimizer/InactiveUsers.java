package com.renradex.jira.plugins.license.optimizer;

import java.util.Set;

/**
 * Result of one inactive-user scan: the day threshold, the users found and a summary text.
 */
public class InactiveUsers {
    private Integer days;
    private Set<InactiveUser> users;
    private String message;

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public Set<InactiveUser> getUsers() {
        return users;
    }

    public void setUsers(Set<InactiveUser> users) {
        this.users = users;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
