// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira;

public final class JiraDataTypes {
    public static final JiraDataType ISSUE = new JiraDataType() {
        @Override
        public String toString() {
            return "issue";
        }
    };

    private JiraDataTypes() {
    }
}
