// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.avatar;

public interface Avatar {
    Long getId();

    enum Size {
        SMALL, NORMAL
    }
}
