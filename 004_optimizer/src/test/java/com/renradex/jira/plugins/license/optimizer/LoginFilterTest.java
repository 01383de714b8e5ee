/*
 * Drives the log-in filter directly. The requests and responses are dynamic proxies that answer
 * from maps of method names, and the rest of the chain is a lambda. The filter gets the plug-in's
 * own components from its application context on a fresh host per test. One test checks that an
 * authentication POST body still reaches the chain; the other that an exception from the chain
 * leaves doFilter after a single pass.
 */
package com.renradex.jira.plugins.license.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import standin.Host;
import standin.TestHost;

/** The log-in filter's rule for the authentication REST call, with the components the stand-in gives the filter. */
public class LoginFilterTest {
    static final String BODY = "{\"username\":\"jdoe\"}";

    /**
     * Answers are keyed by method name only, so overloads such as getSession() and
     * getSession(boolean) share one answer. Any method missing from the map returns null, which
     * throws NullPointerException for a method with a primitive return type.
     */
    static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(LoginFilterTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName())));
    }

    /**
     * Passes the six components in constructor order, each taken from the plug-in's context.
     */
    static LoginFilter filter(Host host) {
        ApplicationContext context = host.plugin(UmPluginConstants.PLUGIN_KEY).context;
        return new LoginFilter(context.getBean(TransactionTemplate.class), context.getBean(UserManager.class),
                context.getBean(TemplateRenderer.class), context.getBean(CrowdService.class), context.getBean(UserService.class),
                context.getBean(LicenseOptimizerService.class));
    }

    @Test
    public void anAuthenticationPostPassesTheFilterAndTheChainReadsTheSameBody() throws Exception {
        Host host = TestHost.start("../003_license/target/classes", "target/classes");
        LoginFilter filter = filter(host);
        // The body can be read only once, as in a servlet container.
        final ByteArrayInputStream body = new ByteArrayInputStream(BODY.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> answers = new HashMap<String, Object>();
        // The URL ends in the authentication REST path that the filter's rule applies to.
        answers.put("getRequestURL", new StringBuffer(host.baseUrl + "/rest/tsv/1.0/authenticate"));
        answers.put("getMethod", "POST");
        // The session is an empty proxy, so any attribute read gives null.
        answers.put("getSession", proxy(HttpSession.class, Collections.<String, Object>emptyMap()));
        // This is the only body source; getReader is not in the map. If the chain got the
        // unwrapped request, getReader would return null and lines() would throw. Reading the full
        // body there therefore shows that the filter passes on a request able to read it again.
        answers.put("getInputStream", new ServletInputStream() {
            public int read() { return body.read(); }
            public boolean isFinished() { return body.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener readListener) { }
        });
        List<String> passed = new ArrayList<String>();
        filter.doFilter(proxy(HttpServletRequest.class, answers), proxy(HttpServletResponse.class, Collections.<String, Object>emptyMap()),
                (request, response) -> passed.add(((HttpServletRequest) request).getReader().lines().collect(Collectors.joining())));
        // Exactly one pass, carrying the whole body.
        assertEquals(Arrays.asList(BODY), passed);
    }

    @Test
    public void aFailureDownTheChainReachesTheContainerAfterOnePass() throws Exception {
        Host host = TestHost.start("../003_license/target/classes", "target/classes");
        LoginFilter filter = filter(host);
        // a style sheet, a page of a user who is no administrator, a page of an administrator
        String[][] requests = {{"/s/style.css", null}, {"/secure/Dashboard.jspa", "jdoe"}, {"/secure/Dashboard.jspa", "admin"}};
        for (String[] request : requests) {
            Map<String, Object> answers = new HashMap<String, Object>();
            answers.put("getRequestURL", new StringBuffer(host.baseUrl + request[0]));
            answers.put("getMethod", "GET");
            // Every getParameter call, whatever the name, returns the user from the table, or null
            // for the style sheet.
            answers.put("getParameter", request[1]);
            answers.put("getSession", proxy(HttpSession.class, Collections.<String, Object>emptyMap()));
            List<String> passed = new ArrayList<String>();
            try {
                filter.doFilter(proxy(HttpServletRequest.class, answers), proxy(HttpServletResponse.class, Collections.<String, Object>emptyMap()),
                        (req, response) -> {
                            passed.add(request[0]);
                            // The chain records its pass and then fails.
                            throw new ServletException("the page failed");
                        });
                // Reached only if doFilter returned normally instead of passing the exception on.
                fail(request[0] + " " + request[1] + ": the failure was swallowed");
            } catch (ServletException e) {
                assertEquals("the page failed", e.getMessage());
            }
            // One pass only, with the user as the message: the filter must not call the chain a
            // second time after the failure.
            assertEquals(request[1], 1, passed.size());
        }
    }
}
