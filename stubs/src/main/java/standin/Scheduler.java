// The Jira stand-in's scheduler: the plug-ins' job runners, their jobs run on their Quartz-style cron inside the
// JVM (one scheduler thread), and the page /secure/admin/SchedulerAdmin.jspa listing the jobs with their next run
// time and last result, with a button that runs a job now.
package standin;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.CronScheduleInfo;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronExpression;

public class Scheduler implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(Scheduler.class);
    private final Host host;
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<JobRunnerKey, JobRunner>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<JobId, Job>();
    /**
     * Jobs live only in memory and run one at a time on this one daemon thread, so they are lost
     * at restart, unlike the library's scheduler, which can persist jobs and run them across a
     * cluster.
     */
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-scheduler");
        t.setDaemon(true);
        return t;
    });

    Scheduler(Host host) {
        this.host = host;
    }

    /** A scheduled job with its next run and its last result. */
    private static class Job implements JobDetails {
        final JobId id;
        final JobConfig config;
        final CronExpression cron;
        final ZoneId zone;
        volatile Date nextRun;
        volatile Date lastRun;
        volatile JobRunnerResponse lastResult;
        volatile ScheduledFuture<?> timer;

        Job(JobId id, JobConfig config, CronExpression cron, ZoneId zone) {
            this.id = id;
            this.config = config;
            this.cron = cron;
            this.zone = zone;
        }

        public JobId getJobId() {
            return id;
        }

        public Schedule getSchedule() {
            return config.getSchedule();
        }

        public Date getNextRunTime() {
            return nextRun;
        }
    }

    /** A Quartz cron expression (day of week 1-7 from Sunday, optional year) as Spring reads it (0-6 from Sunday, no year). */
    static String springCron(String quartz) {
        String[] fields = quartz.trim().split("\\s+");
        if (fields.length > 5) {
            Matcher day = Pattern.compile("(?<![#/\\d])\\d+").matcher(fields[5]);
            StringBuffer days = new StringBuffer();
            while (day.find()) {
                day.appendReplacement(days, String.valueOf(Integer.parseInt(day.group()) - 1));
            }
            fields[5] = day.appendTail(days).toString();
        }
        return String.join(" ", Arrays.asList(fields).subList(0, Math.min(fields.length, 6)));
    }

    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        // Only cron schedules work here. For an interval schedule the library gives null from
        // getCronScheduleInfo, so this line throws NullPointerException, whereas the library's
        // scheduler runs such a job at its interval.
        CronScheduleInfo info = jobConfig.getSchedule().getCronScheduleInfo();
        CronExpression cron;
        try {
            cron = CronExpression.parse(springCron(info.getCronExpression()));
        } catch (IllegalArgumentException e) {
            throw new SchedulerServiceException("Bad cron expression: " + info.getCronExpression(), e);
        }
        unscheduleJob(jobId);
        Job job = new Job(jobId, jobConfig, cron, info.getTimeZone() == null ? ZoneId.systemDefault() : info.getTimeZone().toZoneId());
        jobs.put(jobId, job);
        plan(job);
    }

    private void plan(final Job job) {
        ZonedDateTime next = job.cron.next(ZonedDateTime.now(job.zone));
        job.nextRun = next == null ? null : Date.from(next.toInstant());
        if (next != null) {
            job.timer = thread.schedule(() -> {
                run(job);
                if (jobs.get(job.id) == job) {
                    plan(job);
                }
            }, Math.max(0, job.nextRun.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
    }

    public void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null && job.timer != null) {
            job.timer.cancel(false);
        }
    }

    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        List<JobDetails> result = new ArrayList<JobDetails>();
        for (Job job : jobs.values()) {
            if (job.config.getJobRunnerKey().equals(jobRunnerKey)) {
                result.add(job);
            }
        }
        return result;
    }

    /** Runs the job with the plug-in's class loader as the thread's, and records its result. */
    private JobRunnerResponse run(Job job) {
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        JobRunnerResponse result;
        try {
            if (runner == null) {
                result = JobRunnerResponse.failed("No job runner is registered for " + job.config.getJobRunnerKey());
            } else {
                Thread.currentThread().setContextClassLoader(runner.getClass().getClassLoader());
                // The request passed to the runner answers only with the job id, whereas the
                // library's request also gives the job config and the start time.
                result = runner.runJob(() -> job.id);
            }
        } catch (RuntimeException e) {
            log.error("Job " + job.id + " failed", e);
            result = JobRunnerResponse.failed(e.toString());
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
            host.auth.clearLoggedInUser();
        }
        job.lastRun = new Date();
        job.lastResult = result == null ? JobRunnerResponse.success(null) : result;
        log.info("Job {} ran: {} {}", job.id, job.lastResult.getRunOutcome(), job.lastResult.getMessage());
        return job.lastResult;
    }

    /** Runs a job now on the scheduler thread and waits for its result; null when there is no such job. */
    public JobRunnerResponse runNow(JobId jobId) throws Exception {
        Job job = jobs.get(jobId);
        return job == null ? null : thread.submit(() -> run(job)).get();
    }

    void page(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!host.users.hasPermission(GlobalPermissionKey.ADMINISTER, host.users.user(req.getRemoteUser()))) {
            resp.sendRedirect(host.auth.getLoginUri(URI.create(host.baseUrl + path)).toString());
            return;
        }
        StringBuilder body = new StringBuilder();
        if ("POST".equals(req.getMethod()) && req.getParameter("jobId") != null) {
            JobRunnerResponse result = runNow(JobId.of(req.getParameter("jobId")));
            body.append("<p class=\"result\">").append(result == null ? "No such job." : Web.esc(req.getParameter("jobId")) + " ran: "
                    + result.getRunOutcome() + " " + Web.esc(result.getMessage())).append("</p>");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        body.append("<table><tr><th>Job</th><th>Schedule</th><th>Next run</th><th>Last run</th><th>Last result</th><th></th></tr>");
        List<Job> list = new ArrayList<Job>(jobs.values());
        list.sort(Comparator.comparing(j -> j.id.toString()));
        for (Job job : list) {
            JobRunnerResponse last = job.lastResult;
            body.append("<tr><td>").append(Web.esc(job.id)).append("</td><td>").append(Web.esc(job.getSchedule().getCronScheduleInfo().getCronExpression()))
                    .append("</td><td>").append(job.nextRun == null ? "" : format.format(job.nextRun))
                    .append("</td><td>").append(job.lastRun == null ? "" : format.format(job.lastRun))
                    .append("</td><td>").append(last == null ? "" : last.getRunOutcome() + " " + Web.esc(last.getMessage()))
                    .append("</td><td><form method=\"post\"><input type=\"hidden\" name=\"jobId\" value=\"").append(Web.esc(job.id))
                    .append("\"><button type=\"submit\">Run now</button></form></td></tr>");
        }
        Web.html(req, resp, "Scheduler", body.append("</table>").toString());
    }
}
