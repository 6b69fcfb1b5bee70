package model;

/**
 * One row of the notification history table. The fields follow the table's columns; the
 * constructors take them in the order id, package name, small icon, title, description, time
 * stamp, notification id, seen status.
 *
 * The same object also carries list-only rows: a date header keeps its date in timeStamp and the
 * header marker in title and description, an ad row keeps its marker in title. showHeader is not
 * stored; the history screen sets it to tell the chat layout whether to show the sender line.
 */
public class NotificationItem {

    private int id;
    private String packageName;
    /** An icon resource number as text, or a message-kind marker such as "notification_group_message". */
    private String smallIcon;
    private String title;
    private String description;
    /** Milliseconds as text when read from the table; screens replace it with a formatted date. */
    private String timeStamp;
    /** The posting app's notification id, or a row count in the title summaries. */
    private String notificationId;
    /** "notification_favourite" or "notification_not_favourite". */
    private String seenStatus;
    private boolean showHeader;

    public NotificationItem() {
    }

    /**
     * For a notification not stored yet: the table gives the row id on insert.
     */
    public NotificationItem(String packageName, String smallIcon, String title, String description,
                            String timeStamp, String notificationId, String seenStatus) {
        this.packageName = packageName;
        this.smallIcon = smallIcon;
        this.title = title;
        this.description = description;
        this.timeStamp = timeStamp;
        this.notificationId = notificationId;
        this.seenStatus = seenStatus;
    }

    public NotificationItem(int id, String packageName, String smallIcon, String title, String description,
                            String timeStamp, String notificationId, String seenStatus) {
        this(packageName, smallIcon, title, description, timeStamp, notificationId, seenStatus);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getSeenStatus() {
        return seenStatus;
    }

    public void setSeenStatus(String seenStatus) {
        this.seenStatus = seenStatus;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }
}
