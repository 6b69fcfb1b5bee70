package model;

import android.content.Context;
import android.content.Intent;

/**
 * What NotificationHelper.prepareNotification needs to post one of the app's own notifications.
 *
 * source names the caller ("Backup", "Daily Summary Job", ...); it is the tag of the helper's log
 * events and also the id of the notification channel, so each source gets a channel of its own.
 * title and message are the content title and text (the message is also the expanded text),
 * ticker the accessibility ticker, channelDescription the text shown for the channel in the system
 * settings. summaryText is kept for the callers that pass one; the helper shows no summary line.
 * The notification id doubles as the request code of the content PendingIntent.
 */
public class NotificationInfo2 {

    private final String source;
    private final Context context;
    private final Intent intent;
    private final String title;
    private final String ticker;
    private final String channelDescription;
    private final String message;
    private final String summaryText;
    private final int smallIcon;
    private final boolean autoCancel;
    private final long timestamp;
    private final int notificationId;

    public NotificationInfo2(String source, Context context, Intent intent, String title, String ticker,
                             String channelDescription, String message, String summaryText, int smallIcon,
                             boolean autoCancel, long timestamp, int notificationId) {
        this.source = source;
        this.context = context;
        this.intent = intent;
        this.title = title;
        this.ticker = ticker;
        this.channelDescription = channelDescription;
        this.message = message;
        this.summaryText = summaryText;
        this.smallIcon = smallIcon;
        this.autoCancel = autoCancel;
        this.timestamp = timestamp;
        this.notificationId = notificationId;
    }

    public String getLogSource() {
        return source;
    }

    public String getChannelId() {
        return source;
    }

    public Context getContext() {
        return context;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getTitle() {
        return title;
    }

    public String getTicker() {
        return ticker;
    }

    public String getChannelDescription() {
        return channelDescription;
    }

    public String getMessage() {
        return message;
    }

    public String getSummaryText() {
        return summaryText;
    }

    /** A drawable resource id. */
    public int getSmallIcon() {
        return smallIcon;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    /** Milliseconds, shown as the notification's time. */
    public long getTimestamp() {
        return timestamp;
    }

    public int getNotificationId() {
        return notificationId;
    }
}
