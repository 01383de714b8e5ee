// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.crowd.embedded.api;

public interface User extends java.security.Principal {
    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
