/*
 * Sets up process-wide state when the app process starts and exposes it through static members.
 * onCreate records the instance, initializes WorkManager, premium support and Firebase Analytics,
 * fills the critical-info cache from the database, restores the night-mode flag from default
 * preferences, plants a log tree and creates a silent notification channel. Static helpers read
 * this shared state, so they rely on onCreate having run; the cache and analytics getters load on
 * first use if their field is still null.
 */
package com.ixdevex.notificationhistorylog;

import logging.AppLogger;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import notification.database.NotificationDbHelper;

import java.util.ArrayList;
import java.util.List;

import app.message.SilentLogTree;

import models.AppCriticalInfo;

import r3.PremiumUtils;

public class AppController extends Application {
    /**
     * Holds this default only until onCreate replaces it with the localized view_more string
     * resource.
     */
    public static String viewMoreText = "...view more";
    /**
     * analyticsDisabled is set from the debug-logging setting in both attachBaseContext and
     * onCreate; while it is true, logEvent sends nothing.
     */
    public static boolean analyticsDisabled, isAndroid11Plus;
    private static AppController instance;
    private static List<AppCriticalInfo> criticalInfoCache;
    private static FirebaseAnalytics analytics;
    public static String mediaCheckChannelId = "nhl_media_check";
    String channelName = "Media Analyzing";
    private boolean nightMode = false;


    private void createMediaCheckChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps notifications posted on this channel out of the shade, and
            // creating a channel whose id already exists adds no second channel, so running this
            // on every launch is harmless.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel(mediaCheckChannelId, channelName, importance);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static List<AppCriticalInfo> getCriticalInfoCache() {
        // Loaded lazily. Passing null to setCriticalInfoCache makes the next call reload from the
        // database.
        if (criticalInfoCache == null)
            criticalInfoCache = loadCriticalInfo();
        return criticalInfoCache;
    }

    public static FirebaseAnalytics getAnalytics() {
        if (analytics == null)
            analytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        return analytics;
    }


    public static AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }


    /**
     * Spaces in the key become underscores, so "Media Check" is logged as "Media_Check". Any
     * exception, including the one a null key raises in replaceAll, is swallowed so logging never
     * disrupts the caller.
     */
    public static void logEvent(String key, String eventType, String msg) {
        try {
            if (!analyticsDisabled) {
                Bundle b = new Bundle();
                b.putString("Type", eventType);
                b.putString("Message", msg);
                AppController.getAnalytics().logEvent(key.replaceAll(" ", "_"), b);
            }
        } catch (Exception ignored) {
        }

    }


    /**
     * Always returns a new list; if the query throws, the stack trace is printed and the list
     * comes back empty. The helper is closed in finally on both paths.
     */
    public static List<AppCriticalInfo> loadCriticalInfo() {
        NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(AppController.getInstance());
        List<AppCriticalInfo> finalList = new ArrayList<>();
        try {
            finalList.addAll(dbHelper.getCriticalInfoList(1));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return finalList;
    }

    public static void setCriticalInfoCache(List<AppCriticalInfo> criticalInfo) {
        AppController.criticalInfoCache = criticalInfo;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Night mode is applied to the incoming context before super attaches it, and since
        // Android calls this before onCreate, the analytics flag is already set when onCreate
        // runs.
        CommonUtils.applyNightMode(context);
        super.attachBaseContext(context);
        analyticsDisabled = CommonUtils.isDebugLoggingEnabled(context);
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        // The value is stored under "NIGHT_MODE", the key onCreate reads at start-up; apply()
        // writes in the background without blocking the caller.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean("NIGHT_MODE", nightMode);
        edit.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is assigned before anything else because loadCriticalInfo and getAnalytics
        // reach the context through getInstance().
        instance = this;
        isAndroid11Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        // WorkManager runs the app's jobs (jobs/); the manifest declares no start-up initializer for it
        WorkManager.initialize(this, new Configuration.Builder().build());
        PremiumUtils.setupPremiumHelper(this);
        //Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);
        // Loading here means later getCriticalInfoCache calls are served from memory until the
        // cache is set to null.
        criticalInfoCache = loadCriticalInfo();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nightMode = prefs.getBoolean("NIGHT_MODE", false);
        viewMoreText = getResources().getString(R.string.view_more);
        analyticsDisabled = CommonUtils.isDebugLoggingEnabled(this);
        AppLogger.plant(new SilentLogTree());

        createMediaCheckChannel();
    }

}
