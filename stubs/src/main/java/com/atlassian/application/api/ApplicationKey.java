// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.application.api;

public final class ApplicationKey {
    private final String key;

    private ApplicationKey(String key) {
        this.key = key;
    }

    /**
     * Takes any key unchecked; the real one rejects malformed keys.
     */
    public static ApplicationKey valueOf(String key) {
        return new ApplicationKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey && ((ApplicationKey) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
