// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);
}
