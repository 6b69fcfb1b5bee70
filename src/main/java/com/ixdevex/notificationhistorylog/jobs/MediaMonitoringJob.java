/*
 * Rechecks stored media files and restarts media monitoring when needed, both on demand and on a
 * recurring schedule. enqueueNow submits a one-time run. Every run, however it was started, does
 * the recheck, logs, asks CommonUtils to restart monitoring, and then makes sure a periodic
 * request exists so later runs continue on their own.
 */
package com.ixdevex.notificationhistorylog.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixdevex.notificationhistorylog.media.MediaFilesHandler;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.util.concurrent.TimeUnit;

public class MediaMonitoringJob extends Worker {

    /**
     * Unique name of the one-time run. It is also the tag on the periodic request, so both kinds
     * of run share one tag.
     */
    private static final String JOB_NAME = "nhl_media_monitoring_job";
    private static final String PERIODIC_JOB_NAME = "nhl_media_monitoring_periodic_job";

    public MediaMonitoringJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // recheck media files
        MediaFilesHandler mMediaFilesHandler = new MediaFilesHandler(getApplicationContext());
        mMediaFilesHandler.reCheckFiles();

        CommonUtils.logEvent("Media Monitoring Job", "Event", "Rechecking Files and Media Monitoring Service Status");

        CommonUtils.restartMediaMonitoringIfNeeded(getApplicationContext(), false);

        schedulePeriodic(); // reschedule myself
        return Result.success();
    }

    public static void enqueueNow(Context context) {
        OneTimeWorkRequest now =
                new OneTimeWorkRequest.Builder(MediaMonitoringJob.class)
                        .addTag(JOB_NAME)
                        .build();

        // REPLACE cancels a pending one-time run and enqueues this one, so repeated calls leave at
        // most one run waiting.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(JOB_NAME, ExistingWorkPolicy.REPLACE, now);

        CommonUtils.logEvent("Media Monitoring Job", "Event", "Rechecking Files Job - NOW");
    }

    private void schedulePeriodic() {
        // The interval and the initial delay are both 24 minutes, which is above WorkManager's
        // 15-minute minimum for periodic work.
        long interval = 24;
        TimeUnit timeUnit = TimeUnit.MINUTES;

        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(MediaMonitoringJob.class, interval, timeUnit)
                        .addTag(JOB_NAME)
                        .setInitialDelay(interval, timeUnit)
                        .build();

        // KEEP turns every call after the first into a no-op while the periodic request exists, so
        // rescheduling from inside each run does not reset its timing.
        WorkManager
                .getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork(PERIODIC_JOB_NAME, ExistingPeriodicWorkPolicy.KEEP, request);

        CommonUtils.logEvent("Media Monitoring Job", "Event", "Rechecking Files Job - SCHEDULE");
    }
}
