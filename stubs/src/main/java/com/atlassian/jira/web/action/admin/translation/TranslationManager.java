// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.web.action.admin.translation;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Locale;

public interface TranslationManager {
    String getCustomFieldNameTranslation(CustomField customField, Locale locale);
}
