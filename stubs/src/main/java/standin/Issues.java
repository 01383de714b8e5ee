// The Jira stand-in's issue store: issue constants and custom fields from the seed; issues, custom field
// values, comments and change history in the H2 tables Jira uses (jiraissue, customfieldvalue, jiraaction,
// changegroup, changeitem), so the plug-ins' own SQL finds them. Every change fires the event Jira fires.
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.issue.MentionIssueCommentEvent;
import com.atlassian.jira.event.issue.MentionIssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;

public class Issues implements IssueManager, CustomFieldManager, ChangeHistoryManager, CommentManager, IssueIndexingService,
        WatcherManager, IssueEventManager, RendererManager, FieldLayoutManager, ConstantsManager, IssueTypeManager, StatusManager,
        EventTypeManager, LocaleManager, TranslationManager, DelegatorInterface {
    static final String TYPE_PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";
    private static final Pattern MENTION = Pattern.compile("\\[~([^\\]]+)\\]");
    private static final String[] EVENT_NAMES = {"Issue Created", "Issue Updated", "Issue Assigned", "Issue Resolved", "Issue Closed",
        "Issue Commented", "Issue Reopened", "Issue Deleted", "Issue Moved", "Work Logged On Issue", "Work Started On Issue",
        "Work Stopped On Issue", "Generic Event"};
    private final Host host;
    final Map<String, Constant> statuses;
    final Map<String, Constant> issueTypes;
    final Map<String, Constant> priorities;
    final Map<String, Constant> resolutions;
    final Map<String, Field> fields = new LinkedHashMap<String, Field>();
    Projects projects;
    Workflows workflows;

    Issues(Host host) throws SQLException {
        this.host = host;
        statuses = constants(host, "statuses");
        issueTypes = constants(host, "issueTypes");
        priorities = constants(host, "priorities");
        resolutions = constants(host, "resolutions");
        for (JsonElement e : host.seed.getAsJsonArray("customFields")) {
            JsonObject f = e.getAsJsonObject();
            fields.put(f.get("id").getAsString(), new Field(f.get("id").getAsString(), f.get("name").getAsString(), TYPE_PREFIX + f.get("type").getAsString()));
        }
        Db db = host.db;
        db.update("create table if not exists jiraissue (ID bigint primary key, PKEY varchar(255), ISSUENUM bigint, PROJECT bigint, ISSUETYPE varchar(60),"
                + " SUMMARY varchar(255), DESCRIPTION varchar, REPORTER varchar(255), ASSIGNEE varchar(255), PRIORITY varchar(60), RESOLUTION varchar(60),"
                + " ISSUESTATUS varchar(60), CREATED timestamp, UPDATED timestamp, WORKFLOW_ID bigint)");
        db.update("create table if not exists customfieldvalue (ISSUE bigint, CUSTOMFIELD varchar(255), STRINGVALUE varchar, primary key (ISSUE, CUSTOMFIELD))");
        db.update("create table if not exists jiraaction (ID bigint auto_increment primary key, ISSUEID bigint, AUTHOR varchar(255), ACTIONTYPE varchar(255), ACTIONBODY varchar, CREATED timestamp)");
        db.update("create table if not exists changegroup (ID bigint auto_increment primary key, ISSUEID bigint, AUTHOR varchar(255), CREATED timestamp)");
        db.update("create table if not exists changeitem (ID bigint auto_increment primary key, GROUPID bigint, FIELDTYPE varchar(255), FIELD varchar(255),"
                + " OLDVALUE varchar, OLDSTRING varchar, NEWVALUE varchar, NEWSTRING varchar)");
    }

    private static Map<String, Constant> constants(Host host, String key) {
        Map<String, Constant> result = new LinkedHashMap<String, Constant>();
        for (JsonElement e : host.seed.getAsJsonArray(key)) {
            JsonObject c = e.getAsJsonObject();
            result.put(c.get("id").getAsString(), new Constant(c.get("id").getAsString(), c.get("name").getAsString(), c.has("category") ? c.get("category").getAsLong() : 0));
        }
        return result;
    }

    static List<String> strings(JsonElement array) {
        List<String> result = new ArrayList<String>();
        for (JsonElement e : array.getAsJsonArray()) {
            result.add(e.getAsString());
        }
        return result;
    }

    /** A status, issue type, priority or resolution. */
    public static class Constant implements Status, IssueType, Priority, Resolution {
        final String id;
        final String name;
        final transient long category;

        Constant(String id, String name, long category) {
            this.id = id;
            this.name = name;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public StatusCategory getStatusCategory() {
            return () -> category;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A custom field: multi-user pickers hold a List of users, text fields a String. */
    public static class Field implements CustomField, CustomFieldType {
        final String id;
        final String name;
        final String typeKey;

        Field(String id, String name, String typeKey) {
            this.id = id;
            this.name = name;
            this.typeKey = typeKey;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getFieldName() {
            return name;
        }

        public String getUntranslatedName() {
            return name;
        }

        public CustomFieldType getCustomFieldType() {
            return this;
        }

        public String getKey() {
            return typeKey;
        }

        public Object getValue(Issue issue) {
            return issue.getCustomFieldValue(this);
        }

        boolean isUsers() {
            return typeKey.endsWith("userpicker");
        }

        /** The stored text of a value: user keys joined by commas, or the text. */
        String raw(Object value) {
            if (value instanceof Collection) {
                List<String> keys = new ArrayList<String>();
                for (Object u : (Collection<?>) value) {
                    keys.add(((ApplicationUser) u).getKey());
                }
                return keys.isEmpty() ? null : String.join(",", keys);
            }
            return value == null || value.toString().isEmpty() ? null : value.toString();
        }

        Object parse(String raw) {
            if (!isUsers() || raw == null) {
                return raw;
            }
            List<ApplicationUser> users = new ArrayList<ApplicationUser>();
            for (String key : raw.split(",")) {
                if (Host.get().users.user(key.trim()) != null) {
                    users.add(Host.get().users.user(key.trim()));
                }
            }
            return users;
        }

        String display(String raw) {
            if (!isUsers() || raw == null) {
                return raw;
            }
            List<String> names = new ArrayList<String>();
            for (Object u : (List<?>) parse(raw)) {
                names.add(((ApplicationUser) u).getDisplayName());
            }
            return String.join(", ", names);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** An issue as read from the store; changes are kept when it is stored (updateIssue, a transition, an edit). */
    public class IssueImpl implements MutableIssue {
        Long id;
        String key;
        Long projectId;
        String issueTypeId;
        String summary;
        String description;
        String reporter;
        String assignee;
        String priorityId;
        String resolutionId;
        String statusId;
        Timestamp created;
        Timestamp updated;
        Long workflowId;
        final Map<String, Object> values = new LinkedHashMap<String, Object>();

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getSummary() {
            return summary;
        }

        public String getDescription() {
            return description;
        }

        public Status getStatus() {
            return statuses.get(statusId);
        }

        public String getStatusId() {
            return statusId;
        }

        public IssueType getIssueType() {
            return issueTypes.get(issueTypeId);
        }

        public String getIssueTypeId() {
            return issueTypeId;
        }

        public Priority getPriority() {
            return priorityId == null ? null : priorities.get(priorityId);
        }

        public ApplicationUser getAssignee() {
            return host.users.user(assignee);
        }

        public ApplicationUser getAssigneeUser() {
            return getAssignee();
        }

        public ApplicationUser getReporter() {
            return host.users.user(reporter);
        }

        public Project getProjectObject() {
            return projects.getProjectObj(projectId);
        }

        public Long getProjectId() {
            return projectId;
        }

        public Resolution getResolution() {
            return resolutionId == null ? null : resolutions.get(resolutionId);
        }

        /**
         * The due date is always null in this stub, unlike Jira, which returns the date stored on
         * the issue; the jiraissue table here has no column for it.
         */
        public Timestamp getDueDate() {
            return null;
        }

        public Timestamp getCreated() {
            return created;
        }

        public Timestamp getUpdated() {
            return updated;
        }

        /**
         * The resolution date is always null here, even when resolutionId is set, unlike Jira,
         * which returns the time the issue was resolved.
         */
        public Timestamp getResolutionDate() {
            return null;
        }

        /**
         * Fix versions are always an empty list in this stub, unlike Jira, which returns the
         * versions set on the issue.
         */
        public Collection<Version> getFixVersions() {
            return Collections.emptyList();
        }

        /**
         * Affected versions are always an empty list in this stub, unlike Jira, which returns the
         * versions set on the issue.
         */
        public Collection<Version> getAffectedVersions() {
            return Collections.emptyList();
        }

        /**
         * Components are always an empty list in this stub, unlike Jira, which returns the project
         * components set on the issue.
         */
        public Collection<ProjectComponent> getComponents() {
            return Collections.emptyList();
        }

        public Object getCustomFieldValue(CustomField customField) {
            return customField == null ? null : values.get(customField.getId());
        }

        public void setCustomFieldValue(CustomField customField, Object value) {
            values.put(customField.getId(), value);
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setAssignee(String assignee) {
            this.assignee = assignee;
        }

        /** Each field as Jira writes it in the history: type, name, value, text. */
        Map<String, String[]> snapshot() {
            Map<String, String[]> s = new LinkedHashMap<String, String[]>();
            s.put("summary", new String[] {"jira", null, summary});
            s.put("description", new String[] {"jira", null, description});
            s.put("assignee", new String[] {"jira", assignee, getAssignee() == null ? null : getAssignee().getDisplayName()});
            s.put("status", new String[] {"jira", statusId, Objects.toString(getStatus(), null)});
            for (Field f : fields.values()) {
                String raw = f.raw(values.get(f.id));
                s.put(f.name, new String[] {"custom", f.isUsers() ? raw : null, f.display(raw)});
            }
            return s;
        }
    }

    // --- the store

    public IssueImpl load(Long id) {
        try {
            List<Object[]> rows = host.db.query("select ID, PKEY, PROJECT, ISSUETYPE, SUMMARY, DESCRIPTION, REPORTER, ASSIGNEE, PRIORITY, RESOLUTION,"
                    + " ISSUESTATUS, CREATED, UPDATED, WORKFLOW_ID from jiraissue where ID = ?", id);
            if (rows.isEmpty()) {
                return null;
            }
            Object[] r = rows.get(0);
            IssueImpl i = new IssueImpl();
            i.id = (Long) r[0];
            i.key = (String) r[1];
            i.projectId = (Long) r[2];
            i.issueTypeId = (String) r[3];
            i.summary = (String) r[4];
            i.description = (String) r[5];
            i.reporter = (String) r[6];
            i.assignee = (String) r[7];
            i.priorityId = (String) r[8];
            i.resolutionId = (String) r[9];
            i.statusId = (String) r[10];
            i.created = (Timestamp) r[11];
            i.updated = (Timestamp) r[12];
            i.workflowId = (Long) r[13];
            for (Object[] v : host.db.query("select CUSTOMFIELD, STRINGVALUE from customfieldvalue where ISSUE = ?", id)) {
                Field f = fields.get((String) v[0]);
                if (f != null) {
                    i.values.put(f.id, f.parse((String) v[1]));
                }
            }
            return i;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public IssueImpl byKey(String key) {
        List<Long> ids = ids("select ID from jiraissue where upper(PKEY) = upper(?)", key);
        return ids.isEmpty() ? null : load(ids.get(0));
    }

    public List<Long> ids(String sql, Object... params) {
        List<Long> result = new ArrayList<Long>();
        try {
            for (Object[] row : host.db.query(sql, params)) {
                result.add(((Number) row[0]).longValue());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** Creates an issue in its project's workflow (initial action) and fires the created event and mentions. */
    public IssueImpl create(ApplicationUser reporter, Projects.ProjectImpl project, String issueTypeId, String summary, String description,
            Map<String, Object> custom, Timestamp created) throws Exception {
        Long id = ids("select coalesce(max(ID), 9999) + 1 from jiraissue").get(0);
        long num = ids("select coalesce(max(ISSUENUM), 0) + 1 from jiraissue where PROJECT = ?", project.id).get(0);
        String workflow = project.workflowName(issueTypeId);
        host.db.update("insert into jiraissue (ID, PKEY, ISSUENUM, PROJECT, ISSUETYPE, SUMMARY, DESCRIPTION, REPORTER, ASSIGNEE, PRIORITY, ISSUESTATUS,"
                + " CREATED, UPDATED) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, project.key + "-" + num, num, project.id, issueTypeId, summary,
                description, reporter.getKey(), null, "3", workflows.initialStatus(workflow), created, created);
        IssueImpl issue = load(id);
        issue.values.putAll(custom);
        writeValues(issue);
        long entry = workflows.initialize(workflow, issue, reporter);
        host.db.update("update jiraissue set WORKFLOW_ID = ? where ID = ?", entry, id);
        issue.workflowId = entry;
        host.events.publish(new IssueEvent(issue, reporter, null, null, null, EventType.ISSUE_CREATED_ID));
        mentions(issue, reporter, description, null);
        return issue;
    }

    private void writeValues(IssueImpl issue) throws SQLException {
        host.db.update("delete from customfieldvalue where ISSUE = ?", issue.id);
        for (Field f : fields.values()) {
            String raw = f.raw(issue.values.get(f.id));
            if (raw != null) {
                host.db.update("insert into customfieldvalue (ISSUE, CUSTOMFIELD, STRINGVALUE) values (?, ?, ?)", issue.id, f.id, raw);
            }
        }
    }

    /** Keeps the issue's changes: the row, its field values and a change group of what changed; null when nothing did. */
    public GenericValue store(IssueImpl issue, ApplicationUser author) {
        try {
            Map<String, String[]> before = load(issue.id).snapshot();
            Map<String, String[]> after = issue.snapshot();
            List<String> changed = new ArrayList<String>();
            for (String field : after.keySet()) {
                if (!Objects.equals(before.get(field)[1], after.get(field)[1]) || !Objects.equals(before.get(field)[2], after.get(field)[2])) {
                    changed.add(field);
                }
            }
            if (changed.isEmpty()) {
                return null;
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            issue.updated = now;
            host.db.update("update jiraissue set SUMMARY = ?, DESCRIPTION = ?, ASSIGNEE = ?, ISSUESTATUS = ?, UPDATED = ? where ID = ?",
                    issue.summary, issue.description, issue.assignee, issue.statusId, now, issue.id);
            writeValues(issue);
            return history(issue.id, author == null ? null : author.getKey(), now, before, after, changed);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes one change group with an item per changed field. */
    GenericValue history(Long issueId, String author, Timestamp at, Map<String, String[]> before, Map<String, String[]> after, List<String> changed)
            throws SQLException {
        host.db.update("insert into changegroup (ISSUEID, AUTHOR, CREATED) values (?, ?, ?)", issueId, author, at);
        Long group = ids("select max(ID) from changegroup where ISSUEID = ?", issueId).get(0);
        for (String field : changed) {
            String[] b = before.get(field);
            String[] a = after.get(field);
            host.db.update("insert into changeitem (GROUPID, FIELDTYPE, FIELD, OLDVALUE, OLDSTRING, NEWVALUE, NEWSTRING) values (?, ?, ?, ?, ?, ?, ?)",
                    group, a[0], field, b[1], b[2], a[1], a[2]);
        }
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("id", group);
        values.put("issue", issueId);
        values.put("author", author);
        values.put("created", at);
        return new GenericValue(values);
    }

    /** Fires a MentionIssueEvent (or, for a comment, MentionIssueCommentEvent) for the users named as [~name]. */
    void mentions(Issue issue, ApplicationUser from, String text, Comment comment) {
        Set<ApplicationUser> to = new LinkedHashSet<ApplicationUser>();
        Matcher m = MENTION.matcher(text == null ? "" : text);
        while (m.find()) {
            if (host.users.user(m.group(1)) != null) {
                to.add(host.users.user(m.group(1)));
            }
        }
        if (!to.isEmpty()) {
            host.events.publish(comment == null ? new MentionIssueEvent(issue, from, to, text) : new MentionIssueCommentEvent(issue, from, to, text, comment));
        }
    }

    /** Stores an edit of the fields and fires the updated event (and mentions new in the description). */
    public void edit(ApplicationUser user, IssueImpl issue) {
        String before = load(issue.id).description;
        updateIssue(user, issue, EventDispatchOption.ISSUE_UPDATED, true);
        if (!Objects.equals(before, issue.description)) {
            mentions(issue, user, issue.description, null);
        }
    }

    // --- IssueManager

    public MutableIssue getIssueByCurrentKey(String key) {
        return byKey(key);
    }

    /**
     * The sendMail flag is ignored. An event is published whatever the dispatch option says,
     * unlike Jira, which sends none for EventDispatchOption.DO_NOT_DISPATCH. The change log is
     * null when store found no change.
     */
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        GenericValue changeLog = store((IssueImpl) issue, user);
        host.events.publish(new IssueEvent(issue, user, null, null, changeLog, eventDispatchOption.getEventTypeId()));
        return issue;
    }

    // --- CustomFieldManager

    public CustomField getCustomFieldObject(String id) {
        return id == null ? null : fields.get(id);
    }

    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<CustomField>(fields.values());
    }

    /**
     * The issue argument is ignored and every seeded field is returned, unlike Jira, which returns
     * only the custom fields whose context covers the issue's project and type.
     */
    public List<CustomField> getCustomFieldObjects(Issue issue) {
        return getCustomFieldObjects();
    }

    // --- ChangeHistoryManager

    /** One change item of an issue's history with its change group. */
    public static class HistoryItem implements ChangeHistoryItem {
        final Long groupId;
        final String userKey;
        public final ChangeItemBean bean;

        HistoryItem(Long groupId, String userKey, ChangeItemBean bean) {
            this.groupId = groupId;
            this.userKey = userKey;
            this.bean = bean;
        }

        public Long getChangeGroupId() {
            return groupId;
        }

        public String getUserKey() {
            return userKey;
        }
    }

    private List<HistoryItem> items(String where, Object param) {
        List<HistoryItem> result = new ArrayList<HistoryItem>();
        try {
            for (Object[] r : host.db.query("select g.ID, g.AUTHOR, g.CREATED, i.FIELDTYPE, i.FIELD, i.OLDVALUE, i.OLDSTRING, i.NEWVALUE, i.NEWSTRING"
                    + " from changegroup g join changeitem i on i.GROUPID = g.ID where " + where + " order by g.CREATED, g.ID, i.ID", param)) {
                result.add(new HistoryItem((Long) r[0], (String) r[1], new ChangeItemBean((String) r[3], (String) r[4], (String) r[5], (String) r[6],
                        (String) r[7], (String) r[8], (Timestamp) r[2])));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public List<HistoryItem> history(Issue issue) {
        return items("g.ISSUEID = ?", issue.getId());
    }

    public List<ChangeHistoryItem> getAllChangeItems(Issue issue) {
        return new ArrayList<ChangeHistoryItem>(history(issue));
    }

    public ChangeHistory getChangeHistoryById(Long changeGroupId) {
        List<ChangeItemBean> beans = new ArrayList<ChangeItemBean>();
        for (HistoryItem item : items("g.ID = ?", changeGroupId)) {
            beans.add(item.bean);
        }
        return () -> beans;
    }

    public List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName) {
        List<ChangeItemBean> beans = new ArrayList<ChangeItemBean>();
        for (HistoryItem item : history(issue)) {
            if (item.bean.getField().equalsIgnoreCase(fieldName)) {
                beans.add(item.bean);
            }
        }
        return beans;
    }

    // --- CommentManager

    /** A comment on an issue. */
    public static class CommentImpl implements Comment {
        final String author;
        final String body;
        final Timestamp created;

        CommentImpl(String author, String body, Timestamp created) {
            this.author = author;
            this.body = body;
            this.created = created;
        }

        public java.util.Date getCreated() {
            return created;
        }

        public String getBody() {
            return body;
        }
    }

    public List<CommentImpl> comments(Issue issue) {
        List<CommentImpl> result = new ArrayList<CommentImpl>();
        try {
            for (Object[] r : host.db.query("select AUTHOR, ACTIONBODY, CREATED from jiraaction where ISSUEID = ? and ACTIONTYPE = 'comment' order by ID", issue.getId())) {
                result.add(new CommentImpl((String) r[0], (String) r[1], (Timestamp) r[2]));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** Adds a comment; with dispatchEvent, fires the commented event and the comment's mentions. */
    public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try {
            host.db.update("insert into jiraaction (ISSUEID, AUTHOR, ACTIONTYPE, ACTIONBODY, CREATED) values (?, ?, 'comment', ?, ?)",
                    issue.getId(), author == null ? null : author.getKey(), body, now);
            host.db.update("update jiraissue set UPDATED = ? where ID = ?", now, issue.getId());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Comment comment = new CommentImpl(author == null ? null : author.getKey(), body, now);
        if (dispatchEvent) {
            host.events.publish(new IssueEvent(issue, author, comment, null, null, EventType.ISSUE_COMMENTED_ID));
            mentions(issue, author, body, comment);
        }
        return comment;
    }

    // --- the rest: indexing does nothing, the reporter watches, renderer escapes, constants by id, no translations

    public void reIndex(Issue issue) {
    }

    /**
     * Only the reporter is returned as a watcher, and an issue without a reporter has none, unlike
     * Jira, which returns the users stored as watching the issue.
     */
    public Collection<ApplicationUser> getWatchersUnsorted(Issue issue) {
        List<ApplicationUser> watchers = new ArrayList<ApplicationUser>();
        if (issue.getReporter() != null) {
            watchers.add(issue.getReporter());
        }
        return watchers;
    }

    /**
     * The field layout item is ignored and every field gets the same plain rendering: HTML is
     * escaped and newlines become <br>. Jira chooses the renderer from the field's configuration,
     * so wiki markup would be rendered there but shows as text here.
     */
    public JiraRendererPlugin getRendererForField(FieldLayoutItem fieldConfig) {
        return (value, context) -> Web.esc(value).replace("\n", "<br>");
    }

    /**
     * Every field id gets an empty layout item here, unlike Jira, whose field layout holds each
     * field's configured renderer, required flag and visibility.
     */
    public FieldLayout getFieldLayout() {
        return fieldId -> new FieldLayoutItem() {
        };
    }

    public Status getStatusObject(String id) {
        return statuses.get(id);
    }

    public Status getStatus(String id) {
        return statuses.get(id);
    }

    public IssueType getIssueType(String id) {
        return issueTypes.get(id);
    }

    /**
     * Only ids 1 to 13 are known, mapped in the order of EVENT_NAMES; for example, id 6 gives
     * "Issue Commented" with the key event.type.issuecommented.name. Jira also defines built-in
     * types above 13, such as comment edited, and administrator-made custom types, and here all of
     * these give null.
     */
    public EventType getEventType(Long id) {
        if (id == null || id < 1 || id > EVENT_NAMES.length) {
            return null;
        }
        String name = EVENT_NAMES[id.intValue() - 1];
        return new EventType(id, name, "event.type." + name.toLowerCase().replace(" ", "") + ".name");
    }

    /**
     * English is the only installed locale here, whereas Jira reports every language pack
     * installed on the instance.
     */
    public Set<Locale> getInstalledLocales() {
        return Collections.singleton(Locale.ENGLISH);
    }

    /**
     * The locale is ignored and the untranslated name is always returned, unlike Jira, which
     * returns a stored translation for the locale when one exists.
     */
    public String getCustomFieldNameTranslation(CustomField customField, Locale locale) {
        return customField.getName();
    }

    public String getGroupHelperName(String groupName) {
        return "defaultDS";
    }
}
