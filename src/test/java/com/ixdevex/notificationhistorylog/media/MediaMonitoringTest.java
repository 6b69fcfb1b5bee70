/*
 * Robolectric tests that drive media monitoring against real files under the emulated external
 * storage. Files are written with chosen modification times, and monitoring is started through the
 * app's own entry points. The assertions then poll the files, WorkManager and the started-services
 * queue until the asynchronous work settles. waitFor is the shared polling loop, and
 * startMonitoring treats a new "Started Watching" analytics event as the sign that folders are
 * watched. Each test ends with TestState.reset so its statics do not leak into the next.
 */
package com.ixdevex.notificationhistorylog.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.media.monitoring.MediaMonitoring;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Media monitoring: the service's copies, the recheck job and the end of the service. */
@RunWith(RobolectricTestRunner.class)
public class MediaMonitoringTest {

    /**
     * Five bytes. A copy counts as complete once its length equals this.
     */
    private static final byte[] CONTENT = {1, 2, 3, 4, 5};
    /**
     * Paths are relative to the external storage root and end in "/", so subfolder and file names
     * can be appended directly.
     */
    private static final String WHATSAPP = "Android/media/com.whatsapp/WhatsApp/Media/";
    private static final String APP_FOLDER = "Download/Notification History Log/";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    private static File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * The parent folders are created first. The modification time is set after writing, because
     * writing updates it; tests use this to place files days in the past.
     */
    private static File write(String path, long lastModified) throws Exception {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), CONTENT);
        file.setLastModified(lastModified);
        return file;
    }

    /**
     * Runs up to 200 rounds 50 ms apart, about ten seconds. Each round first idles the main looper
     * so callbacks posted there run before the check. It returns false instead of throwing, so the
     * caller's assertTrue reports the timeout.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Counts matching events. Callers take the count before acting and wait for it to grow, so
     * only an event logged afterwards counts.
     */
    private long watchingLogged() {
        return FirebaseAnalytics.getInstance(app).getLoggedEvents().stream()
                .filter(e -> e.name.equals("MediaObserver") && "Started Watching".equals(e.params.getString("Message"))).count();
    }

    /** Starts monitoring as the app does (through its ServiceStarter job) and waits until the folders are watched. */
    private void startMonitoring() throws Exception {
        long watching = watchingLogged();
        // The start goes through a job, so the service intent appears asynchronously. Robolectric
        // does not run started services by itself, so the test builds the service from that intent
        // and calls startCommand.
        CommonUtils.restartMediaMonitoringIfNeeded(app, false);
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaMonitoring.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MediaMonitoring.class, started).create().startCommand(0, 1);
        assertTrue(waitFor(() -> watchingLogged() > watching));
    }

    @Test
    public void aNewImageInAWatchedFolderIsCopiedToTheGalleryFolder() throws Exception {
        // The folder exists before monitoring starts, so it is among the folders the test expects
        // to be watched.
        assertTrue(file(WHATSAPP + "WhatsApp Images").mkdirs());
        startMonitoring();

        // The file is written outside the watched folder and then moved in. It therefore appears
        // there in one step, already complete.
        File received = write("IMG-1.jpg", System.currentTimeMillis());
        Files.move(received.toPath(), file(WHATSAPP + "WhatsApp Images/IMG-1.jpg").toPath());
        File copy = file(APP_FOLDER + ".Gallery Files/.Images/IMG-1.jpg");
        // The test waits for the full length, not just existence, so a copy still being written
        // does not pass.
        assertTrue(waitFor(() -> copy.length() == CONTENT.length));
    }

    @Test
    public void deletingTheOriginalMovesItsCopyToTheDeletedFolder() throws Exception {
        File original = write(WHATSAPP + "WhatsApp Images/IMG-2.jpg", System.currentTimeMillis());
        // Both the original and its gallery copy exist before monitoring starts. Deleting the
        // original is expected to move the copy into .Gallery Extras.
        File copy = write(APP_FOLDER + ".Gallery Files/.Images/IMG-2.jpg", System.currentTimeMillis());
        startMonitoring();

        assertTrue(original.delete());
        File moved = file(APP_FOLDER + ".Gallery Extras/.Images/IMG-2.jpg");
        assertTrue(waitFor(() -> moved.exists() && !copy.exists()));
    }

    @Test
    public void theRecheckJobAppliesTheRulesRestartsMonitoringAndSchedulesItselfPeriodically() throws Exception {
        long now = System.currentTimeMillis();
        long fourDaysAgo = now - TimeUnit.DAYS.toMillis(4);
        // With videos off and keep-for "1", the expected results are as follows. recent.jpg is
        // copied. old.jpg, four days old, is not copied, and the video is skipped. The
        // four-day-old copy aged.jpg is removed. The copy gone.jpg has no original, so it moves to
        // Extras. In Extras, the two-day-old file is deleted and the fresh one stays.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.nhl_videos_key), false)
                .putString(app.getString(R.string.nhl_keep_for_key), "1").commit();
        write(WHATSAPP + "WhatsApp Images/recent.jpg", now);
        write(WHATSAPP + "WhatsApp Images/old.jpg", fourDaysAgo);
        write(WHATSAPP + "WhatsApp Video/switched-off.mp4", now);
        write(WHATSAPP + "WhatsApp Images/aged.jpg", fourDaysAgo);
        File agedCopy = write(APP_FOLDER + ".Gallery Files/.Images/aged.jpg", fourDaysAgo);
        File orphanCopy = write(APP_FOLDER + ".Gallery Files/.Images/gone.jpg", now);
        File expired = write(APP_FOLDER + ".Gallery Extras/.Images/expired.jpg", now - TimeUnit.DAYS.toMillis(2));
        File kept = write(APP_FOLDER + ".Gallery Extras/.Images/kept.jpg", now);

        // The recheck runs asynchronously. The test waits first for exactly one enqueued periodic
        // unique work, then for the files, then for the service start.
        CommonUtils.recheckFiles(app);
        assertTrue(waitFor(() -> {
            List<WorkInfo> periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("nhl_media_monitoring_periodic_job").get();
            return periodic.size() == 1 && periodic.get(0).getState() == WorkInfo.State.ENQUEUED;
        }));
        // Waiting for the positive result first makes the negative assertions below run after the
        // pass that produced it, since an absence cannot be polled for.
        assertTrue(waitFor(() -> file(APP_FOLDER + ".Gallery Files/.Images/recent.jpg").exists()));
        assertFalse(file(APP_FOLDER + ".Gallery Files/.Images/old.jpg").exists());
        assertFalse(file(APP_FOLDER + ".Gallery Files/.Video/switched-off.mp4").exists());
        assertFalse(agedCopy.exists());
        assertFalse(orphanCopy.exists());
        assertTrue(file(APP_FOLDER + ".Gallery Extras/.Images/gone.jpg").exists());
        assertFalse(expired.exists());
        assertTrue(kept.exists());
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null));
        assertEquals(MediaMonitoring.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theEndOfTheServiceMarksMonitoringAsNotRunning() {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.shared_prefs_app), 0);
        prefs.edit().putBoolean("media_monitoring_running", true).commit();
        // The service is created and destroyed without being started, and idling then runs any
        // work posted to the main looper. Because getBoolean defaults to true, reading false
        // proves the flag was written.
        Robolectric.buildService(MediaMonitoring.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("media_monitoring_running", true));
    }

    @Test
    public void anUnregisteredWatchEndsItsThread() throws Exception {
        // The thread is given a known name, so the test can later look for it among all live
        // threads; the callback does nothing.
        MediaWatch watch = new MediaWatch(app.getContentResolver(), image -> { }, "UnregisteredWatch");
        watch.register(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        watch.unregister();
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("UnregisteredWatch"))));
    }

    @Test
    public void startingTheRunningServiceAgainLeavesNoWatchRunningAfterItEnds() {
        // The service is started twice, with start ids 1 and 2. Exactly one observer on the images
        // uri shows the second start adds no duplicate, and after destroy none is left.
        ServiceController<MediaMonitoring> service = Robolectric.buildService(MediaMonitoring.class).create().startCommand(0, 1);
        service.startCommand(0, 2);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        assertEquals(1, resolver.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        service.destroy();
        assertTrue(resolver.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }
}
