// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
