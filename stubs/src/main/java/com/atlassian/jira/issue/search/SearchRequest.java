// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public interface SearchRequest {
    String getName();

    ApplicationUser getOwner();

    Query getQuery();
}
