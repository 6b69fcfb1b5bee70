/*
 * Posts a daily evening notification giving how many notifications were recorded today. schedule
 * works out the wait until the next 21 o'clock hour and enqueues a daily periodic request. Each
 * run reads today's count from the shared database helper. Only if the count is non-zero does it
 * build a notification that opens the daily summary screen and pass it to a NotificationHelper to
 * prepare and post.
 */
package com.ixdevex.notificationhistorylog.jobs;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.views.activity.DailySummaryChallengeActivity;

import notification.database.NotificationDbHelper;
import model.NotificationInfo2;
import app.message.NotificationHelper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class DailySummaryJob extends Worker {

    public DailySummaryJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(getApplicationContext());

        // The count drives both the early exit and the body text below, where it is substituted
        // into body_summary_fetch_all.
        int todayCount = dbHelper.countSummaryNotifications("notification_summary_today");
        // User has no notifications, have a break!
        if (todayCount == 0) return Result.success();

        NotificationHelper     notificationHelper = new NotificationHelper();
        // The intent carries the same three extras that the service-status job sets, so both
        // notifications open their screens with identical launch markers.
        NotificationInfo2 summaryNotification   = new NotificationInfo2(
                "Daily Summary Job",
                getApplicationContext(),
                new Intent(getApplicationContext(), DailySummaryChallengeActivity.class)
                        .putExtra("incoming_source", "incoming_source_notification")
                        .putExtra("notification",           true)
                        .putExtra("show_relaunch",          true),
                getApplicationContext().getResources().getString(R.string.title_notification_summary_daily),
                getApplicationContext().getResources().getString(R.string.title_notification_daily_shout),
                getApplicationContext().getResources().getString(R.string.tap_to_open),
                getApplicationContext().getResources().getString(R.string.body_summary_fetch_all, todayCount),
                getApplicationContext().getResources().getString(R.string.open),
                R.drawable.ic_notification,
                true,
                System.currentTimeMillis(),
                2
        );

        notificationHelper.prepareNotification(summaryNotification, getApplicationContext());
        notificationHelper.postNotification();
        return Result.success();
    }

    public static void schedule(Context context) {
        Calendar start = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 21); // job to execute at 9 PM of the selected day

        // The calendar is created after start, so if this is called during the 21 o'clock hour the
        // target matches now to within a few milliseconds. The delay is then zero or slightly
        // positive, and the first run starts almost at once.
        long delay = (calendar.getTimeInMillis() - start.getTimeInMillis());
        if (delay < 0) {
            calendar.add(Calendar.HOUR_OF_DAY, 24); // iterate to same time next day
            delay = (calendar.getTimeInMillis() - start.getTimeInMillis());
        }

        PeriodicWorkRequest summaryWorkRequest =
                new PeriodicWorkRequest.Builder(DailySummaryJob.class, 1, TimeUnit.DAYS)
                        .addTag("NHLDailySummaryJob")
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build();

        // REPLACE cancels any pending summary request and enqueues this one, so every call
        // restarts the schedule with a freshly computed delay. The other daily jobs use KEEP
        // instead.
        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork("NHLDailySummaryJob", ExistingPeriodicWorkPolicy.REPLACE, summaryWorkRequest);
    }
}
