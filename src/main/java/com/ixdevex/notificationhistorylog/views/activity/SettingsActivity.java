/*
 * Provides the app's settings screen: the activity hosts a SettingsFragment in its container, and
 * five nested PreferenceFragmentCompat classes each back one settings page. Each page inflates its
 * own preference XML, wires click and change listeners onto preferences found by key, and sets the
 * action bar title. Many options are gated on PremiumUtils.isPremium(), which either swaps in
 * extra entries or sends the user to a premium screen instead of applying the change. The static
 * notificationDatabase and autoClearOption fields are shared between the activity and the nested
 * fragment classes. Choices such as retention ranges are stored by list index through CommonUtils
 * rather than by entry value.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.work.WorkManager;

import app.base.LocalizedActivity;
import app.message.AdConsentHelper;
import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.jobs.DailySummaryJob;
import com.ixdevex.notificationhistorylog.media.MediaFilesHandler;
import com.ixdevex.notificationhistorylog.media.monitoring.MediaMonitoring;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.widgets.CollectionAppWidgetProvider;

import dialog.DialogBuilder;
import notification.database.NotificationDbHelper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import r3.PremiumUtils;
import settings.SettingsFragment;

/**
 * Owns the notification database handle for as long as it is alive; the nested fragments reach the
 * handle and the auto-clear index through static members.
 */
public class SettingsActivity extends LocalizedActivity {

    /**
     * Static so the static nested fragment classes can use it without an activity instance; it is
     * assigned in onCreate and closed in onDestroy.
     */
    private static NotificationDbHelper notificationDatabase;
    // restored when the user cancels the auto delete confirmation dialog
    private static int autoClearOption;

    /**
     * Runs the layout, ad and database steps before the fragment transaction, so R.id.container
     * exists and the database handle is set before any settings page can use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        PremiumUtils.showInterstitialAd2(this);
        notificationDatabase = NotificationDbHelper.getInstance(this);
        setupActionBar();

        //Display the fragment as the main content
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                new SettingsFragment()).commit();
    }

    /**
     * Package-private accessors used by NotificationsPreferenceFragment to remember the current
     * auto-delete list index, so a cancelled confirmation can write it back.
     */
    static void setAutoClearOption(int autoClearOption) {
        SettingsActivity.autoClearOption = autoClearOption;
    }

    static int getAutoClearOption() {
        return autoClearOption;
    }

    /**
     * getSupportActionBar() returns null when the theme has no action bar, so the Up arrow is only
     * turned on when one exists.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Closes the shared database handle; a fragment reaching notificationDatabase afterwards would
     * use the closed instance until the next onCreate assigns it again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        notificationDatabase.close();
    }

    /**
     * The Up arrow goes through closeActivity so it follows the same ad rule as other exits; any
     * other menu item falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void closeActivity() {

        // The ad for the next screen is only queued when no fragment is on the back stack, meaning
        // the user is leaving settings entirely rather than returning from a sub-page.
        if (getSupportFragmentManager().getBackStackEntryCount() < 1)
            PremiumUtils.showInterstitialAdOnNextActivity2(this);
        finish();
    }

    @Keep
    public static class MediaMessagesPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * The first summary comes from the currently stored entry. On change, the summary is
         * rebuilt from the entry matching the new value, its list index is saved as the retention
         * setting, and the media files are checked again.
         */
        private void autoDeleteMedia() {

            ListPreference prefAutoDeleteMedia = findPreference(getString(R.string.auto_delete_media_preference));
            setAutoDeleteMediaSummary(prefAutoDeleteMedia, prefAutoDeleteMedia.getEntry().toString());
            prefAutoDeleteMedia.setOnPreferenceChangeListener((preference, newValue) -> {

                CommonUtils.logEvent("Settings Activity", "Clicked", "Auto Delete Media");
                // The ListPreference still holds the old value while the change listener runs, so
                // the entry is looked up from newValue rather than read with getEntry().
                setAutoDeleteMediaSummary(prefAutoDeleteMedia, (String) prefAutoDeleteMedia
                        .getEntries()[prefAutoDeleteMedia.findIndexOfValue(newValue.toString())]);
                // The index is stored as a string, not the entry value; choosing the third entry
                // saves "2".
                CommonUtils.saveRetentionSetting(getActivity().getApplicationContext(), String
                        .valueOf(prefAutoDeleteMedia.findIndexOfValue(newValue.toString())));
                // Runs after saving so the recheck reads the retention that was just chosen.
                CommonUtils.recheckFiles(requireContext());
                return true;
            });
        }

        /**
         * Compares the trimmed entry with the auto_delete_never string: that entry is shown as-is,
         * and any other entry is shown as the delete_after string, a space, then the entry.
         */
        private void setAutoDeleteMediaSummary(ListPreference prefAutoDeleteNotifications, String value) {
            if (value.trim().equals(getActivity().getApplicationContext().getResources().getString(R.string.auto_delete_never)))
                prefAutoDeleteNotifications.setSummary(value);
            else
                prefAutoDeleteNotifications.setSummary(getActivity().getApplicationContext().getResources().getString(R.string.delete_after) + " " + value);
        }

