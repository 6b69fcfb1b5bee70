/*
 * Writes one notification-history row straight through the app's database helper, bypassing the
 * listener service. This lets tests seed the history with chosen timestamps and favourite or seen
 * status values.
 */
package com.ixdevex.notificationhistorylog;

import android.content.ContentValues;
import android.content.Context;

import notification.database.NotificationDbHelper;

/** Writes rows straight into the notification history table. */
public final class TestRows {

    public static void insert(Context context, String packageName, String title, String text, long time, String status) {
        ContentValues values = new ContentValues();
        values.put("notificationPackageName", packageName);
        values.put("notificationTitle", title);
        values.put("notificationDescription", text);
        // Every seeded row gets notification id "7". The timestamp is stored as decimal text of
        // the millis, so 1000 is stored as "1000".
        values.put("notificationId", "7");
        values.put("notificationTimeStamp", String.valueOf(time));
        values.put("notificationSmallIcon", "notification_icon");
        values.put("notificationSeenStatus", status);
        NotificationDbHelper.getInstance(context).getWritableDatabase().insert("notificationHistory", null, values);
    }
}
