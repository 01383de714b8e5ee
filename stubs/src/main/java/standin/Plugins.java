// The Jira stand-in's PluginAccessor: the loaded plug-ins with their key, name, state and plugin-info.
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import java.util.ArrayList;
import java.util.Collection;

public class Plugins implements PluginAccessor {
    private final Host host;

    Plugins(Host host) {
        this.host = host;
    }

    public Collection<Plugin> getPlugins() {
        return new ArrayList<Plugin>(host.plugins);
    }
}
