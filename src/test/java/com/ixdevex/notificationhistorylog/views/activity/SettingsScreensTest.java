/*
 * Exercises Settings, its pages and the screens they open, under Robolectric. openPage, choose and
 * tapInDialog build SettingsActivity, click a preference or list entry, or tap a dialog view by
 * its text, idling the main looper after each step so fragment changes and dialogs are in place.
 * Tests then read settings back through CommonUtils or AdConsentHelper, or count rows in
 * notificationHistory. Others inspect WorkManager's unique work, or check the intents screens
 * start and the results fed back to them. Each openPage builds a new SettingsActivity, and
 * tearDown runs after every test.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestDocuments;
import com.ixdevex.notificationhistorylog.TestRows;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.telriro.premiumhelper.PremiumHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.message.AdConsentHelper;
import notification.database.NotificationDbHelper;
import settings.SettingsFragment;

/** Settings, its pages and the screens they open: app lock, theme, language and the daily summary challenge. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    private void insertRow(String title, long time, String status) {
        // The package is fixed, and the title is also used as the row's text.
        TestRows.insert(app, "com.example.mail", title, title, time, status);
    }

    private long rows() {
        return DatabaseUtils.queryNumEntries(NotificationDbHelper.getInstance(app).getReadableDatabase(), "notificationHistory");
    }

    /** Opens Settings, taps the root page's entry with this key and returns the page then shown. */
    private PreferenceFragmentCompat openPage(String rootKey) {
        // Builds a new SettingsActivity on each call, so a page never carries state over from an
        // earlier one.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        root.findPreference(rootKey).performClick();
        // Tapping a root entry replaces the fragment in R.id.container. Idling lets that
        // transaction commit before the new fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the view showing this text in the dialog shown last. */
    private void tapInDialog(String text) {
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        // The label is used as the failure message, so a failed tap names the text that was not
        // found.
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares against the CharSequence as shown, so styled text matches without
        // conversion.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the entry at this position in a list preference's dialog. */
    private void choose(ListPreference preference, int position) {
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowsItsRootPageAndEachPageOpens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(root instanceof SettingsFragment);
        // The root page holds 7 top-level preferences.
        assertEquals(7, root.getPreferenceScreen().getPreferenceCount());

        assertTrue(openPage("pref_root_media_messages") instanceof SettingsActivity.MediaMessagesPreferenceFragment);
        assertTrue(openPage("pref_root_notifications") instanceof SettingsActivity.NotificationsPreferenceFragment);
        PreferenceFragmentCompat options = openPage("pref_root_application_options");
        assertTrue(options instanceof SettingsActivity.ApplicationOptionsPreferenceFragment);
        // The system's notification log screen is missing on this host: its entry is removed
        assertNull(options.findPreference(app.getString(R.string.android_default_notification_log)));
        assertTrue(openPage("pref_root_notification_challenge") instanceof SettingsActivity.NotificationChallengePreferenceFragment);
        PreferenceFragmentCompat about = openPage("pref_root_about");
        assertTrue(about instanceof SettingsActivity.AboutPreferenceFragment);

        // About's FAQ entry starts FaqActivity, and the root's blacklist entry starts the
        // blacklist screen; both are checked by the started class name.
        about.findPreference("faq_preference").performClick();
        assertEquals(FaqActivity.class.getName(),
                shadowOf(about.requireActivity()).getNextStartedActivity().getComponent().getClassName());
        root.findPreference("pref_root_blacklist_apps").performClick();
        assertEquals("com.ixdevex.notificationhistorylog.views.blacklistApps.BlackListAppsActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingTheDailySummaryOnEnqueuesTheJobAndOffCancelsIt() throws Exception {
        PreferenceFragmentCompat page = openPage("pref_root_notification_challenge");
        WorkManager workManager = WorkManager.getInstance(app);

        // Each click toggles the switch. The unique work NHLDailySummaryJob is ENQUEUED after the
        // first click and CANCELLED after the second; each check reads the first WorkInfo in its
        // list.
        page.findPreference(app.getString(R.string.pref_key_daily_summary)).performClick();
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("NHLDailySummaryJob").get().get(0).getState());

        page.findPreference(app.getString(R.string.pref_key_daily_summary)).performClick();
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("NHLDailySummaryJob").get().get(0).getState());
    }

    @Test
    public void clearingAllKeepsFavouritesUnlessTickedThenEmptiesTheHistory() {
        insertRow("plain", System.currentTimeMillis(), "notification_not_favourite");
        insertRow("favourite", System.currentTimeMillis(), "notification_favourite");
        PreferenceFragmentCompat page = openPage("pref_root_notifications");

        // With the box unticked, only the unstarred row goes and 1 remains. Ticking
        // delete_feeds_too the second time removes the favourite as well.
        page.findPreference(app.getString(R.string.clear_notifications)).performClick();
        tapInDialog(app.getString(R.string.positive_button_ok));
        assertEquals(1, rows());

        page.findPreference(app.getString(R.string.clear_notifications)).performClick();
        ((CheckBox) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.delete_feeds_too))).setChecked(true);
        tapInDialog(app.getString(R.string.positive_button_ok));
        assertEquals(0, rows());
    }

    @Test
    public void theAutoClearRangeIsSavedAndCancelRestoresIt() {
        // One row is 10 days old and one is new, so pruning at 7 days keeps exactly one.
        insertRow("old", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10), "notification_not_favourite");
        insertRow("new", System.currentTimeMillis(), "notification_not_favourite");
        PreferenceFragmentCompat page = openPage("pref_root_notifications");
        ListPreference range = page.findPreference(app.getString(R.string.auto_delete_notification_preference));

        choose(range, 3); // 7 days
        // Confirming with OK saves the range and prunes at once: the 10-day row is deleted. The
        // stored value reads 3, matching position 3 here.
        tapInDialog(app.getString(R.string.positive_button_ok));
        assertEquals(3, CommonUtils.getHistoryRange(app));
        assertEquals(1, rows());

        choose(range, 1); // 1 day
        // Cancel on the confirmation keeps both the saved range and the preference's own value at
        // 3, and no further rows are deleted.
        tapInDialog(app.getString(R.string.negative_button_cancel));
        assertEquals(3, CommonUtils.getHistoryRange(app));
        assertEquals("3", range.getValue());
        assertEquals(1, rows());
    }

    @Test
    public void unlimitedHistoryAndSwipeToDeleteAreForPremiumUsersOnly() {
        PreferenceFragmentCompat page = openPage("pref_root_notifications");
        // For a free user, the entry at position 5 opens the premium screen with the unlimited
        // source, and the limit stays 20.
        choose(page.findPreference(app.getString(R.string.pref_history_size)), 5);
        assertEquals("history_size_unlimited", PremiumHelper.lastPremiumScreenSource);
        assertEquals(20, CommonUtils.getHistoryLimit(app));
        page.findPreference(app.getString(R.string.pref_swipe_to_delete)).performClick();
        assertEquals("swipe_to_delete_notifications", PremiumHelper.lastPremiumScreenSource);
        // The swipe switch is refused too, and isPrivacyModeEnabled, which this test uses to read
        // it back, stays false.
        assertFalse(CommonUtils.isPrivacyModeEnabled(app));

        PremiumHelper.setPremiumForTests(true);
        // A fresh page is opened after premium is turned on.
        page = openPage("pref_root_notifications");
        choose(page.findPreference(app.getString(R.string.pref_history_size)), 5);
        // With premium, the same entry changes the stored limit from 20 to -9999.
        assertEquals(-9999, CommonUtils.getHistoryLimit(app));
        page.findPreference(app.getString(R.string.pref_swipe_to_delete)).performClick();
        assertTrue(CommonUtils.isPrivacyModeEnabled(app));
    }

    @Test
    public void appLockTurnsOnAfterAuthenticationAndAScreenFromANotificationAsksForIt() {
        // Marks the device secure so the lock screen can ask for the device credential.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();

        lock.findViewById(R.id.lockRow).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.getAction());
        // The lock stays off while the credential screen is pending. Only RESULT_OK turns on both
        // the switch and the stored flag.
        assertFalse(AdConsentHelper.Companion.isLockEnabled(app));
        shadowOf(lock).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(((SwitchCompat) lock.findViewById(R.id.lockSwitch)).isChecked());
        assertTrue(AdConsentHelper.Companion.isLockEnabled(app));

        lock.findViewById(R.id.timeout30s).performClick();
        // The options page summary joins the disable title, a space and the lower-cased 30-seconds
        // summary.
        assertEquals(app.getString(R.string.lock_log_disable_title) + " " + app.getString(R.string.summary_lock_log_30_seconds).toLowerCase(),
                openPage("pref_root_application_options").findPreference("key_app_lock").getSummary().toString());
        // Sets the timeout back to immediately; the screen opened next from a notification is then
        // expected to ask for the credential as it is created.
        lock.findViewById(R.id.timeoutImmediately).performClick();

        DailySummaryChallengeActivity fromNotification = Robolectric.buildActivity(DailySummaryChallengeActivity.class,
                new Intent(app, DailySummaryChallengeActivity.class).putExtra("incoming_source", "incoming_source_notification")).setup().get();
        asked = shadowOf(fromNotification).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.getAction());
        // Cancelling the credential prompt finishes the screen.
        shadowOf(fromNotification).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(fromNotification.isFinishing());
    }

    @Test
    public void darkThemeRestartsTheAppInNightMode() {
        AppearanceThemeActivity theme = Robolectric.buildActivity(AppearanceThemeActivity.class).setup().get();
        // Choosing dark and pressing back asks to restart; Yes starts SplashScreenActivity and
        // stores dark theme as on.
        theme.findViewById(R.id.ll_dark).performClick();
        theme.onBackPressed();
        tapInDialog(app.getString(R.string.yes));

        Intent restart = shadowOf(theme).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(CommonUtils.isDarkThemeOn(app));
        // The splash built from the restart intent is expected to apply night mode, both as
        // AppCompat's default mode and in its resources' configuration.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, restart).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, splash.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /** Each chosen language shows its texts after the restart ("in" is Indonesian's old code); English brings English back. */
    @Test
    public void aChosenLanguageShowsItsTextsAfterTheRestart() {
        assertEquals("Historial de notificaciones", homeTitleAfterChoosing(R.id.spanish_layout, "es"));
        assertEquals("Riwayat notifikasi", homeTitleAfterChoosing(R.id.indonesian_layout, "in"));
        assertEquals("Notification history", homeTitleAfterChoosing(R.id.english_layout, "en"));
    }

    private String homeTitleAfterChoosing(int languageRow, String code) {
        // Opened as from Settings. Picking a row and confirming stores the code under
        // nhl_app_language and restarts through the splash.
        LanguageSelectionActivity language = Robolectric.buildActivity(LanguageSelectionActivity.class,
                new Intent(app, LanguageSelectionActivity.class).putExtra("incoming_source", "incoming_source_settings")).setup().get();
        language.findViewById(languageRow).performClick();
        language.findViewById(R.id.confirm_layout).performClick();

        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(code, app.getSharedPreferences(app.getString(R.string.shared_prefs_app), 0).getString("nhl_app_language", null));
        // The screens start again as in a new process, from the device's own locale
        Locale.setDefault(Locale.ENGLISH);
        // Both the JVM default locale and Robolectric's resource qualifiers are set to English, so
        // a Spanish or Indonesian title can only come from the saved language.
        RuntimeEnvironment.setQualifiers("en");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return ((TextView) home.findViewById(R.id.other_card_title)).getText().toString();
    }

    @Test
    public void theChallengeShowsTodaysAndYesterdaysCountsAndSharesAJpeg() throws Exception {
        // Three rows fall just after today's start and two about 2 hours before it. The third row
        // dates 3 days back and falls in neither count, so today shows 3 and yesterday 2.
        long dayStart = CommonUtils.getDayStartMillis(System.currentTimeMillis());
        for (int i = 0; i < 3; i++) insertRow("today " + i, dayStart + 1000 + i, "notification_not_favourite");
        for (int i = 0; i < 2; i++) insertRow("yesterday " + i, dayStart - TimeUnit.HOURS.toMillis(2) - i, "notification_not_favourite");
        insertRow("older", dayStart - TimeUnit.DAYS.toMillis(3), "notification_not_favourite");
        DailySummaryChallengeActivity challenge = Robolectric.buildActivity(DailySummaryChallengeActivity.class,
                new Intent(app, DailySummaryChallengeActivity.class).putExtra("incoming_source", "incoming_source_home_settings")).setup().get();
        TextView summary = challenge.findViewById(R.id.summary_text);
        assertEquals("You received 3 notifications today", summary.getText().toString());
        // The yesterday menu item switches the same summary view to yesterday's count.
        shadowOf(challenge).clickMenuItem(R.id.yesterday);
        assertEquals("You received 2 notifications yesterday", summary.getText().toString());

        // Sharing first asks for a folder, so media read permissions, a mounted primary volume and
        // an Android/media folder are set up before the tap.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        new File(Environment.getExternalStorageDirectory(), "Android/media").mkdirs();
        TestDocuments.install();
        challenge.findViewById(R.id.share_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(challenge).getNextStartedActivityForResult();
        // Answers the picker with the percent-encoded tree URI for primary:Android/media.
        shadowOf(challenge).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia")));

        // The next activity started is a chooser, with the share intent wrapped in EXTRA_INTENT.
        Intent chooser = shadowOf(challenge).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        // The text begins with the string R.string.i and then 2, the yesterday count the summary
        // showed last.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.i) + " 2 notifications"));
        File jpeg = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "challenge.jpg");
        // The stream is the FileProvider URI, under this authority, for challenge.jpg in the app's
        // external Pictures folder.
        assertEquals(FileProvider.getUriForFile(app, "com.ixdevex.notificationhistorylog.fileprovider", jpeg), share.getParcelableExtra(Intent.EXTRA_STREAM));
        try (InputStream image = new FileInputStream(jpeg)) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker, so the file written is a
            // JPEG.
            assertEquals(0xFF, image.read());
            assertEquals(0xD8, image.read());
        }
    }
}
