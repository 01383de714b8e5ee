// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.util;

public interface JiraDurationUtils {
    /** A duration in seconds as text, e.g. "1 day, 2 hours". */
    String getFormattedDuration(Long seconds);
}
