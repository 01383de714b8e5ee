/*
 * Collects the name of one custom field as translated into each locale installed in Jira. It uses
 * the translation and locale managers fetched from ComponentAccessor.
 */
package com.renradex.jira.plugin.ut;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CustomFieldUtils {

    /**
     * Returns the translation list for the custom field name
     *
     *
     * @param customField
     *            - Custom field object
     * @return - List containing translations.
     */
    public List<String> getTranslationCFName(final CustomField customField) {
        final TranslationManager translationManager = ComponentAccessor.getTranslationManager();
        final LocaleManager localeManager = ComponentAccessor.getLocaleManager();
        final List<String> translationCFName = new ArrayList<String>();
        Set<Locale> installedLocales = localeManager.getInstalledLocales();
        // Each installed locale adds one entry, in the set's iteration order. The list can
        // therefore hold repeats where locales share a name, and an entry does not record which
        // locale produced it.
        for (Locale locale : installedLocales) {
            translationCFName.add(translationManager.getCustomFieldNameTranslation(customField, locale));
        }
        return translationCFName;
    }
}
