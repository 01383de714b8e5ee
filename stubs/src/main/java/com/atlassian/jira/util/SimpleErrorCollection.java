// Jira stand-in: Jira's simple error collection (a small real one).
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SimpleErrorCollection implements ErrorCollection {
    private final List<String> errorMessages = new ArrayList<String>();
    private final Set<Reason> reasons = new LinkedHashSet<Reason>();

    public SimpleErrorCollection() {
    }

    public SimpleErrorCollection(ErrorCollection other) {
        errorMessages.addAll(other.getErrorMessages());
        reasons.addAll(other.getReasons());
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }

    public void setReasons(Set<Reason> reasons) {
        this.reasons.clear();
        this.reasons.addAll(reasons);
    }

    public Set<Reason> getReasons() {
        return reasons;
    }

    @Override
    public String toString() {
        // The field-error part always prints as {} because this stub keeps no field errors, while
        // Jira's prints its actual map of field errors.
        return "Errors: {}\nError Messages: " + errorMessages;
    }
}
