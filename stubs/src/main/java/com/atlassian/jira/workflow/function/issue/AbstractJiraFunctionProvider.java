// Jira stand-in: the base of a plug-in's workflow post-function; osworkflow calls execute.
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.opensymphony.workflow.FunctionProvider;
import java.util.Map;

public abstract class AbstractJiraFunctionProvider implements FunctionProvider {
    /** The issue being transitioned (transientVars "issue"). */
    protected MutableIssue getIssue(Map transientVars) {
        return (MutableIssue) transientVars.get("issue");
    }
}
