// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {
    public IndexException(String message) {
        super(message);
    }
}
