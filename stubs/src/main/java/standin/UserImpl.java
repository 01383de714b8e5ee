// A user of the Jira stand-in: Jira's ApplicationUser, Crowd's user (with its creation time) and the
// session principal in one.
package standin;

import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class UserImpl implements ApplicationUser, TimestampedUser {
    private final long id;
    private final String name;
    String displayName;
    String email;
    String password;
    volatile boolean active;
    final Date created;
    final Set<String> groups = new LinkedHashSet<String>();

    UserImpl(long id, String name, String displayName, String email, String password, boolean active, Date created) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.email = email;
        this.password = password;
        this.active = active;
        this.created = created;
    }

    public String getKey() {
        return name.toLowerCase();
    }

    public String getUsername() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return email;
    }

    public boolean isActive() {
        return active;
    }

    public Long getId() {
        return id;
    }

    public Date getCreatedDate() {
        return created;
    }

    @Override
    public boolean equals(Object o) {
        // Only another UserImpl with the same id is equal here, while Jira's own users compare
        // their keys.
        return o instanceof UserImpl && ((UserImpl) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return name + "(" + getKey() + ")";
    }
}
