// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.sal.api.user;

public final class UserKey implements java.io.Serializable {
    private final String userKey;

    public UserKey(String userKey) {
        if (userKey == null) {
            throw new IllegalArgumentException("userKey");
        }
        this.userKey = userKey;
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && ((UserKey) o).userKey.equals(userKey);
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }

    @Override
    public String toString() {
        return userKey;
    }
}
