// The Jira stand-in's workflows: osworkflow XML kept in the jiraworkflows table (drafts in jiradraftworkflows),
// a workflow scheme per project, osworkflow 2.7's BasicWorkflow over a JDBC store in the H2 database (OS_WFENTRY
// and the step tables), the plug-ins' workflow modules handed out by class name, and IssueService's transitions.
package standin;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.IssueWorkflowManagerImpl;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflow;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;
import com.opensymphony.workflow.spi.jdbc.JDBCWorkflowStore;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.io.IOUtils;
import org.ofbiz.core.entity.GenericValue;

/**
 * Keeps workflow XML in H2 tables, seeds them from bundled files when jiraworkflows is empty, and
 * caches each parsed descriptor under its name and draft flag; any save or publish clears the
 * whole cache. The same object answers Jira's workflow and scheme lookups from each project's
 * seeded scheme JSON. It runs osworkflow's BasicWorkflow through Engine, whose Config and Store
 * point osworkflow at these descriptors and the OS_* tables. The issues and projects fields are
 * set after construction and must be set before any lookup or transition. transition runs doAction
 * inside inTransaction, then reads the new status, stores the issue, adds the comment and
 * publishes one IssueEvent.
 */
public class Workflows implements WorkflowManager, WorkflowSchemeManager, IssueService {
    private static final String OPTIONS = "standin.transitionOptions";
    /** Workflow module kinds: descriptor type, module type, module class element, heading. */
    static final String[][] KINDS = {{"condition", "workflow-condition", "condition-class", "Conditions"},
        {"validator", "workflow-validator", "validator-class", "Validators"}, {"function", "workflow-function", "function-class", "Post Functions"}};
    private final Host host;
    private final Map<String, WorkflowDescriptor> cache = new ConcurrentHashMap<String, WorkflowDescriptor>();
    private final Store store = new Store();
    private final Config config = new Config();
    Issues issues;
    Projects projects;

    Workflows(Host host) throws Exception {
        this.host = host;
        Db db = host.db;
        db.update("create table if not exists jiraworkflows (ID bigint auto_increment primary key, WORKFLOWNAME varchar(255), DESCRIPTOR varchar)");
        db.update("create table if not exists jiradraftworkflows (ID bigint auto_increment primary key, PARENTNAME varchar(255), DESCRIPTOR varchar)");
        db.update("create table if not exists OS_WFENTRY (ID bigint primary key, NAME varchar(255), STATE integer)");
        for (String table : new String[] {"OS_CURRENTSTEP", "OS_HISTORYSTEP"}) {
            db.update("create table if not exists " + table + " (ID bigint primary key, ENTRY_ID bigint, STEP_ID integer, ACTION_ID integer, OWNER varchar(255),"
                    + " START_DATE timestamp, FINISH_DATE timestamp, DUE_DATE timestamp, STATUS varchar(255), CALLER varchar(255))");
            db.update("create table if not exists " + table + "_PREV (ID bigint, PREVIOUS_ID bigint)");
        }
        db.update("create sequence if not exists SEQ_OS_WFENTRY start with 10000");
        db.update("create sequence if not exists SEQ_OS_CURRENTSTEPS start with 10000");
        if (db.query("select ID from jiraworkflows").isEmpty()) {
            for (JsonElement e : host.seed.getAsJsonArray("workflows")) {
                JsonObject w = e.getAsJsonObject();
                try (InputStream in = Workflows.class.getResourceAsStream("/standin/workflows/" + w.get("file").getAsString())) {
                    db.update("insert into jiraworkflows (WORKFLOWNAME, DESCRIPTOR) values (?, ?)", w.get("name").getAsString(), IOUtils.toString(in, StandardCharsets.UTF_8));
                }
            }
        }
    }

    // --- descriptors

