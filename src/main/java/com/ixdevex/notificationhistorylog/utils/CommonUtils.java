/*
 * Static helpers for a notification-history app: they read and write settings, turn stored codes
 * into time windows, format timestamps into labels, check permissions and service state, and start
 * a media-monitoring service. User settings come from the default preferences, while internal
 * state such as launch counts, restart times and flags lives in a named app preferences file.
 * getHistoryRange feeds getHistoryRangeMillis, which deleteExpiredNotifications uses to drop old
 * rows, and formatDateLabel turns labels from formatRelativeDate or formatDisplayDate back into
 * full dates. restartMediaMonitoringIfNeeded may queue the nested ServiceStarter worker, which
 * calls startMediaMonitoringService, which posts startForegroundServiceSafely to the main thread.
 * addPendingNotification fills the static pendingNotifications list on the listener service
 * newest-first, and openNotificationById searches that list.
 */
package com.ixdevex.notificationhistorylog.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.jobs.MediaMonitoringJob;
import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;
import com.ixdevex.notificationhistorylog.media.monitoring.MediaMonitoring;
import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;

import notification.database.NotificationDbHelper;
import app.message.AdConsentHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import backup.BackupFolders;
import backup.BackupManager;
import crypto.CryptoConfig;
import logging.AppLogger;
import models.TempNotification;

import r3.ExceptionLogger;
import r3.PremiumUtils;
import r3.StorageAccessHelper;

/**
 * Holds only static members and the nested worker, so there is no instance state; every method
 * reads what it needs from the Context, preferences or the static list on the listener service.
 */
public class CommonUtils {

    /**
     * Acts as the no-match result of getMediaTypeFromMessage rather than one of the gallery type
     * keys.
     */
    private static final String APP_NAME = "Notificatoin History Log";

