/*
 * Runs filter-subscription deliveries as scheduled jobs, one job per id, all bound to one runner
 * key. Which jobs exist is decided by the subscription service: afterPropertiesSet asks it to
 * register them. registerJob (re)schedules a single id with a cron expression. When a job fires,
 * runJob checks the license, has the subscription service send the message for that id and turns
 * the returned status into a scheduler response, recording errors through the notification
 * service. The special id "0" instead triggers re-registration of all subscription jobs.
 * unregisterJobRunner clears every job under the key before releasing the key.
 */
package com.renradex.jira.plugins.im.job;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.api.IMFilterSubscriptionService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.servlet.ConfigServlet;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class IMNotificationSubscriptionJobRunner implements JobRunner, InitializingBean, DisposableBean {

  private static final Logger log = LoggerFactory.getLogger(IMNotificationSubscriptionJobRunner.class);
  public static final JobRunnerKey JOB_RUNNER_KEY =
      JobRunnerKey.of(IMNotificationSubscriptionJobRunner.class.getName());

  @ComponentImport
  SchedulerService schedulerService;

  @ComponentImport
  RenradexLicenseService renradexLicenseService;

  IMFilterSubscriptionService imFilterSubscriptionService;
  IMNotificationService imNotificationService;

  @Inject
  public IMNotificationSubscriptionJobRunner(IMFilterSubscriptionService imFilterSubscriptionService,
      SchedulerService schedulerService,
      IMNotificationService imNotificationService,
      RenradexLicenseService renradexLicenseService) {
    this.imFilterSubscriptionService = imFilterSubscriptionService;
    this.schedulerService = schedulerService;
    this.imNotificationService = imNotificationService;
    this.renradexLicenseService = renradexLicenseService;
  }

  @Override
	public JobRunnerResponse runJob(JobRunnerRequest request) {
		log.debug("RUN SCHEDULE JOB WITH ID {}", request.getJobId().toString());
		// The id string both selects the "0" re-registration branch and identifies which
		// subscription sendMessage delivers.
		String jobId = request.getJobId().toString();
		Map<String, String> licenseError = renradexLicenseService
				.licenseError(ConfigServlet.PLUGIN_KEY);
		if (licenseError != null) {
			String message = "Invalid license of IM notification plugin.";
			log.debug(message);
			return JobRunnerResponse.failed(message);
		}

		// job id "0" re-registers all subscription jobs
		if (jobId.equals("0")) {
			imFilterSubscriptionService.registerSubscriptionJobs();
			return JobRunnerResponse.success("success");
		}
		try {
			// The result carries an integer "status" and a string "message": 200 returns the
			// message as success text, 299 records it under the "subscription" category, and any
			// other status records it with an empty category; all three return success, so the job
			// keeps its schedule.
			JsonObject result = imFilterSubscriptionService.sendMessage(jobId);
			// A null result or one without "status" or "message" throws here and lands in the
			// catch below, which removes this job's schedule.
			if (result.get("status").getAsInt() == 200) {
				String message = result.get("message").getAsString();
				return JobRunnerResponse.success(message);
			}
			if (result.get("status").getAsInt() == 299) {
				String errMsg = result.get("message").getAsString();
				imNotificationService.saveErrorLogs("subscription", errMsg);
				return JobRunnerResponse.success(errMsg);
			}
			String errmsg = result.get("message").getAsString();
			log.debug("FAILED TO RUN JOB WITH ID {}", jobId.toString());
			log.debug(errmsg);
			imNotificationService.saveErrorLogs("", errmsg);
			return JobRunnerResponse.success(errmsg);
		} catch (Exception e) {
			log.debug("RUN JOB EXCEPTION WITH ID {}", jobId.toString());
			log.error(e.getMessage());
			imNotificationService.saveErrorLogs("", e.getMessage());
			// Any exception unschedules this id, so the subscription stays silent until
			// registerJob is called for it again.
			schedulerService.unscheduleJob(JobId.of(jobId));
			return JobRunnerResponse.failed(e.getMessage());
		}


	}

  @Override
  public void destroy() throws Exception {
    unregisterJobRunner();
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // Which subscription jobs get scheduled, and with what cron, is decided by the subscription
    // service rather than here.
    imFilterSubscriptionService.registerJobs();
  }

  public void registerJob(String id, String cron) throws SchedulerServiceException {
        log.debug("REGISTER JOB WITH ID {}", id);
        JobId jobId = JobId.of(id);
        // Registering again puts this instance under the key, so the key is bound even after
        // unregisterJobRunner has run.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
        // Unscheduling first lets the null check below pass for an existing id, so a changed cron,
        // e.g. "0 0 9 * * ?" to "0 0 18 * * ?", replaces the old schedule.
        schedulerService.unscheduleJob(jobId);
        if (schedulerService.getJobDetails(jobId) == null) {
            // No time zone is passed, so the cron expression is read in the scheduler's default
            // time zone.
            schedulerService.scheduleJob(jobId, JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                .withSchedule(Schedule.forCronExpression(cron))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER));
        }
  }

  /**
   * Unschedules every job bound to this runner key, then unregisters the runner (the plug-in's
   * destroy reaches it through the subscription service; registerJob registers it again).
   */
  public void unregisterJobRunner() {
    log.debug("UNREGISTER JOB RUNNER");
    // Every job is unscheduled before the key is released so none is left pointing at a key with
    // no runner.
    List<JobDetails> jobDetails=schedulerService.getJobsByJobRunnerKey(JOB_RUNNER_KEY);
    for(JobDetails job:jobDetails) {
      JobId jobId= job.getJobId();
      schedulerService.unscheduleJob(jobId);
    }
    schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
  }

}
