/*
 * Drives the troubleshooting screen and the recommended-settings screen under Robolectric. Each
 * test sets the platform state the screen reads before building the activity. Notification access
 * comes from the secure setting that lists enabled listeners, and the service check comes from the
 * shadow ActivityManager's list of running services. Button and menu taps are checked through the
 * shadows' record of started intents, and nothing is actually launched. TestState.reset runs after
 * every test.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The troubleshooting screen's status checks and the recommended settings page. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingTest {

    /**
     * The application context is used both to set up platform state and to resolve expected
     * strings, so each assertion compares against the same resources the screen shows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    /**
     * Casts the view to TextView and returns its text; a missing id gives a NullPointerException
     * and a non-TextView gives a ClassCastException.
     */
    private String text(TroubleshootingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withAccessAndTheServiceRunningThereIsNoProblem() {
        ComponentName listener = new ComponentName(app, NotificationsListenerServicee.class);
        // The setting holds flattened component names ("package/class"), so writing the listener's
        // name marks access as granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = listener;
        // The entry names the listener and this process's pid, so the screen's scan of running
        // services finds the listener running.
        info.pid = Process.myPid();
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));

        // setup() runs create, start and resume, so the status texts are filled before they are
        // read.
        TroubleshootingActivity activity = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        assertEquals(app.getString(R.string.notification_enabled), text(activity, R.id.notification_status));
        assertEquals(app.getString(R.string.service_running), text(activity, R.id.service_status));
        assertEquals(app.getString(R.string.no_problem), text(activity, R.id.problem_text));
    }

    @Test
    public void withoutAccessItSaysSoAndItsButtonOpensTheListenerSettings() {
        // Nothing is planted here: the secure setting and the running-service list are both empty,
        // so the screen reports the problem state.
        TroubleshootingActivity activity = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        assertEquals(app.getString(R.string.notification_disabled), text(activity, R.id.notification_status));
        assertEquals(app.getString(R.string.yes_problem), text(activity, R.id.problem_text));

        activity.findViewById(R.id.enable_permission_button).performClick();
        // The permission button starts its intent for a result, so it is popped from the activity
        // shadow's for-result queue.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", opened.getAction());
        // The extra uses the same "package/class" form as the secure setting, built here from the
        // package name and the service's class name.
        assertEquals(app.getPackageName() + "/" + NotificationsListenerServicee.class.getName(),
                opened.getStringExtra(":settings:fragment_args_key"));

        activity.findViewById(R.id.recommended_settings_button).performClick();
        // Only the target class of the recommended-settings intent is checked, not any extras.
        assertEquals(RecommendedSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upGoesHomeOnlyWhenTheScreenIsTheTaskRoot() {
        TroubleshootingActivity root = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        // Being the task root makes the up handler start HomeActivity with an extra before
        // finishing, because there is nothing below to return to.
        shadowOf(root).setIsTaskRoot(true);
        shadowOf(root).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(root).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("incoming_source_auth_checked", home.getStringExtra("incoming_package_name"));
        assertTrue(root.isFinishing());

        TroubleshootingActivity above = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        // With another activity below it, up only finishes, so no intent is recorded and
        // getNextStartedActivity returns null.
        shadowOf(above).setIsTaskRoot(false);
        shadowOf(above).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(above).getNextStartedActivity());
        assertTrue(above.isFinishing());
    }

    @Test
    public void theRecommendedPageLoadsWithTheBrandTabsAndTheSavedBrandSelected() throws Exception {
        // Saves "Xiaomi" as the brand, so the page selects that tab once it has loaded.
        CommonUtils.saveDeviceModelAndBrand(app, "Mi 9", "Xiaomi");
        RecommendedSettingsActivity activity = Robolectric.buildActivity(RecommendedSettingsActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_view);
        // Nine brand tabs with Samsung first; the saved brand is expected at index 6.
        assertEquals(9, tabs.getTabCount());
        assertEquals("Samsung", tabs.getTabAt(0).getText().toString());

        WebView webView = activity.findViewById(R.id.check_activity_web_help);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/troubleshooting_en.html", page);
        assertNotNull(app.getAssets().open(page.substring("file:///android_asset/".length())));

        // The host has no web engine: hand the page-finished callback to the screen as WebView would
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // After the page finishes, the saved brand's tab is selected and the page scrolls to the
        // brand's lower-cased name through a javascript: URL.
        assertEquals(6, tabs.getSelectedTabPosition());
        assertEquals("javascript:scrollToElement('xiaomi')", shadowOf(webView).getLastLoadedUrl());

        // Selecting a tab runs the screen's tab listener, which loads the scroll URL for that
        // tab's brand, here "samsung".
        tabs.getTabAt(0).select();
        assertEquals("javascript:scrollToElement('samsung')", shadowOf(webView).getLastLoadedUrl());
    }
}
