// The Jira stand-in's web server: Jetty on 127.0.0.1 under /jira. Every request passes the plug-ins'
// servlet filters and the log-in (session, HTTP Basic or os_username/os_password), then goes to a plug-in
// servlet (/plugins/servlet/...), a REST resource (/rest/<path>/<version>/...) or a host page.
package standin;

import com.atlassian.jira.event.user.BeforeUserAuthenticate;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

public class Web {
    public static final String CONTEXT = "/jira";
    private final Host host;
    private final Map<String, Page> pages = new LinkedHashMap<String, Page>();
    private final Map<String, String> links = new LinkedHashMap<String, String>();
    private final Map<LoadedPlugin.Module, Rest> rests = new LinkedHashMap<LoadedPlugin.Module, Rest>();
    private final List<LoadedPlugin.Module> initialised = new ArrayList<LoadedPlugin.Module>();
    private Server server;
    private ServletContext servletContext;

    /** A host page; path is the part after the context path. */
    public interface Page {
        void serve(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception;
    }

    Web(Host host) {
        this.host = host;
        page("/login.jsp", this::login);
        page("/logout", (path, req, resp) -> {
            HttpSession session = req.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            resp.sendRedirect(CONTEXT + "/login.jsp");
        });
        page("/secure/Dashboard.jspa", this::dashboard);
    }

    /** Serves a host page at that path, or under it when the path ends with "/". */
    public void page(String path, Page page) {
        pages.put(path, page);
    }

    /** A link to a host page on the dashboard. */
    public void link(String path, String title) {
        links.put(path, title);
    }

    String start(int port) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(CONTEXT);
        context.addServlet(new ServletHolder(new Dispatcher()), "/*");
        server.setHandler(context);
        server.start();
        servletContext = context.getServletContext();
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + CONTEXT;
    }

    void join() throws InterruptedException {
        server.join();
    }

