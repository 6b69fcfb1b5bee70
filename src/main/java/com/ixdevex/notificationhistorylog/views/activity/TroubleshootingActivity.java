/*
 * Shows a diagnostics screen that reports whether notification access is granted, whether the
 * notification listener service is running and whether storage access is available, and offers a
 * button to fix each one. onCreate binds the views, fills the header and status rows through
 * updateStatusViews, and wires the click handlers, while a PermissionManager sends storage
 * permission outcomes to onPermissionResult. The fix actions open system settings or dialogs, and
 * their results return through onActivityResult, which always ends by re-running
 * updateStatusViews. The notificationEnabled and serviceRunning fields are written by
 * updateStatusViews and drive the problem banner and the enable button's label, which
 * onEnablePermissionClick reads back to choose its action.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;

import app.base.LocalizedActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import notification.database.NotificationDbHelper;

import permissions.PermissionManager;

import r3.PremiumUtils;
import r3.StorageAccessHelper;

public class TroubleshootingActivity
    extends LocalizedActivity {

  private TextView problemText;
  private TextView notificationStatusText;
  private TextView serviceStatusText;
  private TextView notificationDescText;
  private TextView serviceDescText;
  private TextView storageStatusText;
  private TextView storageDescText;
  private AppCompatImageView notificationStatusIcon;
  private AppCompatImageView serviceStatusIcon;
  private AppCompatImageView storageStatusIcon;
  private Button enablePermissionButton;
  private Button storageButton;
  private Button recommendedSettingsButton;
  private TextView faqText;
  private TextView contactSupportText;
  /**
   * Themed wrapper over the application context, assigned in onCreate, used for every string,
   * color, drawable and theme-attribute lookup on this screen.
   */
  private Context context;
  private TextView headerText;
  private Activity activity;
  /**
   * Result of the last notification-access check in updateStatusViews; together with
   * serviceRunning it decides the problem banner.
   */
  private boolean notificationEnabled;
  private boolean serviceRunning;

  private PermissionManager permissionManager;
  private String incomingSource;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    CommonUtils.applyNightMode(this);
    setContentView(R.layout.activity_troubleshooting);

    PremiumUtils.showInterstitialAd2(this);

    // Wraps the application context in AppTheme so theme attributes such as
    // selectableItemBackground resolve against the app theme.
    context = new ContextThemeWrapper(getApplicationContext(), R.style.AppTheme);
    activity = this;

    // Set actionbar title
    try {
      //Enabling back button
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(context.getResources().getString(R.string.troubleshooting_title));
    } catch (Exception e) {
    }

    incomingSource = getIntent().getStringExtra("incoming_source");

    // Views must be bound before setupContent, which writes into them straight away.
    findViews();

    setupContent();

    // Built after setupContent; the storage button's listener only reaches permissionManager on a
    // click, which comes after onCreate has finished.
    permissionManager = new PermissionManager(
        this,
        CommonUtils.getRequiredStoragePermissions(),
        this::onPermissionResult
    );

    CommonUtils.logEvent("Troubleshooting Activity", "Message", "Opened");
  }

  private void findViews() {

    headerText = findViewById(R.id.header_text);
    problemText = findViewById(R.id.problem_text);
    notificationStatusText = findViewById(R.id.notification_status);
    serviceStatusText = findViewById(R.id.service_status);
    notificationDescText = findViewById(R.id.notification_desc);
    serviceDescText = findViewById(R.id.service_desc);
    storageStatusText = findViewById(R.id.storage_status);
    storageDescText = findViewById(R.id.storage_desc);
    // The three status icons are looked up by separate ids and later swapped between check and
    // error drawables.
    notificationStatusIcon = findViewById(R.id.service_status_icon);
    serviceStatusIcon = findViewById(R.id.service_status_icon_image);
    storageStatusIcon = findViewById(R.id.storage_status_icon_image);
    enablePermissionButton = findViewById(R.id.enable_permission_button);
    storageButton = findViewById(R.id.storage_button);
    recommendedSettingsButton = findViewById(R.id.recommended_settings_button);
    faqText = findViewById(R.id.faq_text);
    contactSupportText = findViewById(R.id.contact_support_text);
  }

  private void setupContent() {
    // The device's brand, a space, then its model, e.g. "A B". This string is the second format
    // argument of message_setup.
    final String deviceName =
        CommonUtils.getDeviceBrand(context)
            + " "
            + CommonUtils.getDeviceModel(context);
    // message_setup takes three format arguments, the app name, the device name and the Android
    // version name, and the formatted text is then rendered as HTML.
    headerText.setText(
        CommonUtils.fromHtmlText(context.getResources().getString(R.string.message_setup,
            context.getResources().getString(R.string.app_name),
            deviceName,
            CommonUtils.getAndroidVersionName()
        )));

    updateStatusViews();
    setupListeners();
  }

  private void setupListeners() {
    enablePermissionButton.setOnClickListener(this::onEnablePermissionClick);
    storageButton.setOnClickListener(this::onStorageClick);
    recommendedSettingsButton.setOnClickListener(this::onRecommendedSettingsClick);

    // Set selectable ripple
    TypedValue outValue = new TypedValue();
    // Resolves the theme's selectable-item background to a resource id so the FAQ and support
    // texts show touch feedback like list items.
    context.getTheme()
        .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    faqText.setBackgroundResource(outValue.resourceId);
    contactSupportText.setBackgroundResource(outValue.resourceId);

    faqText.setOnClickListener(this::onFaqClick);
    contactSupportText.setOnClickListener(this::onContactSupportClick);
  }

  /**
   * The button label doubles as state: updateStatusViews sets continue_button when access is off
   * and reenable_permission when it is on. With access off, a tap opens settings with request code
   * 323; with access on, it shows the bottom sheet, whose action opens settings with 325.
   */
  private void onEnablePermissionClick(View v) {
    if (enablePermissionButton
        .getText()
        .toString()
        .equalsIgnoreCase(context.getResources().getString(R.string.continue_button))) {
      CommonUtils.logEvent("Troubleshooting Activity", "Clicked", "Enable Permission");
      openNotificationSettings(323);
    } else {
      showPermissionSheet(325);
      CommonUtils.logEvent("Troubleshooting Activity", "Clicked", "Re-Enable Permission");
    }
  }

  private void onStorageClick(View v) {

    // Asks only while permissions are missing, and the outcome arrives in onPermissionResult;
    // updateStatusViews hides this button once storage permission is present.
    if (!permissionManager.hasPermissions()) {
      permissionManager.requestPermissions();
    }
  }

  private void onRecommendedSettingsClick(View v) {
    startActivity(new Intent(context,
        RecommendedSettingsActivity.class));
  }

  private void onFaqClick(View v) {
    startActivity(new Intent(this, FaqActivity.class));
    CommonUtils.logEvent("Troubleshooting Activity", "Clicked", "FAQ");
  }

  private void onContactSupportClick(View v) {
    NotificationDbHelper.getInstance(context).close();
    PremiumUtils.showRateDialog(this);
    CommonUtils.logEvent("Troubleshooting Activity", "Clicked", "Contact Support");
  }

  /**
   * Bound to the sheet's done button; opens settings with the code that was passed when the sheet
   * was shown, then dismisses the sheet.
   */
  private void onSheetActionClick(int requestCode, BottomSheetDialog sheetDialog, View v) {
    openNotificationSettings(requestCode);
    sheetDialog.dismiss();
  }

  /**
   * Outcomes other than GRANTED change nothing. On Android 11 (R) and later, being granted is not
   * enough without StorageAccessHelper's access, so that access is requested next and the status
   * rows are refreshed only once no further step is needed.
   */
  private void onPermissionResult(PermissionManager.PermissionResult result) {
    if (result == PermissionManager.PermissionResult.GRANTED) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
          !StorageAccessHelper.hasStorageAccess(this)) {
        StorageAccessHelper.requestStorageAccess(this);
      } else {
        updateStatusViews();
      }
    }
  }

  private void openNotificationSettings(int requestCode) {
    try {
      Intent intent;
      // Opens the system list of notification listeners. The flattened component name
      // "package/class" of the listener service goes into the Settings fragment-argument extras,
      // both directly and inside a Bundle, so the Settings page can point at this app's entry.
      intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
      final Bundle bundle = new Bundle();
      final String cn =
          getPackageName() + "/" + NotificationsListenerServicee.class.getName();
      bundle.putString(":settings:fragment_args_key", cn);
      intent.putExtra(":settings:fragment_args_key", cn);
      intent.putExtra(":settings:show_fragment_args", bundle);
      // The request code comes back in onActivityResult, where 323 and 325 choose which toast and
      // event to log.
      startActivityForResult(intent, requestCode);

      CommonUtils.logEvent("Troubleshooting Activity",
          "Clicked",
          "Continue - " + requestCode);
    } catch (Exception e) {
      Toast.makeText(context,
          context.getResources().getString(R.string.message_settings_can_not_open),
          Toast.LENGTH_LONG).show();
      CommonUtils.logEvent("Troubleshooting Activity", "Error", "Can not open settings page");
    }
  }

  private void showPermissionSheet(int requestCode) {
    View v = getLayoutInflater().inflate(R.layout.bottom_sheet_supported_message, null);
    // Built on the Activity rather than the themed application context, because a dialog needs an
    // activity window.
    BottomSheetDialog sheetDialog = new BottomSheetDialog(activity);
    sheetDialog.setContentView(v);

    ((TextView) v.findViewById(R.id.title)).setText(
        CommonUtils.fromHtmlText(context.getResources()
            .getString(R.string.message_permission_not_enabled_title)));
    ((TextView) v.findViewById(R.id.message)).setText(
        CommonUtils.fromHtmlText(context.getResources()
            .getString(R.string.message_permission_not_enabled)));
    Button actionButton = v.findViewById(R.id.done_button);
    actionButton.setOnClickListener(v1 -> onSheetActionClick(requestCode, sheetDialog, v1));

    sheetDialog.show();
  }

  /**
   * Re-checks all three conditions from scratch on every call and overwrites every label, color
   * and icon, so it can safely run more than once in a row. Access granted shows the accent color
   * and a check icon; denied shows red_light and an error icon. Each outcome is also logged with
   * Build.MANUFACTURER.
   */
  private void updateStatusViews() {
    final String manufacturer = Build.MANUFACTURER;
    int colorAccent;
    // The accent color follows the app's night-mode flag so the "ok" rows match the active theme.
    if (AppController.getInstance().isNightMode()) {
      colorAccent = androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent_night);
    } else {
      colorAccent = androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent);
    }
    if (CommonUtils.hasNotificationAccess(context)) {
      notificationEnabled = true;
      notificationStatusText.setText(
          context.getResources().getString(R.string.notification_enabled));
      notificationDescText.setText(
          context.getResources().getString(R.string.settings_notification_enabled_summary));
      notificationStatusText.setTextColor(colorAccent);
      notificationStatusIcon.setImageDrawable(
          AppCompatResources.getDrawable(context, R.drawable.ic_check_circle)
      );

      CommonUtils.logEvent("Troubleshooting Activity", "PermEnable", manufacturer);
    } else {
      notificationEnabled = false;
      notificationStatusText.setText(
          context.getResources().getString(R.string.notification_disabled));
      notificationDescText.setText(
          context.getResources().getString(R.string.notification_disabled_summary));
      notificationStatusText.setTextColor(androidx.core.content.ContextCompat.getColor(context,
          R.color.red_light));
      notificationStatusIcon.setImageDrawable(
          AppCompatResources.getDrawable(context, R.drawable.ic_error)
      );

      CommonUtils.logEvent("Troubleshooting Activity", "PermNotEnable", manufacturer);
    }

    if (CommonUtils.isNotificationServiceRunning(context)) {
      serviceRunning = true;
      serviceStatusText.setText(context.getResources().getString(R.string.service_running));
      serviceDescText.setText(
          context.getResources().getString(R.string.setting_status_bar_icon_summary));
      serviceStatusText.setTextColor(colorAccent);
      serviceStatusIcon.setImageDrawable(
          AppCompatResources.getDrawable(context, R.drawable.ic_check_circle)
      );
      CommonUtils.logEvent("Troubleshooting Activity", "ServRunning", manufacturer);
    } else {
      serviceRunning = false;
      serviceStatusText.setText(context.getResources().getString(R.string.service_not_running));
      serviceDescText.setText(
          context.getResources().getString(R.string.service_not_running_summary));
      serviceStatusText.setTextColor(androidx.core.content.ContextCompat.getColor(context,
          R.color.red_light));
      serviceStatusIcon.setImageDrawable(
          AppCompatResources.getDrawable(context, R.drawable.ic_error)
      );
      CommonUtils.logEvent("Troubleshooting Activity", "ServNotRunning", manufacturer);
    }

    if (CommonUtils.hasStoragePermission(context)) {
      storageStatusText.setText(context.getResources().getString(R.string.backup_enabled));
      storageDescText.setText(
          context.getResources().getString(R.string.settings_backup_title_summary));
      storageStatusText.setTextColor(colorAccent);
      storageStatusIcon.setImageDrawable(
          AppCompatResources.getDrawable(context, R.drawable.ic_check_circle)
      );
      // With storage permission present, there is nothing to fix, so the storage button is removed
      // from the layout.
      storageButton.setVisibility(View.GONE);
      CommonUtils.logEvent("Troubleshooting Activity", "StorageEnabled", manufacturer);
    } else {
      storageStatusText.setText(context.getResources().getString(R.string.backup_not_enabled));
      storageDescText.setText(
          context.getResources().getString(R.string.settings_backup_summary_no));
      storageStatusText.setTextColor(androidx.core.content.ContextCompat.getColor(context,
          R.color.red_light));
      storageStatusIcon.setImageDrawable(
          AppCompatResources.getDrawable(context, R.drawable.ic_error)
      );
      storageButton.setVisibility(View.VISIBLE);
      CommonUtils.logEvent("Troubleshooting Activity", "StorageNotEnabled", manufacturer);
    }

    // Storage state does not count here. For example, with access granted but the service stopped,
    // serviceRunning is false, so yes_problem is shown in red; the banner turns status_ok only
    // when both flags are true.
    if (!notificationEnabled || !serviceRunning) {
      problemText.setText(context.getResources().getString(R.string.yes_problem));
      problemText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.red_light));
      CommonUtils.logEvent("Troubleshooting Activity", "Problem", manufacturer);
    } else {
      problemText.setText(context.getResources().getString(R.string.no_problem));
      problemText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.status_ok));
      CommonUtils.logEvent("Troubleshooting Activity", "NoProblem", manufacturer);
    }

    // Sets the label that onEnablePermissionClick compares against continue_button.
    if (notificationEnabled) {
      enablePermissionButton.setText(
          context.getResources().getString(R.string.reenable_permission));
    } else {
      enablePermissionButton.setText(context.getResources().getString(R.string.continue_button));
    }
  }

  @Override
  @SuppressLint("NewApi")
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 323 and 325 come from the enable button's two paths, and 324 is handled the same way. Each
    // code only changes which toast and event follow the notification-access check.
    if (requestCode == 324
        || requestCode == 323
        || requestCode == 325) {
      if (CommonUtils.hasNotificationAccess(this.context)) {
        if (requestCode == 324) {
          CommonUtils.logEvent("Troubleshooting Activity", "S R", "Granted");
        } else if (requestCode == 323) {
          Toast.makeText(context, context.getResources().getString(R.string.notification_access_granted),
              Toast.LENGTH_SHORT).show();
          CommonUtils.logEvent("Troubleshooting Activity", "P N E", "Granted");
        } else if (requestCode == 325) {
          CommonUtils.logEvent("Troubleshooting Activity", "N P", "Granted");
        }
      } else {
        if (requestCode == 324) {
          Toast.makeText(context,
              context.getResources().getString(R.string.message_app_not_showing_popups),
              Toast.LENGTH_LONG).show();
          CommonUtils.logEvent("Troubleshooting Activity", "S R", "Denied");
        } else if (requestCode == 323) {
          Toast.makeText(context,
              context.getResources().getString(R.string.message_setting_not_granted),
              Toast.LENGTH_LONG).show();
          CommonUtils.logEvent("Troubleshooting Activity", "P N E", "Denied");
        } else if (requestCode == 325) {
          Toast.makeText(context, context.getResources().getString(R.string.permission_not_granted
          ), Toast.LENGTH_LONG).show();
          CommonUtils.logEvent("Troubleshooting Activity", "N P", "Denied");
        }
      }
    } else if (AppController.isAndroid11Plus
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        && requestCode == 102
        && !StorageAccessHelper.hasStorageAccess(this)
        && checkSelfPermission
            (Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      StorageAccessHelper.requestStorageAccess(this);
    } else if (requestCode == StorageAccessHelper.OPEN_TREE_REQUEST_CODE && data != null &&
        data.getData() != null) {
      if (!StorageAccessHelper.takeUriPermission(this, data.getData())) {
        StorageAccessHelper.showStorageDialog(this, false);
      } else {
        updateStatusViews();
      }
    }
    // Runs for every request code, so any return from settings or a picker refreshes the status
    // rows.
    updateStatusViews();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      closeActivity();
    }

    // Returns true for any item, not only home.
    return true;
  }

  @Override
  public void closeActivity() {
    // If this activity is the task root, finishing it would leave the task empty, so HomeActivity
    // is started first with an incoming_package_name extra. Otherwise the activity below resumes,
    // and an interstitial is scheduled for it. finish runs in both cases.
    if (isTaskRoot()) {
      // Nothing below this activity in the task: open the home screen
      Intent intent = new Intent(activity, HomeActivity.class);
      intent.putExtra("incoming_package_name",
          "incoming_source_auth_checked");
      startActivity(intent);
    } else {
      PremiumUtils.showInterstitialAdOnNextActivity2(this);
    }
    finish();
  }
}
