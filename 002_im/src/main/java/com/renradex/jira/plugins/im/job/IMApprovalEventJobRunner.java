/*
 * Runs approval-event processing every minute as a single cluster-wide scheduled job. Each run is
 * gated by the plug-in license and executes as a configured trigger user. Spring calls
 * afterPropertiesSet after construction, which binds this object to JOB_RUNNER_KEY and schedules
 * JOB_ID; destroy undoes both in the reverse order. Each firing of runJob checks the license and
 * installs the trigger user as the logged-in Jira user. It then delegates to the approval service
 * and clears that user whatever the outcome.
 */
package com.renradex.jira.plugins.im.job;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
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
import com.renradex.jira.plugins.im.api.ApprovalService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.servlet.ConfigServlet;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.Map;
import java.util.TimeZone;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Runs approval-event processing on a cron schedule, once per cluster. At startup it registers
 * itself as the runner and schedules one job; on shutdown it unschedules that job and unregisters
 * itself.
 */
@Named
public class IMApprovalEventJobRunner implements JobRunner, InitializingBean, DisposableBean {

  private static final Logger log = LoggerFactory.getLogger(IMApprovalEventJobRunner.class);
  /**
   * The runner key and the job id are built from the same class name but live in separate
   * scheduler namespaces; destroy can only find what afterPropertiesSet created because both use
   * these constants.
   */
  public static final JobRunnerKey JOB_RUNNER_KEY =
      JobRunnerKey.of(IMApprovalEventJobRunner.class.getName());

  private static final JobId JOB_ID = JobId.of(IMApprovalEventJobRunner.class.getName());

  @ComponentImport
  SchedulerService schedulerService;

  @ComponentImport
  RenradexLicenseService renradexLicenseService;

  @ComponentImport private final TimeZoneManager timeZoneManager;

  ApprovalService approvalService;

  IMNotificationService imNotificationService;

  /**
   * All collaborators arrive through the constructor, so schedulerService and timeZoneManager are
   * already set when Spring later calls afterPropertiesSet.
   */
  public IMApprovalEventJobRunner(SchedulerService schedulerService, RenradexLicenseService renradexLicenseService,
	  IMNotificationService imNotificationService, TimeZoneManager timeZoneManager,
      ApprovalService approvalService
      ) {

    this.schedulerService = schedulerService;
	this.renradexLicenseService = renradexLicenseService;
	this.imNotificationService = imNotificationService;
	this.timeZoneManager = timeZoneManager;
	this.approvalService = approvalService;
  }

  @Override
	public JobRunnerResponse runJob(JobRunnerRequest request) {
		log.debug("RUN SCHEDULE JOB WITH ID {}", request.getJobId().toString());
		String jobId = request.getJobId().toString();
		// A non-null error map means the license check failed; the run then fails without touching
		// approvals, and the job stays scheduled for the next minute.
		Map<String, String> licenseError = renradexLicenseService
				.licenseError(ConfigServlet.PLUGIN_KEY);
		if (licenseError != null) {
			String message = "Invalid license of IM notification plugin.";
			log.debug(message);
			return JobRunnerResponse.failed(message);
		}

		// processApprovalEvents runs with the trigger user as the current Jira user; with no
		// trigger user configured, the run fails before any processing.
		JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
		ApplicationUser executor = imNotificationService.getJiraTriggerUser();
		if (executor != null) {
			authContext.setLoggedInUser(executor);
		}else {
			return JobRunnerResponse.failed("failed");
		}

		try {
		    approvalService.processApprovalEvents();
          return JobRunnerResponse.success("succeeded");
        }  catch (Exception e) {
          e.printStackTrace();
          return JobRunnerResponse.failed("failed");
        }finally {
			// Clearing in finally runs on the success and the exception paths alike, so the
			// scheduler thread does not keep the trigger user for whatever it runs next.
			authContext.clearLoggedInUser();
		}
	}

  @Override
  public void destroy() throws Exception {
    // Unscheduling first, before the runner is released, means no further firing is dispatched to
    // a key that has no runner.
    schedulerService.unscheduleJob(JOB_ID);
    schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
	  // The runner is registered before the job is scheduled so that JOB_ID is bound to a live
	  // runner from its first firing.
	  this.schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
	  TimeZone timeZone = timeZoneManager.getDefaultTimezone();
	  // Cron "0 0/1 * * * ?" fires at second 0 of every minute, e.g. 10:00:00 then 10:01:00, read
	  // in Jira's default time zone; RUN_ONCE_PER_CLUSTER lets only one node run each firing.
	  JobConfig configuration = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
		        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
		        .withSchedule(Schedule.forCronExpression("0 0/1 * * * ?", timeZone));

	try {
		// Scheduling under the fixed JOB_ID on every start replaces an existing job with that id
		// rather than adding a second one.
		this.schedulerService.scheduleJob(JOB_ID, configuration);
	} catch (SchedulerServiceException e) {
		e.printStackTrace();
	} 
  }
}
