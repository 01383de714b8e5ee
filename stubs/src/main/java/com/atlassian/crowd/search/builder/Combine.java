// Jira stand-in: Crowd's restriction combinations (a small real one).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import java.util.Arrays;

public final class Combine {
    private Combine() {
    }

    public static SearchRestriction allOf(SearchRestriction... restrictions) {
        return entity -> Arrays.stream(restrictions).allMatch(r -> r.matches(entity));
    }

    public static SearchRestriction anyOf(SearchRestriction... restrictions) {
        return entity -> Arrays.stream(restrictions).anyMatch(r -> r.matches(entity));
    }
}
