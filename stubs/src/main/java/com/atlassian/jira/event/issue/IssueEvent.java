// Jira stand-in: Jira's issue event (a small real one), fired for each issue change.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;
import org.ofbiz.core.entity.GenericValue;

public class IssueEvent {
    private final Issue issue;
    private final ApplicationUser user;
    private final Comment comment;
    private final Worklog worklog;
    private final GenericValue changeLog;
    private final Long eventTypeId;
    private final Date time = new Date();

    public IssueEvent(Issue issue, ApplicationUser user, Comment comment, Worklog worklog, GenericValue changeLog, Long eventTypeId) {
        this.issue = issue;
        this.user = user;
        this.comment = comment;
        this.worklog = worklog;
        this.changeLog = changeLog;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue() {
        return issue;
    }

    public Project getProject() {
        return issue.getProjectObject();
    }

    public ApplicationUser getUser() {
        return user;
    }

    public Comment getComment() {
        return comment;
    }

    public Worklog getWorklog() {
        return worklog;
    }

    /** The change group written by the change, or null; its "id" is the change group id. */
    public GenericValue getChangeLog() {
        return changeLog;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public Date getTime() {
        return time;
    }
}
