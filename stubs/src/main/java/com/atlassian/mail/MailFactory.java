// Jira stand-in: the mail factory; the server manager is the host's mail stand-in.
package com.atlassian.mail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.server.MailServerManager;

public final class MailFactory {
    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return ComponentAccessor.getComponent(MailServerManager.class);
    }
}
