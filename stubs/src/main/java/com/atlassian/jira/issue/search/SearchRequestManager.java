// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.search;

public interface SearchRequestManager {
    SearchRequest getSearchRequestById(Long id);
}
