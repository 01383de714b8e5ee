// Jira stand-in: Jira's mention event (a small real one): users named as [~name] in an issue's description.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

public class MentionIssueEvent {
    private final Issue issue;
    private final ApplicationUser fromUser;
    private final Set<ApplicationUser> toUsers;
    private final String mentionText;

    public MentionIssueEvent(Issue issue, ApplicationUser fromUser, Set<ApplicationUser> toUsers, String mentionText) {
        this.issue = issue;
        this.fromUser = fromUser;
        this.toUsers = toUsers;
        this.mentionText = mentionText;
    }

    public Issue getIssue() {
        return issue;
    }

    public ApplicationUser getFromUser() {
        return fromUser;
    }

    public Set<ApplicationUser> getToUsers() {
        return toUsers;
    }

    public String getMentionText() {
        return mentionText;
    }
}
