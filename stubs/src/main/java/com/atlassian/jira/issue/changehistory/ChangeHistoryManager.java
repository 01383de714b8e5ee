// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import java.util.List;

public interface ChangeHistoryManager {
    List<ChangeHistoryItem> getAllChangeItems(Issue issue);
    ChangeHistory getChangeHistoryById(Long changeGroupId);
    List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName);
}
