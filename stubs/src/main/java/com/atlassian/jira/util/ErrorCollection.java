// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Set;

public interface ErrorCollection {
    void addErrorMessage(String message);

    Collection<String> getErrorMessages();

    boolean hasAnyErrors();

    void setReasons(Set<Reason> reasons);

    Set<Reason> getReasons();

    enum Reason {
        VALIDATION_FAILED
    }
}
