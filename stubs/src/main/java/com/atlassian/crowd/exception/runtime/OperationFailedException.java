// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.crowd.exception.runtime;

public class OperationFailedException extends RuntimeException {
}
