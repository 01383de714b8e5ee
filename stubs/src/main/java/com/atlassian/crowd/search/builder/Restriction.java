// Jira stand-in: Crowd's restriction builder (a small real one; text matches ignore case, as Crowd's do).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import java.util.Collection;

public final class Restriction {
    private Restriction() {
    }

    public static <T> RestrictionWithProperty<T> on(Property<T> property) {
        return new RestrictionWithProperty<T>(property);
    }

    public static class RestrictionWithProperty<T> {
        private final Property<T> property;

        RestrictionWithProperty(Property<T> property) {
            this.property = property;
        }

        public SearchRestriction containing(T value) {
            return entity -> String.valueOf(property.valueOf(entity)).toLowerCase().contains(String.valueOf(value).toLowerCase());
        }

        public SearchRestriction exactlyMatchingAny(Collection<T> values) {
            return entity -> values.contains(property.valueOf(entity));
        }
    }
}
