// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.comments;

import java.util.Date;

public interface Comment {
    Date getCreated();
    String getBody();
}
