// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

public interface IssueIndexingService {
    void reIndex(Issue issue);
}
