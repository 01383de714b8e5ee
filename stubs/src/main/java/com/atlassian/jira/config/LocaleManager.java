// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.config;

import java.util.Locale;
import java.util.Set;

public interface LocaleManager {
    Set<Locale> getInstalledLocales();
}
