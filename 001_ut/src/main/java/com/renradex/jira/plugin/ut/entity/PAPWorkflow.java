package com.renradex.jira.plugin.ut.entity;

import com.atlassian.jira.project.Project;

import java.util.List;

/**
 * Plugin view of one workflow. Gson writes it as JSON, so the field names are the JSON keys.
 */
public class PAPWorkflow {

    private String name;
    private List<Project> projects;
    private List<PAPWorkflowStep> steps;

    public void setName(String name) {
        this.name = name;
    }

    public void setProjects(List<Project> projects) {
        this.projects = projects;
    }

    public List<PAPWorkflowStep> getSteps() {
        return steps;
    }

    public void setSteps(List<PAPWorkflowStep> steps) {
        this.steps = steps;
    }
}
