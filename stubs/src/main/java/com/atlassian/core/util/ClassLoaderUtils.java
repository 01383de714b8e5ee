// Jira stand-in: class loader helper (a small real one: the thread's class loader, then the caller's).
package com.atlassian.core.util;

import java.io.InputStream;

public final class ClassLoaderUtils {
    private ClassLoaderUtils() {
    }

    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        InputStream in = context == null ? null : context.getResourceAsStream(resourceName);
        return in != null ? in : callingClass.getClassLoader().getResourceAsStream(resourceName);
    }
}
