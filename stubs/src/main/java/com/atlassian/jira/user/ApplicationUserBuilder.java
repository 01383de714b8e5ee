// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.user;

public interface ApplicationUserBuilder {
    ApplicationUserBuilder active(boolean active);

    ApplicationUser build();
}
