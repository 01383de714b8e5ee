// The Jira stand-in's notification schemes (per project from the seed's "notificationSchemes", else its "default":
// event type id, or "all", to recipient types "Type" or "Type:parameter") and Jira's duration format.
package standin;

import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.util.JiraDurationUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

public class Notifications implements NotificationSchemeManager, JiraDurationUtils {
    private static final long[] UNITS = {5 * 8 * 3600, 8 * 3600, 3600, 60};
    private static final String[] UNIT_NAMES = {"week", "day", "hour", "minute"};
    private final JsonObject schemes;

    Notifications(Host host) {
        this.schemes = host.seed.getAsJsonObject("notificationSchemes");
    }

    public Scheme getSchemeFor(Project project) {
        JsonObject scheme = schemes.getAsJsonObject(schemes.has(project.getKey()) ? project.getKey() : "default");
        return eventTypeId -> {
            List<SchemeEntity> entities = new ArrayList<SchemeEntity>();
            JsonElement types = scheme.has(String.valueOf(eventTypeId)) ? scheme.get(String.valueOf(eventTypeId)) : scheme.get("all");
            for (String type : types == null ? new ArrayList<String>() : Issues.strings(types)) {
                String[] parts = type.split(":", 2);
                entities.add(new SchemeEntity(parts[0], parts.length > 1 ? parts[1] : null));
            }
            return entities;
        };
    }

    /** Jira's default time tracking: 8-hour days, 5-day weeks; e.g. "1 day, 2 hours". */
    public String getFormattedDuration(Long seconds) {
        // The unit lengths and the English unit names are fixed, so Jira's configured working
        // hours and language play no part, and any seconds under a whole minute are dropped.
        List<String> parts = new ArrayList<String>();
        long rest = seconds == null ? 0 : seconds;
        for (int i = 0; i < UNITS.length; i++) {
            long n = rest / UNITS[i];
            rest %= UNITS[i];
            if (n > 0) {
                parts.add(n + " " + UNIT_NAMES[i] + (n == 1 ? "" : "s"));
            }
        }
        return parts.isEmpty() ? "0 minutes" : String.join(", ", parts);
    }
}
