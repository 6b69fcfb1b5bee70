package models;

import android.app.PendingIntent;

/**
 * A recently posted notification kept in memory: the history row id it was stored under and the
 * content intent of the posting app, so the history can open the notification itself later.
 */
public class TempNotification {

    private final long id;
    private final PendingIntent pendingIntent;

    public TempNotification(long id, PendingIntent pendingIntent) {
        this.id = id;
        this.pendingIntent = pendingIntent;
    }

    /** The history table's row id. */
    public long getId() {
        return id;
    }

    /** May be null: not every notification has a content intent. */
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
