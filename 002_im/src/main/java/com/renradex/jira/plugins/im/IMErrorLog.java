package com.renradex.jira.plugins.im;

import java.util.Date;

/**
 * One send-failure log line. Stored as Gson JSON in IMLog.error and listed on the log page.
 */
public class IMErrorLog {

    String issue;
    String toUser;
    String message;
    Date date;

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
