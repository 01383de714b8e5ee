// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;

public interface CustomField {
    String getId();
    String getName();
    String getFieldName();
    String getUntranslatedName();
    CustomFieldType getCustomFieldType();
    Object getValue(Issue issue);
}
