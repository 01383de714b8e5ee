// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status {
    String getId();
    String getName();
    StatusCategory getStatusCategory();
}
