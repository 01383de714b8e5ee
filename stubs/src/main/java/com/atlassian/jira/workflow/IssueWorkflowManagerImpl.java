// Jira stand-in: the host class that checks a transition requested by id; its isValidAction is on the call
// stack while the conditions run (the hide-transition condition looks for it).
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import standin.Host;
import standin.Workflows;

public class IssueWorkflowManagerImpl {
    /** Whether the transition is among those osworkflow offers the user on the issue now. */
    public boolean isValidAction(Issue issue, int actionId, ApplicationUser user) {
        for (int id : Host.get().component(Workflows.class).availableActions(issue)) {
            if (id == actionId) {
                return true;
            }
        }
        return false;
    }
}
