// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.event.user;

public class BeforeUserAuthenticate {
    private final String username;

    public BeforeUserAuthenticate(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
