// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.query;

public interface Query {
    String getQueryString();
}
