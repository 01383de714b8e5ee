// Jira stand-in: the base of a plug-in's JQL function (<jql-function>); the host calls validate, then getValues.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import java.util.List;

/**
 * Unlike Jira's base class, has no init taking the module descriptor and no getFunctionName.
 */
public abstract class AbstractJqlFunction {
    public abstract MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause);

    public abstract List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause);

    public abstract int getMinimumNumberOfExpectedArguments();

    public abstract JiraDataType getDataType();

    /** An error when the function got another number of arguments than expected. */
    protected MessageSet validateNumberOfArgs(FunctionOperand operand, int expected) {
        MessageSet messages = new MessageSetImpl();
        if (operand.getArgs().size() != expected) {
            messages.addErrorMessage(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("jira.jql.function.arg.incorrect.exact",
                    new Object[] {operand.getName(), expected, operand.getArgs().size()}));
        }
        return messages;
    }
}
