// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.mail.server;

public interface MailServerManager {
    boolean isDefaultSMTPMailServerDefined();

    SMTPMailServer getDefaultSMTPMailServer();
}
