package util;

import android.content.Context;

import com.ixdevex.notificationhistorylog.R;

/**
 * Keeps whether the media monitoring service is running, in the app's shared preferences.
 */
public final class MonitoringHelper {

    private MonitoringHelper() {
    }

    public static void setRunning(Context context, boolean running) {
        context.getSharedPreferences(context.getString(R.string.shared_prefs_app), Context.MODE_PRIVATE)
                .edit()
                .putBoolean("media_monitoring_running", running)
                .apply();
    }
}
