/*
 * Runs a nightly maintenance job through the Atlassian scheduler, once per cluster at 01:30.
 * afterPropertiesSet registers this runner and schedules it, and destroy removes both under the
 * same key. Each run first checks the plugin licence. It then runs as the first administrator the
 * service returns, refreshes the login activity summary and trims old login records. If the
 * job-enabled setting is "true" it bulk-deactivates inactive users, and finally it triggers the
 * notification service.
 */
package com.renradex.jira.plugins.license.optimizer.jobs;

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
import com.renradex.jira.plugins.license.api.RenradexLicenseService;
import com.renradex.jira.plugins.license.optimizer.InactiveUsers;
import com.renradex.jira.plugins.license.optimizer.UmPluginSetting;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerNotificationService;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Named
public class CleanInactiveUsersJobRunner implements JobRunner, InitializingBean, DisposableBean
{
    private static final Logger log = LoggerFactory.getLogger(CleanInactiveUsersJobRunner.class);
    /**
     * The class name serves as both the runner key and the job id, so destroy removes exactly what
     * afterPropertiesSet registered.
     */
    private static final String IDENTIFIER = CleanInactiveUsersJobRunner.class.getName();
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(IDENTIFIER);
    private static final JobId JOB_ID = JobId.of(IDENTIFIER);

    @ComponentImport RenradexLicenseService renradexLicenseService;
    LicenseOptimizerService licenseOptimizerService;
    LicenseOptimizerNotificationService licenseOptimizerNotificationService;
    @ComponentImport private final SchedulerService schedulerService;
    UmPluginSetting setting;
    @ComponentImport private final TimeZoneManager timeZoneManager;

    @Inject
    public CleanInactiveUsersJobRunner(
            SchedulerService schedulerService,
            LicenseOptimizerService licenseOptimizerService,
            LicenseOptimizerNotificationService licenseOptimizerNotificationService,
            RenradexLicenseService renradexLicenseService,
            UmPluginSetting setting,
            TimeZoneManager timeZoneManager
            )
    {
        this.schedulerService = schedulerService;
        this.licenseOptimizerService = licenseOptimizerService;
        this.licenseOptimizerNotificationService = licenseOptimizerNotificationService;
        this.renradexLicenseService = renradexLicenseService;
        this.setting = setting;
        this.timeZoneManager = timeZoneManager;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) 
    {
        log.debug("CleanInactiveUsersJobRunner has been called");
        // A non-null map means the licence check failed; its "message" entry becomes the failure
        // text and no user data is touched.
        Map<String, String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugins.license.optimizer.renradex-license-optimizer-for-jira");
        if (licenseError != null) {
            return JobRunnerResponse.failed(licenseError.get("message"));
        }
        JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
        Collection<ApplicationUser> administratorUsers = licenseOptimizerService.getAdministratorUsers();
        if (administratorUsers != null) {
            // Only the first administrator in the collection is used; the whole run executes as
            // that user.
            ApplicationUser admin = administratorUsers.iterator().next();
            if (admin != null) {
                log.debug("Run CleanInactiveUsersJobRunner as "+admin.getName());
                // The service calls below see this administrator as the logged-in Jira user; the
                // finally block clears it on every exit path, including failures.
                authContext.setLoggedInUser(admin);
                try {
                    String jobEnabled = setting.getJobEnabled();
                    String jobMessage = "CleanInactiveUsersJobRunner not be launched";

                    // Both maintenance calls run on every run, before and independent of the
                    // deactivation switch.
                    licenseOptimizerService.reCalculateActivitySummary(2);
                    licenseOptimizerService.cleanOldLoginActivity(366);   
                    // Only the exact string "true" enables deactivation; otherwise the default
                    // message is reported as the job's success text.
                    if(jobEnabled.equals("true")) {
                        LocalDateTime timerStart = LocalDateTime.now();
                        InactiveUsers inactiveUsers = licenseOptimizerService.bulkDeactivateUsers("DEACTIVATE");
                        LocalDateTime timerStop = LocalDateTime.now();
                        // toMinutes truncates, so a 90-second run reports 1 and anything under a
                        // minute reports 0.
                        Long timer = Duration.between(timerStart, timerStop).abs().toMinutes();
                        Integer userCount = inactiveUsers.getUsers().size();
                        Integer days = inactiveUsers.getDays();
                        jobMessage = userCount + " user(s) who have not logged in for "+ days + " day(s) have been disabled. Takes " + timer + " miutes" ;
                    }

                    // The notification is triggered with false whether or not deactivation ran;
                    // the test-mail endpoint passes true instead.
                    licenseOptimizerNotificationService.triggerNotification(false);
                    return JobRunnerResponse.success(jobMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    return JobRunnerResponse.failed("failed");
                } finally {
                    authContext.clearLoggedInUser();
                }
            } else {
                log.error("Could not get admin");
                return JobRunnerResponse.failed("failed");
            }
        } else {
            log.error("cannot get user to run job.");
            return JobRunnerResponse.failed("failed");
        }
    }

    @Override
    public void destroy() throws Exception {
        // The job is unscheduled before its runner is unregistered.
        schedulerService.unscheduleJob(JOB_ID);
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The runner is registered before the job is scheduled, so the scheduler has a runner for
        // the key when the job fires.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
        timeZoneManager.getDefaultTimezone();
        JobConfig configuration = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                .withSchedule(Schedule.forCronExpression("0 30 1 * * ?")); // every day at 1:30
        try {
            // A scheduling failure is only printed, so startup continues with the runner
            // registered but nothing scheduled.
            schedulerService.scheduleJob(JOB_ID, configuration);
        } catch (SchedulerServiceException e) {
            e.printStackTrace();
        }
    }
}
