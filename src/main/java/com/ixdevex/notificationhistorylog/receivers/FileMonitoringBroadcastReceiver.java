/*
 * Listens for a broadcast whose action marks monitoring as destroyed and then records through
 * MonitoringHelper that monitoring is no longer running.
 */
package com.ixdevex.notificationhistorylog.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdevex.notificationhistorylog.media.monitoring.MediaMonitoring;

import util.MonitoringHelper;

public class FileMonitoringBroadcastReceiver extends BroadcastReceiver {

    /**
     * Senders must use exactly this string: the monitoring class's canonical name followed by
     * ".destroyed".
     */
    public static final String DESTROYED_ACTION = MediaMonitoring.class
            .getCanonicalName() + ".destroyed";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            // Calling equals on the constant means a null action simply fails the match rather
            // than throwing.
            if (DESTROYED_ACTION.equals(action)) {
                // the monitoring service is gone, so mark it as not running
                MonitoringHelper.setRunning(context, false);
            }
        } catch (Exception e) {
            // crash protection
        }
    }
}
