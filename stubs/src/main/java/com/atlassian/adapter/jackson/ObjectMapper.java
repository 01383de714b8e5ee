// Jira stand-in: the JSON mapper adapter; the plug-ins only create it.
package com.atlassian.adapter.jackson;

public class ObjectMapper {
}
