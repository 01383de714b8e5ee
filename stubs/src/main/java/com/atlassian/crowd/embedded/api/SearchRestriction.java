// Jira stand-in: Crowd's search restriction; matches() is how the stand-in's user store applies it.
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
    boolean matches(Object entity);
}
