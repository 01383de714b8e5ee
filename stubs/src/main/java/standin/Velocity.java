// The Jira stand-in's TemplateRenderer: Velocity 1.7 (as Jira's), templates read from the plug-in's class loader.
package standin;

import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class Velocity implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();
    private final Host host;

    Velocity(final LoadedPlugin plugin, Host host) {
        this(plugin.loader, host);
    }

    public Velocity(final ClassLoader loader, Host host) {
        this.host = host;
        engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        engine.setProperty("resource.loader", "plugin");
        engine.setProperty("plugin.resource.loader.instance", new ResourceLoader() {
            public void init(ExtendedProperties configuration) {
            }

            public InputStream getResourceStream(String source) {
                InputStream in = loader.getResourceAsStream(source.startsWith("/") ? source.substring(1) : source);
                if (in == null) {
                    throw new ResourceNotFoundException("No template " + source);
                }
                return in;
            }

            public boolean isSourceModified(Resource resource) {
                return false;
            }

            public long getLastModified(Resource resource) {
                return 0;
            }
        });
        engine.setProperty("input.encoding", "UTF-8");
        engine.setProperty("output.encoding", "UTF-8");
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        VelocityContext velocityContext = new VelocityContext();
        // Only i18n and baseurl are added to the caller's context here; the real renderer also
        // supplies the items that plug-ins declare as template context item modules.
        velocityContext.put("i18n", host.i18n);
        velocityContext.put("baseurl", host.baseUrl);
        for (Map.Entry<String, Object> e : context.entrySet()) {
            velocityContext.put(e.getKey(), e.getValue());
        }
        try {
            engine.mergeTemplate(templateName, "UTF-8", velocityContext, writer);
        } catch (RuntimeException e) {
            throw new RenderingException(e);
        }
        writer.flush();
    }

    public String render(String templateName, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        try {
            render(templateName, context, out);
        } catch (IOException e) {
            throw new RenderingException(e);
        }
        return out.toString();
    }
}
