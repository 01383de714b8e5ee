// The Jira stand-in's REST layer for one <rest> module: matches @Path/@GET/@POST/@PUT/@DELETE of the
// plug-in's resource classes, makes the resource per request by constructor injection from the plug-in's
// context, binds @QueryParam, @Context and the body, and writes the result (JSON through Gson).
package standin;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Rest {
    private static final Logger log = LoggerFactory.getLogger(Rest.class);
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final LoadedPlugin plugin;
    private final List<Class<?>> resources = new ArrayList<Class<?>>();

    Rest(LoadedPlugin.Module module) {
        this.plugin = module.plugin;
        List<String> packages = module.children("package").stream().map(e -> e.getTextContent().trim()).collect(Collectors.toList());
        for (Class<?> c : plugin.classes()) {
            if (c.isAnnotationPresent(Path.class) && (packages.isEmpty() || packages.stream().anyMatch(p -> c.getName().startsWith(p + ".")))) {
                resources.add(c);
            }
        }
    }

    private static String normalise(String path) {
        String p = ("/" + path).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static String httpMethod(Method m) {
        return m.isAnnotationPresent(GET.class) ? "GET" : m.isAnnotationPresent(POST.class) ? "POST"
                : m.isAnnotationPresent(PUT.class) ? "PUT" : m.isAnnotationPresent(DELETE.class) ? "DELETE" : null;
    }

    void handle(String subPath, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = normalise(subPath);
        boolean pathFound = false;
        for (Class<?> resource : resources) {
            // Methods with @Path but no HTTP verb are skipped here, so sub-resource locators,
            // which JAX-RS follows, never run. HEAD and OPTIONS, which JAX-RS answers by itself,
            // get 405 or 404 here.
            for (Method method : resource.getMethods()) {
                String verb = httpMethod(method);
                if (verb == null) {
                    continue;
                }
                String full = normalise(resource.getAnnotation(Path.class).value() + "/"
                        + (method.isAnnotationPresent(Path.class) ? method.getAnnotation(Path.class).value() : ""));
                // Paths are compared as plain strings after normalising, so templates such as {id}
                // and @PathParam never match, unlike JAX-RS.
                if (!full.equals(path)) {
                    continue;
                }
                pathFound = true;
                if (verb.equals(req.getMethod())) {
                    invoke(resource, method, req, resp);
                    return;
                }
            }
        }
        resp.sendError(pathFound ? HttpServletResponse.SC_METHOD_NOT_ALLOWED : HttpServletResponse.SC_NOT_FOUND);
    }

    private void invoke(Class<?> resource, Method method, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        boolean anonymous = method.isAnnotationPresent(AnonymousAllowed.class) || resource.isAnnotationPresent(AnonymousAllowed.class);
        if (!anonymous && req.getRemoteUser() == null) {
            write(resp, 401, MediaType.APPLICATION_JSON, "{\"message\":\"Client must be authenticated to access this resource.\",\"status-code\":401}");
            return;
        }
        Object result;
        // Only the first @Produces type is used and the request's Accept header is ignored,
        // whereas JAX-RS negotiates among the declared types.
        String produces = produces(method, resource);
        try {
            Object instance = plugin.create(resource.getName());
            for (Class<?> c = resource; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Context.class)) {
                        field.setAccessible(true);
                        field.set(instance, contextValue(field.getType(), req, resp));
                    }
                }
            }
            Object[] args = new Object[method.getParameterCount()];
            Annotation[][] annotations = method.getParameterAnnotations();
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                args[i] = argument(types[i], method.getGenericParameterTypes()[i], annotations[i], req, resp);
            }
            result = method.invoke(instance, args);
        } catch (InvocationTargetException e) {
            log.error("REST " + req.getMethod() + " " + req.getRequestURI() + " failed", e.getCause());
            write(resp, 500, MediaType.TEXT_PLAIN, String.valueOf(e.getCause()));
            return;
        } catch (Exception e) {
            log.error("REST " + req.getMethod() + " " + req.getRequestURI() + " could not be called", e);
            write(resp, 400, MediaType.TEXT_PLAIN, String.valueOf(e));
            return;
        }
        int status = 200;
        Object entity = result;
        if (result instanceof Response) {
            Response response = (Response) result;
            status = response.getStatus();
            entity = response.getEntity();
            if (response.getMediaType() != null) {
                produces = response.getMediaType().toString();
            }
            for (String header : response.getStringHeaders().keySet()) {
                if (!header.equalsIgnoreCase("Content-Type")) {
                    resp.setHeader(header, response.getHeaderString(header));
                }
            }
        } else if (result == null) {
            status = 204;
        }
        write(resp, status, produces, entity == null ? "" : entity instanceof String ? (String) entity : toJson(entity));
    }

    static String toJson(Object entity) {
        if (entity instanceof com.atlassian.jira.util.json.JSONObject || entity instanceof com.atlassian.jira.util.json.JSONArray
                || entity instanceof com.google.gson.JsonElement) {
            return entity.toString();
        }
        return GSON.toJson(entity);
    }

    private static String produces(Method method, Class<?> resource) {
        Produces p = method.isAnnotationPresent(Produces.class) ? method.getAnnotation(Produces.class) : resource.getAnnotation(Produces.class);
        return p == null || p.value().length == 0 ? MediaType.APPLICATION_JSON : p.value()[0];
    }

    private static Object contextValue(Class<?> type, HttpServletRequest req, HttpServletResponse resp) {
        return type.isInstance(req) ? req : type.isInstance(resp) ? resp : null;
    }

    private Object argument(Class<?> type, java.lang.reflect.Type generic, Annotation[] annotations, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String value = null;
        boolean named = false;
        for (Annotation a : annotations) {
            if (a instanceof QueryParam) {
                value = req.getParameter(((QueryParam) a).value());
                named = true;
            } else if (a instanceof FormParam) {
                value = req.getParameter(((FormParam) a).value());
                named = true;
            } else if (a instanceof Context) {
                return contextValue(type, req, resp);
            }
        }
        if (!named) {
            String body = req.getReader().lines().collect(Collectors.joining("\n"));
            if (type == String.class) {
                return body;
            }
            return body.trim().isEmpty() ? null : GSON.fromJson(body, generic);
        }
        for (Annotation a : annotations) {
            if (a instanceof DefaultValue && value == null) {
                value = ((DefaultValue) a).value();
            }
        }
        return convert(type, value);
    }

    private static Object convert(Class<?> type, String value) {
        if (type == String.class) {
            return value;
        }
        if (value == null || value.isEmpty()) {
            return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == boolean.class ? Boolean.FALSE : null;
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value.trim());
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(value.trim());
        }
        return value;
    }

    private static void write(HttpServletResponse resp, int status, String contentType, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType(contentType.contains("charset") ? contentType : contentType + ";charset=utf-8");
        resp.getWriter().write(body);
    }
}
