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

import androidx.core.app.m_2;
import androidx.core.content.a_2;

import com.google.android.gms.ads.internal.util.j_2;
import com.google.android.gms.ads.internal.util.k_2;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import p3.NotificationInfo2;

public class NotificationHelper {
    /**
     * Read during showNotification, so it must be set before that call to take effect.
     */
    private boolean backupMode = false;

    private NotificationManager notificationManager;
    private m_2.e_2 builder;
    private NotificationInfo2 info;

    public NotificationHelper() {
    }

    public void showNotification(NotificationInfo2 info, Context context) {
        setInfo(info);
        try {
            // CLEAR_TOP with SINGLE_TOP reuses an open instance of the target activity instead of
            // stacking a new one.
            info.getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification id doubles as request code, so each id keeps its own PendingIntent.
            // CANCEL_CURRENT replaces an earlier one with the same id. FLAG_IMMUTABLE exists only
            // from API 23.
            PendingIntent pIntent = PendingIntent.getActivity(info.getContext(), info.getNotificationId(), info.getIntent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                    PendingIntent.FLAG_CANCEL_CURRENT);
            setNotificationManager((NotificationManager) info.getContext().getSystemService(Context.NOTIFICATION_SERVICE));

            String channelId = info.getChannelId();
            // Channels exist only from API 26. Re-creating a channel with an existing id keeps the
            // importance, lights and vibration it was first given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel;
                if (isBackupMode()) {
                    k_2.a();
                    channel = j_2.a(channelId, "Backups", NotificationManager.IMPORTANCE_LOW);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                } else {
                    k_2.a();
                    channel = j_2.a(channelId, "Notification", NotificationManager.IMPORTANCE_HIGH);
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    channel.enableVibration(true);
                }
                channel.setDescription(info.getChannelDescription());
                getNotificationManager().createNotificationChannel(channel);
            }

            // Stored in the field only at the end. If any earlier step throws, the field keeps its
            // previous value, which is null on first use.
            m_2.e_2 builder = new m_2.e_2(info.getContext(), channelId);
            if (isBackupMode()) {
                builder.z(info.getSmallIcon());
                builder.l(info.getTitle());
                builder.k(info.getMessage());
                builder.w(1);
                builder.x(100, 0, false);
                builder.e(false);
                builder.u(true);
                builder.j(pIntent);

                builder.v(true);
            } else {
                builder.m(Color.WHITE);
                builder.F(info.getTimestamp());
                builder.z(info.getSmallIcon());
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_bg);
                builder.q(bm);
                builder.C(info.getTicker());
                builder.l(info.getTitle());
                builder.k(info.getMessage());
                builder.i("Info");
                builder.B(new m_2.c_2().h(info.getMessage()));
                builder.j(pIntent);

                builder.h(a_2.getColor(info.getContext(), R.color.splash));
            }
            // Set after both branches, so it overrides the e(false) set in backup mode.
            builder.e(info.isAutoCancel());

            setBuilder(builder);
        } catch (Exception e) {
            // Failures are only logged, and the caller gets no signal.
            CommonUtils.logEvent(info.getLogSource(), "Error", "Notification: " + e.getMessage());
        }

    }

    public m_2.e_2 getBuilder() {
        return builder;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public boolean isBackupMode() {
        return backupMode;
    }

    public void setBuilder(m_2.e_2 builder) {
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
     * Needs a completed showNotification call first, or the builder or manager may still be null.
     */
    public void postNotification() {
        Notification notification = getBuilder().b();
        if (isBackupMode()) {
            notification.flags = Notification.FLAG_ONGOING_EVENT;
        }
        getNotificationManager().notify(info.getNotificationId(), getBuilder().b());
        CommonUtils.logEvent(info.getLogSource(), "Message", "Notification shown");
    }

    /**
     * Uses the manager stored by the last showNotification call.
     */
    public void postNotificationWithId(int id, m_2.e_2 builder) {
        getNotificationManager().notify(id, builder.b());
    }
}
