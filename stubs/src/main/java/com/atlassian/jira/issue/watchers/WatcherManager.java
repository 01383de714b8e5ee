// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface WatcherManager {
    Collection<ApplicationUser> getWatchersUnsorted(Issue issue);
}
