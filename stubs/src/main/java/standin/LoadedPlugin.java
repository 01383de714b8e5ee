// A plug-in loaded by the Jira stand-in the way Jira does it: read from its atlassian-plugin.xml, with a
// Spring context of its own (parent: the host components and the services other plug-ins export),
// components found by scanning its classes, <ao> entities migrated and its modules listed for the host.
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.inject.Named;
import javax.xml.parsers.DocumentBuilderFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LoadedPlugin implements Plugin, PluginInformation {
    public final ClassLoader loader;
    private final Element descriptor;
    private final String key;
    private final String name;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final List<String> classNames = new ArrayList<String>();
    public final List<Module> modules = new ArrayList<Module>();
    public AnnotationConfigApplicationContext context;
    private PluginState state = PluginState.DISABLED;

    private LoadedPlugin(ClassLoader loader, Document document) throws Exception {
        this.loader = loader;
        this.descriptor = document.getDocumentElement();
        this.key = descriptor.getAttribute("key");
        this.name = descriptor.getAttribute("name");
        Element info = child(descriptor, "plugin-info");
        if (info != null) {
            for (Element param : children(info, "param")) {
                params.put(param.getAttribute("name"), param.getTextContent().trim());
            }
        }
        for (Element element : children(descriptor, null)) {
            if (!element.getTagName().equals("plugin-info")) {
                modules.add(new Module(this, element));
            }
        }
    }

    static LoadedPlugin read(File location, ClassLoader loader) throws Exception {
        List<String> classes = new ArrayList<String>();
        Document document;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        if (location.isDirectory()) {
            document = factory.newDocumentBuilder().parse(new File(location, "atlassian-plugin.xml"));
            Path base = location.toPath();
            try (Stream<Path> files = Files.walk(base)) {
                files.map(p -> base.relativize(p).toString().replace(File.separatorChar, '/'))
                        .filter(n -> n.endsWith(".class")).forEach(classes::add);
            }
        } else {
            try (ZipFile jar = new ZipFile(location)) {
                try (InputStream in = jar.getInputStream(jar.getEntry("atlassian-plugin.xml"))) {
                    document = factory.newDocumentBuilder().parse(in);
                }
                for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String entry = e.nextElement().getName();
                    if (entry.endsWith(".class")) {
                        classes.add(entry);
                    }
                }
            }
        }
        LoadedPlugin plugin = new LoadedPlugin(loader, document);
        for (String c : classes) {
            plugin.classNames.add(c.substring(0, c.length() - 6).replace('/', '.'));
        }
        return plugin;
    }

    /** The plug-in's own classes that load. */
    public List<Class<?>> classes() {
        List<Class<?>> result = new ArrayList<Class<?>>();
        for (String className : classNames) {
            try {
                result.add(Class.forName(className, false, loader));
            } catch (Throwable e) {
                // a class that does not load is no component
            }
        }
        return result;
    }

    void start(Host host) throws Exception {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            context = new AnnotationConfigApplicationContext();
            // Through this parent the plug-in sees every host component and every service another
            // plug-in has exported, unlike Jira, where a plug-in reaches only the components it
            // imports.
            context.setParent(host.root);
            context.setClassLoader(loader);
            Ao ao = new Ao(host.db.entityManager(key));
            for (Module module : modules) {
                if (module.type.equals("ao")) {
                    List<Class<?>> entities = new ArrayList<Class<?>>();
                    for (Element entity : children(module.element, "entity")) {
                        entities.add(Class.forName(entity.getTextContent().trim(), true, loader));
                    }
                    ao.migrate(entities.toArray(new Class<?>[0]));
                } else if (module.type.equals("resource") && module.attr("type").equals("i18n")) {
                    host.i18n.addBundle(loader, module.attr("location"));
                }
            }
            context.getBeanFactory().registerSingleton("activeObjects", ao);
            context.getBeanFactory().registerSingleton("templateRenderer", new Velocity(this, host));
            context.getBeanFactory().addBeanPostProcessor(new ImportedFields());
            for (Class<?> c : classes()) {
                // Components are found by loading and checking each class when the plug-in starts,
                // not from the index the Atlassian Spring scanner builds when the plug-in is
                // compiled.
                if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers()) && !c.isMemberClass() && isComponent(c)) {
                    context.register(c);
                }
            }
            context.refresh();
            for (String beanName : context.getBeanDefinitionNames()) {
                Class<?> type = context.getType(beanName);
                // An exported bean goes into the host context under its bean name, and is skipped
                // if that name is already taken, unlike Jira, which publishes it as an OSGi
                // service.
                if (type != null && type.isAnnotationPresent(ExportAsService.class) && !host.root.containsBean(beanName)) {
                    host.root.getBeanFactory().registerSingleton(beanName, context.getBean(beanName));
                }
            }
            state = PluginState.ENABLED;
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static boolean isComponent(Class<?> c) {
        return c.isAnnotationPresent(Named.class) || c.isAnnotationPresent(JiraComponent.class)
                || AnnotatedElementUtils.hasAnnotation(c, Component.class);
    }

    /** A module class made the way the plug-in system does: the plug-in's component, or a new one by constructor injection. */
    public Object create(String className) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class<?> type = Class.forName(className, true, loader);
            String[] names = context.getBeanNamesForType(type);
            if (names.length > 0 && context.getBeanFactory().containsBeanDefinition(names[0])) {
                return context.getBean(names[0]);
            }
            return context.getAutowireCapableBeanFactory().createBean(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** Fields marked @ComponentImport / @JiraImport that the constructor left empty get the component of their type. */
    private class ImportedFields implements BeanPostProcessor {
        @Override
        public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
            for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if ((field.isAnnotationPresent(ComponentImport.class) || field.isAnnotationPresent(JiraImport.class))
                            && !Modifier.isStatic(field.getModifiers())) {
                        try {
                            field.setAccessible(true);
                            if (field.get(bean) == null) {
                                field.set(bean, context.getBean(field.getType()));
                            }
                        } catch (Exception e) {
                            // left empty, as Jira leaves an import it cannot resolve
                        }
                    }
                }
            }
            return bean;
        }
    }

    static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return this;
    }

    @Override
    public PluginState getPluginState() {
        return state;
    }

    @Override
    public Map<String, String> getParameters() {
        return params;
    }

    /** One module element of the descriptor; its class is made on first use. */
    public static class Module {
        public final LoadedPlugin plugin;
        public final Element element;
        public final String type;
        public final String key;
        private final Map<String, Object> instances = new LinkedHashMap<String, Object>();

        Module(LoadedPlugin plugin, Element element) {
            this.plugin = plugin;
            this.element = element;
            this.type = element.getTagName();
            this.key = element.getAttribute("key");
        }

        public String completeKey() {
            return plugin.getKey() + ":" + key;
        }

        public String attr(String name) {
            return element.getAttribute(name);
        }

        /** Text of the first child element with that tag, or null. */
        public String text(String tag) {
            Element e = child(element, tag);
            return e == null ? null : e.getTextContent().trim();
        }

        public List<Element> children(String tag) {
            return LoadedPlugin.children(element, tag);
        }

        /** The location of the module's resource of that name (e.g. a velocity "view"), or null. */
        public String resource(String name) {
            for (Element e : children("resource")) {
                if (e.getAttribute("name").equals(name)) {
                    return e.getAttribute("location");
                }
            }
            return null;
        }

        /** The instance of the class named by that attribute (e.g. "class"), made once. */
        public synchronized Object instance(String attribute) {
            Object instance = instances.get(attribute);
            if (instance == null) {
                instance = plugin.create(attr(attribute));
                instances.put(attribute, instance);
            }
            return instance;
        }
    }
}
