// Jira stand-in: one entry of a scheme (a small real one): its type (e.g. "Current_Assignee") and its parameter.
package com.atlassian.jira.scheme;

public class SchemeEntity {
    private final String type;
    private final String parameter;

    public SchemeEntity(String type, String parameter) {
        this.type = type;
        this.parameter = parameter;
    }

    public String getType() {
        return type;
    }

    public String getParameter() {
        return parameter;
    }
}
