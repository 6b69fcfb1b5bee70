/*
 * Drives a screen that backs up and restores the app's stored notifications. Backup runs in
 * BackupService once storage permission is in place. The screen follows it through status
 * broadcasts, received only while it is resumed: the backup button greys out and shows a
 * percentage, and its normal state comes back on completion. Restore lists the files in the backup
 * directory in a dialog, or lets the user pick a file, which FileCopyThread first copies into app
 * storage. Either way the chosen path is stored in backupFilePath before BackupTask imports it
 * inside one database transaction. A switch saves the automatic-backup preference and schedules or
 * cancels the automatic backup job.
 */
package com.ixdevex.notificationhistorylog.views.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.jobs.AutomaticBackupJob;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import adapter.BackupFileAdapter;
import adapter.OnBackupFileSelectedListener;

import backup.BackupManager;

import app.base.LocalizedActivity;

import notification.database.NotificationDbHelper;

import dialog.DialogBuilder;

import model.BackupFileItem;

import permissions.PermissionManager;

import r3.FileCopyThread;
import r3.PremiumUtils;
import r3.StorageAccessHelper;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnBackupFileSelectedListener so the restore dialog's adapter can report the tapped
 * file straight into backupFilePath.
 */
public class BackupAndRestoreActivity extends LocalizedActivity implements OnBackupFileSelectedListener {

    /**
     * Same object as this; kept so dialogs and the cast to the listener interface have an Activity
     * reference.
     */
    private Activity activity;
    /**
     * Application context, used for resources, toasts and the database helper so they don't depend
     * on this activity's window.
     */
    private Context appContext;
    private Button backupButton, restoreButton;
    private SwitchCompat automaticBackupSwitch;
    private TextView lastBackupText;
    /**
     * incomingSource decides in onPermissionGranted whether a grant only refreshes the screen or
     * starts a backup. backupFilePath holds the file to restore, with "default_file_path" as the
     * marker for no choice, checked in onRestoreConfirmed.
     */
    private String incomingSource, backupFilePath;
    private NotificationDbHelper dbHelper;
    private BackupManager backupManager;
    private PermissionManager permissionManager;

    /**
     * Every non-directory entry of the backup folder counts as a backup; the dialog listing and
     * the last-backup lookup share this filter.
     */
    private final FileFilter backupFileFilter = (file) -> isBackupFile(file);
    /**
     * Starts true to match the dialog checkbox, which is checked when the dialog is built;
     * BackupTask reads it on its worker thread.
     */
    private boolean clearNotificationsOnRestore = true;

