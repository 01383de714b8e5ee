// The Jira stand-in's users, groups and global permissions, loaded from the seed and kept in memory.
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Users implements GlobalPermissionManager, com.atlassian.jira.user.util.UserManager {
    final Map<String, UserImpl> users = new LinkedHashMap<String, UserImpl>();
    final Map<String, GroupImpl> groups = new LinkedHashMap<String, GroupImpl>();
    final Map<String, List<String>> permissions = new LinkedHashMap<String, List<String>>();

    Users(Host host) {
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

    public List<UserImpl> all() {
        return new ArrayList<UserImpl>(users.values());
    }

    public GroupImpl group(String name) {
        return name == null ? null : groups.get(name.toLowerCase());
    }

    public List<UserImpl> members(String groupName) {
        List<UserImpl> result = new ArrayList<UserImpl>();
        for (UserImpl user : users.values()) {
            for (String g : user.groups) {
                if (g.equalsIgnoreCase(groupName)) {
                    result.add(user);
                }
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
}
