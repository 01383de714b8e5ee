// The Jira stand-in's host: holds the database, the seed, the host components (a Spring context that
// is the parent of every plug-in's context), the loaded plug-ins and the web server.
package standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.support.GenericApplicationContext;

public class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    private static volatile Host current;

    public final Options options;
    public final JsonObject seed;
    public final Db db;
    public final GenericApplicationContext root = new GenericApplicationContext();
    public final List<LoadedPlugin> plugins = new ArrayList<LoadedPlugin>();
    public final Events events = new Events();
    public final I18n i18n = new I18n();
    public final Users users;
    public final Auth auth;
    public final Web web;
    public String baseUrl;
    /** True once every plug-in is loaded; until then the web server answers 503 (but for the outside servers' stand-ins). */
    volatile boolean ready;
    /** The one class loader over all plug-ins; requests run with it as their thread's context class loader. */
    ClassLoader pluginLoader;

    /** Start settings: port, data folder and plug-in jars (or class folders). */
    public static class Options {
        public int port = 2990;
        public File dataDir = new File("data");
        public List<File> plugins = new ArrayList<File>();

        public static Options parse(String[] args) {
            Options o = new Options();
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--port")) {
                    o.port = Integer.parseInt(args[++i]);
                } else if (args[i].equals("--data")) {
                    o.dataDir = new File(args[++i]);
                } else {
                    o.plugins.add(new File(args[i]));
                }
            }
            if (o.plugins.isEmpty()) {
                o.plugins.addAll(defaultPlugins(new File(".")));
            }
            return o;
        }

        /** The built plug-in jars of the numbered folders; the licence manager first, as the others import its service. */
        static List<File> defaultPlugins(File projectRoot) {
            List<File> jars = new ArrayList<File>();
            File[] folders = projectRoot.listFiles();
            Arrays.sort(folders);
            for (File folder : folders) {
                File[] built = new File(folder, "target").listFiles((d, n) -> n.endsWith(".jar") && !n.endsWith("-tests.jar"));
                if (folder.getName().matches("\\d{3}_.*") && built != null) {
                    for (File jar : built) {
                        if (folder.getName().startsWith("003")) {
                            jars.add(0, jar);
                        } else {
                            jars.add(jar);
                        }
                    }
                }
            }
            return jars;
        }
    }

    private Host(Options options) throws Exception {
        this.options = options;
        options.dataDir.mkdirs();
        this.seed = readSeed();
        this.db = new Db(options.dataDir);
        this.users = new Users(this);
        this.auth = new Auth(this);
        this.web = new Web(this);
    }

    public static Host get() {
        return current;
    }

    /** Opens the database, loads the seed, serves HTTP and loads the plug-ins, in that order. */
    public static synchronized Host start(Options options) throws Exception {
        Host host = new Host(options);
        current = host;
        host.register(host.events, host.i18n, host.users, host.auth, host.db);
        host.register(new Licences(host), new Plugins(host), new AppProps(host));
        Services.registerAll(host);
        host.root.refresh();
        ComponentAccessor.initialiseWorker(new ComponentAccessor.Worker() {
            public <T> T getComponent(Class<T> type) {
                return host.component(type);
            }

            public <T> T getOSGiComponentInstanceOfType(Class<T> type) {
                return host.component(type);
            }
        });
        host.baseUrl = host.web.start(options.port);
        host.pluginLoader = pluginLoader(options.plugins);
        for (File location : options.plugins) {
            LoadedPlugin plugin = LoadedPlugin.read(location, host.pluginLoader);
            host.plugins.add(plugin);
            plugin.start(host);
            host.events.publish(new PluginEnabledEvent(plugin));
            log.info("Plug-in enabled: {} ({})", plugin.getKey(), plugin.getName());
        }
        host.ready = true;
        return host;
    }

    /** One class loader over all plug-in jars; class folders are already on the class path in tests. */
    private static ClassLoader pluginLoader(List<File> locations) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (File location : locations) {
            if (location.isFile()) {
                urls.add(location.toURI().toURL());
            }
        }
        ClassLoader parent = Host.class.getClassLoader();
        return urls.isEmpty() ? parent : new URLClassLoader(urls.toArray(new URL[0]), parent);
    }

    private static JsonObject readSeed() throws Exception {
        InputStream in = Host.class.getResourceAsStream("/standin/seed.json");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Makes host components available to the plug-ins (by type) and to ComponentAccessor. */
    public void register(Object... components) {
        for (Object component : components) {
            String name = component.getClass().getName();
            root.getBeanFactory().registerSingleton(name, component);
        }
    }

    public <T> T component(Class<T> type) {
        try {
            return root.getBean(type);
        } catch (BeansException e) {
            return null;
        }
    }

    /** The modules of one type (the descriptor element name) of all enabled plug-ins. */
    public List<LoadedPlugin.Module> modules(String type) {
        List<LoadedPlugin.Module> result = new ArrayList<LoadedPlugin.Module>();
        for (LoadedPlugin plugin : plugins) {
            for (LoadedPlugin.Module module : plugin.modules) {
                if (module.type.equals(type)) {
                    result.add(module);
                }
            }
        }
        return result;
    }

    public LoadedPlugin plugin(String key) {
        for (LoadedPlugin plugin : plugins) {
            if (plugin.getKey().equals(key)) {
                return plugin;
            }
        }
        return null;
    }

    public void join() throws InterruptedException {
        web.join();
    }
}
