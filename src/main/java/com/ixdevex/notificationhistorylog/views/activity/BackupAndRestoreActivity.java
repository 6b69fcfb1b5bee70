package com.ixdevex.notificationhistorylog.views.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.JobManager;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.adapters.NotificationListAdapter;
import com.ixdevex.notificationhistorylog.custom.dialog.ButtonGravity;
import com.ixdevex.notificationhistorylog.custom.dialog.CustomDialogBuilder;
import com.ixdevex.notificationhistorylog.custom.dialog.Gravity;
import com.ixdevex.notificationhistorylog.database.AppDatabase;
import com.ixdevex.notificationhistorylog.interfaces.BackupFileSelectionListener;
import com.ixdevex.notificationhistorylog.jobs.AutomaticBackupScheduler;
import com.ixdevex.notificationhistorylog.models.BackupFileItem;
import com.ixdevex.notificationhistorylog.models.NotificationItem;
import com.ixdevex.notificationhistorylog.utils.AppUtils;
import c.f.a.b_2;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupAndRestoreActivity extends BaseActivity implements BackupFileSelectionListener {
    private Button restoreButton;
    private Button backupButton;
    private Context context;
    private Activity activity;
    private SwitchCompat autoBackupSwitch;
    private TextView lastBackupText;
    private AppDatabase database;
    private b_2 fileManager;
    private boolean removeOldNotifications = true;
    private String selectedBackupPath;

    /*
     * File filter that accepts every entry
     * which is not a directory
     */
    private FileFilter backupFileFilter =
            file -> !file.isDirectory();

    /**
     * Inflates views, sets up view listeners and
     * gets the database reference when this
     * activity is started
     *
     * @param savedInstanceState Bundle for activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_backup_and_restore);

        // getSupportActionBar can return null when the theme has no action bar; that failure is
        // ignored.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.backup_and_restore);
        } catch (Exception ignorable) {
        }

        activity = this;
        // The application context is used for resources and toasts. Dialogs use the activity field
        // instead.
        context = getApplicationContext();

        // DataBaseManager reference
        database = AppDatabase.getInstance(context);

        // Get file manager instance
        fileManager = new b_2(context);
        fileManager.s(AppUtils.getStorageConfiguration());

        // find views
        findViews();

        // Get incoming Intent for source information
        String SOURCE = getIntent().getStringExtra("incoming_source");
        // Non-pro users get only the pro dialog and no permission check. Both of its buttons
        // finish this activity.
        if (!AppUtils.isProVersion()) {
            showProVersionDialog();
            AppUtils.logEvent("Backup and Restore", "Message", "Not Pro version");
        } else {
            requestStoragePermissions(101, SOURCE);
            AppUtils.logEvent("Backup and Restore", "Message", "Pro version");
        }

        /// setup on click listeners
        setupListeners();

        /// Label backup and switch status
        refreshBackupViews();

        AppUtils.logEvent("Backup and Restore", "Message", "Opened");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database obtained in onCreate is closed here. It must not be used after the activity
        // is destroyed.
        database.close();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code given to openAppSettings through showStoragePermissionDialog.
        // The result code is not checked; running the permission check again decides what happens
        // next.
        if (requestCode == 101) {
            // This localized text never equals "incoming_source_backup_restore". If the
            // permissions are granted after returning from settings, a backup starts instead of a
            // view refresh.
            String SOURCE = context.getResources().getString(R.string.permission_enabled_continue);
            requestStoragePermissions(requestCode, SOURCE);
            AppUtils.logEvent("Backup and Restore", "Message", "Permission enabled in Settings");
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returning true for every item marks all menu selections as handled.
        return true;
    }

    @Override
    public void setSelectedBackupPath(final String backupPath) {
        selectedBackupPath = backupPath;
    }

    /**
     * Called when the permission request fails
     *
     * @param error Dexter error
     */
    public void onPermissionError(final DexterError error) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_is_wrong),
                Toast.LENGTH_SHORT)
                .show();
        AppUtils.logEvent("Backup and Restore", "Error", "Permission Error");
    }

    /**
     * Listener to toggle setting for
     * automatic backup
     *
     * @param buttonView Compound button
     * @param isChecked  boolean value
     */
    public void onAutoBackupToggled(final CompoundButton buttonView, final boolean isChecked) {
        String MESSAGE;
        if (isChecked) {
            // automatic backup enabled
            AppUtils.setAutomaticBackupEnabled(true, context);

            // initiate auto backup
            AutomaticBackupScheduler.scheduleJob();

            MESSAGE = "Automatic backups enabled";

        } else {
            // automatic backup disabled
            AppUtils.setAutomaticBackupEnabled(false, context);

            // If automatic backup is disabled then cancel the job
            JobManager.instance().cancelAllForTag("NHLAutomaticBackupJob");

            MESSAGE = "Automatic backups disabled";
        }

        AppUtils.logEvent("Backup and Restore", "Message", MESSAGE);
    }

    /**
     * Listener to decide if old notifications
     * should be removed or not
     *
     * @param buttonView Compound button
     * @param isChecked  boolean value
     */
    public void onRemoveOldChanged(final CompoundButton buttonView, final boolean isChecked) {
        removeOldNotifications = isChecked;
    }

    /**
     * Method calls task to perform backup
     * in background
     *
     * @param view View
     */
    public void onBackupClicked(final View view) {
        requestStoragePermissions(101, "incoming_source_backup_button");
        AppUtils.logEvent("Backup and Restore", "Message", "Backup");
    }

    /**
     * Class to perform backup work in
     * background
     */
    @SuppressLint("StaticFieldLeak")
    private class BackupTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        private final WeakReference<Context> contextRef;
        private final WeakReference<b_2> managerRef;

        BackupTask(final Context context, final b_2 fileManager) {
            contextRef = new WeakReference<>(context);
            managerRef = new WeakReference<>(fileManager);
        }

        @Override
        protected Boolean doInBackground(final Void... arg) {

            // The whole table is read on the background thread. The inner class uses the
            // activity's database, activity and context fields directly, which is why the leak
            // lint is suppressed.
            List<NotificationItem> notifications =
                    database.getAllNotifications(contextRef.get());

            // With an empty database no file is written and nothing is pruned. onPostExecute
            // reports this from the false result.
            if (notifications.isEmpty()) {
                return false;
            } else {

                // write well formatted json file and save
                writeBackupFile(notifications);

                // delete the oldest backup file when there are more than 30 backups
                deleteOldBackups();

                return true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog needs an activity window, so this uses the activity rather than the
            // application context.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(context.getResources().getString(R.string.backup_notifications_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the spinner stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // A destroyed activity (for example after rotation) no longer has the dialog's window.
            if (!isDestroyed()) {
                progressDialog.dismiss();
            }

            if (result) {
                // have data in database, take backup
                refreshBackupViews();
                Toast.makeText(context, R.string.backup_successful,
                        Toast.LENGTH_SHORT).show();
            } else {
                // have nothing in database
                Toast.makeText(context, R.string.no_notifications_for_backup,
                        Toast.LENGTH_SHORT).show();
                AppUtils.logEvent("Backup and Restore", "Message", "Nothing to backup");

                // Update text as no backup file found
                updateLastBackupText();
            }
        }

    }

    /**
     * Method invokes task to perform restore
     * operation in background
     *
     * @param restoreDialog restore dialog
     * @param view          View
     */
    public void onRestoreConfirmed(Dialog restoreDialog, final View view) {

        // "default_file_path" is the marker the restore button puts in place before the dialog
        // opens. setSelectedBackupPath replaces it when a file is picked, so the restore only runs
        // after a file has been chosen in this dialog.
        if (selectedBackupPath.equals("default_file_path")) {

            // Show toast for user to select file to restore
            Toast toast = Toast.makeText(activity,
                    R.string.select_file_to_restore, Toast.LENGTH_LONG);
            toast.setGravity(android.view.Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            AppUtils.logEvent("Backup and Restore", "Error", "Backup file not selected");

        } else {
            // RestoreTask clears old notifications in the restore's transaction, before restoring,
            // so the restored rows are never wiped and a failed restore keeps the old ones.
            if (removeOldNotifications) {

                // dismiss dialog and restore backup file
                restoreBackup(restoreDialog);

                AppUtils.logEvent("Backup and Restore", "Message", "Old notifications cleared");
            } else {
                // dismiss dialog and restore backup file
                restoreBackup(restoreDialog);
            }

            AppUtils.logEvent("Backup and Restore", "Message", "Restored");
        }
    }

    /**
     * Dialog with restore option
     */
    private void showRestoreDialog() {

        // Create custom dialog object
        final Dialog dialog = new Dialog(activity);

        // Inflate the restore popup layout
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.restore_popup_dialog, null);
        dialog.setContentView(view);
        dialog.getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        // bind recycler view
        List<BackupFileItem> backupFileItems = new ArrayList<>();
        NotificationListAdapter notificationListAdapter =
                new NotificationListAdapter(context, backupFileItems, (BackupFileSelectionListener) activity);
        RecyclerView recyclerView = view.findViewById(R.id.backup_files_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(notificationListAdapter);

        // get backup files from directory
        File directory = new File(AppUtils.getBackupDirectoryPath(fileManager));
        if (directory.exists() && directory.isDirectory()) {
            // The filter only excludes directories, so any regular file in the backup directory is
            // listed here. It is also counted for pruning and for the last backup label.
            File[] backupFiles = directory.listFiles(backupFileFilter);
            if (backupFiles != null && backupFiles.length > 0) {
                for (File fileItem : backupFiles) {
                    BackupFileItem item = new BackupFileItem(
                            String.valueOf(fileItem.lastModified()),
                            String.valueOf(AppUtils.getBackupNotificationCount(fileItem, fileManager)),
                            formatBackupDate(fileItem),
                            fileItem.getAbsolutePath());
                    backupFileItems.add(item);

                    Collections.sort(backupFileItems, (o1, o2) ->
                            o2.getBackupFileDate().compareToIgnoreCase(o1.getBackupFileDate()));
                }

                notificationListAdapter.notifyDataSetChanged();
            }
        }

        // Declare views
        CheckBox removeDuplicatesCheckBox = view.findViewById(R.id.duplicate_notifications_checkbox);
        Button restoreButton = view.findViewById(R.id.restore_notifications_button);
        Button cancelButton = view.findViewById(R.id.cancel_restore);

        // Init view values
        removeDuplicatesCheckBox.setChecked(true);
        // The checkbox listener fires only on a change. Without this reset the field could keep
        // false from an earlier dialog while the box shows checked.
        removeOldNotifications = true;

        // Set on click listeners
        removeDuplicatesCheckBox.setOnCheckedChangeListener(this::onRemoveOldChanged);

        restoreButton.setOnClickListener(clickedView ->
                onRestoreConfirmed(dialog, clickedView));

        cancelButton.setOnClickListener(clickedView -> {
            dialog.dismiss();
            AppUtils.logEvent("Backup and Restore", "Message", "Cancel");
        });

        // The dialog is shown only when at least one backup file was found. Otherwise it is
        // dropped and a toast is shown instead.
        if (backupFileItems.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.no_backup_found), Toast.LENGTH_SHORT)
                    .show();
            AppUtils.logEvent("Backup and Restore", "Error", "No backups to show in popup");
        } else {
            dialog.show();
        }
    }

    /**
     * Handles the restoring of backup file
     *
     * @param alertDialog dialog to be canceled
     */
    private void restoreBackup(final Dialog alertDialog) {
        // dismiss dialog now
        alertDialog.dismiss();

        new RestoreTask(context).execute();
    }

    /*
     * Class to perform restore operation
     * in background
     */
    @SuppressLint("StaticFieldLeak")
    private class RestoreTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        private final WeakReference<Context> weakReference;

        RestoreTask(final Context context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(final Void... arg) {

            // selectedBackupPath is read when the task runs. The dialog is already dismissed, so
            // no new selection can change it meanwhile.
            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try {
                if (removeOldNotifications) {
                    // clear old notifications messages
                    database.clearNotifications("clear_ussd_notifications_messages", true);
                }
                boolean restored = database.restoreBackupFile(
                        "Backup and Restore", selectedBackupPath, fileManager);
                if (restored) {
                    db.setTransactionSuccessful();
                }
                return restored;
            } finally {
                db.endTransaction();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(context.getResources().getString(R.string.restoring_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // A destroyed activity (for example after rotation) no longer has the dialog's window.
            if (!isDestroyed()) {
                progressDialog.dismiss();
            }

            // Toast show restore status
            String RESTORE_STATUS;
            if (result) {
                RESTORE_STATUS = context.getResources().getString(R.string.restore_successful);
            } else {
                RESTORE_STATUS = context.getResources().getString(R.string.something_is_wrong);
            }

            Toast.makeText(context, RESTORE_STATUS, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Writes the notification list as a json
     * backup file to the backup directory
     *
     * @param notifications List of notifications
     */
    private void writeBackupFile(final List<NotificationItem> notifications) {
        JSONObject jsonObject = new JSONObject();
        JSONArray notificationsJSONArray = new JSONArray();

        // size is the full list size. An item skipped by the catch below is still counted in the
        // file name and in "notifications_size".
        int size = notifications.size();

        for (NotificationItem notification : notifications) {

            // A failure on one item is logged and that item is left out; the rest are still
            // written.
            try {
                JSONObject notificationJson = new JSONObject();
                notificationJson.put("id", notification.getId());
                notificationJson.put("notification_package_name", notification.getPackageName());
                notificationJson.put("notification_small_icon", notification.getSmallIcon());
                notificationJson.put("notification_title", notification.getTitle());
                notificationJson.put("notification_description", notification.getDescription());
                notificationJson.put("notification_time_stamp", notification.getTimeStamp());
                notificationJson.put("notification_id", notification.getNotificationId());
                notificationJson.put("notification_seen_status", notification.getSeenStatus());
                notificationsJSONArray.put(notificationJson);
            } catch (JSONException e) {
                // could not put it in json object
                AppUtils.logEvent("Backup and Restore", "Error", "Backup not created " + e.getMessage());
            }
        }

        // If this put fails, the file is still written with whatever the object holds so far.
        try {
            // put size and notification array in json object
            jsonObject.put("notifications_size", size);
            jsonObject.put("notifications", notificationsJSONArray);
        } catch (JSONException e) {
            AppUtils.logEvent("Backup and Restore", "Error", "Backup not created " + e.getMessage());
        }

        // get current time stamp
        long timeStamp = Calendar.getInstance().getTimeInMillis();

        // Write file to backup directory
        String destinationPath =
                AppUtils.getBackupDirectoryPath(fileManager) + "backup_" + timeStamp
                        + "#" + size
                        + ".nhl";

        fileManager.s(AppUtils.getStorageConfiguration());
        fileManager.e(destinationPath, jsonObject.toString());
    }

    /**
     * Deletes the oldest backup file when
     * there are more than 30 backup files
     */
    private void deleteOldBackups() {
        File directory = new File(AppUtils.getBackupDirectoryPath(fileManager));

        if (directory.exists() && directory.isDirectory()) {


            File[] backupFiles = directory.listFiles(backupFileFilter);

            if (backupFiles != null && backupFiles.length > 0) {

                // Finding the oldest file
                File oldestFile = backupFiles[0];
                // The strict comparison keeps the first listed file when modification times are
                // equal.
                for (int i = 1; i < backupFiles.length; i++) {
                    if (oldestFile.lastModified() > backupFiles[i].lastModified()) {
                        oldestFile = backupFiles[i];
                    }
                }

                // One file is written per backup, so at most one is removed per run. For example,
                // 31 files after a write leave 30. The oldest one is found even when no deletion
                // follows.
                if (backupFiles.length > 30) {
                    oldestFile.delete();
                    AppUtils.logEvent("Backup and Restore", "Message", "Extra backup file deleted");
                }
            }
        }

    }

    /**
     * Update auto backup switch value
     */
    private void updateAutoBackupSwitch() {
        // setupListeners runs before this in onCreate. A change here fires onAutoBackupToggled,
        // which stores the same flag again and schedules or cancels the job.
        autoBackupSwitch.setChecked(AppUtils.isAutomaticBackupEnabled(context));
    }

    /**
     * Method gets the latest backup file
     * and updates text view
     */
    private void updateLastBackupText() {
        File directory = new File(AppUtils.getBackupDirectoryPath(fileManager));

        if (directory.exists() && directory.isDirectory()) {
            File[] backupFiles = directory.listFiles(backupFileFilter);

            if (backupFiles != null && backupFiles.length > 0) {

                // Finding the latest file
                File latestFile = backupFiles[0];
                // The label shows the file's modification time, not the timestamp embedded in its
                // name.
                for (int i = 1; i < backupFiles.length; i++) {
                    if (latestFile.lastModified() < backupFiles[i].lastModified()) {
                        latestFile = backupFiles[i];
                    }
                }

                // The restore button is shown only when at least one backup file exists.
                restoreButton.setVisibility(View.VISIBLE);

                // Render value as backup file date
                lastBackupText.setText(" " + formatBackupDate(latestFile));

            } else {
                restoreButton.setVisibility(View.GONE);

                // Render value as no backup file
                lastBackupText.setText(" " +
                        context.getResources().getString(R.string.never_backup_ed));
            }

        } else {
            restoreButton.setVisibility(View.GONE);

            // Render value as no backup file
            lastBackupText.setText(" " +
                    context.getResources().getString(R.string.never_backup_ed));
        }

    }

    /**
     * Method used to handle dialog box on confirm/okay
     *
     * @param dialog dialog
     * @param view   which is initiated to confirm task
     */
    public void onBuyProClicked(final View view, final Dialog dialog) {
        startActivity(new Intent(BackupAndRestoreActivity.this,
                InAppBillingActivity.class)
                .putExtra("incoming_source",
                        "incoming_source_buy_pro_version"));

        AppUtils.logEvent("Backup and Restore", "Message", "InAppBillingActivity Clicked");
        // Finishing here means leaving the billing screen does not come back to this one.
        finish();
    }

    /**
     * Method used to decline/cancel activity
     *
     * @param dialog dialog
     * @param view   which is initiated to cancel task
     */
    public void onBuyProRejected(final View view, final Dialog dialog) {
        dialog.dismiss();
        finish();
        AppUtils.logEvent("Backup and Restore", "Message", "Rejected to buy pro version");
    }

    /**
     * Redirects user to application storage settings
     *
     * @param requestCode code for requesting permission
     * @param dialog      dialog
     * @param id          dialog button id
     */
    public void onStoragePermissionSettingsClicked(final int requestCode, final DialogInterface dialog, final int id) {
        dialog.cancel();
        openAppSettings(requestCode);
        AppUtils.logEvent("Backup and Restore", "Message", "Open Settings for storage permission");
    }

    /**
     * Opens Application storage settings
     */
    private void openAppSettings(final int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package name is fixed here. It must match the application id for the settings screen
        // to show this app.
        Uri uri = Uri.fromParts("package", "com.ixdevex.notificationhistorylog", null);
        intent.setData(uri);
        startActivityForResult(intent, requestCode);
    }

    /*
     * Requests storage permissions and continues
     * depending on the incoming source
     */
    private void requestStoragePermissions(final int requestCode, final String source) {
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {
                            // Storage permissions granted

                            if (source.equals("incoming_source_backup_restore")) {
                                // refresh backup label and switch
                                refreshBackupViews();
                            } else {
                                // must be backup button
                                new BackupTask(context, fileManager).execute();

                                AppUtils.logEvent("Backup and Restore", "Message", "Permission Granted");
                            }

                        } else if (report.isAnyPermissionPermanentlyDenied()) {
                            // user denied permission, show him to enable
                            showStoragePermissionDialog(requestCode);

                            AppUtils.logEvent("Backup and Restore", "Error",
                                    "Permission Permanently denied");

                        } else {
                            // go back activity
                            finish();
                            // unable to give back up
                            Toast.makeText(context,
                                    R.string.storage_permission_description,
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(this::onPermissionError)
                .onSameThread()
                .check();
    }

    /**
     * Method shows a popup notifies that
     * app was unable to get storage permissions
     */
    private void showStoragePermissionDialog(final int requestCode) {
        // Build dialog
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(activity);
        normalDialog.setTitle(R.string.storage_permission_required);
        normalDialog.setMessage(R.string.storage_permission_description);
        normalDialog.setPositiveButton(R.string.go_to_settings,
                (dialog, id) -> onStoragePermissionSettingsClicked(requestCode, dialog, id));
        normalDialog.setNegativeButton(context.getResources().getText(R.string.cancel),
                (d, which) -> {
                    d.cancel();
                    AppUtils.logEvent("Backup and Restore", "Error",
                            "Declined to enable permission even in settings");
                });
        normalDialog.show();
    }

    /**
     * Formats the last modified date
     * of a backup file
     *
     * @param fileItem file
     * @return date string
     */
    private String formatBackupDate(File fileItem) {
        try {
            // Any failure, such as an invalid pattern from getTimeFormat, returns "-" instead of a
            // date.
            String DATE_FORMAT = "EEEE, MMMM dd yyyy, " + AppUtils.getTimeFormat(context);

            // return formatted date
            DateFormat dateFormat = new SimpleDateFormat(
                    DATE_FORMAT,
                    Locale.getDefault());

            return dateFormat.format(new Date(fileItem.lastModified()));
        } catch (Exception e) {
            return "-";
        }
    }

    /**
     * Method shows a dialog to ask user to buy
     * pro version
     */
    private void showProVersionDialog() {
        final CustomDialogBuilder dialogBuilder =
                new CustomDialogBuilder(activity);

        dialogBuilder.setIcon(AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.ic_pro));
        dialogBuilder.setTitle(context.getResources().getString(R.string.get_pro_version));
        dialogBuilder.setSubtitle(context.getResources().getString(R.string.only_for_pro_users));
        dialogBuilder.setSubtitleColor(R.color.colorMaterialBlack);
        dialogBuilder.setDescription(context.getResources().getString(R.string.pro_version_features_popup));
        dialogBuilder.setBackgroundColor(R.color.colorWhite);
        dialogBuilder.setTitleColor(R.color.colorMaterialBlack);
        dialogBuilder.setSubtitleColor(R.color.colorMaterialBlack);
        dialogBuilder.setDescriptionColor(R.color.colorMaterialGray);
        dialogBuilder.setPositiveButtonText(context.getResources().getString(R.string.buy_pro_version));
        dialogBuilder.setPositiveButtonColor(R.color.colorPositiveButtonProOnly);
        // buy pro
        dialogBuilder.setPositiveListener(this::onBuyProClicked);
        dialogBuilder.setNegativeButtonText(context.getResources().getString(R.string.cancel));
        dialogBuilder.setNegativeButtonColor(R.color.colorMaterialGray);
        // finish activity
        dialogBuilder.setNegativeListener(this::onBuyProRejected);
        dialogBuilder.setDescriptionGravity(Gravity.CENTER);
        dialogBuilder.setTitleGravity(Gravity.CENTER);
        dialogBuilder.setSubtitleGravity(Gravity.CENTER);
        // Not cancelable, so the two buttons are the only way out, and both end the screen.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setButtonsGravity(ButtonGravity.CENTER);
        dialogBuilder.show();
    }

    /**
     * Method finds views for this layout view
     */
    private void findViews() {
        restoreButton = findViewById(R.id.restore_notifications_button);
        lastBackupText = findViewById(R.id.last_backup_time);
        autoBackupSwitch = findViewById(R.id.backup_everyday_switch);
        backupButton = findViewById(R.id.backup_notifications_button);
    }

    /**
     * method binds listeners for views
     */
    private void setupListeners() {
        // listener to backup switch
        autoBackupSwitch.setOnCheckedChangeListener(this::onAutoBackupToggled);

        backupButton.setOnClickListener(this::onBackupClicked);

        restoreButton.setOnClickListener(view -> {
            // reset selected back up file path
            selectedBackupPath = "default_file_path";
            // Show dialog
            showRestoreDialog();

            AppUtils.logEvent("Backup and Restore", "Message", "Restore dialog");
        });
    }

    /**
     * Call this method to update back labels and
     * auto backup toggle switch
     */
    private void refreshBackupViews() {
        // Label backup switch status
        updateAutoBackupSwitch();

        // update backup label
        updateLastBackupText();
    }
}
