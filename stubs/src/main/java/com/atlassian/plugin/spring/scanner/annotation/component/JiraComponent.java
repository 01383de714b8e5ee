// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JiraComponent {
}
