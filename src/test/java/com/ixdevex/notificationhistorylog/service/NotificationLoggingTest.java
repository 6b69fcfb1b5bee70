/*
 * Robolectric tests that feed StatusBarNotifications straight into the listener service's
 * onNotificationPosted. They check the history database, the notifications the app posts and the
 * work it schedules. setUp builds a fresh service and saves a critical-info row whose blacklist
 * contains "com.blocked#". post builds and delivers each notification with a new id, and rows
 * polls because inserts happen on a separate thread. The job tests construct workers with params()
 * and call doWork synchronously.
 */
package com.ixdevex.notificationhistorylog.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestRows;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.jobs.AutoClearNotificationsJob;
import com.ixdevex.notificationhistorylog.jobs.DailySummaryJob;
import com.ixdevex.notificationhistorylog.jobs.NotificationAccessServiceStatusJob;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import model.NotificationItem;
import models.AppCriticalInfo;
import notification.database.NotificationDbHelper;

/** The listener service's logging and the jobs around the history. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLoggingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationsListenerServicee service;
    private NotificationDbHelper db;
    /**
     * Increases with each post from 100, so no two posted notifications share an id.
     */
    private int nextId = 100;

    @After
    public void tearDown() {
        TestState.reset();
    }

    @Before
    public void setUp() {
        service = Robolectric.buildService(NotificationsListenerServicee.class).create().get();
        db = NotificationDbHelper.getInstance(app);
        // Critical-info id 1 with the blacklist "com.blocked#". The blacklist test expects posts
        // from com.blocked to be dropped because of it.
        db.saveCriticalInfo(new AppCriticalInfo(1, "com.blocked#", false, ""));
    }

    private StatusBarNotification post(String pkg, String title, String text, long time, Notification.Builder builder) {
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).build();
        // The package serves as both package and op package, with no tag, this process's uid and
        // user, and the given post time. The ordering test expects this post time to be stored as
        // the row's timestamp.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, nextId++, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, time);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    private StatusBarNotification post(String pkg, String title, String text, long time) {
        return post(pkg, title, text, time, new Notification.Builder(app, "test"));
    }

    /** Inserts run on a thread of their own; waits for the expected number of rows. */
    private List<NotificationItem> rows(int expected) throws InterruptedException {
        // Polls up to 100 times 50 ms, about five seconds, stopping once the count reaches
        // expected. It idles the main looper each round and returns whatever rows exist, so a
        // shortfall shows up in the caller's size assertion.
        List<NotificationItem> all = db.getAllNotifications(app);
        for (int i = 0; i < 100 && all.size() < expected; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            all = db.getAllNotifications(app);
        }
        ShadowLooper.idleMainLooper();
        return all;
    }

    private static WorkerParameters params() {
        // Parameters for building a worker outside WorkManager: a random id, empty input, no tags,
        // run attempt 1, generation 0 and a new single-thread executor. The remaining
        // collaborators are null, and the tests call doWork directly with them so.
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(),
                null, null, null, null);
    }

    @Test
    public void postedNotificationsBecomeRowsInOrder() throws Exception {
        long now = System.currentTimeMillis();
        post("com.example.mail", "Ann", "Lunch at noon?", now - 3000);
        // Waiting for each row before the next post keeps the rows in posting order, even though
        // each insert runs on its own thread.
        rows(1);
        post("com.example.chat", "Bob", "On my way", now - 2000);
        rows(2);
        post("com.example.mail", "Carl", "Invoice attached", now - 1000);
        List<NotificationItem> all = rows(3);

        assertEquals(3, all.size());
        assertEquals("com.example.mail", all.get(0).getPackageName());
        assertEquals("Ann", all.get(0).getTitle());
        assertEquals("Lunch at noon?", all.get(0).getDescription());
        // The timestamp comes back as the decimal text of the post time, for example now - 3000.
        assertEquals(String.valueOf(now - 3000), all.get(0).getTimeStamp());
        assertEquals("com.example.chat", all.get(1).getPackageName());
        assertEquals("Invoice attached", all.get(2).getDescription());
    }

    @Test
    public void blacklistedEmptyOngoingAndRepeatedNotificationsLeaveNoRow() throws Exception {
        long now = System.currentTimeMillis();
        // In order: a blacklisted package, an empty title and text, an ongoing notification, and
        // the same Ann notification twice. Only the first Ann post is expected to become a row.
        post("com.blocked", "Spam", "Buy now", now);
        post("com.example.mail", "", "", now);
        post("com.example.music", "Playing", "Song", now, new Notification.Builder(app, "test").setOngoing(true));
        post("com.example.mail", "Ann", "Hello", now);
        post("com.example.mail", "Ann", "Hello", now);
        // The filtered ones and the repeat are dropped before any insert starts
        List<NotificationItem> all = rows(1);
        assertEquals(1, all.size());
        assertEquals("Ann", all.get(0).getTitle());
    }

    @Test
    public void aDeletedWhatsAppMessagePostsTheAlertAndAddsNoRow() throws Exception {
        // Both WhatsApp posts carry sort key "1". Neither is expected to become a row; the alert
        // with id 23 is expected instead.
        post("com.whatsapp", "Ann", "This message was deleted", System.currentTimeMillis(),
                new Notification.Builder(app, "test").setSortKey("1"));
        post("com.whatsapp", "Ann", "இத்தகவல் நீக்கப்பட்டது", System.currentTimeMillis(),
                new Notification.Builder(app, "test").setSortKey("1"));
        // The mail post gives rows(1) a row to wait for, so the check that the WhatsApp posts left
        // none is made after the inserts have had time to run.
        post("com.example.mail", "Bob", "Hi", System.currentTimeMillis());
        List<NotificationItem> all = rows(1);
        assertEquals(1, all.size());
        assertEquals("com.example.mail", all.get(0).getPackageName());
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(23);
        assertNotNull(alert);
        // The alert's content intent is expected to carry the source package and the contacts
        // layout type as extras.
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals("com.whatsapp", tap.getStringExtra("incoming_package_name"));
        assertEquals("messaging_app_layout_type_contacts", tap.getStringExtra("messaging_app_layout_type"));
    }

    @Test
    public void aStoredRowOpensItsOriginalNotificationIntent() throws Exception {
        Intent original = new Intent(Intent.ACTION_VIEW).setPackage("com.example.mail");
        // FLAG_IMMUTABLE is required when creating a PendingIntent on Android 12 and later.
        post("com.example.mail", "Ann", "Open me", System.currentTimeMillis(), new Notification.Builder(app, "test")
                .setContentIntent(PendingIntent.getActivity(app, 0, original, PendingIntent.FLAG_IMMUTABLE)));
        NotificationItem row = rows(1).get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stored row's id is used to find the notification. The test expects the original
        // ACTION_VIEW intent to be started.
        CommonUtils.openNotificationById(activity, app, "com.example.mail", row.getId());
        Intent fired = shadowOf(app).getNextStartedActivity();
        assertNotNull(fired);
        assertEquals(Intent.ACTION_VIEW, fired.getAction());
    }

    @Test
    public void thePendingListKeepsItsMaximumDroppingTheOldest() {
        // The list is static and shared by the whole process, so it is emptied before counting.
        NotificationsListenerServicee.pendingNotifications.clear();
        StatusBarNotification sbn = new StatusBarNotification("p", "p", 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0);
        // The loop adds maxPendingNotifications + 5 entries with ids 1 up to that total. The
        // expected result is the newest id at index 0 and id 6 at the last index, so ids 1 to 5
        // are the ones dropped.
        for (int id = 1; id <= NotificationsListenerServicee.maxPendingNotifications + 5; id++) {
            CommonUtils.addPendingNotification(sbn, id);
        }
        assertEquals(NotificationsListenerServicee.maxPendingNotifications, NotificationsListenerServicee.pendingNotifications.size());
        assertEquals(NotificationsListenerServicee.maxPendingNotifications + 5, NotificationsListenerServicee.pendingNotifications.get(0).getId());
        assertEquals(6, NotificationsListenerServicee.pendingNotifications.get(NotificationsListenerServicee.maxPendingNotifications - 1).getId());
    }

    private void insertRow(String title, long time, String status) {
        TestRows.insert(app, "com.example.mail", title, title, time, status);
    }

    @Test
    public void autoClearRemovesOldRowsButKeepsFavourites() throws Exception {
        // Three days old against a range of "1". The old non-favourite row is expected to go,
        // while the old favourite and the new row stay, in insertion order.
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
        insertRow("old", old, "notification_not_favourite");
        insertRow("old favourite", old, "notification_favourite");
        insertRow("new", System.currentTimeMillis(), "notification_not_favourite");
        CommonUtils.saveHistoryRange(app, "1");

        assertEquals(ListenableWorker.Result.success(), new AutoClearNotificationsJob(app, params()).doWork());
        List<NotificationItem> all = db.getAllNotifications(app);
        assertEquals(2, all.size());
        assertEquals("old favourite", all.get(0).getTitle());
        assertEquals("new", all.get(1).getTitle());
    }

    @Test
    public void theDailySummaryPostsTodaysCountOnlyWhenThereAreRows() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // With no rows, no summary with id 2 is expected. After two rows stamped now, the summary
        // text should contain body_summary_fetch_all formatted with 2.
        new DailySummaryJob(app, params()).doWork();
        assertNull(shadowOf(manager).getNotification(2));

        insertRow("a", System.currentTimeMillis(), "notification_not_favourite");
        insertRow("b", System.currentTimeMillis(), "notification_not_favourite");
        new DailySummaryJob(app, params()).doWork();
        Notification summary = shadowOf(manager).getNotification(2);
        assertNotNull(summary);
        assertTrue(summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains(app.getString(R.string.body_summary_fetch_all, 2)));
    }

    @Test
    public void theStatusJobAlertsWhenTheServiceIsNotRunningAndBecomesPeriodic() throws Exception {
        // No notification listener is enabled in this test. The job is therefore expected to post
        // alert 374, which opens TroubleshootingActivity.
        new NotificationAccessServiceStatusJob(app, params()).doWork();
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(374);
        assertNotNull(alert);
        assertEquals("com.ixdevex.notificationhistorylog.views.activity.TroubleshootingActivity",
                shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        // Idling the main looper lets the enqueue that the job requested complete before
        // WorkManager is queried.
        ShadowLooper.idleMainLooper();
        SystemClock.sleep(0);
        assertEquals(1, androidx.work.WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("NHLCheckServiceStatusJobPeriodic").get().size());

        // A check run now leaves the periodic one in place
        NotificationAccessServiceStatusJob.enqueueOneTime(app);
        // After a one-time check is enqueued, the periodic unique work must not have been
        // cancelled.
        ShadowLooper.idleMainLooper();
        SystemClock.sleep(0);
        assertNotEquals(androidx.work.WorkInfo.State.CANCELLED, androidx.work.WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("NHLCheckServiceStatusJobPeriodic").get().get(0).getState());
    }
}
