// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.TransitionOptions;

public interface IssueService {
    IssueInputParameters newIssueInputParameters();

    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters issueInputParameters, TransitionOptions transitionOptions);

    IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult);

    /** The outcome of an issue operation: the issue and the errors. */
    class IssueResult {
        private final MutableIssue issue;
        private final ErrorCollection errors;

        public IssueResult(MutableIssue issue, ErrorCollection errors) {
            this.issue = issue;
            this.errors = errors;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public ErrorCollection getErrorCollection() {
            return errors;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }
    }

    /** A checked transition, ready to run. */
    class TransitionValidationResult extends IssueResult {
        private final int actionId;
        private final IssueInputParameters input;
        private final TransitionOptions options;

        public TransitionValidationResult(MutableIssue issue, ErrorCollection errors, int actionId, IssueInputParameters input, TransitionOptions options) {
            super(issue, errors);
            this.actionId = actionId;
            this.input = input;
            this.options = options;
        }

        public int getActionId() {
            return actionId;
        }

        public IssueInputParameters getIssueInputParameters() {
            return input;
        }

        public TransitionOptions getTransitionOptions() {
            return options;
        }
    }
}
