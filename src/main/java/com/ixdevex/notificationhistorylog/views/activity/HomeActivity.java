/*
 * Runs the home screen. It checks whether the system notification-log settings screen can be
 * opened, shows green or red status indicators for that log and for the in-app history, and sends
 * card taps to the system log, the in-app history, settings or troubleshooting. onCreate fills the
 * shared flags accessGranted and advancedAvailable before bindStatusViews and the click handlers
 * read them. Device brand and model arrive asynchronously in onDeviceInfoLoaded, which redraws the
 * device line. bindStatusViews reports the access state to onStatusChanged, which schedules
 * background jobs and calls checkLockOrFinish unless the launch intent marks authentication as
 * done.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.base.LocalizedActivity;

import app.message.LanguageHelper;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.jobs.AutoClearNotificationsJob;
import com.ixdevex.notificationhistorylog.jobs.AutomaticBackupJob;
import com.ixdevex.notificationhistorylog.jobs.DailySummaryJob;
import com.ixdevex.notificationhistorylog.jobs.NotificationAccessServiceStatusJob;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import device.DeviceNameProvider;

import dialog.DialogBuilder;

import listeners.Status;
import listeners.StatusListener;

import permissions.PermissionManager;

import r3.PremiumUtils;

/**
 * Besides receiving onStatusChanged, which bindStatusViews calls directly, closeActivity finishes
 * the screen once premium applies to it.
 */
public class HomeActivity extends LocalizedActivity implements StatusListener {
    
    
    private AppCompatImageView animatedIcon, systemLogStatusIcon, historyStatusIcon;
    
    
    private RelativeLayout systemLogLayout, historyLayout, settingsLayout;
    
    
    private RelativeLayout troubleshootingLayout;
    /**
     * Set to this activity in onCreate and used as the Toast context when launching the system log
     * fails.
     */
    private Activity activity;
    
    private TextView systemLogStatusText, historyStatusText, deviceInfoText;
    private final String className = getClass().getSimpleName();
    private Animation fadeAnimation;
    /**
     * Localized application context from LanguageHelper, used for strings, preferences, colors and
     * drawables instead of the activity itself.
     */
    private Context context;
    /**
     * Resources of the localized context, so dialog and toast texts follow the chosen language.
     */
    private Resources resources;
    /**
     * deviceName starts empty and deviceModel comes from DeviceNameProvider.getModelName until
     * onDeviceInfoLoaded replaces both.
     */
    private String deviceName, deviceModel;
    /**
     * Explicit intent for the notification log screen inside the Settings app, built once in
     * onCreate and reused for each launch.
     */
    private Intent accessSettingsIntent;
    /**
     * accessGranted comes from whether accessSettingsIntent can be handled, and advancedAvailable
     * is set true in onCreate; together they steer the dialog, the status colors and navigation.
     */
    private boolean accessGranted, advancedAvailable;
    
    
    /**
     * Picks the dialog texts and positive action from the two flags. Both false gives a
     * dismiss-only dialog, access without history offers the system log, and history without
     * access offers the in-app history. When both are true no branch runs, so no texts or positive
     * listener are set before show.
     */
    private void showAlertDialog() {
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this);
        
        String title = "";
        String subTitle = "";
        String positiveButtonText = "";
        String description = "";
        
        // show this dialog if both permisson is not granted
        if (!accessGranted && !advancedAvailable) {
            title = resources.getString(R.string.dialog_no_access_title);
            subTitle = resources.getString(R.string.dialog_no_access_sub_title);
            positiveButtonText = resources.getString(R.string.dialog_no_access_retry_button);
            // Device name and model come first, so the text reads as the name, the model, then the
            // localized body.
            description = deviceName + " " + deviceModel + " " + resources.getString(R.string.dialog_no_access_description);
            
            // The button only closes the dialog, because neither destination can be opened.
            dialogBuilder.setPositiveListener(HomeActivity::dismissDialog);
        }
        
