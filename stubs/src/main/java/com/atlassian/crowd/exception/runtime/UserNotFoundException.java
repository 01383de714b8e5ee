// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.crowd.exception.runtime;

public class UserNotFoundException extends RuntimeException {
    public UserNotFoundException(String message) {
        super(message);
    }
}
