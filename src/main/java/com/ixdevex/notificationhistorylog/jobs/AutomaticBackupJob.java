package com.ixdevex.notificationhistorylog.jobs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.backup.BackupService;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import r3.PremiumUtils;
import r3.StorageAccessHelper;

public class AutomaticBackupJob extends Worker {

    public AutomaticBackupJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // Backups run only while the backup screen's automatic switch is on (the flag that
        // saveAutomaticBackupEnabled stores) and only for premium users.
        // If any check below fails, nothing is backed up and the same result is still returned.
        if (CommonUtils.isAutomaticBackupEnabled(getApplicationContext()) && PremiumUtils.isPremium()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later, the storage permission is checked at run time. On Android 11+,
                // storage access from the helper is accepted instead.
                if (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startBackupService();
                } else if (AppController.isAndroid11Plus) {
                    if (StorageAccessHelper.hasStorageAccess(getApplicationContext())) {
                        startBackupService();
                    }
                }
            } else {
                // automatically granted on installation
                startBackupService();
            }
        }

        return Result.success();
    }

    private void startBackupService() {
        Intent backupServiceIntent = new Intent(getApplicationContext(), BackupService.class);
        // The job runs in the background, where Android 8 and later refuse a plain service start
        ContextCompat.startForegroundService(getApplicationContext(), backupServiceIntent);

        CommonUtils.logEvent("Automatic Backup Job", "Message", "Backup created");
    }

    /**
     * Targets 2 AM using the current minutes and seconds. If that time has already passed today,
     * it moves 24 hours ahead, so the delay is always zero or positive.
     */
    public static void schedule(Context context) {
        Calendar start = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 2); // job to execute at 2 AM of the selected day

        long delay = (calendar.getTimeInMillis() - start.getTimeInMillis());
        if (delay < 0) {
            calendar.add(Calendar.HOUR_OF_DAY, 24); // iterate to same time next day
            delay = (calendar.getTimeInMillis() - start.getTimeInMillis());
        }

        PeriodicWorkRequest backupWorkRequest =
                new PeriodicWorkRequest.Builder(AutomaticBackupJob.class, 1, TimeUnit.DAYS)
                        .addTag("NHLAutomaticBackupJob")
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build();

        // The unique name keeps a single schedule under KEEP. A different name would add a second
        // daily backup alongside the existing one.
        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork("NHLAutomaticBackupJob", ExistingPeriodicWorkPolicy.KEEP, backupWorkRequest);
    }
}
