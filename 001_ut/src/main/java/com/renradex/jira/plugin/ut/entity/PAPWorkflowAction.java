package com.renradex.jira.plugin.ut.entity;

import java.util.Map;

/**
 * One transition with the arguments of its plugin condition, validator and post function. Each
 * map stays null until set. Gson writes it as JSON, so the field names are the JSON keys.
 */
public class PAPWorkflowAction {

    private int id;
    private String name;
    private Map<String, String> conditions;
    private Map<String, String> validators;
    private Map<String, String> postfunctions;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getConditions() {
        return conditions;
    }

    public void setConditions(Map<String, String> conditions) {
        this.conditions = conditions;
    }

    public Map<String, String> getValidators() {
        return validators;
    }

    public void setValidators(Map<String, String> validators) {
        this.validators = validators;
    }

    public Map<String, String> getPostfunctions() {
        return postfunctions;
    }

    public void setPostfunctions(Map<String, String> postfunctions) {
        this.postfunctions = postfunctions;
    }
}
