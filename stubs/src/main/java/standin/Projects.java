// The Jira stand-in's projects (with lead, project roles and workflow scheme) and project permissions by
// project role, from the seed; kept in memory.
package standin;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Projects implements ProjectManager, ProjectService, ProjectRoleManager, PermissionManager {
    private final Host host;
    final Map<Long, ProjectImpl> projects = new LinkedHashMap<Long, ProjectImpl>();
    final Map<Long, Role> roles = new LinkedHashMap<Long, Role>();
    private final Map<String, List<String>> permissions = new LinkedHashMap<String, List<String>>();

    Projects(Host host) {
        this.host = host;
        for (JsonElement e : host.seed.getAsJsonArray("projectRoles")) {
            JsonObject r = e.getAsJsonObject();
            roles.put(r.get("id").getAsLong(), new Role(r.get("id").getAsLong(), r.get("name").getAsString()));
        }
        for (Map.Entry<String, JsonElement> p : host.seed.getAsJsonObject("projectPermissions").entrySet()) {
            permissions.put(p.getKey(), Issues.strings(p.getValue()));
        }
        for (JsonElement e : host.seed.getAsJsonArray("projects")) {
            JsonObject p = e.getAsJsonObject();
            ProjectImpl project = new ProjectImpl(p.get("id").getAsLong(), p.get("key").getAsString(), p.get("name").getAsString(), p.get("lead").getAsString());
            for (Map.Entry<String, JsonElement> r : p.getAsJsonObject("roles").entrySet()) {
                project.roleMembers.put(r.getKey(), Issues.strings(r.getValue()));
            }
            project.scheme = p.getAsJsonObject("workflowScheme");
            projects.put(project.id, project);
        }
    }

    /** A project of the stand-in; Gson writes its id, key, name and lead (the admin page's JSON). */
    public static class ProjectImpl implements Project {
        final Long id;
        final String key;
        final String name;
        final String lead;
        final transient Map<String, List<String>> roleMembers = new LinkedHashMap<String, List<String>>();
        transient JsonObject scheme;

        ProjectImpl(Long id, String key, String name, String lead) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.lead = lead;
        }

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public ApplicationUser getProjectLead() {
            return Host.get().users.user(lead);
        }

        public Avatar getAvatar() {
            // Every project gets the same fixed avatar id here, whatever the seed holds, whereas
            // Jira returns the avatar set for that project.
            return () -> 10200L;
        }

        /** The workflow of an issue type in this project's scheme. */
        public String workflowName(String issueTypeId) {
            JsonObject byType = scheme.getAsJsonObject("issueTypes");
            return byType != null && byType.has(issueTypeId) ? byType.get(issueTypeId).getAsString() : scheme.get("default").getAsString();
        }

        public long schemeId() {
            return scheme.get("id").getAsLong();
        }
    }

    /** A project role; its actors in a project are the users the seed names. */
    static class Role implements ProjectRole {
        final Long id;
        final String name;

        Role(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private static class Actors implements ProjectRoleActors, RoleActor {
        private final Set<ApplicationUser> users;

        Actors(Set<ApplicationUser> users) {
            this.users = users;
        }

        public Set<ApplicationUser> getApplicationUsers() {
            return users;
        }

        public Set<RoleActor> getRoleActors() {
            return Collections.<RoleActor>singleton(this);
        }

        public Set<ApplicationUser> getUsers() {
            return users;
        }
    }

    public ProjectImpl byKey(String key) {
        for (ProjectImpl p : projects.values()) {
            if (p.key.equalsIgnoreCase(key)) {
                return p;
            }
        }
        return null;
    }

    // --- ProjectManager, ProjectService

    public Project getProjectObj(Long id) {
        return projects.get(id);
    }

    public Project getProjectObjByKey(String key) {
        return byKey(key);
    }

    public List<Project> getProjects() {
        return new ArrayList<Project>(projects.values());
    }

    public List<Project> getProjectObjects() {
        return getProjects();
    }

    public ApplicationUser getDefaultAssignee(Project project, Collection<ProjectComponent> components) {
        // The project lead is always the default assignee here and the components are ignored,
        // whereas Jira also weighs component leads and the project's default assignee setting.
        return project.getProjectLead();
    }

    public long getProjectCount() {
        return projects.size();
    }

    public GetProjectResult getProjectById(Long id) {
        // No permission check is made here, and an unknown id gives a result holding null with no
        // errors, unlike Jira's service, which reports errors in the result.
        return new GetProjectResult(projects.get(id));
    }

    // --- ProjectRoleManager

    public Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<ProjectRole>(roles.values());
    }

    public ProjectRole getProjectRole(Long id) {
        return roles.get(id);
    }

    public ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project) {
        Set<ApplicationUser> users = new LinkedHashSet<ApplicationUser>();
        List<String> names = ((ProjectImpl) project).roleMembers.get(projectRole.getName());
        for (String name : names == null ? Collections.<String>emptyList() : names) {
            users.add(host.users.user(name));
        }
        return new Actors(users);
    }

    // --- PermissionManager: a project permission is held through the project roles the seed gives it

    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        return issue != null && hasPermission(permissionKey, issue.getProjectObject(), user);
    }

    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        // A null user never holds a permission here, whereas Jira's permission schemes can grant
        // project permissions to anonymous users.
        if (user == null || project == null) {
            return false;
        }
        for (String role : permissions.getOrDefault(permissionKey.permissionKey(), Collections.<String>emptyList())) {
            List<String> members = ((ProjectImpl) project).roleMembers.get(role);
            if (members != null && members.contains(user.getName())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPermission(int permissionsId, Project project, ApplicationUser user) {
        // Any id other than 23 is treated as browse projects here, whereas Jira maps each legacy
        // permission id to its own permission.
        return hasPermission(permissionsId == 23 ? ProjectPermissions.ADMINISTER_PROJECTS : ProjectPermissions.BROWSE_PROJECTS, project, user);
    }
}
