package com.ixdevex.notificationhistorylog.media.monitoring;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.media.MediaDataModel;
import com.ixdevex.notificationhistorylog.media.MediaFilesHandler;
import com.ixdevex.notificationhistorylog.media.MediaWatch;
import com.ixdevex.notificationhistorylog.receivers.FileMonitoringBroadcastReceiver;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.activity.SplashScreenActivity;

/**
 * A started service that copies new WhatsApp media as it appears, using both file-system observers
 * and MediaStore observers. Binding is not supported.
 */
public class MediaMonitoring extends Service {

    private MediaObserver observer, wabobserver, wabobserverAPI30, observerAPI30;
    private MediaWatch mWAImageFilesWatch, mWAVideosFilesWatch, mWAAudioFilesWatch;

    /**
     * Three identical listeners, one per MediaStore collection. Each watch gets its own thread,
     * named after it.
     */
    private void startMediaStoreWatches() {
        MediaWatch.Listener mWAImagesListener = new MediaWatch.Listener() {
            @Override
            public void onWAFileDetected(MediaDataModel media) {
                new MediaFilesHandler(getApplicationContext()).copyFile(media.getPath());
            }
        };

        MediaWatch.Listener mWAVideosListener = new MediaWatch.Listener() {
            @Override
            public void onWAFileDetected(MediaDataModel media) {
                new MediaFilesHandler(getApplicationContext()).copyFile(media.getPath());
            }
        };


        MediaWatch.Listener mWAAudioListener = new MediaWatch.Listener() {
            @Override
            public void onWAFileDetected(MediaDataModel media) {
                new MediaFilesHandler(getApplicationContext()).copyFile(media.getPath());
            }
        };

        mWAImageFilesWatch = new MediaWatch(getContentResolver(), mWAImagesListener, "WAImagesListener");
        mWAImageFilesWatch.register(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mWAVideosFilesWatch = new MediaWatch(getContentResolver(), mWAVideosListener, "WAVideosListener");
        mWAVideosFilesWatch.register(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        mWAAudioFilesWatch = new MediaWatch(getContentResolver(), mWAAudioListener, "WAAudioListener");
        mWAAudioFilesWatch.register(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Watches four roots: the legacy folders under external storage and the per-app folders under
     * Android/media. A root that does not exist still gets an observer but no subdirectories.
     */
    private void startFileObserver() {
        String storagePath = Environment.getExternalStorageDirectory().toString();

        observer = new MediaObserver(storagePath + "/" +
                "WhatsApp/Media/", getApplicationContext());
        wabobserver = new MediaObserver(storagePath + "/" +
                "WhatsApp Business/Media/", getApplicationContext());

        observerAPI30 = new MediaObserver(storagePath + "/Android/media/com.whatsapp/WhatsApp/Media/", getApplicationContext());
        wabobserverAPI30 = new MediaObserver(storagePath + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/", getApplicationContext());

        // Each call returns at once, because the directory walking happens on a background thread.
        observer.startWatching();
        wabobserver.startWatching();

        observerAPI30.startWatching();
        wabobserverAPI30.startWatching();

    }

    /**
     * Removes the foreground notification 5.1 s later. new Handler() binds to the calling thread's
     * looper, so the caller's thread needs one. The flag form of stopForeground exists from level
     * 24.
     */
    private void stopForegroundService() {
        Handler handler = new Handler();
        //run after 5100 milliseconds
        handler.postDelayed(() -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        }, 5100);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below O the service is never put in the foreground and shows no notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // S and later require a mutability flag on pending intents. CANCEL_CURRENT replaces
            // any earlier intent so the extra stays current.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(getApplicationContext(), SplashScreenActivity.class).putExtra("notification", true),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppController.mediaCheckChannelId)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_stat_image_ic_media_info)
                    .setContentTitle("Additional Media Protection")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);
            Notification notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                notification = Notification.Builder.recoverBuilder(this, notification)
                        .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
            // If startForeground fails, the error is recorded and the service keeps running.
            try {
                CommonUtils.logEvent("MediaMonitoring", "onCreate", "startForeground");
                startForeground(101, notification);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The null checks cover destruction before onStartCommand ran. All stops share one try, so
        // one failure skips the stops after it.
        super.onDestroy();
        sendBroadcast(new Intent(FileMonitoringBroadcastReceiver.DESTROYED_ACTION).setPackage(getPackageName()));
        try {
            if (observer != null)
                observer.stopWatching();

            if (wabobserver != null)
                wabobserver.stopWatching();

            if (observerAPI30 != null) {
                observerAPI30.stopWatching();
            }
            if (wabobserverAPI30 != null) {
                wabobserverAPI30.stopWatching();
            }

            if (mWAImageFilesWatch != null)
                mWAImageFilesWatch.unregister();
            if (mWAVideosFilesWatch != null)
                mWAVideosFilesWatch.unregister();
            if (mWAAudioFilesWatch != null)
                mWAAudioFilesWatch.unregister();

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception printError) {
                printError.printStackTrace();
            }
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        CommonUtils.logEvent("MediaMonitoring", "onRebind", "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        CommonUtils.logEvent("MediaMonitoring", "onStartCommand", "");
        // A start while already running keeps the observers it has instead of adding a second set.
        if (observer == null) {
            startFileObserver();
            startMediaStoreWatches();
        }
        // The system will not recreate the service after killing its process, so monitoring
        // resumes only on an explicit start.
        return START_NOT_STICKY;
    }
}
