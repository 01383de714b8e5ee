// Jira stand-in: the base of a plug-in's workflow condition; osworkflow calls passesCondition.
package com.atlassian.jira.workflow.condition;

import com.opensymphony.workflow.Condition;

public abstract class AbstractJiraCondition implements Condition {
}
