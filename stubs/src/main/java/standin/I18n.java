// The Jira stand-in's i18n: one I18nResolver / I18nHelper over the bundles of all plug-ins and the
// Jira keys the code uses; no translations, a missing key comes back as itself.
package standin;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class I18n implements I18nResolver, I18nHelper {
    private final Map<String, String> texts = new ConcurrentHashMap<String, String>();

    I18n() {
        addBundle(I18n.class.getClassLoader(), "standin/jira");
    }

    /** Adds a properties bundle given as Jira names it (base name, no ".properties"). */
    void addBundle(ClassLoader loader, String location) {
        String path = location.replace('.', '/') + ".properties";
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            in = loader.getResourceAsStream(location);
        }
        if (in == null) {
            throw new IllegalStateException("i18n bundle not found: " + location);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            for (String key : properties.stringPropertyNames()) {
                texts.put(key, properties.getProperty(key));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String format(String key, Object... args) {
        String pattern = texts.get(key);
        if (pattern == null) {
            return key;
        }
        // Every user gets English formatting rules here, where Jira formats with the user's
        // locale.
        return new MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    public String getText(String key) {
        return format(key);
    }

    public String getText(String key, Serializable... arguments) {
        return format(key, (Object[]) arguments);
    }

    /**
     * The locale is ignored, so every locale gets the same single text, whereas SAL resolves the
     * key in the given locale.
     */
    public String getText(Locale locale, String key, Serializable... arguments) {
        return format(key, (Object[]) arguments);
    }

    public String getText(String key, String value1) {
        return format(key, value1);
    }

    public String getText(String key, String value1, String value2) {
        return format(key, value1, value2);
    }

    public String getText(String key, Object parameters) {
        if (parameters instanceof Object[]) {
            return format(key, (Object[]) parameters);
        }
        if (parameters instanceof Collection) {
            return format(key, ((Collection<?>) parameters).toArray());
        }
        return format(key, parameters);
    }
}
