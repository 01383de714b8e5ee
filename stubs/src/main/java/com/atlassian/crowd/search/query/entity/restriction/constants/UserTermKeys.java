// Jira stand-in: Crowd's user search properties (read from Crowd's embedded User).
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {
    public static final Property<String> USERNAME = new Property<String>("name", u -> ((User) u).getName());
    public static final Property<String> EMAIL = new Property<String>("email", u -> ((User) u).getEmailAddress());
    public static final Property<String> DISPLAY_NAME = new Property<String>("displayName", u -> ((User) u).getDisplayName());
    public static final Property<Boolean> ACTIVE = new Property<Boolean>("active", u -> ((User) u).isActive());

    private UserTermKeys() {
    }
}
