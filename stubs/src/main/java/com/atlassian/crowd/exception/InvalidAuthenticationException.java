// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.crowd.exception;

public class InvalidAuthenticationException extends Exception {
}
