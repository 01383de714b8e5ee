package com.renradex.jira.plugins.license.optimizer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class CachedBodyHttpServletRequestTest {

    private static final String BODY = "{\"username\":\"김철수\"}";

    @Test
    public void bodyCanBeReadAgainThroughReaderAndStream() throws Exception {
        // The original stream can be read only once, as in a servlet container.
        final ByteArrayInputStream original = new ByteArrayInputStream(BODY.getBytes(StandardCharsets.UTF_8));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getInputStream") ? new ServletInputStream() {
                            public int read() { return original.read(); }
                            public boolean isFinished() { return original.available() == 0; }
                            public boolean isReady() { return true; }
                            public void setReadListener(ReadListener readListener) { }
                        } : null);

        CachedBodyHttpServletRequest cached = new CachedBodyHttpServletRequest(request);

        assertEquals(BODY, cached.getReader().lines().collect(Collectors.joining()));
        assertEquals(BODY, cached.getReader().lines().collect(Collectors.joining()));
        assertEquals(BODY, new String(readAll(cached.getInputStream()), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