    /**
     * Parses the history-range code, which is stored as a string, with default "0" meaning keep
     * everything; a stored value that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public static int getHistoryRange(Context context) {
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString(context.getResources().getString(R.string.nhl_history_range_key), "0"));
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getHistoryRange already sees the new value.
     */
    public static void saveHistoryRange(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.nhl_history_range_key), value);
        editor.apply();
    }

    /**
     * Pairs with getAppLanguage: both use the same key in the named app preferences file, not the
     * default settings file.
     */
    public static void saveAppLanguage(Context context, String languageCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("nhl_app_language", languageCode);
        editor.apply();
    }

    public static String getAppLanguage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        // NHL_NONE is the sentinel returned when nothing was saved yet.
        String language = sharedPreferences.getString("nhl_app_language", "NHL_NONE");
        // Fall back to the device language when none was chosen
        return language.equals("NHL_NONE") ? Locale.getDefault().getLanguage() : language;
    }

    /**
     * Maps the code from getHistoryRange to a window length in milliseconds, using fixed day
     * counts for months (31, 93, 186). Example: code 3 gives 7 × 86,400,000 = 604,800,000 ms.
     */
    public static long getHistoryRangeMillis(Context context) {
        // If 0 Return all notifications
        // if 1 Return last day notification
        // if 2 Return last 3 days notification
        // if 3 Return last 7 days notification
        // if 4 Return last 1 month notification
        // if 5 Return last 3 months notification
        // if 6 Return last 6 months notification
        // if 7 Return last 1 Year notification
        switch (getHistoryRange(context)) {
            case 1:
                return TimeUnit.DAYS.toMillis(1);

            case 2:
                return TimeUnit.DAYS.toMillis(3);

            case 3:
                return TimeUnit.DAYS.toMillis(7);

            case 4:
                return TimeUnit.DAYS.toMillis(31);

            case 5:
                return TimeUnit.DAYS.toMillis(93);

            case 6:
                return TimeUnit.DAYS.toMillis(186);

            case 7:
                return TimeUnit.DAYS.toMillis(365);

            // Unknown codes share the case-0 result, so an unexpected stored number behaves as
            // "keep all" instead of throwing.
            default:
            case 0:
                return 0;
        }
    }

    /**
     * Deletes rows older than now minus the window; with code 1 and current time N, rows older
     * than N − 86,400,000 go. A zero window means unlimited history, so the database is not
     * touched at all.
     */
    public static void deleteExpiredNotifications(Context context) {
        long range = getHistoryRangeMillis(context);
        if (range != 0) {
            NotificationDbHelper.getInstance(context).deleteOlderThan(System.currentTimeMillis() - range);
        }
    }

    /**
     * Builds a short "how long ago" label. Values below 10^12 are taken as seconds and scaled, so
     * 1,600,000,000 becomes 1,600,000,000,000 ms. Zero, negative or future times return null, so
     * callers must handle null.
     */
    public static String formatRelativeTime(long timestamp, Context context) {
        if (timestamp < 1000000000000L) {
            timestamp *= 1000;
        }

        long now = System.currentTimeMillis();

        // Timestamp in future shouldn't happen, but just in case :)
        if (timestamp > now || timestamp <= 0) {
            return null;
        }

        // Thresholds: under 60,000 ms is "just now", under 120,000 ms is "a minute ago", and under
        // 59 minutes it is whole minutes by integer division, so 150,000 ms gives "2".
        final long diff = now - timestamp;
        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            return context.getResources().getString(R.string.nhl_just_now);

        } else if (diff < 2 * DateUtils.MINUTE_IN_MILLIS) {
            return context.getResources().getString(R.string.nhl_minute_ago);

        } else if (diff < 59 * DateUtils.MINUTE_IN_MILLIS) {
            return diff / DateUtils.MINUTE_IN_MILLIS + " "
                    + context.getResources().getString(R.string.nhl_minutes_ago);

        }

         // From 59 minutes on only the clock time in the user's 12/24-hour pattern is returned,
         // without any date part.
         return formatDate(timestamp, getTimePattern(context));
    }


    /**
     * Only forwards to the application object, which holds the night-mode state read by
     * isDarkThemeOn and applyNightMode.
     */
    public static void setDarkModeFlag(boolean darkMode) {
        AppController.getInstance().setNightMode(darkMode);
    }

    /**
     * Same result as isDarkThemeOn; the context is not consulted.
     */
    public static boolean isDarkThemeEnabled(Context context) {
        return isDarkThemeOn(context);
    }

    /**
     * Stores the model under the primary media path key and the brand under the secondary media
     * path key, the keys getDeviceModel and getDeviceBrand read, then raises the rescan flag so
     * isRescanRequested reports true.
     */
    public static void saveDeviceModelAndBrand(Context context, String model, String brand) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_prefs_primary_media_path_key), model);
        editor.putString(context.getResources().getString(R.string.shared_prefs_secondary_media_path_key), brand);
        editor.apply();

        setRescanRequested(context, true);
    }

    /**
     * Private writer for the rescan flag; in this class only saveDeviceModelAndBrand calls it, and
     * a reader sees false until it has run.
     */
    private static void setRescanRequested(Context context, boolean isEnabled) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.nhl_shared_prefs_rescan_requested), isEnabled);
        editor.apply();
    }

    public static boolean isRescanRequested(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources()
                .getString(R.string.nhl_shared_prefs_rescan_requested), false);
    }

    /**
     * Reads a boolean from the app preferences file; false until something stores the flag key.
     */
    public static boolean isStoredFlagSet(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources()
                .getString(R.string.shared_prefs_stored_flag_key), false);
    }

    /**
     * Gets the notification count of a backup file and caches it in the file name. For
     * "backup#42.nhl" the text after the last '#' in "backup#42" is parsed, giving 42 without
     * opening the file. The name must contain a dot, or substring(0, -1) throws.
     */
    public static int readNotificationCount(File file, BackupManager backupManager) {
        String fileName = file.getName();
        String withOutExtension = fileName.substring(0, fileName.lastIndexOf("."));
        if (withOutExtension.contains("#")) {

            String name = withOutExtension;
            name = name.substring(name.lastIndexOf("#") + 1);

            return Integer.parseInt(name);
        } else {
            // Without a cached count the whole file is read and parsed as a JSON object; a missing
            // notifications_size member or content that is not an object throws.
            String fileContent = backupManager.readFile(file.getAbsolutePath());

            JsonObject jsonObject = JsonParser.parseString(fileContent).getAsJsonObject();
            // After parsing, the file is renamed into the folder from getBackupDirectory with
            // "#count" appended and the extension forced to .nhl, so the next call takes the cheap
            // branch.
            int totalNotifications = jsonObject
                    .get("notifications_size")
                    .getAsInt();
            // Store the count in the file name so it need not be parsed again
            backupManager.renameFile(
                    file.getAbsolutePath(), getBackupDirectory(backupManager) +
                            withOutExtension + "#" + totalNotifications + ".nhl"
            );
            return totalNotifications;
        }
    }

    /**
     * Chooses the backup folder: the preferred folder if it exists, else the default folder, which
     * is created when missing. On Android 11+ both sit under the public Downloads directory of
     * external storage; earlier versions use the BackupManager root path.
     */
    public static String getBackupDirectory(BackupManager backupManager) {
        String preferredPath;
        if (AppController.isAndroid11Plus) {
            preferredPath = Environment.getExternalStorageDirectory() + File.separator
                    + Environment.DIRECTORY_DOWNLOADS + BackupFolders.PREFERRED_FOLDER;
        } else {
            preferredPath = backupManager.getRootPath() + BackupFolders.PREFERRED_FOLDER;
        }
        String defaultPath;
        if (AppController.isAndroid11Plus) {
            defaultPath = Environment.getExternalStorageDirectory() + File.separator
                    + Environment.DIRECTORY_DOWNLOADS + BackupFolders.DEFAULT_FOLDER;
        } else {
            defaultPath = backupManager.getRootPath() + BackupFolders.DEFAULT_FOLDER;
        }
        if (backupManager.exists(preferredPath)) {
            return preferredPath;
        }
        if (backupManager.exists(defaultPath)) {
            return defaultPath;
        }
        // The default path is returned right after createDirectory, whose result this method does
        // not inspect.
        backupManager.createDirectory(defaultPath);
        return defaultPath;
    }

    /**
     * Scans the packages whose notification listeners the user enabled, comparing
     * case-insensitively with this app's package id; true means access is granted, whether or not
     * the listener is currently running.
     */
    public static boolean hasNotificationAccess(Context context) {
        Set<String> enabledListenerPackages = NotificationManagerCompat.getEnabledListenerPackages(context);
        for (String packageName : enabledListenerPackages) {
            if (packageName.equalsIgnoreCase("com.ixdevex.notificationhistorylog")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the listener component among running services and also requires it to run in this
     * process. getRunningServices is deprecated and on newer Android versions reports only the
     * caller's own services, which covers this check.
     */
    public static boolean isNotificationServiceRunning(Context context) {
        ComponentName componentName = new ComponentName(context, NotificationsListenerServicee.class);
        List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
        boolean isRunning = false;
        // A null list is treated as not running.
        if (runningServices == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : runningServices) {
            if (info.service.equals(componentName) && info.pid == android.os.Process.myPid()) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Unlike isNotificationServiceRunning, this matches only the class name and ignores which
     * process the service runs in.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPrivacyModeEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.nhl_privacy_mode_key), false);
    }

    /**
     * Unlike most flags here this one defaults to true, so a fresh install treats the default
     * notification preference as on.
     */
    public static boolean isDefaultPrefEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.nhl_default_notification_prefs_key), true);
    }

    /**
     * Builds an intent for the system app-details screen with a "package:" URI, e.g.
     * "package:com.ixdevex.notificationhistorylog". FLAG_ACTIVITY_NEW_TASK allows starting it from
     * a non-activity context; setFlags replaces any existing flags.
     */
    public static Intent createAppSettingsIntent(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        return intent;
    }

    /**
     * Number of widget entries, parsed from a string preference with default "10"; non-numeric
     * values throw.
     */
    public static int getWidgetLogSize(Context context) {
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString(context.getResources().getString(R.string.nhl_cache_size_key), "10"));
    }

    /**
     * Writes the retention code that getRetentionMillis reads back.
     */
    public static void saveRetentionSetting(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.nhl_keep_for_key), value);
        editor.apply();
    }

    /**
     * Uses its own code table: codes stop at 5 and 5 means 365 days, while 5 in
     * getHistoryRangeMillis means 93 days, so the two settings cannot share one list of values.
     * Example: code 4 gives 31 × 86,400,000 = 2,678,400,000 ms.
     */
    public static long getRetentionMillis(Context context) {
        // If 0 Don't delete any notifications
        // if 1 Keep last day notifications
        // if 2 Keep last 3 days notifications
        // if 3 Keep last 7 days notifications
        // if 4 Keep last 1 month notifications
        // if 5 Keep last 1 Year notifications
        switch (Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString(context.getResources().getString(R.string.nhl_keep_for_key), "0"))) {
            case 1:
                return TimeUnit.DAYS.toMillis(1);

            case 2:
                return TimeUnit.DAYS.toMillis(3);

            case 3:
                return TimeUnit.DAYS.toMillis(7);

            case 4:
                return TimeUnit.DAYS.toMillis(31);

            case 5:
                return TimeUnit.DAYS.toMillis(365);

            // Unknown codes fall through to 0, meaning nothing is deleted.
            default:
            case 0:
                return 0;
        }
    }

    /**
     * Parsed from a string preference, with "20" when unset; non-numeric values throw.
     */
    public static int getHistoryLimit(Context context) {
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString(context.getResources().getString(R.string.nhl_keep_last_key), "20"));
    }

    /**
     * Drives getTimePattern and getTimeWithSecondsPattern; false selects the 12-hour patterns.
     */
    public static boolean is24HourFormat(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(context.getResources().getString(R.string.nhl_24_hour_time_key), false);
    }

    /**
     * The argument is a category label with a leading dot such as ".Images", matched exactly and
     * case-sensitively. Each known label maps to its own preference defaulting to true, and any
     * other label counts as enabled.
     */
    public static boolean isFileTypeEnabled(Context context, String fileExtension) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        switch (fileExtension) {
            case ".Voice Notes":
                return sharedPreferences.getBoolean
                        (context.getResources().getString(R.string.nhl_voice_notes_key), true);

            case ".Audio":
                return sharedPreferences.getBoolean
                        (context.getResources().getString(R.string.nhl_audios_key), true);

            case ".Documents":
                return sharedPreferences.getBoolean
                        (context.getResources().getString(R.string.nhl_documents_key), true);

            case ".Video":
                return sharedPreferences.getBoolean
                        (context.getResources().getString(R.string.nhl_videos_key), true);

            case ".Images":
                return sharedPreferences.getBoolean
                        (context.getResources().getString(R.string.nhl_images_key), true);

            case ".Animated Gifs":
                return sharedPreferences.getBoolean
                        (context.getResources().getString(R.string.nhl_animated_gifs_key), true);

            default:
                return true;
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities accepting CATEGORY_DEFAULT, the ones an
     * implicit startActivity considers, so true means starting the intent should find a handler.
     */
    public static boolean canHandleIntent(Intent intent, Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList.size() > 0;
    }

    /**
     * The launch counter is kept under a key equal to the app's package name in the app
     * preferences; zero before the first increment.
     */
    private static int getLaunchCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        return sharedPreferences.getInt("com.ixdevex.notificationhistorylog", 0);
    }

    private static void saveLastMonitoringRestart(Context context, long timestamp) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("media_monitoring_last_restart", timestamp);
        editor.apply();
    }

    /**
     * Defaults to 1, so the first check in restartMediaMonitoringIfNeeded sees a time far in the
     * past and the five-minute gate is open.
     */
    private static long getLastMonitoringRestart(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        return sharedPreferences.getLong("media_monitoring_last_restart", 1);
    }

    /**
     * Reads the current count through getLaunchCount and stores count + 1; the first call turns 0
     * into 1.
     */
    public static void incrementLaunchCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("com.ixdevex.notificationhistorylog", getLaunchCount(context) + 1);
        editor.apply();
    }

    /**
     * Returns "gallery_scope_all_files" until saveGalleryMediaScope has stored another value under
     * the same key.
     */
    public static String getGalleryMediaScope(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        return sharedPreferences.getString(
                "gallery_media_scope",
                "gallery_scope_all_files"
        );
    }

    /**
     * Returns the runtime permissions to request for the running API level: the three media
     * permissions on Android 13+, only READ_EXTERNAL_STORAGE on Android 11 and 12, and write plus
     * read before that. hasStoragePermission tests a related set, checking only the write
     * permission before Android 11.
     */
    public static String[] getRequiredStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }

        return new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }

    /**
     * The lint suppression covers Context.checkSelfPermission, an API 23 method, inside the branch
     * guarded by AppController.isAndroid11Plus, which lint cannot relate to an SDK check. Before
     * Android 6 permissions are granted at install time, hence the final true.
     */
    @SuppressLint("NewApi")
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PremiumUtils.hasPermission(
                    context,
                    Manifest.permission.READ_MEDIA_AUDIO
            )
                    && PremiumUtils.hasPermission(
                    context,
                    Manifest.permission.READ_MEDIA_IMAGES
            )
                    && PremiumUtils.hasPermission(
                    context,
                    Manifest.permission.READ_MEDIA_VIDEO
            );
        }
        // On Android 11+ the read permission alone is not enough; StorageAccessHelper must also
        // report access.
        if (AppController.isAndroid11Plus) {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && StorageAccessHelper.hasStorageAccess(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static void saveGalleryMediaScope(Context context, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("gallery_media_scope", value);
        editor.apply();
    }

    /**
     * The clipboard service and toasts use context while strings come from activity resources, so
     * both must be non-null. Any exception while copying is caught and reported with a failure
     * toast and a logged event.
     */
    public static void copyToClipboard(Activity activity, Context context, String text) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData copiedData = ClipData.newPlainText(activity.getResources().getString(R.string.copied_message), text);
            clipboardManager.setPrimaryClip(copiedData);
            Toast.makeText(context, activity.getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
            logEvent("Common Utils", "Message", "Copy to clipboard");
        } catch (Exception e) {
            Toast.makeText(context, activity.getResources().getString(R.string.copied_to_clipboard_exception), Toast.LENGTH_SHORT).show();
            logEvent("Common Utils", "Error", "Copy to clipboard " + e.getMessage());
        }
    }

    public static boolean isSecureModeEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.nhl_block_screenshots_key), false);
    }

    /**
     * Compares with local midnight from getDayStartMillis. Times after today's midnight give the
     * clock time. Times strictly between yesterday's midnight and one millisecond before today's
     * give the uppercase yesterday string. All other times give dd/MM/yy, so a time two hours
     * before today's midnight is labelled yesterday.
     */
    public static String formatRelativeDate(long timestamp, Context context) {
        final long today = getDayStartMillis(System.currentTimeMillis());
        if (today < timestamp) {
            return formatDate(timestamp, getTimePattern(context));
        } else {
            final long yesterday = today - TimeUnit.DAYS.toMillis(1);
            if (timestamp > yesterday && timestamp < (today - 1)) {
                return context.getResources().getString(R.string.nhl_yesterday).toUpperCase();
            } else {
                return formatDate(timestamp, "dd/MM/yy");
            }
        }
    }

    /**
     * Uppercases only the first character and keeps the rest, so "messages" becomes "Messages";
     * null or empty input gives "", and the catch also turns any unexpected failure into "".
     */
    public static String capitalizeLabel(String text) {
        try {
            String capitalize = "";

            if (!TextUtils.isEmpty(text)) {
                capitalize = text.substring(0, 1).toUpperCase() + text.substring(1);
            }
            return capitalize;

        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isShowAppIconEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.nhl_show_application_icon), false);
    }

    /**
     * Opens the Play Store listing through a chooser so the user picks the handling app; the
     * chooser needs FLAG_ACTIVITY_NEW_TASK too because context may not be an activity.
     */
    public static void shareAppLink(Context context, String pkg, Resources resources) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));

        Intent shareIntent = Intent.createChooser(intent, resources.getString(R.string.share_app));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);

    }

    /**
     * Stores a flag under "isServiceRunning" in the app preferences; isServiceRunning does not
     * read it and asks ActivityManager instead.
     */
    public static void setServiceRunning(Context context, boolean isServiceRunning) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isServiceRunning", isServiceRunning);
        editor.apply();
    }

    /**
     * FROM_HTML_MODE_LEGACY on Android 7+ keeps the block spacing of the one-argument fromHtml
     * used on older versions, so text renders alike on both.
     */
    public static Spanned fromHtmlText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }

    /**
     * Acts only in day mode on Android 6+: it adds the light-status-bar flag to the existing flags
     * and sets the light toolbar color, and in night mode nothing changes.
     */
    public static void applyStatusBarColor(View view, Context context, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppController.getInstance().isNightMode()) {
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.toolbar_bg_color_light));
        }
    }

    /**
     * Clears every system UI visibility flag on the view, including the light-status-bar flag set
     * by applyStatusBarColor, then picks black in night mode or the primary color otherwise.
     */
    public static void applyLightStatusBar(View view, Context context, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setSystemUiVisibility(0);
            if (AppController.getInstance().isNightMode()) {
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.black));
            } else {
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }
    }

    /**
     * Posts the start to the main looper, so it runs later even when called from a worker thread;
     * any exception from the start happens on the main thread and never reaches this caller.
     */
    public static void startMediaMonitoringService(Context context) {
        final Intent intent = new Intent(context, MediaMonitoring.class);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> startForegroundServiceSafely(context, intent));
    }

    /**
     * Restarts monitoring when the setting is on and either force is true or more than five
     * minutes passed since the saved restart time. With a restart saved at T, a call at T +
     * 200,000 ms is skipped and one at T + 300,001 ms proceeds.
     */
    public static void restartMediaMonitoringIfNeeded(Context context, boolean force) {
        boolean isMediaMonitoringEnable = isMediaMonitoringEnabled(context);
        long lastRestart = getLastMonitoringRestart(context);
        // Restart at most once every five minutes unless forced
        if (isMediaMonitoringEnable && (System.currentTimeMillis() > lastRestart + TimeUnit.MINUTES.toMillis(5) || force)) {
            Intent intent = new Intent(context, MediaMonitoring.class);
            if (!isServiceRunning(context, MediaMonitoring.class)) {
                int sdkInt = Build.VERSION.SDK_INT;
                // On Android 12+ the start goes through a unique WorkManager job named
                // "service_starter"; with REPLACE a second request before the first runs takes its
                // place, so at most one stays pending.
                if (sdkInt >= Build.VERSION_CODES.S) {
                    logEvent("Common Utils", "Message", "Schedule work for restarting the service");
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ServiceStarter.class).build();
                    WorkManager.getInstance(context).enqueueUniqueWork("service_starter", ExistingWorkPolicy.REPLACE, workRequest);
                } else if (sdkInt >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                // The time is saved only when a start was attempted, so the five-minute gate
                // counts from real attempts, not from calls that found the service running.
                saveLastMonitoringRestart(context, System.currentTimeMillis());
                logEvent("Common Utils", "Message", "Restarting the service");
            } else {
                logEvent("Common Utils", "Message", "Service already running");
            }
        } else {
            // Also reached when monitoring is disabled; the logged flag tells the two cases apart.
            logEvent("Common Utils", "Message", "Service is restarted recently isMediaMonitoringEnable=" + isMediaMonitoringEnable);
        }
    }

    /**
     * Uses dashes in the time part and a 12-hour clock with an AM/PM marker; if formatting fails,
     * the raw millisecond number is returned as text.
     */
    public static String formatTimestamp(long date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh-mm-ss aaa", Locale.getDefault());
            return sdf.format(new Date(date));
        } catch (Exception e) {
            return date + "";
        }
    }

    /**
     * Applies process-wide through AppCompatDelegate, which can recreate running AppCompat
     * activities; the state comes from AppController and the context argument is not read.
     */
    public static void applyNightMode(Context context) {
        if (AppController.getInstance().isNightMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Looks up id in the static list filled by addPendingNotification and fires the stored
     * PendingIntent. If the id is absent, the intent is null or it was cancelled, packageName is
     * launched instead. The activity argument is not used.
     */
    public static void openNotificationById(Activity activity, Context ctx, String packageName, int id) {
        int count = 0;
        AppLogger.log("openNotification");
        boolean isTempNotificationAvailable = false;
        PendingIntent pendingIntent = null;
        ArrayList<TempNotification> pendingNotifications = NotificationsListenerServicee.pendingNotifications;

        for (final int max = pendingNotifications.size(); count < max; ++count) {
            if (id == pendingNotifications.get(count).getId()) {
                isTempNotificationAvailable = true;
                pendingIntent = pendingNotifications.get(count).getPendingIntent();
                break;
            }
        }

        if (isTempNotificationAvailable) {
            if (pendingIntent != null) {

                try {
                    AppLogger.log("Opening Pending Intent");

                    // On Android 14+ a PendingIntent sent from here needs an explicit
                    // ActivityOptions opt-in before it may start an activity from the background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ActivityOptions options = ActivityOptions.makeBasic();
                        options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                        pendingIntent.send(options.toBundle());
                    } else {
                        pendingIntent.send();
                    }

                } catch (PendingIntent.CanceledException pie) {
                    AppLogger.log("PendingIntent.CanceledException");

                    launchApp(ctx, packageName);

                } catch (Exception e) {
                    // Other failures are only logged; unlike the cancel case, no app is launched.
                    AppLogger.log("Final Exception");
                }
            } else {
                AppLogger.log("pendingIntent is Null");
                launchApp(ctx, packageName);
            }

        } else {
            AppLogger.log("isTempNotificationAvailable: False");
            launchApp(ctx, packageName);
        }
    }

    /**
     * New entries go to index 0, so the last index is the oldest and openNotificationById finds
     * the newest entry first for a repeated id. With a limit of 3 and list [c, b, a], adding d
     * removes a and gives [d, c, b]. The stored intent is the notification's contentIntent, which
     * may be null.
     */
    public static void addPendingNotification(StatusBarNotification notification, long id) {
        // Keep the list bounded by dropping the oldest entry
        if (NotificationsListenerServicee.pendingNotifications.size() >= NotificationsListenerServicee.maxPendingNotifications) {
            NotificationsListenerServicee.pendingNotifications.remove(NotificationsListenerServicee.pendingNotifications.size() - 1);
        }
        NotificationsListenerServicee.pendingNotifications.add(0,
                new TempNotification(id, notification.getNotification().contentIntent));
    }

    /**
     * If the package has no launch intent or startActivity fails for any reason, a "cannot open
     * app" toast is shown instead of letting the exception escape.
     */
    public static void launchApp(Context ctx, String packageNameLocal) {
        try {
            final Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageNameLocal);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.cannot_open_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * "HH:mm" shows 14:05, while "hh:mm a" shows 02:05 followed by the locale's AM/PM marker.
     */
    public static String getTimePattern(Context context) {
        if (is24HourFormat(context)) {
            return "HH:mm";
        }
        return "hh:mm a";
    }

    public static String getTimeWithSecondsPattern(Context context) {
        if (is24HourFormat(context)) {
            return "HH:mm:ss";
        }
        return "hh:mm:ss a";
    }

    public static Uri getMediaUri(Context context, GalleryModel entry) {
        Uri fileUri;
        if (entry.isContentPath()){
            fileUri = Uri.parse(entry.getMediaPath());
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                fileUri = FileProvider.getUriForFile(
                        context,
                        "com.ixdevex.notificationhistorylog.fileprovider",
                        new File(entry.getMediaPath())
                );
            } else {
                fileUri = Uri.fromFile(new File(entry.getMediaPath()));
            }
        }
        return fileUri;
    }

    /**
     * Case-insensitive match against a fixed list of messaging package ids; a null name throws.
     */
    public static boolean isMessengerPackage(String packageName) {
        switch (packageName.toLowerCase()) {
            case "com.whatsapp":
            case "org.telegram.messenger":
            case "com.facebook.orca":
            case "com.facebook.mlite":
            case "com.google.android.talk":
            case "com.google.android.apps.fireball":
            case "com.skype.raider":
            case "com.skype.m2":
            case "com.imo.android.imoim":
            case "com.bsb.hike":
            case "jp.naver.line.android":
            case "com.tencent.mm":
            case "com.kakao.talk":
            case "com.viber.voip":
            case "com.whatsapp.w4b":
                return true;

            default:
                return false;
        }
    }

    /**
     * Tests the message for fixed marker characters in this order and returns the key of the first
     * match; two different markers both map to audios. With no match it returns APP_NAME, which is
     * not a type key, and a null message throws.
     */
    public static String getMediaTypeFromMessage(String message) {
        if (message.contains("\ud83d\udcf7")) {
            return "gallery_fragment_type_images";
        }
        if (message.contains("\ud83c\udfa5")) {
            return "gallery_fragment_type_videos";
        }
        if (message.contains("\ud83c\udfb5")) {
            return "gallery_fragment_type_audios";
        }
        if (message.contains("\ud83d\udc7e")) {
            return "gallery_fragment_type_gifs";
        }
        if (message.contains("\ud83c\udfa4")) {
            return "gallery_fragment_type_audios";
        }
        if (message.contains("\ud83d\udcc4")) {
            return "gallery_fragment_type_documents";
        }
        return APP_NAME;
    }

    /**
     * Finds local midnight by formatting the day as dd-MM-yyyy in the default time zone and
     * parsing it back, which drops the time of day. A parse failure returns 1, and then callers
     * such as formatRelativeDate treat every positive timestamp as today.
     */
    public static long getDayStartMillis(long timestamp) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            Date date = new Date(timestamp);
            String dateString = sdf.format(date);
            return sdf.parse(dateString).getTime();
        } catch (ParseException e) {
            return 1;
        }
    }

    /**
     * ForegroundServiceStartNotAllowedException, thrown on Android 12+ when a foreground service
     * may not be started from the background, is logged locally and to Crashlytics; other
     * exceptions propagate.
     */
    private static void startForegroundServiceSafely(Context context, final Intent intent) {
        try {
            logEvent("Common Utils", "Message", "Start foreground service");
            context.startForegroundService(intent);
        } catch (ForegroundServiceStartNotAllowedException e) {
            ExceptionLogger.logException(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Today gives the clock time, the same calendar year gives "MMM dd", and older years give "dd
     * MMM yyyy"; unlike formatRelativeDate there is no yesterday label.
     */
    public static String formatDisplayDate(long timestamp, Context context) {
        long todayStart = getDayStartMillis(System.currentTimeMillis());
        boolean isNewerThanToday = todayStart < timestamp;
        if (isNewerThanToday) {
            return formatDate(timestamp, getTimePattern(context));
        } else {
            if (isSameYear(timestamp)) {
                return formatDate(timestamp, "MMM dd");
            } else {
                return formatDate(timestamp, "dd MMM yyyy");
            }
        }
    }

    public static boolean isDateGroupingEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPreferences
                .getBoolean(context.getResources().getString(R.string.nhl_group_by_date_key), false);
    }

    /**
     * Compares the four-digit year strings of now and the timestamp, both formatted in the default
     * time zone.
     */
    private static boolean isSameYear(long timestamp) {
        String todayYear = formatDate(System.currentTimeMillis(), "yyyy");
        String tYear = formatDate(timestamp, "yyyy");
        return todayYear.equals(tYear);
    }

    /**
     * Defaults to true, so monitoring runs unless the user turned it off;
     * restartMediaMonitoringIfNeeded checks this first.
     */
    public static boolean isMediaMonitoringEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.nhl_media_monitoring_key), true);
    }

    public static long getCurrentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Subtracts whole 86,400,000 ms days from today's midnight: on the 15th, 14 days are taken
     * off, giving midnight of the 1st.
     */
    public static long getMonthStartMillis() {
        Calendar calendar = Calendar.getInstance();
        return getTodayStartMillis() - ((calendar.get(Calendar.DAY_OF_MONTH) - 1) * 86400000L);
    }

    /**
     * DAY_OF_WEEK counts Sunday as 1, so the week starts on Sunday: on a Wednesday (4) three days
     * are subtracted and on a Sunday none.
     */
    public static long getWeekStartMillis() {
        Calendar calendar = Calendar.getInstance();
        return getTodayStartMillis() - ((calendar.get(Calendar.DAY_OF_WEEK) - 1) * 86400000L);
    }

    /**
     * Steps back one calendar day with Calendar.add, which handles month and year boundaries, then
     * drops the time by formatting and reparsing; returns 1 on any failure.
     */
    public static long getYesterdayStartMillis() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
            String dateString = sdf.format(calendar.getTime());
            return sdf.parse(dateString).getTime();
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Uses the same rounding as getDayStartMillis but with a month-name pattern; format and parse
     * share one locale, so the month name round-trips.
     */
    public static long getTodayStartMillis() {
        try {
            Calendar calendar = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
            String dateString = sdf.format(calendar.getTime());
            return sdf.parse(dateString).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Multiplies by the display density, so 16 dp at density 2.0 gives 32 px; the float result is
     * not rounded.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Shows the review flow only when AdConsentHelper allows it; the outcome goes to
     * onReviewResult.
     */
    public static void requestInAppReview(final Activity activity) {
        if (AdConsentHelper.Companion.shouldShowReview(activity.getApplicationContext(), activity)) {
            new AdConsentHelper().showReview(activity, activity.getApplicationContext(), 2, result -> onReviewResult(activity, result));
        }
    }

    /**
     * A true result records the current time as the last shown time, and a false result finishes
     * the calling activity.
     */
    private static void onReviewResult(Activity activity, boolean isFinish) {
        if (isFinish) {
            AdConsentHelper.Companion.saveLastShownTime(
                    activity.getApplicationContext(),
                    System.currentTimeMillis()
            );
        } else {
            activity.finish();
        }
    }

    /**
     * The enabled state is kept under the first-run key of the content preferences file;
     * isAutomaticBackupEnabled reads the same key with default false.
     */
    public static void saveAutomaticBackupEnabled(boolean enabled, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_prefs_content), Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putBoolean(context.getResources().getString(R.string.shared_prefs_is_first_run_key), enabled)
                .apply();
    }

    public static boolean isAutomaticBackupEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_prefs_content), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.shared_prefs_is_first_run_key), false);
    }

    /**
     * Returns the model saved by saveDeviceModelAndBrand, or "" when none was saved.
     */
    public static String getDeviceModel(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        return sharedPreferences.getString(context.getResources()
                .getString(R.string.shared_prefs_primary_media_path_key), "");
    }

    public static String getDeviceBrand(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        return sharedPreferences.getString(context.getResources()
                .getString(R.string.shared_prefs_secondary_media_path_key), "");
    }

    /**
     * Writes the boolean read by isWcfDeleted, which defaults to false.
     */
    public static void setWcfDeletedFlag(Context context, boolean deleted) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(
                        context.getResources().getString(R.string.shared_prefs_app),
                        Context.MODE_PRIVATE
                );
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("wcf_by_nhl_deleted", deleted);
        editor.apply();
    }

    public static boolean isWcfDeleted(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_prefs_app), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("wcf_by_nhl_deleted", false);
    }

    /**
     * Queues an immediate run of MediaMonitoringJob and logs it; the file check itself happens in
     * the job.
     */
    public static void recheckFiles(Context context) {
        MediaMonitoringJob.enqueueNow(context);

        logEvent("File Tracker Job", "Event", "Rechecking Files");
    }

    public static boolean isCompactViewEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.nhl_compact_view_key), false);
    }

    /**
     * Resolves a package's display name. A fixed special package id maps to the balance string
     * without any lookup. An uninstalled package swallows NameNotFoundException and returns the
     * "notification deleted" string, and otherwise the label goes through capitalizeLabel.
     */
    public static String getAppLabel(String packageName, Context context) {

        String appLabel = context.getResources().getString(R.string.notification_deleted);
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        if (packageName.equals("com.ixdevex.nhl.ussd.messages")) {
            return context.getResources().getString(R.string.ussd_notification_remaining_balance);
        }

        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }

        if (applicationInfo != null) {
            appLabel = capitalizeLabel(packageManager.getApplicationLabel(applicationInfo).toString());
        }
        return appLabel;
    }

    /**
     * Maps SDK_INT to a name by index SDK_INT − 1, so SDK 29 gives index 28, "Android 10". The
     * table has 31 entries, so SDK 31 is the last named level and anything higher returns
     * "Android".
     */
    public static String getAndroidVersionName() {
        String[] androidVersionArray = new String[]{
                "Android Base",
                "Android Base 1.1",
                "Cupcake 1.5 ",
                "Donut 1.6",
                "Eclair 2.0",
                "Eclair 2.0.1",
                "Eclair 2.1",
                "Froyo 2.2",
                "Gingerbread 2.3",
                "Gingerbread 2.3.3",
                "Honeycomb 3.0",
                "Honeycomb 3.1",
                "Honeycomb 3.2",
                "Ice cream Sandwich 4.0",
                "Ice cream Sandwich 4.0.4",
                "Android Jelly Bean",
                "Android Jelly Bean",
                "Android Jelly Bean",
                "Android Kitkat",
                "Android Kitkat 4.4.4W",
                "Android Lollipop",
                "Android Lollipop",
                "Android Marshmallow",
                "Android Nougat",
                "Android Nougat",
                "Android Oreo",
                "Android Oreo",
                "Android Pie",
                "Android 10",
                "Android 11",
                "Android 12",
        };

        int arrayPosition = Build.VERSION.SDK_INT - 1;
        if (arrayPosition < androidVersionArray.length) {
            return androidVersionArray[Build.VERSION.SDK_INT - 1];
        } else {
            return "Android";
        }
    }

    /**
     * Same logic as capitalizeLabel: first character uppercased in the default locale, rest
     * unchanged, and "" for null or empty input.
     */
    public static String capitalizeFirstLetter(String text) {
        try {
            String capitalize = "";
            if (!TextUtils.isEmpty(text)) {
                capitalize = text.substring(0, 1).toUpperCase() + text.substring(1);
            }
            return capitalize;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isDebugLoggingEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(context.getResources()
                        .getString(R.string.nhl_enable_debug_key), false);
    }

    public static boolean isHideContentEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(
                        context.getResources().getString(R.string.nhl_hide_content_key),
                        false
                );
    }

    /**
     * Forwards source, label and message unchanged to AppController.logEvent.
     */
    public static void logEvent(String source, String label, String message) {
        AppController.logEvent(source, label, message);
    }

    /**
     * A BitmapDrawable with a bitmap returns its own bitmap rather than a copy. Other drawables
     * are drawn onto a new ARGB_8888 bitmap of their intrinsic size. A drawable without an
     * intrinsic size, such as a ColorDrawable reporting -1, gets a 1×1 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the bounds of the caller's drawable as a side effect.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static CryptoConfig createDefaultCryptoConfig() {
        byte[] ivBytes = "0000111100001111".getBytes();

        return new CryptoConfig.Builder()
                .withDefaults("<encryption-key>",
                        "<encryption-salt>", ivBytes)
                .build();
    }

    /**
     * Creates a new SimpleDateFormat per call because that class is not thread-safe, formatting in
     * the default locale and time zone; the pattern "yyyy" yields the four-digit year.
     */
    public static String formatDate(long timestamp, String dateFormat) {
        DateFormat dateFormatFinal = new SimpleDateFormat(dateFormat, Locale.getDefault());
        dateFormatFinal.setTimeZone(TimeZone.getDefault());
        Calendar calendarFormat = Calendar.getInstance();
        calendarFormat.setTimeInMillis(timestamp);
        return dateFormatFinal.format(calendarFormat.getTime());
    }

    /**
     * Exact, case-sensitive match, unlike isMessengerPackage, which lowercases first.
     */
    public static boolean isWhatsAppPackage(String packageName) {
        switch (packageName) {
            case "com.whatsapp":
            case "com.whatsapp.w4b":
                return true;

            default:
                return false;
        }
    }

    /**
     * Needs both a launch intent and at least one default-category activity resolving it, so a
     * package without a launcher entry returns false.
     */
    public static boolean isAppLaunchable(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent appLaunchIntent = packageManager.getLaunchIntentForPackage(packageName);

        if (appLaunchIntent == null) {
            return false;
        }

        final List<ResolveInfo> activitiesList = packageManager
                .queryIntentActivities(appLaunchIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return !activitiesList.isEmpty();
    }

    /**
     * Turns a label from formatRelativeDate or formatDisplayDate back into a full date. The
     * yesterday label, matched in any case so the uppercase form works, becomes yesterday's "dd
     * MMM yyyy". Text containing ':' is taken as a time from today and becomes today's date, and
     * other labels return unchanged.
     */
    public static String formatDateLabel(Context context, String dateStr) {
        if (dateStr.equalsIgnoreCase(context.getResources().getString(R.string.nhl_yesterday))) {
            return formatDate(getCurrentTimeMillis() - TimeUnit.DAYS.toMillis(1), "dd MMM yyyy");

        } else {
            if (dateStr.contains(":")) {
                return formatDate(getCurrentTimeMillis(), "dd MMM yyyy");
            } else {
                return dateStr;
            }
        }
    }

    /**
     * Reads the night-mode state from AppController; the system setting is not consulted.
     */
    public static boolean isDarkThemeOn(Context context) {
        return AppController.getInstance().isNightMode();
    }

    /**
     * WorkManager worker queued by restartMediaMonitoringIfNeeded on Android 12+. WorkManager
     * builds it by reflection, so it must stay public static with this two-argument constructor.
     */
    public static class ServiceStarter extends Worker {
        Context context;
        WorkerParameters workerParameters;

        public ServiceStarter(Context context, WorkerParameters workerParameters) {
            super(context, workerParameters);
            this.context = context;
            this.workerParameters = workerParameters;
        }

        /**
         * Returns success once the start has been posted to the main thread. Because the start
         * runs later, retry only follows exceptions thrown while posting; a refused foreground
         * start is handled in startForegroundServiceSafely.
         */
        @Override
        public ListenableWorker.Result doWork() {
            try {
                CommonUtils.startMediaMonitoringService(context);
                return ListenableWorker.Result.success();
            } catch (Exception e) {
                AppLogger.logError(e, "failure starting service, will retry");
                return ListenableWorker.Result.retry();
            }
        }
    }

}