    private class Dispatcher extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            if (req.getCharacterEncoding() == null) {
                req.setCharacterEncoding("UTF-8");
            }
            String path = req.getRequestURI().substring(req.getContextPath().length());
            if (!host.ready && !path.startsWith("/standin/")) {
                resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The Jira stand-in is starting");
                return;
            }
            List<Filter> filters = new ArrayList<Filter>();
            filters.addAll(pluginFilters(path, true));
            filters.add(new LoginStep());
            filters.addAll(pluginFilters(path, false));
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(host.pluginLoader);
            try {
                new Chain(filters).doFilter(req, resp);
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        }
    }

    private class Chain implements FilterChain {
        private final List<Filter> filters;
        private int next;

        Chain(List<Filter> filters) {
            this.filters = filters;
        }

        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            if (next < filters.size()) {
                filters.get(next++).doFilter(request, response, this);
                return;
            }
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            try {
                route(req.getRequestURI().substring(req.getContextPath().length()), req, resp);
            } catch (IOException | ServletException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    private List<Filter> pluginFilters(String path, boolean beforeLogin) {
        List<Filter> result = new ArrayList<Filter>();
        for (LoadedPlugin.Module module : host.modules("servlet-filter")) {
            // Only before-login is told apart here: after-encoding, before-decoration and
            // before-dispatch filters all run after the log-in step, in module order, without the
            // weight attribute that orders them in Jira.
            if ("before-login".equals(module.attr("location")) == beforeLogin && matches(module, path)) {
                Filter filter = (Filter) module.instance("class");
                synchronized (initialised) {
                    if (!initialised.contains(module)) {
                        try {
                            filter.init(new Config(module));
                        } catch (ServletException e) {
                            throw new IllegalStateException(e);
                        }
                        initialised.add(module);
                    }
                }
                result.add(filter);
            }
        }
        return result;
    }

    private static boolean matches(LoadedPlugin.Module module, String path) {
        for (Element pattern : module.children("url-pattern")) {
            String p = pattern.getTextContent().trim();
            if (p.endsWith("/*") ? path.startsWith(p.substring(0, p.length() - 2)) : path.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /** Servlet and filter configuration of a module: its key and <init-param>s. */
    private class Config implements ServletConfig, FilterConfig {
        private final Map<String, String> params = new LinkedHashMap<String, String>();
        private final LoadedPlugin.Module module;

        Config(LoadedPlugin.Module module) {
            this.module = module;
            for (Element p : module.children("init-param")) {
                params.put(LoadedPlugin.child(p, "param-name").getTextContent().trim(), LoadedPlugin.child(p, "param-value").getTextContent().trim());
            }
        }

        public String getServletName() {
            return module.key;
        }

        public String getFilterName() {
            return module.key;
        }

        public ServletContext getServletContext() {
            return servletContext;
        }

        public String getInitParameter(String name) {
            return params.get(name);
        }

        public Enumeration<String> getInitParameterNames() {
            return Collections.enumeration(params.keySet());
        }
    }

    /** The log-in step: finds the request's user and makes it the request's remote user and logged-in user. */
    private class LoginStep implements Filter {
        public void init(FilterConfig filterConfig) {
        }

        public void destroy() {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            UserImpl user = null;
            HttpSession session = req.getSession(false);
            if (session != null && session.getAttribute(Auth.SESSION_USER) instanceof UserImpl) {
                user = (UserImpl) session.getAttribute(Auth.SESSION_USER);
            }
            String header = req.getHeader("Authorization");
            if (header != null && header.startsWith("Basic ")) {
                String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                host.events.publish(new BeforeUserAuthenticate(pair[0]));
                user = host.auth.authenticate(pair[0], pair.length > 1 ? pair[1] : "");
                if (user == null) {
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad user name or password");
                    return;
                }
                host.auth.recordLogin(user);
            } else if (req.getParameter("os_username") != null && req.getParameter("os_password") != null) {
                host.events.publish(new BeforeUserAuthenticate(req.getParameter("os_username")));
                UserImpl loggedIn = host.auth.authenticate(req.getParameter("os_username"), req.getParameter("os_password"));
                if (loggedIn != null) {
                    user = loggedIn;
                    req.getSession(true).setAttribute(Auth.SESSION_USER, user);
                    host.auth.recordLogin(user);
                } else {
                    req.setAttribute("standin.loginFailed", Boolean.TRUE);
                }
            }
            if (user != null && !user.isActive()) {
                user = null;
            }
            final UserImpl remote = user;
            host.auth.setLoggedInUser(remote);
            try {
                chain.doFilter(new HttpServletRequestWrapper(req) {
                    @Override
                    public String getRemoteUser() {
                        return remote == null ? null : remote.getName();
                    }

                    @Override
                    public Principal getUserPrincipal() {
                        return remote;
                    }
                }, resp);
            } finally {
                host.auth.clearLoggedInUser();
            }
        }
    }

    private void route(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (path.startsWith("/plugins/servlet/")) {
            String sub = path.substring("/plugins/servlet".length());
            for (LoadedPlugin.Module module : host.modules("servlet")) {
                if (matches(module, sub)) {
                    servlet(module).service(new ServletPath(req, sub), resp);
                    return;
                }
            }
        } else if (path.startsWith("/rest/")) {
            for (LoadedPlugin.Module module : host.modules("rest")) {
                String base = "/rest/" + module.attr("path").replaceAll("^/", "") + "/";
                // Each module answers "latest" for itself, so with two versions of one path the
                // first module found gets it, unlike Atlassian REST, where latest means the
                // highest version.
                for (String version : new String[] {module.attr("version"), "latest"}) {
                    if (path.startsWith(base + version + "/") || path.equals(base + version)) {
                        rest(module).handle(path.substring((base + version).length()), req, resp);
                        return;
                    }
                }
            }
        } else if (path.isEmpty() || path.equals("/")) {
            resp.sendRedirect(CONTEXT + "/secure/Dashboard.jspa");
            return;
        } else {
            for (Map.Entry<String, Page> page : pages.entrySet()) {
                String p = page.getKey();
                if (p.endsWith("/") ? path.startsWith(p) : path.equals(p)) {
                    page.getValue().serve(path, req, resp);
                    return;
                }
            }
        }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    private HttpServlet servlet(LoadedPlugin.Module module) throws ServletException {
        HttpServlet servlet = (HttpServlet) module.instance("class");
        synchronized (initialised) {
            if (!initialised.contains(module)) {
                servlet.init(new Config(module));
                initialised.add(module);
            }
        }
        return servlet;
    }

    private synchronized Rest rest(LoadedPlugin.Module module) {
        Rest rest = rests.get(module);
        if (rest == null) {
            rest = new Rest(module);
            rests.put(module, rest);
        }
        return rest;
    }

    /** Jira serves plug-in servlets with the servlet path /plugins/servlet and the rest as path info. */
    private static class ServletPath extends HttpServletRequestWrapper {
        private final String pathInfo;

        ServletPath(HttpServletRequest request, String pathInfo) {
            super(request);
            this.pathInfo = pathInfo;
        }

        @Override
        public String getServletPath() {
            return "/plugins/servlet";
        }

        @Override
        public String getPathInfo() {
            return pathInfo;
        }
    }

    // --- host pages

    private void login(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String destination = req.getParameter("os_destination");
        if (req.getRemoteUser() != null && "POST".equals(req.getMethod())) {
            resp.sendRedirect(CONTEXT + (destination == null || destination.isEmpty() ? "/secure/Dashboard.jspa" : destination));
            return;
        }
        StringBuilder body = new StringBuilder();
        if (req.getAttribute("standin.loginFailed") != null) {
            body.append("<p class=\"error\">Sorry, your username and password are incorrect - please try again.</p>");
        }
        body.append("<form method=\"post\" action=\"").append(CONTEXT).append("/login.jsp\">")
                .append("<p><label>Username <input name=\"os_username\"></label></p>")
                .append("<p><label>Password <input type=\"password\" name=\"os_password\"></label></p>")
                .append("<input type=\"hidden\" name=\"os_destination\" value=\"").append(esc(destination == null ? "" : destination)).append("\">")
                .append("<p><button type=\"submit\">Log In</button></p></form>");
        html(req, resp, "Log in", body.toString());
    }

    private void dashboard(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (req.getRemoteUser() == null) {
            resp.sendRedirect(CONTEXT + "/login.jsp?os_destination=%2Fsecure%2FDashboard.jspa");
            return;
        }
        StringBuilder body = new StringBuilder("<h2>Jira pages</h2><ul>");
        for (Map.Entry<String, String> link : links.entrySet()) {
            body.append("<li><a href=\"").append(CONTEXT).append(esc(link.getKey())).append("\">").append(esc(link.getValue())).append("</a></li>");
        }
        body.append("</ul><h2>Plug-in pages</h2><ul>");
        for (LoadedPlugin.Module module : host.modules("servlet")) {
            String pattern = module.text("url-pattern");
            if (pattern != null && !pattern.contains("*")) {
                body.append("<li><a href=\"").append(CONTEXT).append("/plugins/servlet").append(esc(pattern)).append("\">")
                        .append(esc(module.plugin.getName())).append(": ").append(esc(module.attr("name").isEmpty() ? module.key : module.attr("name")))
                        .append("</a></li>");
            }
        }
        body.append("</ul>");
        html(req, resp, "Dashboard", body.toString());
    }

    /** Writes a plain host page with the user bar. */
    public static void html(HttpServletRequest req, HttpServletResponse resp, String title, String body) throws IOException {
        resp.setContentType("text/html;charset=utf-8");
        String user = req.getRemoteUser();
        resp.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + " - Jira stand-in</title></head><body>"
                + "<div class=\"header\"><a href=\"" + CONTEXT + "/secure/Dashboard.jspa\">Jira stand-in</a> | "
                + (user == null ? "<a href=\"" + CONTEXT + "/login.jsp\">Log in</a>" : esc(user) + " | <a href=\"" + CONTEXT + "/logout\">Log out</a>")
                + "</div><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    public static String esc(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
