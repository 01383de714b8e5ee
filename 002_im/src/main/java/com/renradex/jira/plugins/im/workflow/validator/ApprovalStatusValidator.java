/*
 * Workflow validator that blocks a transition until the approval process for the issue being moved
 * is finished. The workflow engine calls validate with the transition's variables, and the issue
 * taken from them is checked through the approval service.
 */
package com.renradex.jira.plugins.im.workflow.validator;

import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.renradex.jira.plugins.im.api.ApprovalService;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Approval Status Validator check whether the approval process is finished of the issue.
 * It checks with approvalService
 *
 */
public class ApprovalStatusValidator implements Validator {

    private static final Logger logger = LoggerFactory.getLogger(ApprovalStatusValidator.class);


    ApprovalService approvalService;

    @ComponentImport
    I18nResolver i18n;

    /**
     * Both collaborators arrive through injection, so the validator holds no state of its own
     * between calls.
     */
    @Inject
    public ApprovalStatusValidator(ApprovalService approvalService, I18nResolver i18n) {
        this.approvalService = approvalService;
        this.i18n = i18n;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {

        // The issue is read from the "issue" entry of the transient variables and cast directly.
        Issue issue = (Issue) transientVars.get("issue");
        boolean approved = approvalService.isApprovalFinished(issue);
        if (!approved) {
            // Throwing InvalidInputException stops the transition and shows the text resolved from
            // this i18n key.
            throw new InvalidInputException(i18n.getText("com.renradex.jira.plugins.im.approval.instance.is.pending"));
        }
    }


}
