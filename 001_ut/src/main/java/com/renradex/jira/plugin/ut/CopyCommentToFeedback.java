/*
 * Writes a comment text into a feedback custom field of an issue, changing it if needed so the new
 * value never equals the one already stored. copyCommentToFeedback reads the current value through
 * lastFeedbackValue, toggles a trailing space on a text that matches it, then sets the field on
 * the issue object.
 */
package com.renradex.jira.plugin.ut;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyCommentToFeedback {
    public static final String NO_COMMENT = "(NO_COMMENT)";
    private static final Logger logger = LoggerFactory.getLogger(CopyCommentToFeedback.class);

    public void copyCommentToFeedback(MutableIssue issue, String commentBody, final CustomField cfFeedback) {
        String lastFeedbackValue = lastFeedbackValue(issue, cfFeedback);
        // toggle a trailing space so the new value always differs from the previous one
        if (commentBody.equals(lastFeedbackValue) && commentBody.length() > 0) {
            // Example: with "done" already stored, "done" is written as "done "; a later "done "
            // is written as "done". The length check keeps an empty text from being cut at index
            // -1.
            if (commentBody.substring(commentBody.length()-1).equals(" "))
            { commentBody = commentBody.substring(0, commentBody.length()-1); }
            else { commentBody = commentBody+" "; }
        }
        issue.setCustomFieldValue(cfFeedback, commentBody);
    }

    /**
     * Returns the field's value as text. When reading or converting throws, such as toString on a
     * null value, it returns "" instead.
     */
    private String lastFeedbackValue(Issue issue, final CustomField cfFeedback) {
        String lastFeedbackValue = "";
        try {
            lastFeedbackValue = issue.getCustomFieldValue(cfFeedback).toString();
        } catch (Exception e) {
        }
        return lastFeedbackValue;
    }

}
