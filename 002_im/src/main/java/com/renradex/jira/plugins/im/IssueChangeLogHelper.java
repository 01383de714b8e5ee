/*
 * Turns the change history behind a Jira issue event into short display strings for IM
 * notifications. getHistoryById loads the change group named by the event's changelog id and maps
 * each display field name to a new value. It skips fields that callers render separately and
 * reports version and component changes as the issue's current lists. getMainFieldsHistory returns
 * one line for a single field: a "from -> to" pair from the same history when it finds one,
 * otherwise the issue's current value. Both methods read history through the ComponentAccessor
 * managers and localise labels with the injected resolver.
 */
package com.renradex.jira.plugins.im;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.version.Version;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.renradex.jira.plugins.im.api.IMNotificationService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueChangeLogHelper {
    private Logger log = LoggerFactory.getLogger(IssueChangeLogHelper.class);
    /**
     * Maximum number of characters kept from a changed value before " ... " is appended.
     */
    Integer stringMaxLength = 15;
    @ComponentImport
    I18nResolver i18n;
    IMNotificationService imNotificationService;

    @Inject
    public IssueChangeLogHelper(I18nResolver i18n,IMNotificationService imNotificationService){
        this.i18n=i18n;
        this.imNotificationService=imNotificationService;
    }

    /**
     * Returns null rather than an empty map when the event has no changelog or its id finds no
     * history, so callers must check for null. The result is a HashMap keyed by display name, so a
     * later item with the same label overwrites an earlier one.
     */
    public Map<String, String> getHistoryById(IssueEvent event) {
        Map<String, String> changelogValue = new HashMap<>();
        // Labels for system fields are resolved in the current user's locale, while the localised
        // null word below uses the resolver's default locale.
        Locale defaultLocale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
        Issue issue = event.getIssue();
        GenericValue changeLog=event.getChangeLog();
        if (changeLog==null){
            log.debug("changeLog is null");
            return null;
        }
        Long changelogId = (Long) event.getChangeLog().get("id");
        ChangeHistoryManager changeHistoryManager =ComponentAccessor.getChangeHistoryManager();
        ChangeHistory changeHistory = changeHistoryManager.getChangeHistoryById(changelogId);
        if (changeHistory==null){
            log.debug("changeHistory is null");
            return null;
        }
        List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();
        for (ChangeItemBean changeItemBean : changeItemBeans) {
            String field=changeItemBean.getField();
            // Only system fields ("jira" type) get a translated label. Custom fields keep their
            // raw name as the map key.
            if (changeItemBean.getFieldType().equals("jira")){
                //i18 key为jira自带字段的字段值,key为issue.field.xxxx
                field=i18n.getText(defaultLocale,"issue.field."+changeItemBean.getField().toLowerCase());
            }
            // Windows line breaks become spaces so that each value stays on one line of the
            // message.
            String  valueFrom=changeItemBean.getFromString() == null ? "" : changeItemBean.getFromString().replaceAll("\r\n"," ");
            String  valueTo=changeItemBean.getToString() == null ? "" : changeItemBean.getToString().replaceAll("\r\n"," ");
            // The switch tests the raw field name, not the translated label, so each case string
            // must match Jira's internal field name.
            switch (changeItemBean.getField()) {
                case "summary":
                case "status":
                case "assignee":
                case "priority":
                case "WorklogId":
                case "issuetype":
                    //在某些事件中为丰富事件内容，直接做了处理，所以这里做下排除处理
                    break;
                case "Fix Version": {
                    field=i18n.getText(defaultLocale,"issue.field.fixversion");
                    // Reports the issue's whole current fix-version list rather than the single
                    // changed item. Several fix-version items in one change therefore collapse
                    // into one entry, and an empty list shows the localised null word.
                    Collection<Version> fversions = issue.getFixVersions();
                    List<String> strFVersions=new ArrayList<>();
                    for (Version v : fversions) {
                        strFVersions.add(v.getName());
                    }
                    String  fversionValue=i18n.getText("com.renradex.concept.null");
                    if (strFVersions.size()>0){
                        fversionValue = StringUtils.join(strFVersions, ",");
                    }
                    changelogValue.put(field,fversionValue);
                    continue;}
                case "Version":{
                    // Affected versions and components are reported the same way: the issue's
                    // current names joined by commas, under the label computed above.
                    Collection<Version> versions = issue.getAffectedVersions();
                    List<String> strVersions=new ArrayList<>();
                    for (Version v : versions) {
                        strVersions.add(v.getName());
                    }
                    String versionValue=i18n.getText("com.renradex.concept.null");
                    if (strVersions.size()>0){
                        versionValue = StringUtils.join(strVersions,",");
                    }
                    changelogValue.put(field,versionValue);
                    continue;}
                case "Component":{
                    Collection<ProjectComponent> issueComponents = issue.getComponents();
                    List<String> strComponents=new ArrayList<>();
                    for (ProjectComponent pc : issueComponents) {
                        strComponents.add(pc.getName());
                    }
                    String componentValue=i18n.getText("com.renradex.concept.null");
                    if (strComponents.size()>0){
                        componentValue = StringUtils.join(strComponents,",");
                    }
                    changelogValue.put(field,componentValue);
                    continue;}
                case "timeestimate":
                case "timeoriginalestimate":
                case "timespent":{
                    // Time-tracking values arrive as seconds in text form and are formatted with
                    // Jira's duration settings. Only the new value is reported; the old one is
                    // ignored.
                    valueTo = ComponentAccessor.getJiraDurationUtils().getFormattedDuration(Long.parseLong(valueTo));
                    changelogValue.put(field,valueTo);
                    continue;}
                case "Attachment":
                    // A missing from id marks an upload and a missing to id marks a deletion. The
                    // file name is placed inside the localised label and the map value is left
                    // empty. For example, "quarterly-report-final.pdf" becomes "quarterly-repor
                    // ... ".
                    if (changeItemBean.getFrom() == null ) {
                        valueTo = changeItemBean.getToString() == null ? "" : changeItemBean.getToString().replaceAll("\r\n"," ");
                        if (valueTo.length() > stringMaxLength) {
                            valueTo = valueTo.substring(0, stringMaxLength) + " ... ";
                        }
                        String attachmentName = i18n.getText(defaultLocale,"com.renradex.jira.plugins.im.attachment.added", new Serializable[]{valueTo});
                        changelogValue.put(attachmentName, "");
                    }
                    if ( changeItemBean.getTo() == null){
                        valueFrom = changeItemBean.getFromString() == null ? "" : changeItemBean.getFromString().replaceAll("\r\n"," ");
                        if (valueFrom.length() > stringMaxLength) {
                            valueFrom = valueFrom.substring(0, stringMaxLength) + " ... ";
                        }
                        String attachmentName = i18n.getText(defaultLocale,"com.renradex.jira.plugins.im.attachment.deleted", new Serializable[]{valueFrom});
                        changelogValue.put(attachmentName, "");
                    }
                    break;
                default: {
                    // Removes the cascading-select prefixes and a midnight time suffix before the
                    // 15-character cut. For example, a 40-character value keeps its first 15
                    // characters followed by " ... ".
                    valueTo=valueTo.replace("Parent values:","").replace("Level 1 values:"," - ");
                    valueTo=valueTo.replace("00:00:00.0","");
                    if (valueTo.length() > stringMaxLength) {
                        valueTo = valueTo.substring(0, stringMaxLength) + " ... ";
                    }
                    // A value that ends up empty, such as a cleared field, is shown as the
                    // localised null word.
                    if (valueTo.length()==0){
                        valueTo=i18n.getText("com.renradex.concept.null");
                    }
                    changelogValue.put(field, valueTo);
                }
            }
        }
        return changelogValue;
    }

    /**
     * First computes a fallback from the issue's current state. If the history holds an item for
     * the same field, its formatted change is returned instead; for example, a status change from
     * "Open" to "Done" yields "Open -> Done". Fields that no case handles return an empty string
     * unless a matching resolution item exists.
     */
    public String getMainFieldsHistory(IssueEvent event,String field) {
        String message="";
        Issue issue=event.getIssue();
        switch (field) {
            case "status":
                message = issue.getStatus().getName();
                break;
            case "assignee":
                // A null assignee shows the localised unassigned label instead of a name.
                message = issue.getAssignee() == null ? i18n.getText("com.renradex.issue.field.unassigned") : issue.getAssignee().getDisplayName();
                break;
            case "worklog":
                // Worklog returns the logged time at once and never consults history. Without a
                // worklog the message stays empty, and the history search that follows has no
                // worklog case.
                if (event.getWorklog() != null) {
                    Long timeSpent = event.getWorklog().getTimeSpent();
                    message=ComponentAccessor.getJiraDurationUtils().getFormattedDuration(timeSpent);
                    return message;
                }
                break;
            case "priority":
                message = issue.getPriority().getName();
                break;
            case "issuetype":
                message = issue.getIssueType().getName();
                break;
        }

        // Any exception while reading history, including a null changelog or an unknown id, is
        // absorbed, and the current-state fallback is returned.
        try {
            //Get changelog from history by event
            Long changelogId = (Long) event.getChangeLog().get("id");
            ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
            ChangeHistory changeHistory = changeHistoryManager.getChangeHistoryById(changelogId);
            List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();
            for (ChangeItemBean changeItemBean : changeItemBeans) {
                // Only the first item whose field matches is used; its case returns immediately.
                if (changeItemBean.getField().equals(field)) {
                    switch (changeItemBean.getField()) {
                        case "status": {
                            log.debug("status has been changed from {}  to {}", changeItemBean.getFromString(), changeItemBean.getToString());
                            return changeItemBean.getFromString()+" -> "+ changeItemBean.getToString();
                        }
                        case "assignee": {
                            // A null side of an assignee change means unassigned and is shown with
                            // the localised unassigned label.
                            String from = changeItemBean.getFromString() == null ? i18n.getText("com.renradex.issue.field.unassigned") : changeItemBean.getFromString();
                            String to = changeItemBean.getToString() == null ? i18n.getText("com.renradex.issue.field.unassigned") : changeItemBean.getToString();
                            log.debug("assignee has been changed from {} to {}", from, to);
                            return from+" -> "+to;
                        }
                        case "priority": {
                            return changeItemBean.getFromString()+" -> "+ changeItemBean.getToString();
                        }
                        // Resolution has no fallback above, so it yields only the new resolution,
                        // or an empty string when the resolution was cleared.
                        case "resolution": {
                            return changeItemBean.getToString() == null ? "" : changeItemBean.getToString();
                        }
                        case "issuetype": {
                            return changeItemBean.getFromString()+" -> "+ changeItemBean.getToString();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return  message;

    }
}
