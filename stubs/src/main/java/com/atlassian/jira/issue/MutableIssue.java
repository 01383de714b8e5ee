// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

public interface MutableIssue extends Issue {
    void setCustomFieldValue(CustomField customField, Object value);
}
