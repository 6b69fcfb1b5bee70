/*
 * Robolectric tests of app startup. The Application is the AppController, whose onCreate has
 * already run when each test obtains it. Activities are built and then driven through their views.
 * nextStarted advances the main looper two seconds of virtual time, so delayed navigation fires,
 * and then returns the next activity started.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.telriro.premiumhelper.PremiumHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import models.AppCriticalInfo;
import notification.database.NotificationDbHelper;

/** The app's start: AppController, the splash, the intro on the first run and Home. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    private Intent nextStarted(android.app.Activity activity) {
        // idleFor advances Robolectric's clock, so handlers due within two seconds run without
        // real waiting. Without it, the splash's delayed start would not yet be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startSetsUpTheAppAndTheSplashOpensIntroOnceThenHome() {
        assertTrue(app instanceof AppController);
        // onCreate is expected to have configured PremiumHelper with Home as the main activity. It
        // should also have created the media-check channel and loaded one critical-info entry into
        // the cache.
        assertEquals(HomeActivity.class, PremiumHelper.P().getConfiguration().getMainActivityClass());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(AppController.mediaCheckChannelId));
        assertEquals(1, AppController.getCriticalInfoCache().size());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("NOTIFICATION HISTORY LOG", ((TextView) splash.findViewById(R.id.app_title_textview)).getText().toString());
        // The first splash opens the intro. A second splash in the same test opens Home, because
        // the first run's state is still present until TestState.reset.
        assertEquals(IntroSliderActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void finishingTheIntroSavesTheCriticalInfoPostsTheSampleAndOpensHome() throws Exception {
        // This secure setting lists enabled listeners as "package/class". Adding this app's
        // listener makes the service appear enabled to the intro.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee");
        NotificationDbHelper db = NotificationDbHelper.getInstance(app);
        // A critical-info row already exists before the intro runs. The end of the test expects
        // the intro's save to replace it rather than add a second.
        db.saveCriticalInfo(new AppCriticalInfo(1, "com.blocked#", false, ""));
        IntroSliderActivity intro = Robolectric.buildActivity(IntroSliderActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.slider_view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // The adapter has five pages. Moving to the last one, index 4, should show the settings
        // label on the action button.
        pager.setCurrentItem(4);
        TextView action = intro.findViewById(R.id.action_button);
        assertEquals(app.getString(R.string.app_intro_settings_button), action.getText().toString());
        action.performClick();

        assertEquals(HomeActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        long rows = 0;
        // Polls up to 50 times 100 ms for the table to hold any row, then expects exactly one.
        for (int i = 0; i < 50 && rows == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            rows = DatabaseUtils.queryNumEntries(NotificationDbHelper.getInstance(app).getReadableDatabase(), "applicationCriticalInfo");
        }
        assertEquals(1, rows);
        // The saved row replaces the one there before, as the cache does
        for (int i = 0; i < 50 && !"notYetSaved".equals(AppController.getCriticalInfoCache().get(0).getBlacklistedApps()); i++) {
            Thread.sleep(100);
        }
        assertEquals("notYetSaved", db.queryCriticalInfo(1, db.getReadableDatabase()).get(0).getBlacklistedApps());
    }

    @Test
    public void homeShowsItsStatusRunsTheStartupJobsAndOpensTheHistory() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String device = ((TextView) home.findViewById(R.id.device_model)).getText().toString();
        // The device text is expected to contain the info_runs label, a space, and the Android
        // version name.
        assertTrue(device, device.contains(app.getString(R.string.info_runs) + " " + CommonUtils.getAndroidVersionName()));
        assertEquals(home.getColor(R.color.statusActiveColor), ((TextView) home.findViewById(R.id.text_history_status)).getCurrentTextColor());

        WorkManager workManager = WorkManager.getInstance(app);
        // Creating Home is expected to enqueue each startup job once as unique work.
        assertEquals(1, workManager.getWorkInfosForUniqueWork("NHLCheckServiceStatusJob").get().size());
        assertEquals(1, workManager.getWorkInfosForUniqueWork("AutoClearNotificationsJob").get().size());

        // Each nextStarted call consumes one started intent, so the second assertion sees the
        // settings intent and not the history one.
        home.findViewById(R.id.other_card).performClick();
        assertEquals(AdvancedHistoryMergedNotifications.class.getName(), nextStarted(home).getComponent().getClassName());
        home.findViewById(R.id.settings_card).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }
}
