// The Jira stand-in's application roles (the seed's "applications": key, name, groups): which groups and
// users an application covers, how many active users take a seat, and Jira's licences per application.
package standin;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Applications implements ApplicationRoleManager, ApplicationAuthorizationService, JiraLicenseService {
    private final Host host;
    private final List<Role> roles = new ArrayList<Role>();

    Applications(Host host) {
        this.host = host;
        for (JsonElement e : host.seed.getAsJsonArray("applications")) {
            JsonObject a = e.getAsJsonObject();
            Role role = new Role(ApplicationKey.valueOf(a.get("key").getAsString()), a.get("name").getAsString());
            for (JsonElement g : a.getAsJsonArray("groups")) {
                role.groups.add(host.users.group(g.getAsString()));
            }
            roles.add(role);
        }
    }

    /** One application role: its key, name and the groups whose members use the application. */
    static class Role implements ApplicationRole {
        private final ApplicationKey key;
        private final String name;
        final Set<Group> groups = new LinkedHashSet<Group>();

        Role(ApplicationKey key, String name) {
            this.key = key;
            this.name = name;
        }

        public ApplicationKey getKey() {
            return key;
        }

        public Set<Group> getGroups() {
            return groups;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    Role role(ApplicationKey key) {
        for (Role role : roles) {
            if (role.key.equals(key)) {
                return role;
            }
        }
        return null;
    }

    public Set<ApplicationRole> getRolesForGroup(Group group) {
        Set<ApplicationRole> result = new LinkedHashSet<ApplicationRole>();
        for (Role role : roles) {
            if (role.groups.contains(group)) {
                result.add(role);
            }
        }
        return result;
    }

    public Set<Group> getGroupsForLicensedRoles() {
        Set<Group> result = new LinkedHashSet<Group>();
        for (Role role : roles) {
            if (host.component(Licences.class).licence(role.key) != null) {
                result.addAll(role.groups);
            }
        }
        return result;
    }

    public Set<ApplicationRole> getRolesForUser(ApplicationUser user) {
        Set<ApplicationRole> result = new LinkedHashSet<ApplicationRole>();
        for (Role role : roles) {
            for (Group g : role.groups) {
                if (host.users.isMember(user, g.getName())) {
                    result.add(role);
                }
            }
        }
        return result;
    }

    public boolean hasAnyRole(ApplicationUser user) {
        return !getRolesForUser(user).isEmpty();
    }

    /** The active users in the application's groups: the seats they take. */
    public int getUserCount(ApplicationKey key) {
        Role role = role(key);
        int count = 0;
        if (role != null) {
            for (ApplicationUser user : host.users.getAllUsersInGroups(role.groups)) {
                count += user.isActive() ? 1 : 0;
            }
        }
        return count;
    }

    public Iterable<LicenseDetails> getLicenses() {
        return host.component(Licences.class).getLicenses();
    }
}
