// The Jira stand-in's plug-in settings (SAL's global PluginSettings, kept in the database as JSON: a text or a
// list of texts), web sudo (always granted) and the time zone (the server's).
package standin;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Values come back only as a String or a List of Strings, unlike SAL, which also returns
 * Properties and Map values.
 */
public class Settings implements PluginSettingsFactory, PluginSettings, WebSudoManager, TimeZoneManager, TimeZoneService {
    private static final String ENTITY = "pluginsettings";
    private final Db db;

    Settings(Host host) {
        this.db = host.db;
    }

    public PluginSettings createGlobalSettings() {
        return this;
    }

    public Object get(String key) {
        String stored = db.property(ENTITY, key);
        if (stored == null) {
            return null;
        }
        JsonElement value = JsonParser.parseString(stored);
        if (!value.isJsonArray()) {
            return value.getAsString();
        }
        List<String> list = new ArrayList<String>();
        for (JsonElement e : value.getAsJsonArray()) {
            list.add(e.getAsString());
        }
        return list;
    }

    public Object put(String key, Object value) {
        Object previous = get(key);
        // Any value is accepted here, unlike SAL, which throws IllegalArgumentException for types
        // other than String, List, Properties and Map.
        db.setProperty(ENTITY, key, value == null ? null : new Gson().toJson(value));
        return previous;
    }

    public Object remove(String key) {
        return put(key, null);
    }

    public void willExecuteWebSudoRequest(HttpServletRequest request) {
    }

    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        // not reached: web sudo is always granted
    }

    public TimeZone getDefaultTimezone() {
        return TimeZone.getDefault();
    }

    public TimeZoneInfo getDefaultTimeZoneInfo(JiraServiceContext context) {
        return new TimeZoneInfo() {
            public TimeZone toTimeZone() {
                return getDefaultTimezone();
            }

            @Override
            public String toString() {
                return getDefaultTimezone().getID();
            }
        };
    }
}
