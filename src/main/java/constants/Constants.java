package constants;

public class Constants {

    /** Result text of a backup run that wrote nothing. */
    public static final String NO_NOTIFICATIONS_TO_BACKUP = "No notifications to back up";
}