    /** The parsed descriptor of a workflow (or of its draft), or null. */
    public WorkflowDescriptor descriptor(String name, boolean draft) {
        String cacheKey = (draft ? "draft:" : "") + name;
        WorkflowDescriptor d = cache.get(cacheKey);
        if (d == null) {
            try {
                List<Object[]> rows = draft ? host.db.query("select DESCRIPTOR from jiradraftworkflows where PARENTNAME = ?", name)
                        : host.db.query("select DESCRIPTOR from jiraworkflows where WORKFLOWNAME = ?", name);
                if (rows.isEmpty()) {
                    return null;
                }
                d = WorkflowLoader.load(new ByteArrayInputStream(((String) rows.get(0)[0]).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("Workflow " + name + " does not load", e);
            }
            cache.put(cacheKey, d);
        }
        return d;
    }

    /** Stores a changed descriptor as the workflow's XML (a draft is made when asked for and missing). */
    public void save(String name, boolean draft, WorkflowDescriptor descriptor) throws SQLException {
        StringWriter xml = new StringWriter();
        PrintWriter out = new PrintWriter(xml);
        out.println(WorkflowDescriptor.XML_HEADER);
        out.println(WorkflowDescriptor.DOCTYPE_DECL);
        descriptor.writeXML(out, 0);
        out.flush();
        if (draft && host.db.query("select ID from jiradraftworkflows where PARENTNAME = ?", name).isEmpty()) {
            host.db.update("insert into jiradraftworkflows (PARENTNAME, DESCRIPTOR) values (?, ?)", name, xml.toString());
        } else {
            host.db.update(draft ? "update jiradraftworkflows set DESCRIPTOR = ? where PARENTNAME = ?" : "update jiraworkflows set DESCRIPTOR = ? where WORKFLOWNAME = ?",
                    xml.toString(), name);
        }
        cache.clear();
    }

    /** Publishes a workflow's draft: the draft becomes the workflow. */
    public void publish(String name) throws SQLException {
        List<Object[]> rows = host.db.query("select DESCRIPTOR from jiradraftworkflows where PARENTNAME = ?", name);
        if (!rows.isEmpty()) {
            host.db.update("update jiraworkflows set DESCRIPTOR = ? where WORKFLOWNAME = ?", rows.get(0)[0], name);
            host.db.update("delete from jiradraftworkflows where PARENTNAME = ?", name);
            cache.clear();
        }
    }

    public List<String> names() {
        List<String> names = new ArrayList<String>();
        try {
            for (Object[] row : host.db.query("select WORKFLOWNAME from jiraworkflows order by WORKFLOWNAME")) {
                names.add((String) row[0]);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    /** A workflow (or its draft) as Jira shows it: steps linked to statuses by the meta attribute jira.status.id. */
    public class WorkflowImpl implements JiraWorkflow {
        final String name;
        final WorkflowDescriptor descriptor;
        final boolean draft;

        WorkflowImpl(String name, WorkflowDescriptor descriptor, boolean draft) {
            this.name = name;
            this.descriptor = descriptor;
            this.draft = draft;
        }

        public String getName() {
            return name;
        }

        public WorkflowDescriptor getDescriptor() {
            return descriptor;
        }

        public Collection<ActionDescriptor> getAllActions() {
            Set<ActionDescriptor> actions = new LinkedHashSet<ActionDescriptor>();
            actions.addAll(descriptor.getInitialActions());
            actions.addAll(descriptor.getGlobalActions());
            for (Object step : descriptor.getSteps()) {
                actions.addAll(((StepDescriptor) step).getActions());
            }
            return actions;
        }

        public StepDescriptor getLinkedStep(Status status) {
            for (Object step : descriptor.getSteps()) {
                if (status != null && status.getId().equals(((StepDescriptor) step).getMetaAttributes().get("jira.status.id"))) {
                    return (StepDescriptor) step;
                }
            }
            return null;
        }

        public Status getLinkedStatus(StepDescriptor step) {
            return issues.statuses.get((String) step.getMetaAttributes().get("jira.status.id"));
        }

        public List<Status> getLinkedStatusObjects() {
            List<Status> result = new ArrayList<Status>();
            for (Object step : descriptor.getSteps()) {
                result.add(getLinkedStatus((StepDescriptor) step));
            }
            return result;
        }

        public boolean hasDraftWorkflow() {
            return !draft && descriptor(name, true) != null;
        }
    }

    // --- WorkflowManager

    public JiraWorkflow getWorkflow(Issue issue) {
        return getWorkflow(issue.getProjectId(), issue.getIssueTypeId());
    }

    public JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
        return getWorkflow(((Projects.ProjectImpl) projects.getProjectObj(projectId)).workflowName(issueTypeId));
    }

    public JiraWorkflow getWorkflow(String name) {
        WorkflowDescriptor d = descriptor(name, false);
        return d == null ? null : new WorkflowImpl(name, d, false);
    }

    public JiraWorkflow getDraftWorkflow(String parentWorkflowName) {
        WorkflowDescriptor d = descriptor(parentWorkflowName, true);
        return d == null ? null : new WorkflowImpl(parentWorkflowName, d, true);
    }

    /** The workflows some project's scheme uses. */
    public Collection<JiraWorkflow> getActiveWorkflows() {
        Set<String> names = new TreeSet<String>();
        for (Projects.ProjectImpl p : projects.projects.values()) {
            names.addAll(schemeWorkflows(p.scheme));
        }
        List<JiraWorkflow> result = new ArrayList<JiraWorkflow>();
        for (String name : names) {
            result.add(getWorkflow(name));
        }
        return result;
    }

    private static Set<String> schemeWorkflows(JsonObject scheme) {
        Set<String> names = new TreeSet<String>();
        names.add(scheme.get("default").getAsString());
        if (scheme.has("issueTypes")) {
            for (Map.Entry<String, JsonElement> e : scheme.getAsJsonObject("issueTypes").entrySet()) {
                names.add(e.getValue().getAsString());
            }
        }
        return names;
    }

    // --- WorkflowSchemeManager: one scheme per project (seed "workflowScheme")

    private static class SchemeRef implements AssignableWorkflowScheme {
        final long id;

        SchemeRef(long id) {
            this.id = id;
        }
    }

    public Collection<GenericValue> getSchemesForWorkflow(JiraWorkflow workflow) {
        Map<Long, GenericValue> schemes = new LinkedHashMap<Long, GenericValue>();
        for (Projects.ProjectImpl p : projects.projects.values()) {
            if (schemeWorkflows(p.scheme).contains(workflow.getName())) {
                Map<String, Object> fields = new HashMap<String, Object>();
                fields.put("id", p.schemeId());
                fields.put("name", p.scheme.get("name").getAsString());
                schemes.put(p.schemeId(), new GenericValue(fields));
            }
        }
        return schemes.values();
    }

    public AssignableWorkflowScheme getWorkflowSchemeObj(long id) {
        return new SchemeRef(id);
    }

    public List<Project> getProjectsUsing(AssignableWorkflowScheme workflowScheme) {
        List<Project> result = new ArrayList<Project>();
        for (Projects.ProjectImpl p : projects.projects.values()) {
            if (p.schemeId() == ((SchemeRef) workflowScheme).id) {
                result.add(p);
            }
        }
        return result;
    }

    // --- the engine

    /** osworkflow's BasicWorkflow as Jira runs it: plug-in modules by class name, checks skipped as the transition options say. */
    private class Engine extends BasicWorkflow {
        Engine(ApplicationUser caller) {
            super(caller == null ? null : caller.getName());
            setConfiguration(config);
        }

        @Override
        protected Object loadObject(String clazz) {
            for (String[] kind : KINDS) {
                LoadedPlugin.Module module = module(kind, clazz);
                if (module != null) {
                    return withStatus(module.plugin.create(clazz));
                }
            }
            for (LoadedPlugin plugin : host.plugins) {
                try {
                    Class.forName(clazz, false, plugin.loader);
                    return withStatus(plugin.create(clazz));
                } catch (ClassNotFoundException | LinkageError e) {
                    // not this plug-in's class
                }
            }
            return withStatus(super.loadObject(clazz));
        }

        @Override
        protected boolean passesConditions(String type, List conditions, Map transientVars, PropertySet ps, int currentStepId) throws WorkflowException {
            TransitionOptions options = (TransitionOptions) transientVars.get(OPTIONS);
            return options != null && options.skipConditions() || super.passesConditions(type, conditions, transientVars, ps, currentStepId);
        }

        @Override
        protected void verifyInputs(WorkflowEntry entry, List validators, Map transientVars, PropertySet ps) throws WorkflowException {
            TransitionOptions options = (TransitionOptions) transientVars.get(OPTIONS);
            if (options == null || !options.skipValidators()) {
                super.verifyInputs(entry, validators, transientVars, ps);
            }
        }
    }

    /** The plug-ins' module of that kind whose class it is, or null. */
    LoadedPlugin.Module module(String[] kind, String className) {
        for (LoadedPlugin.Module m : host.modules(kind[1])) {
            if (m.text(kind[2]) != null && m.text(kind[2]).equals(className)) {
                return m;
            }
        }
        return null;
    }

    /** A post-function sees the issue in the status of the step it moved to, as after Jira's status update. */
    private Object withStatus(final Object module) {
        if (!(module instanceof FunctionProvider)) {
            return module;
        }
        return (FunctionProvider) (transientVars, args, ps) -> {
            Issues.IssueImpl issue = (Issues.IssueImpl) transientVars.get("issue");
            if (issue != null) {
                issue.statusId = currentStatus(issue);
            }
            ((FunctionProvider) module).execute(transientVars, args, ps);
        };
    }

    private class Config implements Configuration {
        public boolean isInitialized() {
            return true;
        }

        public String getPersistence() {
            return "standin";
        }

        public Map getPersistenceArgs() {
            return new HashMap();
        }

        public WorkflowDescriptor getWorkflow(String name) throws FactoryException {
            WorkflowDescriptor d = descriptor(name, false);
            if (d == null) {
                throw new FactoryException("Unknown workflow " + name);
            }
            return d;
        }

        public String[] getWorkflowNames() {
            return names().toArray(new String[0]);
        }

        public WorkflowStore getWorkflowStore() {
            return store;
        }

        /**
         * Workflows change only through save and publish: load ignores its URL, and removeWorkflow
         * and saveWorkflow leave the descriptors alone and return false. osworkflow's
         * DefaultConfiguration reads its configuration from the URL and hands saves and removals
         * to its workflow factory.
         */
        public void load(URL url) {
        }

        public boolean removeWorkflow(String name) {
            return false;
        }

        public boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) {
            return false;
        }
    }

    /** osworkflow's JDBC store on the stand-in's database; inside a transition its own tables (OS_*) share one connection. */
    private class Store extends JDBCWorkflowStore {
        final ThreadLocal<Connection> transaction = new ThreadLocal<Connection>();

        Store() {
            entryTable = "OS_WFENTRY";
            entryId = "ID";
            entryName = "NAME";
            entryState = "STATE";
            entrySequence = "select next value for SEQ_OS_WFENTRY";
            currentTable = "OS_CURRENTSTEP";
            historyTable = "OS_HISTORYSTEP";
            currentPrevTable = "OS_CURRENTSTEP_PREV";
            historyPrevTable = "OS_HISTORYSTEP_PREV";
            stepId = "ID";
            stepEntryId = "ENTRY_ID";
            stepStepId = "STEP_ID";
            stepActionId = "ACTION_ID";
            stepOwner = "OWNER";
            stepCaller = "CALLER";
            stepStartDate = "START_DATE";
            stepFinishDate = "FINISH_DATE";
            stepDueDate = "DUE_DATE";
            stepStatus = "STATUS";
            stepPreviousId = "PREVIOUS_ID";
            stepSequence = "select next value for SEQ_OS_CURRENTSTEPS";
            closeConnWhenDone = true;
        }

        @Override
        public void init(Map props) {
        }

        @Override
        protected Connection getConnection() throws SQLException {
            Connection c = transaction.get();
            return c != null ? c : host.db.connection();
        }

        @Override
        protected void cleanup(Connection connection, Statement statement, ResultSet result) {
            try {
                if (result != null) {
                    result.close();
                }
                if (statement != null) {
                    statement.close();
                }
                // The thread's transaction connection stays open here so inTransaction can commit
                // or roll it back and then close it. JDBCWorkflowStore's own cleanup closes any
                // connection when closeConnWhenDone is set.
                if (connection != null && connection != transaction.get()) {
                    connection.close();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public PropertySet getPropertySet(long entryId) {
            MemoryPropertySet ps = new MemoryPropertySet();
            ps.init(new HashMap(), new HashMap());
            return ps;
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    /**
     * Runs the work in one transaction of the workflow store (joined when one is open). A failure rolls back only the
     * store's tables (OS_*); what conditions, validators and post-functions wrote through other connections stays.
     */
    private void inTransaction(Work work) throws Exception {
        if (store.transaction.get() != null) {
            work.run();
            return;
        }
        try (Connection c = host.db.connection()) {
            c.setAutoCommit(false);
            store.transaction.set(c);
            try {
                work.run();
                c.commit();
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                store.transaction.remove();
            }
        }
    }

    /** Starts the workflow of a new issue with its initial action; the workflow entry id. */
    long initialize(String workflow, Issue issue, ApplicationUser caller) throws Exception {
        Map<String, Object> inputs = new HashMap<String, Object>();
        inputs.put("issue", issue);
        long[] entry = new long[1];
        inTransaction(() -> entry[0] = new Engine(caller).initialize(workflow, ((ActionDescriptor) descriptor(workflow, false).getInitialActions().get(0)).getId(), inputs));
        return entry[0];
    }

    /** The status a new issue of that workflow starts in. */
    String initialStatus(String workflow) {
        WorkflowDescriptor d = descriptor(workflow, false);
        int step = ((ActionDescriptor) d.getInitialActions().get(0)).getUnconditionalResult().getStep();
        return (String) d.getStep(step).getMetaAttributes().get("jira.status.id");
    }

    /** The status of the issue's current workflow step. */
    String currentStatus(Issues.IssueImpl issue) {
        try {
            Step step = (Step) store.findCurrentSteps(issue.workflowId).get(0);
            String workflow = store.findEntry(issue.workflowId).getWorkflowName();
            return (String) descriptor(workflow, false).getStep(step.getStepId()).getMetaAttributes().get("jira.status.id");
        } catch (StoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts an issue straight into the step of a status (seed issues). */
    void moveTo(Issues.IssueImpl issue, String statusId) throws SQLException {
        StepDescriptor step = getWorkflow(issue).getLinkedStep(issues.statuses.get(statusId));
        host.db.update("update OS_CURRENTSTEP set STEP_ID = ?, STATUS = ? where ENTRY_ID = ?", step.getId(), step.getName(), issue.workflowId);
        host.db.update("update jiraissue set ISSUESTATUS = ? where ID = ?", statusId, issue.id);
        issue.statusId = statusId;
    }

    /** The ids of the transitions the logged-in user is offered on the issue (osworkflow's getAvailableActions). */
    public int[] availableActions(Issue issue) {
        Map<String, Object> inputs = new HashMap<String, Object>();
        inputs.put("issue", issue);
        return new Engine(host.auth.getLoggedInUser()).getAvailableActions(((Issues.IssueImpl) issue).workflowId, inputs);
    }

    /** The transition's name in the issue's workflow, or its id. */
    public String actionName(Issue issue, int actionId) {
        for (ActionDescriptor action : getWorkflow(issue).getAllActions()) {
            if (action.getId() == actionId) {
                return action.getName();
            }
        }
        return String.valueOf(actionId);
    }

    // --- IssueService

    /** The input of an issue operation: the transition's comment. */
    public static class Input implements IssueInputParameters {
        /**
         * transition reads only this comment. Jira's IssueInputParameters also carries field
         * values that a transition screen applies to the issue, and this class neither holds nor
         * applies them.
         */
        public String comment;
    }

    public IssueInputParameters newIssueInputParameters() {
        return new Input();
    }

    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters input, TransitionOptions options) {
        Issues.IssueImpl issue = issues.load(issueId);
        ErrorCollection errors = new SimpleErrorCollection();
        if (issue == null) {
            errors.addErrorMessage(host.i18n.getText("issue.service.issue.wasdeleted"));
        } else if (!options.skipPermissions() && !projects.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            errors.addErrorMessage(host.i18n.getText("issue.service.transition.nopermission"));
        } else if (!options.skipConditions() && !new IssueWorkflowManagerImpl().isValidAction(issue, actionId, user)) {
            errors.addErrorMessage(host.i18n.getText("issue.service.transition.invalid", actionName(issue, actionId), issue.getKey()));
        }
        return new TransitionValidationResult(issue, errors, actionId, input, options);
    }

    /** Runs the transition (conditions, validators, post-functions), then keeps the issue, its comment, its history and fires the event. */
    public IssueResult transition(ApplicationUser user, TransitionValidationResult result) {
        Issues.IssueImpl issue = (Issues.IssueImpl) result.getIssue();
        ErrorCollection errors = new SimpleErrorCollection(result.getErrorCollection());
        if (errors.hasAnyErrors()) {
            return new IssueResult(issue, errors);
        }
        String comment = ((Input) result.getIssueInputParameters()).comment;
        Map<String, Object> inputs = new HashMap<String, Object>();
        inputs.put("issue", issue);
        inputs.put(OPTIONS, result.getTransitionOptions());
        if (comment != null && !comment.trim().isEmpty()) {
            inputs.put("comment", comment);
        }
        try {
            inTransaction(() -> new Engine(user).doAction(issue.workflowId, result.getActionId(), inputs));
        } catch (Exception e) {
            errors.addErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return new IssueResult(issue, errors);
        }
        issue.statusId = currentStatus(issue);
        GenericValue changeLog = issues.store(issue, user);
        Comment added = inputs.containsKey("comment") ? issues.create(issue, user, comment, false) : null;
        // The event type here is always the generic one, whatever the transition. In Jira the type
        // comes from the event post-function configured on the transition.
        host.events.publish(new IssueEvent(issue, user, added, null, changeLog, EventType.ISSUE_GENERICEVENT_ID));
        if (added != null) {
            issues.mentions(issue, user, comment, added);
        }
        return new IssueResult(issue, errors);
    }
}