    /**
     * Turns status broadcasts into UI updates: progress extras become a percentage on the backup
     * button, and completion restores the buttons and reloads the last-backup date. It is
     * registered only between onResume and onPause, so broadcasts sent while the screen is paused
     * never arrive.
     */
    private final BroadcastReceiver backupStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER")) {
                final String backupAction = intent.getStringExtra("com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION");
                switch (backupAction) {
                    case "com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION_ON_PROGRESS": {
                        // Missing extras fall back to a total of 100 and 0 done, which shows 0%.
                        final int total = intent.getIntExtra("com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION_PROGRESS_TOTAL", 100);
                        final int completed = intent.getIntExtra("com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION_PROGRESS_CURRENT", 0);
                        onBackupProgress(BackupAndRestoreActivity.this, total, completed);
                        break;
                    }
                    case "com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION_ON_COMPLETED":
                        onBackupCompleted(BackupAndRestoreActivity.this);
                        break;
                }
            }
        }
    };

    /**
     * Worker that copies a picked file; kept so onDestroy can interrupt a copy that is still
     * running.
     */
    FileCopyThread copyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.applyNightMode(this);
        setContentView(R.layout.activity_backup_and_restore);

        // getSupportActionBar returns null when the theme has no action bar; the catch keeps that
        // from stopping the screen.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.backup_restore_title);
        } catch (Exception ignored) {
        }

        activity = this;
        appContext = getApplicationContext();
        dbHelper = NotificationDbHelper.getInstance(appContext);
        backupManager = new BackupManager(appContext);
        backupManager.setCryptoConfig(CommonUtils.createDefaultCryptoConfig());
        // The manager reports its answer to onPermissionStatus, which reads incomingSource, so
        // that field must be set before the answer to a request arrives.
        permissionManager = new PermissionManager(this, CommonUtils.getRequiredStoragePermissions(), this::onPermissionStatus);

        // Views are bound before the permission check because a permission already held calls
        // onPermissionGranted at once, and that touches the buttons and the text.
        bindViews();
        // The caller's extra selects what a grant does; the two sources that only refresh are
        // listed in onPermissionGranted.
        incomingSource = getIntent().getStringExtra("incoming_source");
        checkPermissionThen(incomingSource);

        final String eventTitle = "Backup and Restore";
        CommonUtils.logEvent(eventTitle, "Message", "Pro version");

        // Listeners are attached before refreshBackupState. Setting the switch from the saved
        // preference therefore calls onAutomaticBackupToggled whenever that value differs from the
        // switch's current state, which saves the value again and schedules or cancels the job.
        setupListeners();
        refreshBackupState();
        CommonUtils.logEvent(eventTitle, "Message", "Opened");
    }

    // Static accessors used by the receiver, the copy listener and the restore task.
    static NotificationDbHelper getDatabase(BackupAndRestoreActivity backupAndRestoreActivity) {
        return backupAndRestoreActivity.dbHelper;
    }

    static Activity getActivity(BackupAndRestoreActivity backupAndRestoreActivity) {
        return backupAndRestoreActivity.activity;
    }

    static Context getAppContext(BackupAndRestoreActivity backupAndRestoreActivity) {
        return backupAndRestoreActivity.appContext;
    }

    static String getBackupFilePath(BackupAndRestoreActivity backupAndRestoreActivity) {
        return backupAndRestoreActivity.backupFilePath;
    }

    static void setBackupFilePath(BackupAndRestoreActivity backupAndRestoreActivity, String path) {
        backupAndRestoreActivity.backupFilePath = path;
    }

    static BackupManager getBackupManager(BackupAndRestoreActivity backupAndRestoreActivity) {
        return backupAndRestoreActivity.backupManager;
    }

    static void onBackupCompleted(BackupAndRestoreActivity backupAndRestoreActivity) {
        backupAndRestoreActivity.resetButtons();
    }

    static void onBackupProgress(BackupAndRestoreActivity backupAndRestoreActivity, int total, int completed) {
        backupAndRestoreActivity.updateProgress(total, completed);
    }

    static void runRestore(BackupAndRestoreActivity backupAndRestoreActivity) {
        backupAndRestoreActivity.startRestoreTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, not only the home arrow.
        if (item.getItemId() == android.R.id.home) {
            goBack();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared helper from getInstance; a copy still running is then interrupted and
        // its reference dropped.
        dbHelper.close();
        if (copyTask != null && !copyTask.isInterrupted()) {
            copyTask.interrupt();
            copyTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that isn't registered
        // throws, so the two calls must stay matched.
        unregisterReceiver(backupStatusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER");
        // The overload taking export flags exists only from API 33; RECEIVER_EXPORTED lets
        // broadcasts from senders outside the app reach the receiver as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(backupStatusReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(backupStatusReceiver, filter);
        }
    }

    /**
     * Inner class that restores a backup: a spinner dialog covers the screen while the import runs
     * in the background, then a toast reports the result. It reads the outer activity's fields
     * through the static accessors.
     */
    @SuppressLint("StaticFieldLeak")
    private class BackupTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog;
        private final WeakReference<Context> contextRef;

        BackupTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread and reads backupFilePath from the outer activity, so the
            // path must be set before execute() is called. Stored rows are cleared in the import's
            // transaction, so a file that can't be imported leaves them in place.
            NotificationDbHelper database = getDatabase(BackupAndRestoreActivity.this);
            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try {
                if (clearNotificationsOnRestore) {
                    database.clearByKey("clear_ussd_notifications_messages", true);
                }
                boolean imported = database.importNotifications("Backup and Restore", getBackupFilePath(BackupAndRestoreActivity.this), getBackupManager(BackupAndRestoreActivity.this));
                // Only a true result commits. An exception from the clear or the import also skips
                // the commit, so endTransaction rolls back before the exception leaves
                // doInBackground.
                if (imported) db.setTransactionSuccessful();
                return imported;
            } finally {
                db.endTransaction();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The dialog was shown in onPreExecute, which always runs before this on the main
            // thread. A destroyed activity (for example after rotation) no longer has its window.
            if (!isDestroyed()) progressDialog.dismiss();
            if (success) {
                Toast.makeText(getAppContext(BackupAndRestoreActivity.this), getAppContext(BackupAndRestoreActivity.this).getResources().getString(R.string.backup_restore_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getAppContext(BackupAndRestoreActivity.this), getAppContext(BackupAndRestoreActivity.this).getResources().getString(R.string.backup_restore_fail), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the activity rather than the application context, because a dialog needs an
            // activity window.
            progressDialog = new ProgressDialog(getActivity(BackupAndRestoreActivity.this));
            progressDialog.setMessage(getAppContext(BackupAndRestoreActivity.this).getResources().getString(R.string.dialog_progress_gen_excel_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the back key can't dismiss it while the import runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Undoes updateProgress once the service reports completion: the button works again without
     * its grey filter, the restore button returns, and the label and the last-backup date are
     * reloaded.
     */
    private void resetButtons() {
        backupButton.setEnabled(true);
        // Clearing the filter removes the grey MULTIPLY tint that updateProgress added.
        backupButton.getBackground().setColorFilter(null);
        restoreButton.setVisibility(View.VISIBLE);
        backupButton.setText(appContext.getResources().getString(R.string.backup_restore_backup_local_button));
        refreshBackupState();
    }

    /**
     * Puts the backup button into its busy state and shows the share done. For example, 45 of 200
     * gives 45 * 100 / 200 = 22.5, which the cast truncates to 22. A total of zero makes the float
     * division give infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
     */
    private void updateProgress(int total, int completed) {
        backupButton.setEnabled(false);
        backupButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        restoreButton.setVisibility(View.GONE);
        final int progress = (int) (completed * 100.0F / total);
        // Only the text update goes through runOnUiThread; when the call is already on the main
        // thread, as from the receiver, it runs at once.
        runOnUiThread(() -> showProgressPercent(progress));
    }

    /**
     * Any failure, such as an invalid pattern from getTimePattern, yields "-" instead of throwing.
     */
    private String formatFileDate(File file) {
        try {
            // The date part of the pattern is fixed and the time part comes from
            // CommonUtils.getTimePattern; day and month names follow the device locale.
            final String pattern = "EEEE, MMMM dd yyyy, " + CommonUtils.getTimePattern(appContext);
            SimpleDateFormat fileFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            return fileFormat.format(new Date(file.lastModified()));
        } catch (Exception ignored) {
            return "-";
        }
    }

    /**
     * A permission already held continues straight away; otherwise the answer comes back later
     * through onPermissionStatus.
     */
    private void checkPermissionThen(String source) {
        if (permissionManager.hasPermissions()) {
            onPermissionGranted(source);
        } else {
            permissionManager.requestPermissions();
        }
    }

    private void setupListeners() {
        automaticBackupSwitch.setOnCheckedChangeListener(this::onAutomaticBackupToggled);
        backupButton.setOnClickListener(this::onBackupClicked);
        restoreButton.setOnClickListener(this::onRestoreClicked);
    }

    private void bindViews() {
        restoreButton = findViewById(R.id.button_restore);
        lastBackupText = findViewById(R.id.last_backup_text);
        automaticBackupSwitch = findViewById(R.id.button_automatic_backup);
        backupButton = findViewById(R.id.button_backup);
    }

    private void showProgressPercent(int percent) {
        // The percent sign is appended here, so 22 becomes "22%" and is placed into the resource's
        // format.
        backupButton.setText(String.format(getString(R.string.backup_restore_backup_progress_message), percent + "%"));
    }

    private void onAutomaticBackupToggled(CompoundButton button, boolean enabled) {
        // The preference is saved in both branches, so updateAutomaticSwitch restores the same
        // state on the next refresh.
        if (enabled) {
            CommonUtils.saveAutomaticBackupEnabled(true, appContext);
            AutomaticBackupJob.schedule(this);
            CommonUtils.logEvent("Backup and Restore", "Message", "Automatic backups enabled");
        } else {
            CommonUtils.saveAutomaticBackupEnabled(false, appContext);
            WorkManager.getInstance(this).cancelUniqueWork("NHLAutomaticBackupJob");
            CommonUtils.logEvent("Backup and Restore", "Message", "Automatic backups disabled");
        }
    }

    /**
     * Marks the source as the backup button, which is not a refresh-only source, so a grant ends
     * up starting the backup service.
     */
    private void onBackupClicked(View view) {
        final String source = "incoming_source_backup_button";
        incomingSource = source;
        checkPermissionThen(source);
        CommonUtils.logEvent("Backup and Restore", "Message", "Backup");
    }

    private void onRestoreClicked(View view) {
        // Resets the selection to the no-choice marker, so a file tapped in an earlier dialog
        // isn't restored without a new tap.
        backupFilePath = "default_file_path";
        showRestoreDialog();
        CommonUtils.logEvent("Backup and Restore", "Message", "Restore dialog");
    }

    @Override
    public void onFileSelected(String path) {
        // Called by BackupFileAdapter when a row is chosen; the path is used once the dialog's
        // restore button is pressed.
        backupFilePath = path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the system settings, the permission is checked again with a settings
        // source string, so a grant made there goes through onPermissionGranted.
        if (requestCode == 101) {
            final String source = appContext.getResources().getString(R.string.backup_restore_incoming_source_permission_allowed_in_settings);
            incomingSource = source;
            checkPermissionThen(source);
            CommonUtils.logEvent("Backup and Restore", "Message", "Permission enabled in Settings");
        } else if (requestCode == StorageAccessHelper.OPEN_TREE_REQUEST_CODE && data != null && data.getData() != null) {
            // If the persistable permission on the chosen tree can't be taken, the storage dialog
            // is shown again.
            if (!StorageAccessHelper.takeUriPermission(this, data.getData())) {
                StorageAccessHelper.showStorageDialog(this, false);
            } else {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("intent")) {
                        onPermissionGranted(bundle.getString("intent"));
                    }
                }
            }
        } else if (requestCode == 1112) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                copyBackupFromUri(data.getData());
            } else {
                Toast.makeText(this, R.string.user_cancelled_picking_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static boolean isBackupFile(File file) {
        return !file.isDirectory();
    }

    /**
     * Arguments are swapped, so sorting is descending and case-insensitive by the time text.
     */
    private static int compareByModifiedTime(BackupFileItem item1, BackupFileItem item2) {
        return item2.getModifiedTime().compareToIgnoreCase(item1.getModifiedTime());
    }

    /**
     * Builds the restore dialog: one row per file in the backup directory, newest first, with its
     * notification count and formatted date. Tapping a row sets backupFilePath through
     * onFileSelected.
     */
    private void showRestoreDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_backup_restore, null);

        dialog.setContentView(view);
        // Comes after setContentView; the width fills the screen and the height wraps the list.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        List<BackupFileItem> backupList = new ArrayList<>();
        // The list starts empty and is filled below, after which notifyDataSetChanged tells the
        // adapter about the new rows.
        BackupFileAdapter adapter = new BackupFileAdapter(appContext, backupList, (OnBackupFileSelectedListener) activity);

        RecyclerView recyclerView = view.findViewById(R.id.backup_file_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        File backupDirectory = new File(CommonUtils.getBackupDirectory(backupManager));
        if (backupDirectory.exists() && backupDirectory.isDirectory()) {
            File[] files = backupDirectory.listFiles(backupFileFilter);
            if (files != null && files.length > 0) {
                for (File backupFile : files) {
                    // The file's modification time in milliseconds is the sort key.
                    final String modifiedTime = String.valueOf(backupFile.lastModified());
                    final String totalNotifications = String.valueOf(CommonUtils.readNotificationCount(backupFile, backupManager));
                    final String formattedDate = formatFileDate(backupFile);
                    BackupFileItem item = new BackupFileItem(modifiedTime, totalNotifications, formattedDate, backupFile.getAbsolutePath());
                    backupList.add(item);
                    Collections.sort(backupList, (backup1, backup2) -> compareByModifiedTime(backup1, backup2));
                }
                adapter.notifyDataSetChanged();
            }
        }

        CheckBox clearAppNotifications = view.findViewById(R.id.clear_app_notifications);
        Button restore = view.findViewById(R.id.button_restore);
        Button cancel = view.findViewById(R.id.button_cancel);
        ConstraintLayout emptyState = view.findViewById(R.id.empty_backup_state);
        Button btnPickFile = view.findViewById(R.id.button_pick_file);

        // The box starts checked each time the dialog is built. The listener is attached after
        // setChecked, so that call leaves clearNotificationsOnRestore unchanged.
        clearAppNotifications.setChecked(true);
        clearAppNotifications.setOnCheckedChangeListener((compound, enabled) -> onClearNotificationsToggled(compound, enabled));
        restore.setOnClickListener(v -> onRestoreConfirmed(dialog, v));
        btnPickFile.setOnClickListener(v -> onPickFileClicked(dialog, v));
        cancel.setOnClickListener(v -> onRestoreCancelled(dialog, v));

        // With no backups before Android 11, only a toast appears and the dialog is never shown.
        // From Android 11 the dialog opens with the list and the restore button hidden, leaving
        // the empty state and its pick-file button.
        if (backupList.isEmpty()) {
            if (!AppController.isAndroid11Plus) {
                Toast.makeText(appContext, appContext.getResources().getString(R.string.backup_restore_message_no_backup), Toast.LENGTH_SHORT).show();
                CommonUtils.logEvent("Backup and Restore", "Error", "No backups to show in popup");
                return;
            }

            recyclerView.setVisibility(View.GONE);
            restore.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }

    private void onClearNotificationsToggled(CompoundButton button, boolean enabled) {
        clearNotificationsOnRestore = enabled;
    }

    private void onRestoreConfirmed(Dialog dialog, View view) {
        final String defaultFilePath = "default_file_path";
        // The marker set in onRestoreClicked means no row was tapped since the dialog opened.
        if (backupFilePath.equals(defaultFilePath)) {
            Toast toast = Toast.makeText(activity, R.string.backup_restore_file_not_selected, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            CommonUtils.logEvent("Backup and Restore", "Error", "Backup file not selected");
        } else {
            // With the box left checked the import task clears the stored rows first, so the
            // restore replaces rather than merges.
            dialog.dismiss();
            startRestoreTask();
        }
    }

    private void onPickFileClicked(Dialog dialog, View view) {
        PremiumUtils.refreshPremiumStatus();
        // GET_CONTENT with a binary MIME type opens the system picker; its result arrives in
        // onActivityResult under request code 1112.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/octet-stream");
        startActivityForResult(intent, 1112);
        dialog.dismiss();
    }

    private static void onRestoreCancelled(Dialog dialog, View view) {
        dialog.dismiss();
        CommonUtils.logEvent("Backup and Restore", "Message", "Cancel");
    }

    // Copies the picked file into app storage, then restores from the copy.
    private void copyBackupFromUri(Uri uri) {
        // The picked content URI is copied to a file named "backupFile.nhl"; the listener receives
        // either the copied file or the error.
        copyTask = new FileCopyThread(getApplicationContext(), uri, "backupFile.nhl", new FileCopyThread.CopyListener() {
            @Override
            public void onCopied(File file) {
                // The path is set before runRestore because the task reads it in doInBackground.
                setBackupFilePath(BackupAndRestoreActivity.this, file.getAbsolutePath());
                runRestore(BackupAndRestoreActivity.this);
            }

            @Override
            public void onError(Throwable error) {
                // A failed copy only shows the error's message; no restore is started.
                Toast.makeText(BackupAndRestoreActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        // The thread starts here; onDestroy interrupts it if the screen is destroyed first.
        copyTask.start();
    }

    /**
     * Positive-button handler for the permission dialog; the view argument is ignored.
     */
    private static void dismissDialog(View view, Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * Two sources only refresh the screen. Any other source, such as the backup button, the return
     * from settings or a folder-picker extra, starts BackupService, shows the storage dialog and
     * puts the backup button into its busy state until a completion broadcast calls resetButtons.
     */
    private void onPermissionGranted(String source) {
        if (source.equals("incoming_source_backup_restore") || source.equals("incoming_source_notification")) {
            refreshBackupState();
        } else {
            startBackupService();
            showPermissionDialog();
            updateProgress(17832, 3243);
            CommonUtils.logEvent("Backup and Restore", "Message", "Permission Granted");
        }
    }

    /**
     * Any result other than GRANTED closes the screen.
     */
    private void onPermissionStatus(PermissionManager.PermissionResult status) {
        if (status == PermissionManager.PermissionResult.GRANTED) {
            onPermissionGranted(incomingSource);
        } else {
            finish();
        }
    }

    /**
     * Reads the saved preference; with the listener attached, this also fires
     * onAutomaticBackupToggled when the state changes.
     */
    private void updateAutomaticSwitch() {
        automaticBackupSwitch.setChecked(CommonUtils.isAutomaticBackupEnabled(appContext));
    }

    /**
     * Informational dialog that closes only through its OK button, because it isn't cancelable.
     */
    private void showPermissionDialog() {
        int color = R.color.colorPrimary;
        new DialogBuilder.Builder(activity)
            .setTitle(getString(R.string.storage_permission_requirement_title))
            .setTitleColor(R.color.colorPrimary)
            .setMessage(getString(R.string.storage_permission_requirement_message))
            .setMessageColor(R.color.material_grey_terrific)
            .setHeaderColor(R.color.colorPrimary)
            .setTitleColor(color)
            .setBackgroundColor(R.color.colorPrimaryDark)
            .setPositiveText(getString(android.R.string.ok))
            .setPositiveColor(R.color.colorAccent)
            .setPositiveListener((view, dialog) -> dismissDialog(view, dialog))
            .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
            .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
            .setButtonGravity(DialogBuilder.DialogGravity.CENTER)
            .setCancelable(false)
            .setPosition(DialogBuilder.DialogPosition.CENTER)
            .show();
    }

    private void startRestoreTask() {
        // Each call makes a new task, because an AsyncTask runs only once; the application context
        // passed here is the one held weakly.
        new BackupTask(appContext).execute();
    }

    // Shows the date of the most recently modified backup file, if any.
    private void updateLastBackupText() {
        // Scans the same folder with the same filter as the restore dialog.
        File backupDirectory = new File(CommonUtils.getBackupDirectory(backupManager));
        File[] backupFiles = null;
        File latestBackup = null;

        if (backupDirectory.exists() && backupDirectory.isDirectory()) {
            backupFiles = backupDirectory.listFiles(backupFileFilter);
            if (backupFiles != null && backupFiles.length > 0) {
                latestBackup = backupFiles[0];
                // Keeps the file with the largest lastModified; on a tie, the earlier entry in the
                // listing stays.
                for (int i = 1; i < backupFiles.length; i++) {
                    if (latestBackup.lastModified() < backupFiles[i].lastModified()) {
                        latestBackup = backupFiles[i];
                    }
                }
            }
        }

        // With no backup, the restore button still shows on Android 11 and above, where the dialog
        // offers a file pick; below that it is hidden because the dialog would only show a toast.
        if (backupFiles != null && latestBackup != null) {
            restoreButton.setVisibility(View.VISIBLE);
            lastBackupText.setText(String.format(" %s", formatFileDate(latestBackup)));
        } else {
            if (AppController.isAndroid11Plus) {
                restoreButton.setVisibility(View.VISIBLE);
            } else {
                restoreButton.setVisibility(View.GONE);
            }

            lastBackupText.setText(String.format(" %s", appContext.getResources().getString(R.string.backup_restore_last_backup_none)));
        }
    }

    private void startBackupService() {
        // Starts BackupService; this screen learns of its progress only through the
        // BACKUP_STATUS_UPDATER broadcasts.
        startService(new Intent(this, BackupService.class));
    }

    /**
     * Reloads the switch and the last-backup line from storage; called at start-up, after a
     * refresh-only grant and after a backup completes.
     */
    private void refreshBackupState() {
        updateAutomaticSwitch();
        updateLastBackupText();
    }
}
