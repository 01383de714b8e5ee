// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.crowd.embedded.api;

public interface CrowdService {
    User getUser(String name);

    boolean isUserMemberOfGroup(String userName, String groupName);

    <T> Iterable<T> search(Query<T> query);
}
