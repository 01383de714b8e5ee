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
                host.db.setProperty("login", key, String.valueOf(at));
            }
        }
    }

    /** Checks the password of an active user; null when it does not match. */
    public UserImpl authenticate(String username, String password) {
        UserImpl user = host.users.user(username);
        return user != null && user.isActive() && user.password.equals(password) ? user : null;
    }

    /** Records a good login: its time is the last login time. */
    public void recordLogin(ApplicationUser user) {
        host.db.setProperty("login", user.getKey(), String.valueOf(System.currentTimeMillis()));
    }

    // --- JiraAuthenticationContext

    public ApplicationUser getLoggedInUser() {
        return current.get();
    }

    public void setLoggedInUser(ApplicationUser user) {
        current.set(user);
    }

    public void clearLoggedInUser() {
        current.remove();
    }

    public Locale getLocale() {
        // This is always the JVM default here, but Jira gives the logged-in user's chosen locale
        // where one is set.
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
        };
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
        final String stored = host.db.property("login", userName.toLowerCase());
        return () -> stored == null ? null : Long.valueOf(stored.split(",")[0]);
    }
}
