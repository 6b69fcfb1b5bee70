package models;

import android.graphics.drawable.Drawable;

/**
 * One app of the merged history list: its label, package, the time of its newest notification,
 * the text of that notification and how many notifications it has.
 *
 * The database helper fills time with the raw milliseconds and notificationCount with the plain
 * count; the merged history screen rebuilds each entry with a display date, a badge count (which
 * may be the HTML entity "&#8734;") and the app icon.
 */
public class NotificationEntry {

    private String appName;
    private String packageName;
    private String time;
    private String lastNotification;
    private String notificationCount;
    private Drawable icon;

    public NotificationEntry() {
    }

    public NotificationEntry(String appName, String packageName, String time, String lastNotification,
                             String notificationCount, Drawable icon) {
        this.appName = appName;
        this.packageName = packageName;
        this.time = time;
        this.lastNotification = lastNotification;
        this.notificationCount = notificationCount;
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLastNotification() {
        return lastNotification;
    }

    public void setLastNotification(String lastNotification) {
        this.lastNotification = lastNotification;
    }

    public String getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(String notificationCount) {
        this.notificationCount = notificationCount;
    }

    public Drawable getIcon() {
        return icon;
    }
}
