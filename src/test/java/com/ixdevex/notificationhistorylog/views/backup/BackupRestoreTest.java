/*
 * Exercises the backup screen from end to end. The backup button starts BackupService, which the
 * test builds and runs itself, then idles the main looper until the button shows its idle label
 * again. Restores go through the dialog opened by the restore button, using either a listed file
 * or a picked content Uri. Results are read from NotificationDbHelper rows, the latest toast and
 * the backup folder's files. The work runs off the main thread, so each wait loops up to 100
 * times, sleeping 50 ms and then idling the main looper, for about five seconds before asserting.
 * The automatic switch is checked through WorkManager's unique work, and AutomaticBackupJob is run
 * directly.
 */
package com.ixdevex.notificationhistorylog.views.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestRows;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.jobs.AutomaticBackupJob;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.telriro.premiumhelper.PremiumHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import backup.BackupManager;
import model.NotificationItem;
import notification.database.NotificationDbHelper;

/** The backup screen: back up now, restore from the list or a picked file, the automatic backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationDbHelper db;
    /**
     * Rebuilt before every test, opened with the incoming_source extra.
     */
    private BackupAndRestoreActivity screen;

    @After
    public void tearDown() {
        TestState.reset();
    }

    @Before
    public void setUp() {
        // The storage permissions are granted before the screen is built, so the screen starts
        // with them already held.
        shadowOf(app).grantPermissions(CommonUtils.getRequiredStoragePermissions());
        db = NotificationDbHelper.getInstance(app);
        // As the settings root opens it
        screen = Robolectric.buildActivity(BackupAndRestoreActivity.class, new Intent(app, BackupAndRestoreActivity.class)
                .putExtra("incoming_source", "incoming_source_backup_restore")).setup().get();
    }

    private void insertRow(String title) {
        // Every row comes from one package with body "text of <title>", timestamp now and the
        // not-favourite flag; restored rows are compared as "title/body".
        TestRows.insert(app, "com.example.mail", title, "text of " + title, System.currentTimeMillis(), "notification_not_favourite");
    }

    private File[] backupFiles() {
        // listFiles returns null when the path is missing or is not a directory, as in the
        // unwritable-folder test, so null becomes an empty array.
        File[] files = new File(CommonUtils.getBackupDirectory(new BackupManager(app))).listFiles();
        return files == null ? new File[0] : files;
    }

    /** Taps "back up now" and runs the service it starts until the screen hears it has finished. */
    private File backUpNow() throws Exception {
        TextView button = screen.findViewById(R.id.button_backup);
        button.performClick();
        // The click only records the service intent; the service is built and its start command
        // run by hand with flags 0 and startId 1.
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(BackupService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BackupService.class, started).create().startCommand(0, 1);
        String idle = app.getString(R.string.backup_restore_backup_local_button);
        // Stops once the button is enabled again and shows the idle label. Each round sleeps so
        // background work can progress, then runs whatever it posted to the main looper.
        for (int i = 0; i < 100 && !(button.isEnabled() && button.getText().toString().equals(idle)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Fails here if the wait above ran out before the screen returned to idle.
        assertEquals(idle, button.getText().toString());
        File newest = null;
        // Returns the file with the latest lastModified, or null when the folder has no files, as
        // after backing up an empty history.
        for (File file : backupFiles()) {
            if (newest == null || file.lastModified() > newest.lastModified()) newest = file;
        }
        return newest;
    }

    private List<String> titlesAfterTheRestore(int expected) throws Exception {
        // The first toast is taken as the sign that the restore has finished; if none appears
        // within the wait, the rows are read anyway.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        List<String> titles = new ArrayList<>();
        for (NotificationItem row : db.getAllNotifications(app)) {
            titles.add(row.getTitle() + "/" + row.getDescription());
        }
        // The collected titles serve as the failure message, so a wrong count shows which rows
        // exist.
        assertEquals(titles.toString(), expected, titles.size());
        return titles;
    }

    @Test
    public void backUpNowWritesOneEncryptedFile() throws Exception {
        for (int i = 1; i <= 5; i++) insertRow("Row " + i);
        File file = backUpNow();
        assertEquals(1, backupFiles().length);
        // The name is "backup__", then digits, then "#" and the row count (5 here), then ".nhl".
        assertTrue(file.getName(), file.getName().matches("backup__\\d+#5\\.nhl"));
        String bytes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Neither the table name nor a row's text appears when the bytes are read as UTF-8, so the
        // file does not hold the rows as plain text.
        assertFalse(bytes.contains("notifications"));
        assertFalse(bytes.contains("Row 1"));
        assertFalse(((TextView) screen.findViewById(R.id.last_backup_text)).getText().toString()
                .contains(app.getString(R.string.backup_restore_last_backup_none)));
    }

    @Test
    public void backingUpAnEmptyHistoryWritesNoFileAndSaysSo() throws Exception {
        // No rows were inserted, so the service writes nothing and reports it with a toast.
        backUpNow();
        assertEquals(0, backupFiles().length);
        assertEquals(app.getString(R.string.msg_no_notifications_to_backup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBackupThatCannotBeWrittenSaysItFailed() throws Exception {
        insertRow("Row");
        File folder = new File(CommonUtils.getBackupDirectory(new BackupManager(app)));
        // delete() succeeds only on an existing empty directory, so this also asserts that the
        // folder was there and empty.
        assertTrue(folder.delete());
        Files.write(folder.toPath(), new byte[0]); // a file where the folder should be
        backUpNow();
        // The outcome is read from the text of the notification the service posted under id 34432.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(34432);
        assertEquals(app.getString(R.string.msg_backup_failed), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aBackupBeyondThirtyFilesDropsTheOldest() throws Exception {
        insertRow("Row");
        String folder = CommonUtils.getBackupDirectory(new BackupManager(app));
        for (int i = 0; i < 30; i++) {
            // Thirty one-byte files whose modified times are one second apart, starting 100 s ago,
            // so backup__0 is the oldest.
            File old = new File(folder, "backup__" + i + "#1.nhl");
            Files.write(old.toPath(), new byte[]{1});
            old.setLastModified(System.currentTimeMillis() - 100000 + i * 1000);
        }
        File newest = backUpNow();
        // The new backup makes 31 files, and the oldest is removed to get back to 30.
        assertEquals(30, backupFiles().length);
        assertTrue(newest.exists());
        assertFalse(new File(folder, "backup__0#1.nhl").exists());
    }

    @Test
    public void restoringTheBackupWithTheHistoryClearedBringsTheRowsBack() throws Exception {
        for (int i = 1; i <= 5; i++) insertRow("Row " + i);
        backUpNow();
        // This sixth row is not in the backup; getting exactly five rows back shows that the
        // history was cleared before the restore.
        insertRow("After the backup");

        screen.findViewById(R.id.button_restore).performClick();
        // Runs the click's main-looper work so the dialog is shown before it is looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.backup_file_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // The list has a single entry, so child 0 is the backup just written.
        list.getChildAt(0).performClick();
        // This is the dialog's restore button; it shares an id with the screen's button but is a
        // different view.
        dialog.findViewById(R.id.button_restore).performClick();

        List<String> titles = titlesAfterTheRestore(5);
        // Sorted because the order in which the restore inserts rows is not asserted.
        Collections.sort(titles);
        for (int i = 1; i <= 5; i++) assertEquals("Row " + i + "/text of Row " + i, titles.get(i - 1));
        assertEquals(app.getString(R.string.backup_restore_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBackupThatCannotBeReadKeepsTheStoredRows() throws Exception {
        insertRow("Kept");
        // Three bytes under a valid backup name, so the file is listed but cannot be read as a
        // backup.
        Files.write(new File(CommonUtils.getBackupDirectory(new BackupManager(app)), "backup__1#1.nhl").toPath(), new byte[]{1, 2, 3});
        screen.findViewById(R.id.button_restore).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RecyclerView) dialog.findViewById(R.id.backup_file_recycler_view)).getChildAt(0).performClick();
        dialog.findViewById(R.id.button_restore).performClick(); // the box to clear the history is ticked

        // The stored row is still present, so a failed read leaves the history unchanged even
        // though clearing was ticked.
        assertEquals("[Kept/text of Kept]", titlesAfterTheRestore(1).toString());
        assertEquals(app.getString(R.string.backup_restore_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedFileThatIsNotABackupRestoresNothing() throws Exception {
        insertRow("Kept");
        screen.findViewById(R.id.button_restore).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_pick_file).performClick();
        // The pick button starts ACTION_GET_CONTENT for a result; its intent is needed to deliver
        // the reply.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Uri picked = Uri.parse("content://downloads/notes.txt");
        // The resolver returns plain text for this Uri, so the screen reads a file that is not a
        // backup.
        shadowOf(app.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("shopping list".getBytes(StandardCharsets.UTF_8)));
        // Delivers RESULT_OK with the Uri as data, as the system picker would.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals("[Kept/text of Kept]", titlesAfterTheRestore(1).toString());
        assertEquals(app.getString(R.string.backup_restore_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutomaticSwitchEnqueuesAndCancelsTheDailyJob() throws Exception {
        TextView automatic = screen.findViewById(R.id.button_automatic_backup);
        // Each click flips the saved preference and enqueues or cancels the unique daily work.
        automatic.performClick();
        assertTrue(CommonUtils.isAutomaticBackupEnabled(app));
        assertEquals(WorkInfo.State.ENQUEUED, dailyJobState());

        automatic.performClick();
        assertFalse(CommonUtils.isAutomaticBackupEnabled(app));
        assertEquals(WorkInfo.State.CANCELLED, dailyJobState());
    }

    private WorkInfo.State dailyJobState() throws Exception {
        // Runs pending main-looper work before querying, so the enqueue or cancel requested by the
        // click has taken effect.
        ShadowLooper.idleMainLooper();
        SystemClock.sleep(0);
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("NHLAutomaticBackupJob").get();
        // The unique name keeps a single entry, and after cancelling it stays with state
        // CANCELLED.
        assertEquals(1, infos.size());
        return infos.get(0).getState();
    }

    @Test
    public void theDailyJobBacksUpOnlyForPremiumUsersWithTheSwitchOn() {
        // Hand-built parameters with a random id, no input and no tags, enough to construct the
        // job outside WorkManager.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(),
                null, null, null, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.saveAutomaticBackupEnabled(true, app);
        // The switch is on and the permission is granted, but without premium the job starts no
        // service.
        new AutomaticBackupJob(app, params).doWork();
        assertNull(shadowOf(app).getNextStartedService());

        // With the premium flag set through its test hook, the same job now starts BackupService.
        PremiumHelper.setPremiumForTests(true);
        new AutomaticBackupJob(app, params).doWork();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(BackupService.class.getName(), started.getComponent().getClassName());
        // Started from the background, the service runs in the foreground
        BackupService service = Robolectric.buildService(BackupService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
