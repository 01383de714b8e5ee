// Jira stand-in: the scheduler's schedule (a small real one; only cron schedules, as the plug-ins use).
package com.atlassian.scheduler.config;

import java.util.TimeZone;

public final class Schedule {
    private final CronScheduleInfo cronScheduleInfo;

    private Schedule(CronScheduleInfo cronScheduleInfo) {
        this.cronScheduleInfo = cronScheduleInfo;
    }

    public static Schedule forCronExpression(String cronExpression) {
        return forCronExpression(cronExpression, null);
    }

    /** A Quartz-style cron expression, run in that time zone (null: the server's). */
    public static Schedule forCronExpression(String cronExpression, TimeZone timeZone) {
        return new Schedule(new CronScheduleInfo(cronExpression, timeZone));
    }

    public CronScheduleInfo getCronScheduleInfo() {
        return cronScheduleInfo;
    }
}
