/*
 * Checks about every half hour whether the notification access service is running, and posts a
 * notification that opens the troubleshooting screen when it is not. enqueueOneTime submits a
 * single check. Each check logs its result and then calls reschedule, which makes sure a 30-minute
 * periodic check is enqueued. One manual run is therefore enough to start the recurring cycle.
 */
package com.ixdevex.notificationhistorylog.jobs;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.activity.TroubleshootingActivity;

import java.util.concurrent.TimeUnit;

import model.NotificationInfo2;
import app.message.NotificationHelper;

public class NotificationAccessServiceStatusJob extends Worker {

    public NotificationAccessServiceStatusJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        CommonUtils.logEvent("NotificationAccessServiceStatusJob", "onRunJob", "Job Executed");

        // When the service is running, only a log event is written and no notification is posted.
        if (CommonUtils.isNotificationServiceRunning(getApplicationContext())) {
            CommonUtils.logEvent("NotificationAccessServiceStatusJob", "Service", "Running");
        } else {
            // notify and show fix steps
            NotificationHelper helper       = new NotificationHelper();
            // The same not-running message resource is passed for three text arguments, followed
            // by the fix button label.
            NotificationInfo2 serviceNotification =
                    new NotificationInfo2(
                            getApplicationContext().getResources().getString(R.string.notification_access_service),
                            getApplicationContext(),
                            new Intent(getApplicationContext(), TroubleshootingActivity.class)
                                    .putExtra("incoming_source", "incoming_source_notification")
                                    .putExtra("notification", true)
                                    .putExtra("show_relaunch", true),
                            getApplicationContext().getResources().getString(R.string.notification_title_service_not_running),
                            getApplicationContext().getResources().getString(R.string.notification_access_service_not_running),
                            getApplicationContext().getResources().getString(R.string.notification_access_service_not_running),
                            getApplicationContext().getResources().getString(R.string.notification_access_service_not_running),
                            getApplicationContext().getResources().getString(R.string.button_action_fix),
                            R.drawable.ic_notification,
                            true,
                            System.currentTimeMillis(),
                            374
                    );

            helper.prepareNotification(serviceNotification, getApplicationContext());
            helper.postNotification();

            CommonUtils.logEvent("NotificationAccessServiceStatusJob", "Service", "Not Running");
        }

        // Runs on both branches, so the periodic check stays in place whether or not the service
        // was found running.
        reschedule();
        return Result.success();
    }

    /**
     * REPLACE cancels a pending one-time check and enqueues this one, leaving at most one waiting
     * under this unique name.
     */
    public static void enqueueOneTime(Context context) {
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(NotificationAccessServiceStatusJob.class)
                        .addTag("NHLCheckServiceStatusJob")
                        .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork("NHLCheckServiceStatusJob", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Needs the worker's application context, so it can only be called on a job instance, as
     * doWork does. The periodic work has its own unique name, separate from the one-time name, so
     * REPLACE in enqueueOneTime never cancels it. KEEP here leaves an existing periodic request
     * and its timing untouched, though both share one tag.
     */
    public void reschedule() {
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(NotificationAccessServiceStatusJob.class, 30, TimeUnit.MINUTES)
                        .addTag("NHLCheckServiceStatusJob")
                        .build();

        WorkManager
                .getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork("NHLCheckServiceStatusJobPeriodic", ExistingPeriodicWorkPolicy.KEEP, request);
    }

}