        //show this dialog if advanced history is not available but access is found
        if (accessGranted && !advancedAvailable) {
            title = resources.getString(R.string.dialog_settings_only_title);
            subTitle = resources.getString(R.string.dialog_settings_only_subtitle);
            positiveButtonText = resources.getString(R.string.dialog_settings_only_check);
            description = deviceName + " " + deviceModel + " " + resources.getString(R.string.dialog_settings_only_description);
            dialogBuilder.setPositiveListener(this::onAlertRetryClick);
        }
        
        if (!accessGranted && advancedAvailable) {
            title = resources.getString(R.string.dialog_settings_only_title);
            subTitle = resources.getString(R.string.dialog_history_only_subtitle);
            positiveButtonText = resources.getString(R.string.dialog_history_only_check);
            // The device name appears twice: name, model and body, then the name again before the
            // undo sentence.
            description = deviceName + " " + deviceModel + " " + resources.getString(R.string.dialog_history_only_description)
                                  + " " + deviceName + " " + resources.getString(R.string.dialog_history_only_undo_description);
            dialogBuilder.setPositiveListener(this::onAlertHistoryClick);
        }
        
        // configure the new dialog
        dialogBuilder.setIcon(AppCompatResources.getDrawable(this.context, R.drawable.ic_alert));
        // set title
        dialogBuilder.setTitle(title);
        // Colors are passed as resource ids, not as resolved color ints.
        dialogBuilder.setTitleColor(R.color.secondaryTextColor);
        dialogBuilder.setSubtitleColor(R.color.secondaryTextColor);
        // set subtitle
        dialogBuilder.setSubtitle(subTitle);
        // set description
        dialogBuilder.setDescription(description);
        dialogBuilder.setDescriptionColor(R.color.primaryTextColor);
        
        // set positive button
        dialogBuilder.setPositiveText(positiveButtonText);
        dialogBuilder.setPositiveColor(R.color.colorAccent);
        
        
        // alignments of all the elements
        dialogBuilder.setDescriptionGravity(DialogBuilder.DialogGravity.CENTER);
        dialogBuilder.setTitleGravity(DialogBuilder.DialogGravity.CENTER);
        dialogBuilder.setSubtitleGravity(DialogBuilder.DialogGravity.CENTER);
        
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPosition(DialogBuilder.DialogPosition.CENTER);
        
        dialogBuilder.setDescriptionColor(R.color.lightDivider);
        
        dialogBuilder.show();
        
