/*
 * Deletes expired notifications once a day through WorkManager, and once right away whenever
 * scheduling is requested. schedule works out the wait until the next 3 o'clock hour and enqueues
 * a daily periodic request under a unique name. It then starts a background thread for an
 * immediate cleanup. Each periodic run calls doWork, which does the same deletion and logs an
 * event.
 */
package com.ixdevex.notificationhistorylog.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class AutoClearNotificationsJob extends Worker {

    public AutoClearNotificationsJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // delete older notifications
        CommonUtils.deleteExpiredNotifications(getApplicationContext());

        CommonUtils.logEvent("Auto Clear Notifications Job", "Event", "Deleting Older Notifications");
        return Result.success();
    }

    private static void clearOldNotifications(Context context) {
        // delete older notifications
        CommonUtils.deleteExpiredNotifications(context);
    }

    public static void schedule(Context context) {
        Calendar start    = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        // Only the hour is set, and minutes and seconds keep their current values. At 14:25:10 the
        // target becomes 03:25:10 today, which is already past, so the next branch moves it to
        // tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, 3); // job to execute at 3AM of the selected day

        long delay = (calendar.getTimeInMillis() - start.getTimeInMillis());
        if (delay < 0) {
            calendar.add(Calendar.HOUR_OF_DAY, 24); // iterate to same time next day
            delay = (calendar.getTimeInMillis() - start.getTimeInMillis());
        }

        PeriodicWorkRequest clearWorkRequest =
                new PeriodicWorkRequest.Builder(AutoClearNotificationsJob.class, 1, TimeUnit.DAYS)
                        .addTag("AutoClearNotificationsJob")
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build();

        // KEEP leaves an already enqueued request untouched, so the delay computed here only takes
        // effect the first time.
        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork("AutoClearNotificationsJob", ExistingPeriodicWorkPolicy.KEEP, clearWorkRequest);

        new Thread(() -> clearOldNotifications(context)).start();
    }
}
