// Jira stand-in: a mail to send (a small real one).
package com.atlassian.mail;

public class Email {
    private final String to;
    private String from;
    private String subject;
    private String mimeType = "text/plain";
    private String body;
    private String encoding = "UTF-8";

    public Email(String to) {
        // Accepts a null or empty recipient; Jira's mail library throws IllegalArgumentException
        // for one.
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
