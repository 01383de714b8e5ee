// The Jira stand-in's authentication: the request's user (JiraAuthenticationContext), SAL's UserManager,
// the login URI and the login records (LoginManager).
package standin;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.login.LoginManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;

public class Auth implements JiraAuthenticationContext, UserManager, LoginUriProvider, LoginManager {
    public static final String SESSION_USER = "seraph_defaultauthenticator_user";
    private final ThreadLocal<ApplicationUser> current = new ThreadLocal<ApplicationUser>();
    private final Host host;

    Auth(Host host) {
        this.host = host;
        for (JsonElement e : host.seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            String key = u.get("name").getAsString().toLowerCase();
            if (u.has("lastLoginDaysAgo") && host.db.property("login", key) == null) {
                long at = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(u.get("lastLoginDaysAgo").getAsLong());
                host.db.setProperty("login", key, at + ",," + 1);
            }
        }
    }

    /** Checks the password of an active user; null when it does not match. */
    public UserImpl authenticate(String username, String password) {
        UserImpl user = host.users.user(username);
        return user != null && user.isActive() && user.password.equals(password) ? user : null;
    }

    /** Records a good login: the last and the previous login time and the count. */
    public void recordLogin(ApplicationUser user) {
        LoginInfo before = getLoginInfo(user.getName());
        long count = before.getLoginCount() == null ? 1 : before.getLoginCount() + 1;
        Long previous = before.getLastLoginTime();
        host.db.setProperty("login", user.getKey(), System.currentTimeMillis() + "," + (previous == null ? "" : previous) + "," + count);
    }

    // --- JiraAuthenticationContext

    public ApplicationUser getLoggedInUser() {
        return current.get();
    }

    public boolean isLoggedInUser() {
        return current.get() != null;
    }

    public void setLoggedInUser(ApplicationUser user) {
        current.set(user);
    }

    public void clearLoggedInUser() {
        current.remove();
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public I18nHelper getI18nHelper() {
        return host.i18n;
    }

    // --- SAL UserManager

    private UserProfile profile(final ApplicationUser user) {
        if (user == null) {
            return null;
        }
        return new UserProfile() {
            public UserKey getUserKey() {
                return new UserKey(user.getKey());
            }

            public String getUsername() {
                return user.getUsername();
            }

            public String getFullName() {
                return user.getDisplayName();
            }

            public String getEmail() {
                return user.getEmailAddress();
            }
        };
    }

    public UserProfile getRemoteUser() {
        return profile(getLoggedInUser());
    }

    public UserProfile getRemoteUser(HttpServletRequest request) {
        return profile(host.users.user(request.getRemoteUser()));
    }

    public UserProfile getUserProfile(String username) {
        return profile(host.users.user(username));
    }

    private ApplicationUser byKey(UserKey key) {
        return key == null ? null : host.users.user(key.getStringValue());
    }

    public boolean isSystemAdmin(UserKey userKey) {
        return host.users.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, byKey(userKey));
    }

    public boolean isAdmin(UserKey userKey) {
        return host.users.hasPermission(GlobalPermissionKey.ADMINISTER, byKey(userKey));
    }

    // --- LoginUriProvider

    public URI getLoginUri(URI returnUri) {
        String destination = returnUri.toString();
        if (destination.startsWith(host.baseUrl)) {
            destination = destination.substring(host.baseUrl.length());
        }
        try {
            return URI.create(host.baseUrl + "/login.jsp?permissionViolation=true&os_destination=" + URLEncoder.encode(destination, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- LoginManager

    public LoginInfo getLoginInfo(String userName) {
        String stored = host.db.property("login", userName.toLowerCase());
        final String[] parts = stored == null ? new String[] {"", "", ""} : stored.split(",", -1);
        return new LoginInfo() {
            public Long getLastLoginTime() {
                return parts[0].isEmpty() ? null : Long.valueOf(parts[0]);
            }

            public Long getPreviousLoginTime() {
                return parts[1].isEmpty() ? null : Long.valueOf(parts[1]);
            }

            public Long getLoginCount() {
                return parts[2].isEmpty() ? null : Long.valueOf(parts[2]);
            }
        };
    }
}
