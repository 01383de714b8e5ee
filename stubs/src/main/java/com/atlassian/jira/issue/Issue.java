// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.Collection;

public interface Issue {
    Long getId();
    String getKey();
    String getSummary();
    String getDescription();
    Status getStatus();
    String getStatusId();
    IssueType getIssueType();
    String getIssueTypeId();
    Priority getPriority();
    ApplicationUser getAssignee();
    ApplicationUser getAssigneeUser();
    ApplicationUser getReporter();
    Project getProjectObject();
    Long getProjectId();
    Resolution getResolution();
    Timestamp getDueDate();
    Timestamp getCreated();
    Timestamp getUpdated();
    Timestamp getResolutionDate();
    Collection<Version> getFixVersions();
    Collection<Version> getAffectedVersions();
    Collection<ProjectComponent> getComponents();
    Object getCustomFieldValue(CustomField customField);
}
