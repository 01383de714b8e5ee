// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AnonymousAllowed {
}
