/*
 * Builds and posts a status-bar notification from a NotificationInfo2 in two steps.
 * prepareNotification stores the info, the manager and a configured builder in fields, and
 * postNotification or postNotificationWithId later read those fields. The backupMode flag chooses
 * between a quiet, ongoing progress notification and an alerting one with lights, vibration, a
 * large icon and expanded text. On API 26 and above a channel with the info's channel id is
 * created on each prepare call. Failures while preparing are logged through CommonUtils rather
 * than thrown.
 */
package app.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import model.NotificationInfo2;

public class NotificationHelper {
    /**
     * Read during prepareNotification, so it must be set before that call to take effect.
     */
    private boolean backupMode = false;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    /**
     * Kept from prepareNotification so that postNotification can read the notification id and the
     * log source.
     */
    private NotificationInfo2 info;

    public NotificationHelper() {
    }

    public void prepareNotification(NotificationInfo2 info, Context context) {
        // Stored before anything that can fail, so the info field is set even when the builder is
        // not.
        setInfo(info);
        try {
            // CLEAR_TOP with SINGLE_TOP brings back an already running instance of the target
            // activity, closing the activities above it, instead of starting another copy.
            info.getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification id doubles as the request code, so each id has its own
            // PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier PendingIntent for that id, so
            // its extras are current. FLAG_IMMUTABLE is added only from API 23, where it exists.
            PendingIntent pIntent = PendingIntent.getActivity(info.getContext(), info.getNotificationId(), info.getIntent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                    PendingIntent.FLAG_CANCEL_CURRENT);
            setNotificationManager((NotificationManager) info.getContext().getSystemService(Context.NOTIFICATION_SERVICE));

            String channelId = info.getChannelId();
            // Channels exist only from API 26. Re-creating an existing channel id keeps the
            // importance it was first created with, so toggling backupMode for the same id does
            // not change how that channel alerts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel;
                if (isBackupMode()) {
                    channel = new NotificationChannel(channelId, "Backups", NotificationManager.IMPORTANCE_LOW);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                } else {
                    channel = new NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_HIGH);
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    channel.enableVibration(true);
                }
                channel.setDescription(info.getChannelDescription());
                getNotificationManager().createNotificationChannel(channel);
            }

            // This local builder shadows the field, which is assigned only after every step has
            // succeeded.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(info.getContext(), channelId);
            if (isBackupMode()) {
                builder.setSmallIcon(info.getSmallIcon());
                builder.setContentTitle(info.getTitle());
                builder.setContentText(info.getMessage());
                // Priority takes effect only below API 26, where channels are ignored.
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                // Max 100, current 0, determinate, so an empty bar is shown. getBuilder exposes
                // this builder so the progress can be changed and posted again.
                builder.setProgress(100, 0, false);
                builder.setAutoCancel(false);
                builder.setOngoing(true);
                builder.setContentIntent(pIntent);

                // Stops repeated posts under the same id from sounding or vibrating again.
                builder.setOnlyAlertOnce(true);
            } else {
                // Uses the system default sound, vibration and lights.
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setWhen(info.getTimestamp());
                builder.setSmallIcon(info.getSmallIcon());
                // Uses the context argument, while the rest of this method uses info.getContext().
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_bg);
                builder.setLargeIcon(bm);
                builder.setTicker(info.getTicker());
                builder.setContentTitle(info.getTitle());
                builder.setContentText(info.getMessage());
                builder.setContentInfo("Info");
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(info.getMessage()));
                builder.setContentIntent(pIntent);

                builder.setColor(ContextCompat.getColor(info.getContext(), R.color.splash));
            }
            // Set after both branches, so it overrides the setAutoCancel(false) set in backup mode.
            builder.setAutoCancel(info.isAutoCancel());

            // Reached only if nothing above threw. Otherwise the builder and manager keep their
            // earlier values, which are null on a first call.
            setBuilder(builder);
        } catch (Exception e) {
            CommonUtils.logEvent(info.getLogSource(), "Error", "Notification: " + e.getMessage());
        }

    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public boolean isBackupMode() {
        return backupMode;
    }

    public void setBuilder(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void setInfo(NotificationInfo2 info) {
        this.info = info;
    }

    public void setBackupMode(boolean backupMode) {
        this.backupMode = backupMode;
    }

    /**
     * Needs a completed prepareNotification call first, or the builder or manager may still be null.
     */
    public void postNotification() {
        Notification notification = getBuilder().build();
        if (isBackupMode()) {
            // This is an assignment, not an OR, so FLAG_ONGOING_EVENT replaces every flag that
            // build() set.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
        }
        // Posting with an id that is already shown replaces that notification.
        getNotificationManager().notify(info.getNotificationId(), notification);
        CommonUtils.logEvent(info.getLogSource(), "Message", "Notification shown");
    }

    /**
     * Uses the manager stored by the last prepareNotification call.
     */
    public void postNotificationWithId(int id, NotificationCompat.Builder builder) {
        getNotificationManager().notify(id, builder.build());
    }
}
