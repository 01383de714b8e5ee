// Jira stand-in: Crowd's search property (a small real one: a name and how to read it from an entity).
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.function.Function;

public final class Property<V> {
    private final String propertyName;
    private final Function<Object, V> reader;

    public Property(String propertyName, Function<Object, V> reader) {
        this.propertyName = propertyName;
        this.reader = reader;
    }

    public V valueOf(Object entity) {
        return reader.apply(entity);
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
