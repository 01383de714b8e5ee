/*
 * Provides a JQL function that takes one user argument and returns the ids of issues holding an
 * approval record from that user. One SQL query joins change items to their change groups, issues,
 * workflow entries and workflows. It keeps custom-field changes whose new value starts with
 * PWT_APPROVAL: on issues whose workflow descriptor mentions this plugin's package.
 * SQLUtils.sqlAuthor supplies the extra clause that restricts the results to the given user.
 */
package com.renradex.jira.plugin.ut.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.renradex.jira.plugin.ut.SQLUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovedByFunction extends AbstractJqlFunction {
    private I18nHelper i18nHelper;
    public ApprovedByFunction(I18nHelper i18nHelper){
        this.i18nHelper = i18nHelper;
    }

    @Override
    public MessageSet validate(ApplicationUser applicationUser, FunctionOperand operand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        // The argument-count check replaces the empty set, and an empty-value error is added to
        // that same result.
        messages = validateNumberOfArgs(operand, 1);
        // With no arguments the count error is enough, and reading argument 0 would fail.
        if (operand.getArgs().isEmpty())
        {
            return messages;
        }
        final String author = operand.getArgs().get(0);
        if (author.equals(""))
        {
            messages.addErrorMessage(i18nHelper.getText("ut.jql.invalid.parameter.error"));
        }
        return messages;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
        Logger logger = LoggerFactory.getLogger(ApprovedByFunction.class);
        final List<QueryLiteral> literals = new LinkedList<>();
        String author = operand.getArgs().get(0);
        String sqlAuthor = SQLUtils.sqlAuthor(author);
        // "distinct" returns each issue once, however many approval records it has from that user.
        String sqlString = "select distinct issue.ID from changeitem ci, changegroup cg, jiraissue issue ,jiraworkflows jw , OS_WFENTRY owe where ci.FIELDTYPE = 'custom' and ci.GROUPID = cg.ID and cg.ISSUEID = issue.ID and issue.WORKFLOW_ID = owe.ID and jw.WORKFLOWNAME = owe.NAME  and jw.DESCRIPTOR LIKE '%com.renradex.jira.plugin.ut%' and  ci.NEWSTRING like 'PWT_APPROVAL:%'"+sqlAuthor;

        List<String> sqlResult =new ArrayList<>();
        try
        {
            sqlResult = SQLUtils.SqlTableData(sqlString);
            for (String issueId:sqlResult)
            {
                // Each row is an issue id string parsed to a long; a non-numeric row throws and is
                // handled like an SQL failure.
                literals.add(new QueryLiteral(operand, Long.parseLong(issueId)));
            }
        }catch (Exception e){
            logger.error("[PAP.ApprovedByFunction.getValues] SQL EXCEPTION: "+ sqlString);
            logger.error(e.getMessage());
            // The failure is rethrown unchecked, so the search fails instead of quietly matching
            // no issues.
            throw new RuntimeException(e.getMessage(), e);
        }

        return literals;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Override
    public JiraDataType getDataType() {
        // Results are issue ids, so the function is used in issue clauses such as "issue in".
        return JiraDataTypes.ISSUE;
    }

}
