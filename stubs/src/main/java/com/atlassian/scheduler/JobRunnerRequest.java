// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;

public interface JobRunnerRequest {
    JobId getJobId();
}
