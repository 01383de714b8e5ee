// Jira stand-in: Crowd's entity descriptor (a small real one: users or groups).
package com.atlassian.crowd.search;

public final class EntityDescriptor {
    private static final EntityDescriptor USER = new EntityDescriptor();
    private static final EntityDescriptor GROUP = new EntityDescriptor();

    private EntityDescriptor() {
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }
}
