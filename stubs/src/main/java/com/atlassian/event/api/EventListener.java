// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.event.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventListener {
}
