// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ErrorCollection {
    void addError(String field, String message);

    void addErrorMessage(String message);

    Collection<String> getErrorMessages();

    Map<String, String> getErrors();

    boolean hasAnyErrors();

    void setReasons(Set<Reason> reasons);

    Set<Reason> getReasons();

    enum Reason {
        NOT_FOUND, NOT_LOGGED_IN, FORBIDDEN, VALIDATION_FAILED, CONFLICT, SERVER_ERROR
    }
}
