/*
 * Posts a daily summary notification when this receiver gets a broadcast, but only if
 * Constants.SUMMARY_INTERVAL has passed since the time last saved by NotificationUtils. That saved
 * time is the state shared between broadcasts. When a summary is due, it counts notifications with
 * NotificationCounter, posts a notification that opens AdvancedHistoryActivity, saves the current
 * time and logs the event.
 */
package com.ixdevex.notificationhistorylog.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.a.ac;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.activity.AdvancedHistoryActivity;
import com.ixdevex.notificationhistorylog.d.NotificationCounter;
import com.ixdevex.notificationhistorylog.b.Constants;
import com.ixdevex.notificationhistorylog.h.NotificationUtils;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * For example, with an interval of 1000 and a last shown time of 5000, a summary is due at a
     * current time of 6000 or later.
     */
    @Override
    public void onReceive( Context context, Intent intent ) {
        // Only show the summary once the interval has passed since it was last shown.
        if ( NotificationUtils.getCurrentTime() - Constants.SUMMARY_INTERVAL >=
                NotificationUtils.getLastShownTime( context ) ) {

            //show a notification

            String count = String.valueOf( new NotificationCounter( context ).count() );

            ac.d mBuilder = new ac.d( context )
                    .a( R.drawable.ic_notification_icon )
                    .a( BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_icon ) )
                    .a( "You received " + count + " notifications today" )
                    .b( "Tap to view them" )
                    .a( true );

            Intent resultIntent = new Intent( context, AdvancedHistoryActivity.class );
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across broadcasts
            // instead of creating a new one each time.
            PendingIntent resultPendingIntent = PendingIntent.getActivity( context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            mBuilder.a( resultPendingIntent );

            mBuilder.a( true );

            mBuilder.b( 3 );

            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );

            // Id 0 makes each summary replace the previous one. The time is saved even when the
            // count is "0", so a day with no notifications still restarts the interval.
            try {
                // Builds the notification and issues it.
                if ( !count.equals( "0" ) )
                    mNotifyMgr.notify( 0, mBuilder.a() );
                NotificationUtils.saveLastShownTime( context, NotificationUtils.getCurrentTime() );
                NotificationUtils.logEvent( "Notification Summary", "Status", "Showed" );
            } catch ( Exception ex ) {
                // Appending "" turns a null message into the text "null".
                NotificationUtils.logEvent( "AlarmReceiver", "Error", ex.getMessage() + "" );
            }
        }
    }
}
