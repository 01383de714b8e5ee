// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
