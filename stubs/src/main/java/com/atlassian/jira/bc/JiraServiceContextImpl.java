// Jira stand-in: Jira's service context (a small real one; the stand-in's services do not read it).
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public class JiraServiceContextImpl implements JiraServiceContext {
    public JiraServiceContextImpl(ApplicationUser user) {
    }

    public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection) {
    }
}
