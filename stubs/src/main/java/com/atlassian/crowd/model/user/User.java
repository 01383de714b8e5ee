// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {
}
