/*
 * Splash screen built on PHSplashActivity. onCreate turns on debug premium when the stored flag is
 * set, applies night mode and restyles the app title. The static saveInstalledApps writes the
 * device's non-launchable package list to the database as a critical-info record.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.telriro.premiumhelper.ui.splash.PHSplashActivity;

import notification.database.NotificationDbHelper;

import java.lang.ref.WeakReference;

import models.AppCriticalInfo;

import r3.NonLaunchableApps;

import r3.PremiumUtils;

public class SplashScreenActivity extends PHSplashActivity {

    /**
     * Both references are dereferenced without null checks, so their objects must still exist when
     * this is called. The package list is built from the activity's PackageManager.
     */
    public static void saveInstalledApps(WeakReference<Activity> activityWeakReference,
                                         WeakReference<Context> contextWeakReference) {

        // Load non launchable apps first
        PackageManager pm = activityWeakReference.get().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String nonLaunchableApps = NonLaunchableApps.listNonLaunchablePackages(pm);
        NotificationDbHelper db = NotificationDbHelper.getInstance(contextWeakReference.get());
        // The record always uses id 1 with the values "notYetSaved" and false. The database helper
        // is closed once the record is saved.
        AppCriticalInfo appCriticalInfo = new AppCriticalInfo(1,
                "notYetSaved", false, nonLaunchableApps);
        db.saveCriticalInfo(appCriticalInfo);
        db.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CommonUtils.isStoredFlagSet(this)) {
            PremiumUtils.enableDebugPremium();
        }

        CommonUtils.applyNightMode(this);

        // The title view must be in the content view by this point, since it is used without a
        // null check.
        TextView titleText = findViewById(R.id.app_title_textview);
        titleText.setText(getString(R.string.app_name).toUpperCase());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
    }
}
