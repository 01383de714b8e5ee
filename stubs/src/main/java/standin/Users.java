// The Jira stand-in's users, groups and global permissions, loaded from the seed and kept in memory:
// Jira's user, group and user search services, Crowd's search over them, and user avatars (URLs under
// the base URL, served as a small picture with the initials).
package standin;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.exception.runtime.GroupNotFoundException;
import com.atlassian.crowd.exception.runtime.UserNotFoundException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUserBuilder;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Users implements GlobalPermissionManager, com.atlassian.jira.user.util.UserManager, GroupManager, UserUtil,
        UserSearchService, UserService, CrowdService, AvatarService {
    private final Host host;
    final Map<String, UserImpl> users = new LinkedHashMap<String, UserImpl>();
    final Map<String, GroupImpl> groups = new LinkedHashMap<String, GroupImpl>();
    final Map<String, List<String>> permissions = new LinkedHashMap<String, List<String>>();

    Users(Host host) {
        this.host = host;
        for (JsonElement g : host.seed.getAsJsonArray("groups")) {
            groups.put(g.getAsString().toLowerCase(), new GroupImpl(g.getAsString()));
        }
        long id = 10000;
        for (JsonElement e : host.seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            long createdDaysAgo = u.has("createdDaysAgo") ? u.get("createdDaysAgo").getAsLong() : 365;
            UserImpl user = new UserImpl(id++, u.get("name").getAsString(), u.get("displayName").getAsString(),
                    u.get("email").getAsString(), u.get("password").getAsString(),
                    !u.has("active") || u.get("active").getAsBoolean(),
                    new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(createdDaysAgo)));
            for (JsonElement g : u.getAsJsonArray("groups")) {
                user.groups.add(group(g.getAsString()).getName());
            }
            users.put(user.getName().toLowerCase(), user);
        }
        for (Map.Entry<String, JsonElement> p : host.seed.getAsJsonObject("globalPermissions").entrySet()) {
            List<String> names = new ArrayList<String>();
            for (JsonElement g : p.getValue().getAsJsonArray()) {
                names.add(g.getAsString());
            }
            permissions.put(p.getKey(), names);
        }
    }

    public UserImpl user(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    public GroupImpl group(String name) {
        return name == null ? null : groups.get(name.toLowerCase());
    }

    public List<UserImpl> members(String groupName) {
        List<UserImpl> result = new ArrayList<UserImpl>();
        for (UserImpl user : users.values()) {
            if (isMember(user, groupName)) {
                result.add(user);
            }
        }
        return result;
    }

    public boolean isMember(ApplicationUser user, String groupName) {
        UserImpl u = user == null ? null : user(user.getName());
        if (u != null) {
            for (String g : u.groups) {
                if (g.equalsIgnoreCase(groupName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        if (user == null || !user.isActive()) {
            return false;
        }
        for (Group g : getGroupsWithPermission(permission)) {
            if (isMember(user, g.getName())) {
                return true;
            }
        }
        // a system administrator is an administrator as well
        return permission.equals(GlobalPermissionKey.ADMINISTER) && hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
    }

    @Override
    public Collection<Group> getGroupsWithPermission(GlobalPermissionKey permission) {
        List<Group> result = new ArrayList<Group>();
        List<String> names = permissions.get(permission.getKey());
        if (names != null) {
            for (String name : names) {
                result.add(group(name));
            }
        }
        return result;
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return user(userName);
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        // Keys are looked up as names, which works here only because getKey is the lowercased
        // name; in Jira a renamed user's key can differ from its name.
        return user(userKey);
    }

    @Override
    public void updateUser(ApplicationUser user) {
        UserImpl stored = user(user.getName());
        if (stored != null) {
            stored.displayName = user.getDisplayName();
            stored.email = user.getEmailAddress();
            stored.active = user.isActive();
        }
    }

    // --- GroupManager

    public Collection<String> getAllGroupNames() {
        List<String> names = new ArrayList<String>();
        for (GroupImpl g : groups.values()) {
            names.add(g.getName());
        }
        return names;
    }

    public Group getGroup(String groupName) {
        return group(groupName);
    }

    public void addUserToGroup(ApplicationUser user, Group group) {
        UserImpl u = user == null ? null : user(user.getName());
        if (u == null) {
            throw new UserNotFoundException("No user " + user);
        }
        GroupImpl g = group == null ? null : group(group.getName());
        if (g == null) {
            throw new GroupNotFoundException("No group " + group);
        }
        u.groups.add(g.getName());
    }

    public Collection<ApplicationUser> getUsersInGroup(Group group) {
        return getUsersInGroup(group.getName());
    }

    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        return new ArrayList<ApplicationUser>(members(groupName));
    }

    // --- UserUtil

    public Set<ApplicationUser> getAllUsersInGroups(Collection<Group> groups) {
        Set<ApplicationUser> result = new LinkedHashSet<ApplicationUser>();
        for (Group g : groups) {
            result.addAll(members(g.getName()));
        }
        return result;
    }

    /** The members of the groups holding the administer or the system administrator permission. */
    public Collection<ApplicationUser> getJiraAdministrators() {
        Set<ApplicationUser> admins = getAllUsersInGroups(getGroupsWithPermission(GlobalPermissionKey.ADMINISTER));
        admins.addAll(getAllUsersInGroups(getGroupsWithPermission(GlobalPermissionKey.SYSTEM_ADMIN)));
        return admins;
    }

    // --- UserSearchService: the query is found in the user name, display name or e-mail, ignoring case

    public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
        List<ApplicationUser> result = new ArrayList<ApplicationUser>();
        String q = query == null ? "" : query.trim().toLowerCase();
        if (q.isEmpty() && !params.allowEmptyQuery()) {
            return result;
        }
        for (UserImpl u : users.values()) {
            boolean status = u.isActive() ? params.includeActive() : params.includeInactive();
            // Any substring of the name, display name or e-mail matches here, so "ice" finds
            // "alice", while Jira's user search matches from the start of those fields and of
            // display name words.
            boolean found = (u.getName() + "\n" + u.getDisplayName() + "\n" + u.getEmailAddress()).toLowerCase().contains(q);
            if (status && found && (params.getMaxResults() == null || result.size() < params.getMaxResults())) {
                result.add(u);
            }
        }
        return result;
    }

    public List<ApplicationUser> findUsersAllowEmptyQuery(JiraServiceContext context, String query) {
        return findUsers(query, UserSearchParams.builder().allowEmptyQuery(true).build());
    }

    // --- UserService

    public RemoveUserFromApplicationValidationResult validateRemoveUserFromApplication(ApplicationUser loggedInUser, ApplicationUser user, ApplicationKey key) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (!hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser)) {
            errors.addErrorMessage("You do not have the permission to remove users from applications.");
        } else if (user == null || user(user.getName()) == null) {
            errors.addErrorMessage("The user does not exist.");
        }
        return new RemoveUserFromApplicationValidationResult(errors, user, key);
    }

    /** Takes the user out of every group of the application's role. */
    public void removeUserFromApplication(RemoveUserFromApplicationValidationResult result) {
        if (!result.isValid()) {
            throw new IllegalStateException(result.getErrorCollection().toString());
        }
        Applications.Role role = host.component(Applications.class).role(result.getApplicationKey());
        if (role != null) {
            for (Group g : role.getGroups()) {
                user(result.getUser().getName()).groups.remove(g.getName());
            }
        }
    }

    public ApplicationUserBuilder newUserBuilder(final ApplicationUser user) {
        final UserImpl stored = user(user.getName());
        return new ApplicationUserBuilder() {
            private boolean active = user.isActive();

            public ApplicationUserBuilder active(boolean value) {
                active = value;
                return this;
            }

            public ApplicationUser build() {
                return new UserImpl(stored.getId(), stored.getName(), user.getDisplayName(), user.getEmailAddress(), stored.password, active, stored.created);
            }
        };
    }

    public UpdateUserValidationResult validateUpdateUser(ApplicationUser user) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (user == null || user(user.getName()) == null) {
            errors.addErrorMessage("The user does not exist.");
        }
        return new UpdateUserValidationResult(errors, user);
    }

    public void updateUser(UpdateUserValidationResult result) {
        updateUser(result.getApplicationUser());
    }

    // --- CrowdService

    public com.atlassian.crowd.embedded.api.User getUser(String name) {
        return user(name);
    }

    public boolean isUserMemberOfGroup(String userName, String groupName) {
        return isMember(user(userName), groupName);
    }

    @SuppressWarnings("unchecked")
    public <T> Iterable<T> search(Query<T> query) {
        EntityQuery<T> q = (EntityQuery<T>) query;
        // The entities themselves are returned whatever the query's return type is, unlike Crowd,
        // where a query for String returns the names.
        List<Object> all = new ArrayList<Object>(q.getEntityDescriptor() == EntityDescriptor.group() ? groups.values() : users.values());
        List<T> result = new ArrayList<T>();
        for (Object entity : all) {
            // The query's start index is not applied here, only its maximum, whereas Crowd first
            // skips that many results.
            if (result.size() < q.getMaxResults() && (q.getSearchRestriction() == null || q.getSearchRestriction().matches(entity))) {
                result.add((T) entity);
            }
        }
        return result;
    }

    // --- AvatarService

    public URI getAvatarUrlNoPermCheck(ApplicationUser user, Avatar.Size size) {
        try {
            return URI.create(host.baseUrl + "/secure/useravatar?size=" + size.name().toLowerCase()
                    + (user == null ? "" : "&ownerId=" + URLEncoder.encode(user.getKey(), "UTF-8")));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The avatar picture: a circle with the user's initials. */
    void avatar(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        UserImpl user = user(req.getParameter("ownerId"));
        StringBuilder initials = new StringBuilder();
        for (String word : (user == null ? "?" : user.getDisplayName()).split("\\s+")) {
            initials.append(word.isEmpty() ? "" : word.substring(0, 1).toUpperCase());
        }
        resp.setContentType("image/svg+xml");
        resp.getWriter().write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\"><circle cx=\"24\" cy=\"24\" r=\"24\" fill=\"#0052cc\"/>"
                + "<text x=\"24\" y=\"30\" font-size=\"18\" text-anchor=\"middle\" fill=\"#fff\">" + Web.esc(initials) + "</text></svg>");
    }
}
