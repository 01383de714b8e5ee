// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    void addErrorMessage(String message);

    Set<String> getErrorMessages();

    boolean hasAnyErrors();
}
