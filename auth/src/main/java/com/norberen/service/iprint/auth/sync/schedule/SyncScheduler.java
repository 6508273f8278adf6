/*
 * Turns the stored sync schedule into a Spring CronTrigger and runs ldapSyncService.sync on it
 * through a private ThreadPoolTaskScheduler. reSchedule reads the schedule from
 * DirectoryConfigurationService, cancels any pending trigger and, when the schedule is enabled,
 * registers a new one whose expression getCronExpression builds. The scheduler and the current
 * ScheduledFuture are the only state kept between calls.
 */
package com.norberen.service.iprint.auth.sync.schedule;

import com.norberen.service.iprint.auth.sync.config.LdapSyncConfig;
import com.norberen.service.iprint.auth.sync.core.LdapSyncService;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncDays;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncSchedule;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncScheduleInterval;
import com.norberen.service.iprint.auth.sync.services.DirectoryConfigurationService;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * Runs LDAP sync on a cron trigger built from the stored schedule. reSchedule runs once at
 * startup, after MigrateConfiguration has imported a schedule.json, and each later call replaces
 * the previous trigger.
 */
@Component("syncScheduler")
@DependsOn("migrateConfiguration")
public class SyncScheduler {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    LdapSyncConfig ldapSyncConfig;

    @Autowired
    LdapSyncService ldapSyncService;

    @Autowired
    protected DirectoryConfigurationService directoryConfigurationService;

    /**
     * Created and initialized on the first enabled schedule, then reused, so repeated reSchedule
     * calls share one pool.
     */
    private ThreadPoolTaskScheduler threadPoolTaskScheduler = null;
    /**
     * Handle of the registered trigger, or null; reSchedule cancels it before registering another,
     * so an old trigger does not keep firing beside the new one.
     */
    private ScheduledFuture scheduledFuture = null;

    @PostConstruct
    public void reSchedule() {
        // With sync turned off in LdapSyncConfig nothing is scheduled or cancelled, so a trigger
        // registered earlier stays in place.
        if (!ldapSyncConfig.isSyncEnabled())
            return;
        DirectorySyncSchedule syncSchedule = directoryConfigurationService.getSchedule();
        if (syncSchedule != null) {
            if (syncSchedule.isEnabled()) {
                // initialize must run before schedule, which otherwise fails because the executor
                // is not set up.
                if (threadPoolTaskScheduler == null) {
                    threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
                    threadPoolTaskScheduler.initialize();
                }
                if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
                    // cancel(true) also interrupts a sync already running on the pool thread.
                    scheduledFuture.cancel(true);
                    scheduledFuture = null;
                }
                CronTrigger cronTrigger = new CronTrigger(getCronExpression(syncSchedule));
                Runnable task = () -> {
                    ldapSyncService.sync();
                };
                scheduledFuture = threadPoolTaskScheduler.schedule(task, cronTrigger);
            } else {
                // A disabled schedule only stops the current trigger; the pool is kept for a later
                // enable.
                if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
                    scheduledFuture.cancel(true);
                    scheduledFuture = null;
                }
            }
        }
    }

    // Builds a six-field cron expression: second minute hour day-of-month month day-of-week.
    private String getCronExpression(DirectorySyncSchedule syncSchedule) {
        if (syncSchedule.isEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("0 ");
            DirectorySyncScheduleInterval interval = syncSchedule.getEvery();
            if (interval != null) {
                if (interval.getMinute() == 0) {
                    builder.append("0 ");
                } else {
                    builder.append("*/");
                    builder.append(interval.getMinute());
                    builder.append(" ");
                }
                if (interval.getHour() == 0) {
                    builder.append("* ");
                } else {
                    builder.append("*/");
                    builder.append(interval.getHour());
                    builder.append(" ");
                }
            } else {
                // An at interval is a fixed time of day: minute 30 and hour 2 give "30 2", one run
                // at 02:30:00 on each chosen day.
                interval = syncSchedule.getAt();
                if (interval != null) {
                    builder.append(interval.getMinute());
                    builder.append(" ");
                    builder.append(interval.getHour());
                    builder.append(" ");
                }
            }
            // Day-of-month is "?" because the day is chosen by the day-of-week field that follows;
            // month "*" allows every month.
            builder.append("? * ");
            // Any when value other than "daily" is read as a list of selected weekdays.
            if (syncSchedule.getWhen().equals("daily")) {
                builder.append("*");
            } else {
                DirectorySyncDays syncDays = syncSchedule.getSelected_days();
                // Days are written Sunday first and comma-separated, so Sunday and Wednesday give
                // "? * SUN,WED".
                boolean addComma = false;
                if (syncDays.getSun()) {
                    builder.append("SUN");
                    addComma = true;
                }
                if (syncDays.getMon()) {
                    if (addComma)
                        builder.append(",");
                    builder.append("MON");
                    addComma = true;
                }
                if (syncDays.getTue()) {
                    if (addComma)
                        builder.append(",");
                    builder.append("TUE");
                    addComma = true;
                }
                if (syncDays.getWed()) {
                    if (addComma)
                        builder.append(",");
                    builder.append("WED");
                    addComma = true;
                }
                if (syncDays.getThu()) {
                    if (addComma)
                        builder.append(",");
                    builder.append("THU");
                    addComma = true;
                }
                if (syncDays.getFri()) {
                    if (addComma)
                        builder.append(",");
                    builder.append("FRI");
                    addComma = true;
                }
                if (syncDays.getSat()) {
                    if (addComma)
                        builder.append(",");
                    builder.append("SAT");
                }
            }
            logger.info("Setting Cron for schedule with value: " + builder.toString());
            return builder.toString();
        }
        return null;
    }
}
