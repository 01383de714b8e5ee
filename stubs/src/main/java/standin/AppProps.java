// The Jira stand-in's application properties: the seed's "properties" plus jira.baseurl (this server's address).
package standin;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.google.gson.JsonElement;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppProps implements ApplicationProperties {
    private final Host host;

    AppProps(Host host) {
        this.host = host;
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> e : host.seed.getAsJsonObject("properties").entrySet()) {
            map.put(e.getKey(), e.getValue().getAsString());
        }
        map.put("jira.baseurl", host.baseUrl);
        return map;
    }

    public String getString(String key) {
        // Keys outside the seed give null here, but Jira falls back on its built-in default
        // application properties.
        Object value = asMap().get(key);
        return value == null ? null : value.toString();
    }

    public String getJiraBaseUrl() {
        return host.baseUrl;
    }
}