        /**
         * Only attaches the click handler; the deletion itself happens in the dialog that
         * openMediaDeleteOptions builds.
         */
        private void clearSelectedMedia() {

            Preference prefDeleteMedia = findPreference(getString(R.string.delete_media));
            prefDeleteMedia.setOnPreferenceClickListener(preference -> {
                openMediaDeleteOptions();
                return true;
            });
        }

        /**
         * Builds a dialog from the delete_media_options layout with one checkbox per media type.
         * Submit deletes one folder under appFolder/deletedFolder for each checked box.
         */
        private void openMediaDeleteOptions() {

            final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the AlertDialog supplies the container once
            // setView is called; the lint warning is suppressed for that reason.
            @SuppressLint("InflateParams") final View view = layoutInflater.inflate(R.layout.delete_media_options, null);

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setView(view);
            //finally creating the alert dialog and displaying it
            final AlertDialog dialog = builder.create();

            final Button cancel = view.findViewById(R.id.btnCancel);
            cancel.setOnClickListener(v -> dialog.dismiss());

            final Button submit = view.findViewById(R.id.btnSubmit);
            // Each checkbox is read at click time, so any mix can be chosen; ticking Images and
            // Audio deletes the .Images and .Audio folders and leaves the other three.
            submit.setOnClickListener(v -> {

                MediaFilesHandler mMediaFilesHandler = new MediaFilesHandler(getActivity());

                // Tracks whether at least one checkbox was ticked; it decides between the two
                // toasts and whether the dialog closes.
                boolean isAnySelected = false;
                if (((CheckBox) view.findViewById(R.id.cbImages)).isChecked()) {
                    mMediaFilesHandler.deleteDirectory(MediaFilesHandler.appFolder + File.separator + MediaFilesHandler.deletedFolder + File.separator + ".Images");
                    isAnySelected = true;
                    CommonUtils.logEvent("Settings Activity", "Delete Media", "Images Deleted");
                }

                if (((CheckBox) view.findViewById(R.id.cbVideos)).isChecked()) {
                    mMediaFilesHandler.deleteDirectory(MediaFilesHandler.appFolder + File.separator + MediaFilesHandler.deletedFolder + File.separator + ".Video");
                    isAnySelected = true;
                    CommonUtils.logEvent("Settings Activity", "Delete Media", "Videos Deleted");
                }

                if (((CheckBox) view.findViewById(R.id.cbAudio)).isChecked()) {
                    mMediaFilesHandler.deleteDirectory(MediaFilesHandler.appFolder + File.separator + MediaFilesHandler.deletedFolder + File.separator + ".Audio");
                    isAnySelected = true;
                    CommonUtils.logEvent("Settings Activity", "Delete Media", "Audio Deleted");
                }

                if (((CheckBox) view.findViewById(R.id.cbGIF)).isChecked()) {
                    mMediaFilesHandler.deleteDirectory(MediaFilesHandler.appFolder + File.separator + MediaFilesHandler.deletedFolder + File.separator + ".Animated Gifs");
                    isAnySelected = true;
                    CommonUtils.logEvent("Settings Activity", "Delete Media", "GIF Deleted");
                }

                if (((CheckBox) view.findViewById(R.id.cbDocs)).isChecked()) {
                    mMediaFilesHandler.deleteDirectory(MediaFilesHandler.appFolder + File.separator + MediaFilesHandler.deletedFolder + File.separator + ".Documents");
                    isAnySelected = true;
                    CommonUtils.logEvent("Settings Activity", "Delete Media", "Documents Deleted");
                }

                // With nothing ticked the dialog stays open so the user can pick a type; only a
                // run that deleted something dismisses it.
                if (!isAnySelected) {
                    Toast mToast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.settings_media_delete_nothing_selected), Toast.LENGTH_SHORT);
                    mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    mToast.show();
                    CommonUtils.logEvent("Settings Activity", "Delete Media", "Not Media Selected");
                } else {
                    Toast mToast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.settings_media_delete_success), Toast.LENGTH_SHORT);
                    mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    mToast.show();
                    dialog.dismiss();
                    CommonUtils.logEvent("Settings Activity", "Delete Media", "Files Deleted");
                }

            });

            //Finally displaying the dialog
            dialog.show();
            // Logged once the dialog is on screen, separately from the per-type events logged on
            // Submit.
            CommonUtils.logEvent("Settings Activity", "Message", "Delete Media Clicked");
        }

        /**
         * Sets an icon on each media preference, then enables or disables the dependent switches
         * from the stored media monitoring setting so the page opens in a consistent state.
         */
        private void setMediaSwitchers() {
            Preference storeMedia = findPreference(getString(R.string.store_media_switcher));
            Preference enableDownloadMedia = findPreference(getString(
                    R.string.download_enable_media_switcher)
            );
            Preference downloadImageSwitcher = findPreference(getString(R.string.download_image_switcher));
            Preference downloadVideoSwitcher = findPreference(getString(R.string.download_video_switcher));
            Preference downloadAudioSwitcher = findPreference(getString(R.string.download_audio_switcher));
            Preference deleteMediaSwitcher = findPreference(getString(R.string.delete_media));

            storeMedia.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_save_notification));
            enableDownloadMedia.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_save_media));
            downloadImageSwitcher.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_image));
            downloadVideoSwitcher.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_video));
            downloadAudioSwitcher.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_sound));

            deleteMediaSwitcher.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_delete_media));
            // delete_media gets an icon above but is not passed to setMediaSwitchersState, so
            // clearing media stays available while monitoring is off.
            setMediaSwitchersState(CommonUtils.isMediaMonitoringEnabled(requireContext()));
        }

        /**
         * Looks each preference up again by key instead of keeping fields, so it can be called
         * from the service switch listener after creation as well.
         */
        private void setMediaSwitchersState(boolean isMediaEnabled) {
            Preference storeMedia = findPreference(getString(R.string.store_media_switcher));
            Preference enableDownloadMedia = findPreference(getString(R.string.download_enable_media_switcher));
            Preference downloadImageSwitcher = findPreference(getString(R.string.download_image_switcher));
            Preference downloadVideoSwitcher = findPreference(getString(R.string.download_video_switcher));
            Preference downloadAudioSwitcher = findPreference(getString(R.string.download_audio_switcher));

            storeMedia.setEnabled(isMediaEnabled);
            enableDownloadMedia.setEnabled(isMediaEnabled);
            downloadImageSwitcher.setEnabled(isMediaEnabled);
            downloadVideoSwitcher.setEnabled(isMediaEnabled);
            downloadAudioSwitcher.setEnabled(isMediaEnabled);
        }

        /**
         * Null-checked because findPreference gives null when the key is absent from the XML. On
         * click, a true isChecked() reading restarts the monitoring service with true; otherwise the
         * MediaMonitoring service is stopped directly. The dependents follow either way, and the
         * lambda returns false.
         */
        private void setupServiceSwitcher() {
            SwitchPreference mediaServiceSwitcher =
                    findPreference(getString(R.string.media_monitoring_switcher) // key
                    );
            if (null != mediaServiceSwitcher) {
                mediaServiceSwitcher.setOnPreferenceClickListener(preference -> {
                    boolean isEnabled = mediaServiceSwitcher.isChecked();
                    if (isEnabled) CommonUtils.restartMediaMonitoringIfNeeded(
                            requireContext(), true
                    );
                    else {
                        Intent serviceIntent = new Intent(requireContext(),
                                MediaMonitoring.class);
                        requireContext().stopService(serviceIntent);
                    }
                    setMediaSwitchersState(isEnabled);
                    return false;
                });
            }
        }

        /**
         * addPreferencesFromResource has to run first, because every helper below finds its
         * preferences by key in the inflated hierarchy.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_media_messages);
            setHasOptionsMenu(true);
            setupServiceSwitcher();
            setMediaSwitchers();
            clearSelectedMedia();
            autoDeleteMedia();

            ((SettingsActivity) requireActivity()).getSupportActionBar().setTitle(R.string.pref_media_messages);
        }
    }

    /**
     * About page: version text plus entries that open rating, premium and purchase screens and the
     * FAQ.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Keep
    public static class AboutPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Filled in onCreatePreferences before showVersion runs, which reads app_version_premium
         * from it.
         */
        Resources resources;

        /**
         * The settings_help_title entry opens the rating dialog from PremiumUtils.
         */
        private void handleFeedback() {
            Preference contactUs = findPreference(getString(R.string.settings_help_title));
            contactUs.setOnPreferenceClickListener(preference -> {
                PremiumUtils.showRateDialog(
                        requireActivity()
                );
                CommonUtils.logEvent("Settings Activity", "Clicked", "Send Feedback");
                return true;
            });
        }

        /**
         * The settings_privacy_policy_title entry opens the premium dialog, and the
         * privacy_options_title entry opens the purchase screen.
         */
        private void privacyPolicyAndTerms() {
            findPreference(getString(R.string.settings_privacy_policy_title)).setOnPreferenceClickListener(preference -> {
                PremiumUtils.showPremiumDialog(getActivity());
                CommonUtils.logEvent("Settings Activity", "Clicked", "Terms of use");
                return true;
            });

            findPreference(getString(R.string.privacy_options_title)).setOnPreferenceClickListener(
                    preference -> {
                        PremiumUtils.showPurchaseScreen(
                                requireActivity()
                        );
                        return true;
                    }
            );
        }

        /**
         * The report_issue entry shows the premium fragment through the child fragment manager, so
         * that fragment is tied to this page's lifecycle.
         */
        private void rateApp() {
            Preference rateApplicationPref = findPreference(getString(R.string.report_issue));
            rateApplicationPref.setOnPreferenceClickListener(preference -> {
                PremiumUtils.showPremiumFragment(
                        getChildFragmentManager()
                );
                CommonUtils.logEvent("Settings Activity", "Clicked", "Rate Application");
                return true;
            });
        }

        /**
         * Premium users see version_summary followed directly by app_version_premium, with no
         * separator added here; everyone else sees version_summary alone.
         */
        private void showVersion() {
            Preference prefAppVersion = findPreference(getString(R.string.pref_key_app_version));
            if (PremiumUtils.isPremium()) {
                prefAppVersion.setSummary(getString(
                        R.string.version_summary
                ) + resources.getString(
                        R.string.app_version_premium
                ));
            } else {
                prefAppVersion.setSummary(getString(R.string.version_summary));
            }

            // Runs every time the page is created, not on a click, even though the event label
            // says Clicked.
            CommonUtils.logEvent("Settings Activity", "Clicked", "Version number");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // Uses the application context's resources, which stay valid after this fragment
            // detaches.
            resources = requireActivity().getApplicationContext().getResources();
            PremiumUtils.showInterstitialAd2(requireActivity());

            rateApp();
            handleFeedback();
            showVersion();
            privacyPolicyAndTerms();

            // Looked up by a literal key and null-checked, so the page still builds when the XML
            // has no FAQ entry.
            Preference faqPreference = findPreference("faq_preference");
            if (faqPreference != null) {
                faqPreference.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(requireContext(), FaqActivity.class));
                    return true;
                });
            }
            ((SettingsActivity) requireActivity()).getSupportActionBar().setTitle(R.string.settings_about_title);
            CommonUtils.logEvent("Settings Activity", "Message", "About");
        }

        /**
         * Up on this page starts a new SettingsActivity rather than popping the fragment; the
         * other settings pages do the same.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Application Options page: widget size, appearance, language, time format, app lock, the
     * system notification log entry and the premium-only logging switch.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Keep
    public static class ApplicationOptionsPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * The application context, set in onCreatePreferences and used by the listeners and by
         * setAppLockSummary.
         */
        Context mContext;

        Resources resources;
        /**
         * Set from the "key_app_lock" preference before appLock() and onResume use it; if that
         * lookup fails, both would hit a null.
         */
        Preference appLock;

        /**
         * The RestrictedApi suppression covers performClick, which is used to open the size list
         * from the separate widget settings entry.
         */
        @SuppressLint("RestrictedApi")
        private void widgetLogSize() {
            final ListPreference widgetSizePref = findPreference(getString(R.string.widget_log_size));
            final Preference widgetSettingsPref = findPreference(getString(R.string.widget_log_preference_title));
            // Non-premium users see the change_pro string after the title, marking the option as
            // paid.
            if (!PremiumUtils.isPremium())
                widgetSettingsPref.setTitle(resources.getString(R.string.widget_settings_title) + " " + resources.getString(R.string.change_pro));
            else
                widgetSettingsPref.setTitle(resources.getString(R.string.widget_settings_title));
            // Tapping the widget settings entry either opens the premium screen or opens the
            // hidden size list directly, so non-premium users never reach the list from here.
            widgetSettingsPref.setOnPreferenceClickListener(preference -> {
                CommonUtils.logEvent("Settings Activity", "Clicked", "Widget Log Size");
                if (!PremiumUtils.isPremium())
                    PremiumUtils.openPremiumActivity(requireActivity(), "widget_notification_size");
                else
                    widgetSizePref.performClick();
                return true;
            });

            // Set the summary to reflect the new value.
            widgetSizePref.setOnPreferenceChangeListener((preference, newValue) -> {
                // The list index of the new value decides everything below; -1 means the value is
                // not among the current entries, and the change is rejected.
                CommonUtils.logEvent("Settings Activity", "Clicked", "Widget Log Size");
                int preferenceIndex = widgetSizePref.findIndexOfValue(newValue.toString());
                if (preferenceIndex != -1) { // entry found, any other item skip it
                    // Returning false rejects the change, so a non-premium user keeps the previous
                    // widget size while the premium screen opens.
                    if (!PremiumUtils.isPremium()) {
                        PremiumUtils.openPremiumActivity(requireActivity(), "widget_notification_size_changed");
                        return false;
                    }
                    preference.setSummary(
                            preferenceIndex >= 0
                                    ? widgetSizePref.getEntries()[preferenceIndex]
                                    : null);

                    // Widgets are refreshed after the summary changes so they pick up the new
                    // size.
                    CollectionAppWidgetProvider.updateWidgets(getActivity().getApplicationContext());
                    CommonUtils.logEvent("Settings Activity", "Clicked", "Widget: " + widgetSizePref.getEntries()[preferenceIndex].toString());
                    return true;
                } else return false;
            });
        }

        /**
         * Opens AppLockActivity; the summary it shows is rebuilt in onResume, so returning from
         * the lock screen shows the new state.
         */
        private void appLock() {

            appLock.setOnPreferenceClickListener(preference -> {
                getActivity().startActivity(new Intent(
                        getActivity(),
                        AppLockActivity.class
                ));

                CommonUtils.logEvent("Settings Activity", "Clicked", "App Lock");
                return true;
            });
        }

        /**
         * Opens the theme screen and marks the home settings page as the source through the
         * incoming_source extra.
         */
        private void appAppearance() {
            findPreference(getString(R.string.appearance_and_theme)).setOnPreferenceClickListener(preference -> {

                // open in app theme changer
                getActivity().startActivity(
                        new Intent(getActivity(), AppearanceThemeActivity.class)
                                .putExtra("incoming_source",
                                        "incoming_source_home_settings"));

                CommonUtils.logEvent("Settings Activity", "Clicked", "App Appearance");
                return true;
            });
        }

        /**
         * Opens language selection with its own incoming_source value, which differs from the one
         * sent by appearance.
         */
        private void appLanguage() {
            findPreference(getString(R.string.language)).setOnPreferenceClickListener(preference -> {

                getActivity().startActivity(
                        new Intent(getActivity(), LanguageSelectionActivity.class)
                                .putExtra("incoming_source",
                                        "incoming_source_settings"));

                CommonUtils.logEvent("Settings Activity", "Clicked", "App Language");
                return true;
            });
        }

        /**
         * Builds an explicit intent for the system NotificationStationActivity; if no activity can
         * handle it on this device, the entry is removed from the screen.
         */
        private void androidDefaultNotificationLog() {
            Intent intent = new Intent();
            intent.setComponent(ComponentName.unflattenFromString("com.android.settings/.Settings$NotificationStationActivity"));

            if (!CommonUtils.canHandleIntent(intent, mContext)) {
                PreferenceScreen mPrefScreen = findPreference("pref_application_options");
                mPrefScreen.removePreference(findPreference(getString(R.string.android_default_notification_log)));
            }
        }

        /**
         * The summary shows the current time as a 24-hour example, so 2:05 PM appears as 14:05; it
         * is set once and does not tick.
         */
        private void timeHoursFormat() {
            findPreference(getString(R.string.hours_time_format)).setSummary(CommonUtils.formatDate(System.currentTimeMillis(), "HH:mm"));
        }

        /**
         * Non-premium users have the logging entry removed from the screen altogether; premium
         * users get a listener that updates AppController.analyticsDisabled.
         */
        private void disableLogs() {
            PreferenceScreen mPrefScreen = findPreference("pref_application_options");
            Preference analyticsPrefs = findPreference(getString(R.string.logs_preference_title));
            if (!PremiumUtils.isPremium())
                mPrefScreen.removePreference(analyticsPrefs);
            else analyticsPrefs.setOnPreferenceChangeListener((preference, newValue) -> {
                // Returning true lets the preference save the new value after analyticsDisabled
                // has been set.
                AppController.analyticsDisabled = !CommonUtils.isDebugLoggingEnabled(mContext);
                return true;
            });
        }

        /**
         * Context, resources and the app lock preference are captured before the helpers run,
         * because widgetLogSize, androidDefaultNotificationLog, disableLogs and appLock all use
         * them.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_application_options);
            // The application context is kept rather than the activity, so the listeners hold no
            // reference to the activity.
            mContext = getActivity().getApplicationContext();
            resources = getResources();

            appLock = findPreference("key_app_lock");

            PremiumUtils.showInterstitialAd2(requireActivity());

            setHasOptionsMenu(true);
            widgetLogSize();
            appAppearance();
            appLanguage();
            androidDefaultNotificationLog();
            timeHoursFormat();
            disableLogs();
            appLock();

            ((SettingsActivity) requireActivity()).getSupportActionBar().setTitle(R.string.pref_application_options);
            CommonUtils.logEvent("Settings Activity", "Message", "Applications Options");
        }

        /**
         * Like the About page, Up starts a fresh SettingsActivity.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Builds the app lock summary from the lock state and timeout: title, a space, then the
         * timeout text in lower case.
         */
        private void setAppLockSummary() {
            final String summary, title;
            String summaryStr = "";

            if (AdConsentHelper.Companion.isLockEnabled(mContext)) {
                title = resources.getString(R.string.lock_log_disable_title);
                long time = AdConsentHelper.Companion.getLockTimeout(mContext);

                // The timeout is compared in milliseconds; 300000 equals
                // TimeUnit.MINUTES.toMillis(5) and picks the five-minute string. A value matching
                // none of the branches leaves summaryStr empty.
                if (time == 0) {
                    summaryStr = resources.getString(R.string.summary_lock_log_with_each_recent);
                } else if (time == TimeUnit.SECONDS.toMillis(30)) {
                    summaryStr = resources.getString(R.string.summary_lock_log_30_seconds);
                } else if (time == TimeUnit.MINUTES.toMillis(1)) {
                    summaryStr = resources.getString(R.string.summary_lock_log_1_min);
                } else if (time == TimeUnit.MINUTES.toMillis(5)) {
                    summaryStr = resources.getString(R.string.summary_lock_log_5_mins);
                } else if (time == TimeUnit.MINUTES.toMillis(15)) {
                    summaryStr = resources.getString(R.string.summary_lock_log_15_mins);
                } else if (time == TimeUnit.MINUTES.toMillis(30)) {
                    summaryStr = resources.getString(R.string.summary_lock_log_30_mins);
                } else if (time == TimeUnit.HOURS.toMillis(1)) {
                    summaryStr = resources.getString(R.string.summary_lock_log_1_hour);
                }
            } else {
                title = resources.getString(R.string.lock_log_enable_title);
            }

            // combine
            summary = title + " " + summaryStr.toLowerCase();

            // With the lock disabled, or an unmatched timeout, summaryStr is empty, so the summary
            // is the title followed by a single space.
            appLock.setSummary(summary);
        }

        /**
         * Refreshed on every resume rather than once, so changes made in AppLockActivity show up
         * when the user comes back.
         */
        @Override
        public void onResume() {
            super.onResume();
            setAppLockSummary();
        }
    }

    /**
     * Notifications page: history size, swipe to delete, clearing all notifications, and the
     * auto-delete range with its confirmation dialog.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Keep
    public static class NotificationsPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Application context and its resources, both set in onCreatePreferences before any helper
         * runs.
         */
        Context mContext;
        Resources resources;
        Preference restorePurchase;

        /**
         * Same rule as the media summary: the never entry is shown as-is, and any other entry gets
         * the delete_after prefix.
         */
        private void setAutoDeleteNotificationsSummary(ListPreference prefAutoDeleteNotifications, String value) {
            if (value.trim().equals(getActivity().getApplicationContext().getResources().getString(R.string.auto_delete_never)))
                prefAutoDeleteNotifications.setSummary(value);
            else
                prefAutoDeleteNotifications.setSummary(getActivity().getApplicationContext().getResources().getString(R.string.delete_after) + " " + value);
        }

        /**
         * Opens a confirmation dialog with an optional checkbox; only the positive button clears
         * anything.
         */
        private void clearNotifications() {
            Preference clearNotifications = findPreference(getString(R.string.clear_notifications));
            clearNotifications.setOnPreferenceClickListener(preference -> {
                CommonUtils.logEvent("Settings Activity", "Clicked", "Clear Notifications");
                DialogBuilder.Builder builder = new DialogBuilder.Builder(getActivity());
                builder.setIcon(AppCompatResources.getDrawable(mContext, R.drawable.ic_delete_media));
                builder.setBackgroundColor(R.color.colorPrimary);
                builder.setTitleColor(R.color.colorOnSurface);
                builder.setButtonColor(R.color.colorOnSurface);

                builder.setTitle(resources.getString(R.string.delete_dialog_title));
                builder.setSubtitle(resources.getString(R.string.clear_all_notifications));
                builder.setMessage(resources.getString(R.string.are_you_sure_you_want_to_clear_all_notifications));
                builder.setPositiveText(resources.getString(R.string.positive_button_ok));
                builder.setPositiveColor(R.color.colorPositive);
                builder.setPositiveListener((view, dialog) -> {
                    // The checkbox state is read when OK is pressed, so the delete_feeds_too
                    // option applies only if ticked at that moment; it starts unticked.
                    notificationDatabase.clearByKey("clear_advance_history_notifications", builder.isCheckboxChecked());
                    dialog.dismiss();

                    // Widgets are refreshed after clearing so they stop showing removed
                    // notifications.
                    CollectionAppWidgetProvider.refreshWidgets(mContext, true);
                    CommonUtils.logEvent("Settings Activity", "Clicked", "Notifications Cleared");
                });
                builder.setNegativeText(resources.getString(R.string.negative_button_cancel));
                builder.setNegativeColor(R.color.colorError);
                builder.setNegativeListener((view, dialog) -> {
                    CommonUtils.logEvent("Settings Activity", "Clicked", "Notifications Cancelled");
                    dialog.dismiss();
                });
                builder.setMessageGravity(DialogBuilder.DialogGravity.CENTER);
                builder.setButtonGravity(DialogBuilder.DialogGravity.CENTER);

                // to add checkbox field to dialog
                builder.setCheckboxText(resources.getString(R.string.delete_feeds_too));
                builder.setCheckboxChecked(false);
                builder.setCancelable(true);
                builder.setPosition(DialogBuilder.DialogPosition.CENTER);

                builder.show();
                return true;
            });
        }

        /**
         * Records the stored range index in autoClearOption before any change can happen, so a
         * later Cancel has a value to restore.
         */
        private void autoClearNotifications() {

            ListPreference prefAutoDeleteNotifications = findPreference(getString(R.string.auto_delete_notification_preference));
            // autoClearOption must be set here, before the listener below can run, because the
            // Cancel button writes this index back.
            setAutoClearOption(CommonUtils.getHistoryRange(mContext));
            setAutoDeleteNotificationsSummary(prefAutoDeleteNotifications, prefAutoDeleteNotifications.getEntry().toString());
            // Set the summary to reflect the new value.
            prefAutoDeleteNotifications.setOnPreferenceChangeListener((preference, newValue) -> {
                CommonUtils.logEvent("Settings Activity", "Clicked", "Auto Delete Notifications");

                // Any entry other than never goes through a confirmation dialog, since a shorter
                // range deletes existing notifications; choosing never is saved at once.
                if (!prefAutoDeleteNotifications
                        .getEntries()[prefAutoDeleteNotifications
                        .findIndexOfValue(newValue.toString())]
                        .equals(getActivity()
                                .getApplicationContext()
                                .getResources().getString(R.string.auto_delete_never))) {

                    // The listener returns true below before the dialog is answered, so the list
                    // already holds the new value while the dialog is open.
                    DialogBuilder.Builder builder = new DialogBuilder.Builder(getActivity());
                    builder.setIcon(
                            AppCompatResources.getDrawable(
                                    getActivity().getApplicationContext(), R.drawable.ic_delete_media));
                    builder.setTitle(resources.getString(R.string.delete_dialog_title));
                    builder.setMessage(resources
                            .getString(R.string.warning_delete_notifications_dialog_summary,
                                    getActivity()
                                            .getApplicationContext()
                                            .getResources()
                                            .getString(R.string.delete_after)
                                            + " " + prefAutoDeleteNotifications
                                            .getEntries()[prefAutoDeleteNotifications.
                                            findIndexOfValue(newValue.toString())]));
                    builder.setBackgroundColor(R.color.colorPrimary);
                    builder.setTitleColor(R.color.colorOnSurface);
                    builder.setMessageColor(R.color.colorOnSecondary);
                    builder.setButtonColor(R.color.colorOnSurface);
                    builder.setPositiveText(resources
                            .getString(R.string.positive_button_ok));
                    builder.setPositiveColor(R.color.colorSecondary);
                    // OK saves the new index, deletes notifications older than the new range, then
                    // reloads autoClearOption so a later Cancel restores this choice.
                    builder.setPositiveListener((view, dialog) -> {
                        setAutoDeleteNotificationsSummary(prefAutoDeleteNotifications, (String) prefAutoDeleteNotifications
                                .getEntries()[prefAutoDeleteNotifications.findIndexOfValue(newValue.toString())]);
                        // As with media retention, the index is saved as a string: the fourth
                        // entry is stored as "3".
                        CommonUtils.saveHistoryRange(getActivity().getApplicationContext(), String
                                .valueOf(prefAutoDeleteNotifications.findIndexOfValue(newValue.toString())));
                        // Expired notifications are deleted only after the range is saved, so the
                        // deletion uses the new range.
                        CommonUtils.deleteExpiredNotifications(mContext);
                        setAutoClearOption(CommonUtils.getHistoryRange(mContext));
                        CollectionAppWidgetProvider.refreshWidgets(mContext, true);
                        Toast.makeText(mContext,
                                getActivity().getApplicationContext().getString(R.string.settings_auto_delete_notifications_deleted,
                                        getActivity().getApplicationContext().getResources().getString(R.string.delete_after)
                                                + " " + prefAutoDeleteNotifications
                                                .getEntries()[prefAutoDeleteNotifications.findIndexOfValue(newValue.toString())]), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    });

                    builder.setNegativeColor(R.color.colorOnSurface);
                    builder.setNegativeText(resources.getString(R.string.negative_button_cancel));
                    // Cancel undoes the change the list already accepted: it saves the old index
                    // and resets the list selection to it, so the stored setting and the UI match
                    // again.
                    builder.setNegativeListener((view, dialog) -> {
                        // restore earlier preference
                        CommonUtils.saveHistoryRange(mContext, String.valueOf(getAutoClearOption()));
                        prefAutoDeleteNotifications.setValueIndex(getAutoClearOption());
                        dialog.dismiss();
                    });
                    builder.setTitleGravity(DialogBuilder.DialogGravity.CENTER);
                    builder.setMessageGravity(DialogBuilder.DialogGravity.CENTER);
                    builder.setButtonGravity(DialogBuilder.DialogGravity.CENTER);
                    // Not cancelable: back or an outside tap would skip the Cancel button's restore.
                    builder.setCancelable(false);
                    builder.setPosition(DialogBuilder.DialogPosition.CENTER);
                    builder.show();
                } else {
                    // The never path skips confirmation and saves its index directly;
                    // autoClearOption is not refreshed here.
                    setAutoDeleteNotificationsSummary(prefAutoDeleteNotifications, (String) prefAutoDeleteNotifications
                            .getEntries()[prefAutoDeleteNotifications.findIndexOfValue(newValue.toString())]);
                    CommonUtils.saveHistoryRange(getActivity().getApplicationContext(), String
                            .valueOf(prefAutoDeleteNotifications.findIndexOfValue(newValue.toString())));
                }
                return true;
            });
        }

        /**
         * Premium users get a separate entry array that adds the unlimited option; the listener
         * accepts a size only if its index is found.
         */
        private void notificationLogSize() {

            final ListPreference historySizePref = findPreference(getString(R.string.pref_history_size));

            // Entries and values are replaced together so the indices stay aligned between titles
            // and values.
            if (PremiumUtils.isPremium()) {
                // enable unlimited history option
                historySizePref.setEntries(getResources().getStringArray(R.array.pref_history_size_titles_premium));
                historySizePref.setEntryValues(getResources().getStringArray(R.array.pref_history_size_values_premium));
            }

            historySizePref.setOnPreferenceChangeListener((preference, newValue) -> {
                CommonUtils.logEvent("Settings Activity", "Clicked", "Notification Log Size");
                // The index of the new value is used both to choose the unlimited branch and to
                // pick the summary text.
                int preferenceIndex = historySizePref.findIndexOfValue(newValue.toString());
                if (preferenceIndex != -1) { // entry found, any other item skip it
                    // handle unlimited notifications case
                    if (preferenceIndex == 5) {
                        CommonUtils.logEvent("Settings Activity", "Clicked", "Notification Log Size: Unlimited");
                        // At index 5 a premium user's choice is accepted with its summary, while a
                        // non-premium user goes to the premium screen and the choice is rejected
                        // by returning false.
                        if (PremiumUtils.isPremium()) {
                            preference.setSummary(
                                    preferenceIndex >= 0
                                            ? historySizePref.getEntries()[preferenceIndex]
                                            : null
                            );
                            return true;
                        } else {
                            PremiumUtils.openPremiumActivity(requireActivity(), "history_size_unlimited");
                            return false;
                        }
                    }
                    // Sizes other than index 5 are accepted for everyone, and the summary shows
                    // the matching entry.
                    preference.setSummary(
                            preferenceIndex >= 0
                                    ? historySizePref.getEntries()[preferenceIndex]
                                    : null);
                    CommonUtils.logEvent("Settings Activity", "Clicked", historySizePref.getEntries()[preferenceIndex].toString());
                    return true;
                } else return false;
            });
        }

        /**
         * Only premium users get swipe_to_delete_summary set here. A non-premium tap calls
         * setChecked(false), opens the premium screen and returns false.
         */
        private void swipeToDeleteNotifications() {
            SwitchPreference swipeToDelete = findPreference(getString(R.string.pref_swipe_to_delete));
            if (PremiumUtils.isPremium()) {
                swipeToDelete.setTitle(resources.getString(R.string.swipe_to_delete_summary));
            }

            // The premium check runs on each tap, not once, so a purchase made while the page is
            // open takes effect on the next tap.
            swipeToDelete.setOnPreferenceClickListener(preference -> {
                CommonUtils.logEvent("Settings Activity", "Clicked", "Swipe to Delete");
                if (!PremiumUtils.isPremium()) {
                    swipeToDelete.setChecked(false);
                    PremiumUtils.openPremiumActivity(requireActivity(), "swipe_to_delete_notifications");
                    return false;
                }
                return true;
            });
        }

        /**
         * Context, resources and restorePurchase are set before the four helpers, which read
         * mContext and resources.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_notifications);
            setHasOptionsMenu(true);

            PremiumUtils.showInterstitialAd2(requireActivity());
            // The application context is kept so the dialog listeners can still use it after the
            // activity changes.
            mContext = requireActivity().getApplicationContext();
            resources = requireActivity().getApplicationContext().getResources();
            restorePurchase = findPreference(getString(R.string.restore_purchase));

            notificationLogSize();
            swipeToDeleteNotifications();
            clearNotifications();
            autoClearNotifications();

            ((SettingsActivity) requireActivity()).getSupportActionBar().setTitle(R.string.pref_notification_title);
            CommonUtils.logEvent("Settings Activity", "Message", "Notifications");
        }

        /**
         * Up starts a fresh SettingsActivity, as on the other pages.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Notification Challenge page: opens the daily summary challenge screen, and schedules or
     * cancels the daily summary job when the daily summary key changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Keep
    public static class NotificationChallengePreferenceFragment extends PreferenceFragmentCompat {

        /**
         * The daily summary preference key, read from resources in onCreatePreferences before the
         * listener can compare against it.
         */
        String KEY_NOTIFICATION_DAILY_SUMMARY;
        /**
         * Built in onCreatePreferences and registered only between onResume and onPause, so
         * changes made while the page is hidden are not acted on.
         */
        SharedPreferences.OnSharedPreferenceChangeListener listener;

        /**
         * Starts DailySummaryChallengeActivity with home settings as the source in the
         * incoming_source extra.
         */
        private void notificationChallenge() {

            Preference notificationChallenge = findPreference(getString(R.string.notification_challenge));
            notificationChallenge.setOnPreferenceClickListener(preference -> {
                getActivity().startActivity(new Intent(
                        getActivity(),
                        DailySummaryChallengeActivity.class
                ).putExtra(
                        "incoming_source",
                        "incoming_source_home_settings"
                ));

                CommonUtils.logEvent("Settings Activity", "Clicked", "Notification Challenge");
                return true;
            });
        }

        /**
         * Reacts only to the daily summary key: when isShowAppIconEnabled reads false it cancels
         * the unique work named NHLDailySummaryJob, otherwise it calls DailySummaryJob.schedule.
         */
        private void preferenceChangeListener() {
            listener = (sharedPreferences, key) -> {
                if (key.equals(KEY_NOTIFICATION_DAILY_SUMMARY)) {
                    if (!CommonUtils.isShowAppIconEnabled(
                            getActivity()
                    )) {
                        // Cancelling by unique name removes the scheduled job no matter how many
                        // times it was scheduled before.
                        WorkManager.getInstance(
                                requireContext()
                        ).cancelUniqueWork("NHLDailySummaryJob");
                        CommonUtils.logEvent("Settings Activity", "Daily Summary", "Disabled");
                    } else {
                        DailySummaryJob.schedule(requireContext());
                        CommonUtils.logEvent("Settings Activity", "Daily Summary", "Enabled");
                    }
                }
            };
        }

        /**
         * The listener is created here, before onResume first registers it, so registration never
         * receives a null listener.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            addPreferencesFromResource(R.xml.pref_notification_challenge);
            setHasOptionsMenu(true);

            // Read from the activity's resources before preferenceChangeListener() builds the
            // lambda that compares against it.
            KEY_NOTIFICATION_DAILY_SUMMARY = getActivity().getResources().getString(R.string.pref_key_daily_summary);
            PremiumUtils.showInterstitialAd2(requireActivity());

            preferenceChangeListener();
            notificationChallenge();

            // Looked up again just to set its header icon; notificationChallenge() has already
            // attached the click handler.
            Preference notificationChallenge = findPreference(getString(R.string.notification_challenge));
            notificationChallenge.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_reorder_header));
            ((SettingsActivity) requireActivity()).getSupportActionBar().setTitle(R.string.notification_title);
            CommonUtils.logEvent("Settings Activity", "Message", "Notification Challenge");
        }

        /**
         * Up starts a fresh SettingsActivity, matching the other pages.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Unregistered in onPause to match the registration in onResume, so the listener does not
         * run while the page is not in the foreground.
         */
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);

        }

        /**
         * Registered on every resume, so it is active again each time the user returns to this
         * page.
         */
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        }

    }
}
