// Jira stand-in: Jira's comment mention event (a small real one): users named as [~name] in a comment.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

public class MentionIssueCommentEvent extends MentionIssueEvent {
    private final Comment comment;

    public MentionIssueCommentEvent(Issue issue, ApplicationUser fromUser, Set<ApplicationUser> toUsers, String mentionText, Comment comment) {
        super(issue, fromUser, toUsers, mentionText);
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
