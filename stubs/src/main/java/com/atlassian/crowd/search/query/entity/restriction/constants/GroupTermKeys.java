// Jira stand-in: Crowd's group search properties (read from Crowd's embedded Group).
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class GroupTermKeys {
    public static final Property<String> NAME = new Property<String>("name", g -> ((Group) g).getName());

    private GroupTermKeys() {
    }
}