        // Logs the full shown text, so the event records which of the three variants appeared.
        CommonUtils.logEvent("Home Activity", "Alert", "Title: " + title + " Subtitle: " + subTitle + " Body: " + description);
        
    }
    
    /**
     * Positive action of the history-only variant; the dialog itself is not dismissed here.
     */
    private void onAlertHistoryClick(View view, Dialog dialog) {
        openHistory();
    }
    
    /**
     * Static because it needs no instance state; it closes only the dialog passed in.
     */
    private static void dismissDialog(View view, Dialog dialog) {
        dialog.dismiss();
    }
    
    /**
     * Positive action of the access-only variant; goes through openAccessSettings, which checks
     * accessGranted again.
     */
    private void onAlertRetryClick(View view, Dialog dialog) {
        openAccessSettings();
    }
    
    /**
     * Callback that PermissionManager requires; the result of the notification permission request
     * is not acted on.
     */
    private static void onPermissionResult(PermissionManager.PermissionResult result) {
        // we are not going to do anything here
    }
    
    /**
     * Runs after onCreate has already drawn the placeholder device line, then redraws it with the
     * loaded values.
     */
    private void onDeviceInfoLoaded(DeviceNameProvider.DeviceDetails deviceDetails, Exception exception) {
        
        // If capitalizing throws, the raw brand is kept so the device line still has a value.
        try {
            deviceName = CommonUtils.capitalizeFirstLetter(deviceDetails.brand);
        } catch (Exception e) {
            deviceName = deviceDetails.brand;
        }
        deviceModel = deviceDetails.getModel();
        updateDeviceInfo();
        
        // The stored model and brand are left unchanged while a rescan is requested.
        if (!CommonUtils.isRescanRequested(context))
            CommonUtils.saveDeviceModelAndBrand(context, this.deviceModel, this.deviceName);
        
        CommonUtils.logEvent("Home Activity", "Device Name", deviceName + " " + deviceModel);
    }
    
    /**
     * Refreshes premium status, then opens the system log, or the alert dialog when access is
     * missing, through openAccessSettings.
     */
    private void onDefaultHistoryClick(View view) {
        PremiumUtils.refreshPremiumStatus();
        openAccessSettings();
        CommonUtils.logEvent("Home Activity", "Clicked", "Default Notification History");
    }
    
    private void onAdvancedHistoryClick(View view) {
        CommonUtils.logEvent("Home Activity", "Clicked", "Advanced History Activity");
        openHistory();
    }
    
    private void onSettingsClick(View view) {
        
        // Night mode is applied before SettingsActivity starts, so it opens with the saved mode.
        CommonUtils.applyNightMode(context);
        startActivity(new Intent(this, SettingsActivity.class));
        CommonUtils.logEvent("Home Activity", "Clicked", "Settings");
    }
    
    /**
     * Wired only when advancedAvailable is true (see bindStatusViews).
     */
    private void onHistoryStatusTextClick(View view) {
        openHistory();
    }
    
    /**
     * Wired only when advancedAvailable is true, the same as the status text.
     */
    private void onHistoryStatusIconClick(View view) {
        openHistory();
    }
    
    private void onTroubleshootingClick(View view) {
        // The extra tells TroubleshootingActivity that it was opened from the home screen.
        startActivity(
            new Intent(context, TroubleshootingActivity.class)
                .putExtra(
                    "incoming_source",
                    "incoming_source_home_settings"
                )
        );
        
        CommonUtils.logEvent("Home Activity", "Clicked", "Troubleshooting");
    }
    
    private void requestNotificationPermission() {
        
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionManager permissionManager = new PermissionManager(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                HomeActivity::onPermissionResult
            );
            
            // Requests only when the permission is missing, so later launches do not prompt again
            // once it is granted.
            if (!permissionManager.hasPermissions()) permissionManager.requestPermissions();
        }
        
    }
    
    /**
     * With the default preference on, it opens the merged-notifications screen; otherwise it opens
     * the per-app history filtered to all packages. Both use request code 103, which
     * onActivityResult does not act on. Without advancedAvailable it shows the alert dialog
     * instead.
     */
    private void openHistory() {
        
        if (advancedAvailable) {
            if (CommonUtils.isDefaultPrefEnabled(context))
                startActivityForResult(
                    new Intent(context, AdvancedHistoryMergedNotifications.class)
                        .putExtra(
                            "incoming_source",
                            "incoming_source_home_activity"
                        ),
                    103
                );
            else startActivityForResult(
                new Intent(context, AdvancedHistoryActivity.class)
                    .putExtra(
                        "incoming_source",
                        "incoming_source_home_activity"
                    )
                    .putExtra(
                        "incoming_package_name",
                        "incoming_package_name_all"
                    ),
                103
            );
        }
        else showAlertDialog();
    }
    
    private void openAccessSettings() {
        try {
            if (accessGranted) {
                // Request code 102 makes onActivityResult show an interstitial when the user comes
                // back from the system log.
                startActivityForResult(accessSettingsIntent, 102);
                // The hint is shown right after the system screen is launched.
                Toast.makeText(HomeActivity.this, resources.getString(R.string.toast_long_press_option), Toast.LENGTH_SHORT).show();
            } else showAlertDialog();
        } catch (Exception e) {
            // fall back to the alert dialog
            accessGranted = false;
            showAlertDialog();
            
            // Shows the exception message so the launch failure is visible to the user.
            Toast.makeText(activity, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Looks the view up on each call, so it works both from onCreate and from the later
     * device-info callback. Builds bold name and model, the runs string, the bold Android version
     * name, then the android string.
     */
    private void updateDeviceInfo() {
        
        deviceInfoText = findViewById(R.id.device_model);
        
        deviceInfoText.setText(
            CommonUtils.fromHtmlText(
                "<strong>"
                    + deviceName
                    + " "
                    + deviceModel
                    + "</strong> "
                    + resources.getString(R.string.info_runs)
                    + " <strong>"
                    + CommonUtils.getAndroidVersionName()
                    + "</strong> " + resources.getString(R.string.info_android)
            )
        );
        
    }
    
    /**
     * Each flag picks the green indicator and active text color when true, and red and inactive
     * when false. The history status becomes tappable only when history is available.
     */
    private void bindStatusViews() {
        systemLogStatusText = findViewById(R.id.text_settings_status);
        systemLogStatusIcon = findViewById(R.id.icon_settings_status);
        
        historyStatusText = findViewById(R.id.text_history_status);
        historyStatusIcon = findViewById(R.id.icon_history_status);
        
        if (accessGranted) {
            systemLogStatusIcon.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_indicator_green));
            systemLogStatusText.setTextColor(ContextCompat.getColor(context, R.color.statusActiveColor));
        } else {
            systemLogStatusText.setTextColor(ContextCompat.getColor(context, R.color.statusInactiveColor));
            systemLogStatusIcon.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_indicator_red));
        }
        
        if (advancedAvailable) {
            historyStatusText.setTextColor(ContextCompat.getColor(context, R.color.statusActiveColor));
            historyStatusIcon.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_indicator_green));
            historyStatusText.setOnClickListener(this::onHistoryStatusTextClick);
            historyStatusIcon.setOnClickListener(this::onHistoryStatusIconClick);
        } else {
            historyStatusText.setTextColor(ContextCompat.getColor(context, R.color.statusInactiveColor));
            historyStatusIcon.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_indicator_red));
        }
        
        // Selecting the texts lets them scroll as a marquee if the layout enables one.
        systemLogStatusText.setSelected(true);
        historyStatusText.setSelected(true);
        
        
        // The alert opens on its own only when neither feature can be used.
        if (!accessGranted && !advancedAvailable) {
            showAlertDialog();
        }

        // Starts the startup jobs through the listener method; the status value passed in is not
        // read there.
        onStatusChanged(accessGranted ? Status.GRANTED : Status.NOT_GRANTED);
    }
    
    private void bindTroubleshootingButton() {
        troubleshootingLayout = findViewById(R.id.layout_troubleshooting);
        troubleshootingLayout.setOnClickListener(this::onTroubleshootingClick);
    }
    
    /**
     * Each call enqueues a one-time check of the notification access service and schedules auto
     * clear.
     */
    private void runStartupJobs() {
        // keeps track of the notification access service status
        NotificationAccessServiceStatusJob.enqueueOneTime(this);
        
        // job for auto clear
        AutoClearNotificationsJob.schedule(this);
        
        // The incoming_package_name extra is used as an auth marker here: checkLockOrFinish runs
        // unless it equals "incoming_source_auth_checked", so a missing extra also triggers the
        // check.
        String source = getIntent().getStringExtra("incoming_package_name");
        if (source == null || !source.equals("incoming_source_auth_checked"))
            checkLockOrFinish();
    }
    
    @Override
    public void onStatusChanged(Status status) {
        // Runs the startup jobs whatever status is passed.
        runStartupJobs();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a return from the system log (code 102) shows the interstitial; code 103 from
        // history falls through.
        if (requestCode == 102)
            PremiumUtils.showInterstitialAd2(this);
        
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates with the right night mode.
        CommonUtils.applyNightMode(this);
        setContentView(R.layout.activity_home);
        
        activity = HomeActivity.this;
        
        // set context for localization
        context = LanguageHelper.localize(this.getApplicationContext());
        resources = context.getResources();
        
        // With compact view on, the history screen opens at once, but onCreate keeps running, so
        // HomeActivity stays below it in the back stack.
        if (CommonUtils.isCompactViewEnabled(context)) {
            CommonUtils.logEvent("Home Activity", "Viewing", "Advanced Hisroty Activity");
            if (CommonUtils.isDefaultPrefEnabled(context))
                startActivity(
                    new Intent(context, AdvancedHistoryMergedNotifications.class)
                        .putExtra(
                            "incoming_source",
                            "incoming_source_home_activity"
                        )
                );
            else startActivity(
                new Intent(context, AdvancedHistoryActivity.class)
                    .putExtra(
                        "incoming_source",
                        "incoming_source_home_activity"
                    )
                    .putExtra(
                        "incoming_package_name",
                        "incoming_package_name_all"
                    )
            );
        }
        
        
        try {
            // getSupportActionBar returns null when the theme has no action bar; the catch covers
            // that case.
            getSupportActionBar().hide();
        } catch (Exception e) {
            //ignore
        }
        
        // intent for the system notification history screen
        accessSettingsIntent = new Intent();
        // In "package/.Class" the leading dot makes the class name relative to the Settings
        // package.
        accessSettingsIntent.setComponent(
            ComponentName.unflattenFromString("com.android.settings/.Settings$NotificationStationActivity")
        );
        
        // openAccessSettings still catches a failed launch and resets this flag to false.
        accessGranted = CommonUtils.canHandleIntent(accessSettingsIntent, context);
        advancedAvailable = true;
        CommonUtils.logEvent("Home Activity", "Viewing", "Home Activity");
        
        // Placeholders until onDeviceInfoLoaded runs; the first updateDeviceInfo below shows an
        // empty name with the fallback model.
        deviceName = "";
        deviceModel = DeviceNameProvider.getModelName();
        // Asynchronous lookup; the result arrives in onDeviceInfoLoaded.
        DeviceNameProvider.forContext(this.context).request(this::onDeviceInfoLoaded);
        
        systemLogLayout = findViewById(R.id.history_card);
        systemLogLayout.setOnClickListener(this::onDefaultHistoryClick);
        
        historyLayout = findViewById(R.id.other_card);
        historyLayout.setOnClickListener(this::onAdvancedHistoryClick);
        
        settingsLayout = findViewById(R.id.settings_card);
        settingsLayout.setOnClickListener(this::onSettingsClick);
        
        bindTroubleshootingButton();
        
        // Errors loading the icon or animation are swallowed; onPause and onResume both use these
        // two fields.
        try {
            animatedIcon = findViewById(R.id.animated_icon);
            fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_fade_out);
            // Keeps the view in the animation's final state after it ends.
            fadeAnimation.setFillAfter(true);
        } catch (Exception e) {
            //ignore
        }
        
        updateDeviceInfo();
        // Must come after the flags and click handlers are set, because it may open the alert
        // dialog and it starts the startup jobs.
        bindStatusViews();
        
        // The daily summary job depends on the show-app-icon preference.
        if (CommonUtils.isShowAppIconEnabled(context)) DailySummaryJob.schedule(HomeActivity.this);
        
        // Automatic backups need both the preference and premium.
        if (CommonUtils.isAutomaticBackupEnabled(context) && PremiumUtils.isPremium()) {
            AutomaticBackupJob.schedule(HomeActivity.this);
        }
        
        // Resolves the theme attribute into a drawable resource id; true follows attribute
        // references to the final resource.
        TypedValue typedValue = new TypedValue();
        // pick the ripple background based on orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        else
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        
        // The same resolved ripple is applied to all four cards.
        systemLogLayout.setBackgroundResource(typedValue.resourceId);
        historyLayout.setBackgroundResource(typedValue.resourceId);
        settingsLayout.setBackgroundResource(typedValue.resourceId);
        troubleshootingLayout.setBackgroundResource(typedValue.resourceId);
        
        // Counted on every onCreate, so recreating the activity, for example on rotation, counts
        // again.
        CommonUtils.incrementLaunchCount(context);
        
        // Asked last, after the UI and jobs are set up.
        requestNotificationPermission();
    }
    
    @Override
    public void onPause() {
        // Clears the fade animation while paused; onResume starts it again.
        animatedIcon.setAnimation(null);
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // With secure mode off, the system log card is hidden, and its status too when access is
        // missing. With secure mode on, the card is shown.
        if (!CommonUtils.isSecureModeEnabled(context)) {
            systemLogLayout.setVisibility(View.GONE);
            // hide status of history if access is not granted
            if (!accessGranted) {
                systemLogStatusIcon.setVisibility(View.GONE);
                systemLogStatusText.setVisibility(View.GONE);
            }
        } else
            systemLogLayout.setVisibility(View.VISIBLE);
        
        // Restarts the fade each time the screen resumes.
        animatedIcon.startAnimation(fadeAnimation);
    }
    
    @Override
    public void closeActivity() {
        // once premium is active, close this activity
        if (PremiumUtils.isPremiumFor(this)) finish();
    }
    
}
