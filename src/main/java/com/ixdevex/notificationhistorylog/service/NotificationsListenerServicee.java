/*
 * Records posted status-bar notifications into the app's notification database, and raises its own
 * alert when a messaging notification reports a deleted message. onNotificationPosted builds a
 * description from the text, ticker, info and big-text extras and a title from the title extra.
 * For the first messaging branch it rewrites group-chat titles into a group name plus an HTML
 * sender prefix. The result then passes a series of filters (a setting, own posts, empty content,
 * ongoing state, template, repeats, blacklist) before a NotificationItem is inserted with a
 * callback. The application context captured in onCreate feeds the settings checks, and the last
 * stored package, title and text stay in instance fields between calls.
 */
package com.ixdevex.notificationhistorylog.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.activity.AdvancedHistoryActivity;
import com.ixdevex.notificationhistorylog.widgets.CollectionAppWidgetProvider;

import notification.database.NotificationDbHelper;
import notification.database.ValueCallback;

import app.message.DeletedMessageCheck;
import app.message.NotificationHelper;

import models.AppCriticalInfo;
import model.NotificationInfo2;
import model.NotificationItem;
import models.TempNotification;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Each stage of onNotificationPosted has its own try/catch: some failures log an event and drop
 * the notification, while others log and let processing continue with the values assigned so far.
 */
public class NotificationsListenerServicee extends NotificationListenerService {

    /**
     * Static, so one value is shared by every instance in the process.
     */
    public static int maxPendingNotifications = 300;

    /**
     * Static list shared across the process; this class only reaches it indirectly, through
     * CommonUtils.addPendingNotification in the insert callback.
     */
    public static ArrayList<TempNotification> pendingNotifications = new ArrayList<>();

    /**
     * Lowercased package, title and description of the last notification that reached the storage
     * step, compared on the next call to drop an immediate repeat.
     */
    private String previousTitle = "", previousText = "", previousPackage ="";

    /**
     * Application context set in onCreate; the settings checks, the service-running flag and the
     * widget broadcast all read it, so it must be set before any callback arrives.
     */
    private Context context;

    /**
     * Builds the alert for a detected deleted message; title is already the group text when
     * isGroupMessage is true, otherwise it is wrapped in the single-message string resource.
     */
    private void showMessageNotification(String title, String packageName, boolean isGroupMessage) {
        Context context = getApplicationContext();
        String appName = CommonUtils.getAppLabel(packageName, context);
        String notificationTitle = "";

        if (isGroupMessage)
            notificationTitle = title;
        else
            notificationTitle = context.getResources().getString(R.string.messaging_notification_single_message_title, title);

        // Tapping the alert opens AdvancedHistoryActivity, and the extras tell it the launch came
        // from this notification and which package's contacts layout to show.
        Intent intent = new Intent(context, AdvancedHistoryActivity.class);
        intent.putExtra("incoming_source", "incoming_source_notification");
        intent.putExtra("incoming_package_name", packageName);
        intent.putExtra("messaging_app_layout_type", "messaging_app_layout_type_contacts");
        intent.putExtra("is_messaging_app", true);
        intent.putExtra("notification", true);
        intent.putExtra("show_relaunch", true);

        NotificationHelper notificationHelper = new NotificationHelper();
        // The final argument 23 matches the id that onNotificationPosted compares against for this
        // app's own package, so the alert posted here is not recorded back into history.
        NotificationInfo2 notificationInfo = new NotificationInfo2("Deleted Messages",
                context, intent,
                context.getResources().getString(R.string.dialog_deleted_message_title),
                notificationTitle, context.getResources().getString(R.string.dialog_notification_message, appName),
                notificationTitle, context.getResources().getString(R.string.dialog_notification_message, appName),
                R.drawable.ic_notification_stat, true,
                System.currentTimeMillis(), 23
        );

        notificationHelper.prepareNotification(notificationInfo, context);
        notificationHelper.postNotification();
    }

    /** Called when a new notification is received. */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            // When CommonUtils reports date grouping enabled, nothing is recorded and nothing else
            // runs for this notification.
            if (CommonUtils.isDateGroupingEnabled(this.context)) {
                return;
            }

            String packageName = sbn.getPackageName();
            Bundle extras = sbn.getNotification().extras;

            // Ignore notifications posted by the App's notification
            if (packageName.equals("com.ixdevex.notificationhistorylog") && sbn.getId() == 23) {
                return;
            }


            // Stays empty if every text source below is null or blank; a notification with both
            // this and the title empty is dropped later.
            String description = "";

            // The first non-blank source wins, in order: EXTRA_TEXT, then tickerText, then
            // EXTRA_INFO_TEXT, each trimmed.
            CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);

            try {
                if (notificationText != null && !notificationText.toString().trim().isEmpty()) {
                    description = notificationText.toString().trim();
                }
                else {
                    notificationText = sbn.getNotification().tickerText;
                    if (notificationText != null && !notificationText.toString().trim().isEmpty()) {
                        description = notificationText.toString().trim();
                    }
                    else {
                        notificationText = extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
                        if (notificationText != null && !notificationText.toString().trim().isEmpty()) {
                            description = notificationText.toString().trim();
                        }
                    }
                }
            }
            catch (Exception e) {
                // An exception while reading text drops the notification entirely.
                CommonUtils.logEvent("Notification Listener Service", "Error", "1.CharSequence notificationText " + packageName +" " + e.getMessage());
                return;
            }

            try {
                // For every package except the one excluded here, big text is merged in. When the
                // short text is empty or already inside the big text, the big text replaces it:
                // "Hi" with "Hi there" gives "Hi there". Otherwise it is prefixed: text "New mail"
                // with big text "Body" gives "Body : New mail".
                if (!packageName.equals("org.telegram.messenger")) {

                    if (extras.containsKey(Notification.EXTRA_BIG_TEXT)) {
                        CharSequence notificationBigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                        if (notificationBigText != null) {
                            String bigText = notificationBigText.toString().trim();
                            if ( description.isEmpty() ||bigText.contains(description))
                                description = bigText;
                            else
                                description = bigText + " : " + description;
                        }
                    }
                }
            } catch (Exception e) {
                CommonUtils.logEvent("Notification Listener Service", "Error", "2.CharSequence bigText " + packageName + " " + e.getMessage());
                return;
            }


            String title = "";
            boolean isMultipleSender = false;

            try {

                // Both matched package names share this branch, which can rewrite title and
                // description for group chats and may divert deleted-message notices to an alert
                // instead of storage.
                if (packageName.equals("com.whatsapp") || packageName.equals("com.whatsapp.w4b")) {
                    // Only the notification with sort key "1" is processed
                    try {
                        // A missing sort key drops the notification. An exception while reading it
                        // is only logged, and processing continues.
                        String sortKey = null;
                        if ( sbn.getNotification().getSortKey()  != null )
                            sortKey = sbn.getNotification().getSortKey();
                        else
                            return;

                        if (!sortKey.equalsIgnoreCase("1")) {
                            return;
                        }
                    }
                    catch (Exception e) {
                        CommonUtils.logEvent("Notification Listener Service", "Error", "Sort Key: " + packageName + " " + Build.VERSION.SDK_INT + " " + CommonUtils.getDeviceBrand(getApplicationContext()) + " " + CommonUtils.getDeviceModel(getApplicationContext()) + " " + e.getMessage());
                    }

                    // Skip group summary notifications
                    int notificationFlag = sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY;
                    if (notificationFlag != 0) {
                        return;
                    }

                    // A null or blank title drops the notification for these packages.
                    CharSequence notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
                    if (notificationTitle == null)
                        return;

                    title = notificationTitle.toString().trim();
                    if (title.isEmpty())
                        return;


                    // Case-insensitive match on this placeholder status text; such notices are
                    // never stored.
                    if (description.equalsIgnoreCase("Checking for new messages"))
                        return;

                    // DeletedMessageCheck decides from the description alone. A true result ends
                    // this branch with an alert rather than a stored record.
                    boolean isDeletedMessage = DeletedMessageCheck.isDeletedMessage(description);

                    // For a single chat the alert shows the raw title; the group rewrites below
                    // replace this with a formatted group string.
                    String simpleTitle = isDeletedMessage ? title : "";

                    String originalTitle = title;

                    // Set once the description has been wrapped in HTML, so a later wrap would
                    // reuse it instead of HTML-encoding the markup a second time.
                    boolean descriptionIsMarkup = false;

                    try {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            // A conversation title marks the chat as multi-sender. The sender is
                            // what remains of the title after removing "conversationTitle:". For
                            // title "Family: Ann" and conversation title "Family", the sender is
                            // "Ann" and the title becomes "Family".
                            if (extras.containsKey(Notification.EXTRA_CONVERSATION_TITLE)) {
                                isMultipleSender = true;

                                String conversationTitle = extras.getString(Notification.EXTRA_CONVERSATION_TITLE);
                                if (conversationTitle != null) {
                                    String senderName = title.replace(conversationTitle + ":","");
                                    // These passes remove non-ASCII characters such as emoji, then
                                    // control characters except CR, LF and tab, then every \p{C}
                                    // character, which also removes the CR, LF and tab the
                                    // previous pass kept.
                                    senderName = senderName.replaceAll("[^\\x00-\\x7F]", "");
                                    senderName = senderName.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
                                    senderName = senderName.replaceAll("\\p{C}", "");
                                    senderName = senderName.trim();

                                    title = conversationTitle;
                                    // Removes everything from a "(" followed by a digit to the
                                    // last ")"; "Family (3 messages)" becomes "Family" after the
                                    // trim.
                                    title = title.replaceAll("\\(\\d.*\\)", "");
                                    title = title.replaceAll("[^\\x00-\\x7F]", "");
                                    title = title.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
                                    title = title.replaceAll("\\p{C}", "");
                                    title = title.trim();

                                    // With an empty sender name the description is kept as plain
                                    // text with no HTML prefix.
                                    if (!senderName.equalsIgnoreCase("")) {
                                        // Produces "<strong>Ann</strong>:<br>Hi". Both the sender
                                        // and the message are passed through TextUtils.htmlEncode,
                                        // so characters such as < and & cannot form tags.
                                        description = "<strong>" + TextUtils.htmlEncode(senderName) + "</strong>:<br>"
                                                + (descriptionIsMarkup ? description : TextUtils.htmlEncode(description));
                                        descriptionIsMarkup = true;
                                    }

                                    if (isDeletedMessage) {
                                        // The group alert text is built from a string resource
                                        // holding the sender and the cleaned group name.
                                        simpleTitle = getApplicationContext().getResources().getString(R.string.dialog_deleted_message_group, senderName, title);
                                    }
                                }
                            }
                            else if (extras.containsKey(Notification.EXTRA_IS_GROUP_CONVERSATION)) {

                                // Here the group flag itself decides; when it is false, the title
                                // and description are left unchanged.
                                isMultipleSender = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false);

                                if (isMultipleSender) {
                                    // Title is "group: sender"
                                    String[] titleParts = title.split(":", 2);

                                    // split with limit 2 keeps later colons in the sender part:
                                    // "Team: Bob: x" gives group "Team" and sender "Bob: x". With
                                    // no colon, titleParts[1] throws. The catch below logs it, and
                                    // the notification continues to storage with the cleaned group
                                    // title and the plain description.
                                    title = titleParts[0];
                                    title = title.replaceAll("\\(\\d.*\\)", "");
                                    title = title.replaceAll("[^\\x00-\\x7F]", "");
                                    title = title.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
                                    title = title.replaceAll("\\p{C}", "");
                                    title = title.trim();

                                    String senderName = titleParts[1].trim();

                                    description = "<strong>" + TextUtils.htmlEncode(senderName) + "</strong>:<br>"
                                            + (descriptionIsMarkup ? description : TextUtils.htmlEncode(description));
                                    descriptionIsMarkup = true;

                                    if (isDeletedMessage) {
                                        simpleTitle = getApplicationContext().getResources().getString(R.string.dialog_deleted_message_group, senderName, title);
                                    }
                                }
                            }
                        }

                        // Below N (API 24) only, so the two rewrites never apply to the same
                        // notification.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            // Title of the form "sender@group"
                            try {
                                // lastIndexOf splits at the final "@": "Ann@Family" gives sender
                                // "Ann" and group "Family", and "a@b@Group" gives sender "a@b".
                                if (originalTitle.contains("@")) {
                                    int lastIdx = originalTitle.lastIndexOf("@");
                                    if (originalTitle.length() > lastIdx) {
                                        String senderName = originalTitle.substring(0, lastIdx);
                                        title = originalTitle.substring(lastIdx + 1);

                                        title = title.replaceAll("[^\\x00-\\x7F]", "");
                                        title = title.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
                                        title = title.replaceAll("\\p{C}", "");
                                        title = title.trim();

                                        description = "<strong>" + TextUtils.htmlEncode(senderName.replaceAll("[^\\x00-\\x7F]", "")
                                                .replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "")
                                                .replaceAll("\\p{C}", "").trim()) + "</strong>:<br>"
                                                + (descriptionIsMarkup ? description : TextUtils.htmlEncode(description));
                                        descriptionIsMarkup = true;

                                        isMultipleSender = true;

                                        if (isDeletedMessage) {
                                            simpleTitle = getApplicationContext().getResources().getString(R.string.dialog_deleted_message_group, senderName, title);
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                CommonUtils.logEvent("Notification Listener Service", "Error", "Groups API <= 23 Exception: " + Build.VERSION.SDK_INT + " " + CommonUtils.getDeviceBrand(getApplicationContext()) + " " + CommonUtils.getDeviceModel(getApplicationContext()) + " " + e.getMessage());
                            }
                        }

                        // Deleted-message notices become an alert and are never inserted.
                        // isMultipleSender tells the alert whether simpleTitle is already a group
                        // string.
                        if ( isDeletedMessage ) {
                            showMessageNotification(simpleTitle, packageName, isMultipleSender);
                            return;
                        }
                    }
                    catch (Exception e) {
                        // When this inner catch fires, the notification is not dropped; it
                        // continues to the shared filters and storage with whatever title and
                        // description were set.
                        CommonUtils.logEvent("Notification Listener Service", "Error", "Group Conv.: " + Build.VERSION.SDK_INT + " " + CommonUtils.getDeviceBrand(getApplicationContext()) + " " + CommonUtils.getDeviceModel(getApplicationContext()) + " " + e.getMessage());
                    }

                }
                else {
                    // For other packages the title is the trimmed EXTRA_TITLE, or stays empty when
                    // that is null or blank.
                    CharSequence notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
                    if (notificationTitle != null && !notificationTitle.toString().trim().isEmpty()) {
                        title = notificationTitle.toString().trim();
                    }
                }
            }
            catch (Exception e) {
                CommonUtils.logEvent("Notification Listener Service", "Error", "WhatsApp: " + Build.VERSION.SDK_INT + " " + CommonUtils.getDeviceBrand(getApplicationContext()) + " " + CommonUtils.getDeviceModel(getApplicationContext()) + " " + e.getMessage());
            }


            try {
                // Drops notifications that have neither a title nor a description after all the
                // extraction above.
                if ((title == null || title.isEmpty()) && (description == null || description.isEmpty()))
                    return;
            }
            catch (Exception e){
                CommonUtils.logEvent("Notification Listener Service","Error","3.Final title, desc check " + e.getMessage());
                return;
            }

            // Skip ongoing and non-clearable notifications unless the setting allows them
            try {
                // Whether these are kept depends only on isHideContentEnabled; an exception during
                // the check drops the notification.
                if (( sbn.isOngoing() || ! sbn.isClearable()) &&
                        !CommonUtils.isHideContentEnabled(this.context)) {
                    return;
                }
            }
            catch (Exception e) {
                CommonUtils.logEvent("Notification Listener Service", "Error", "4.onGoing-clearable "+ e.getMessage());
                return;
            }


            try {
                // Ignore gmail notifications with template name as "InboxStyle"
                CharSequence notificationTemplate = extras.getCharSequence(Notification.EXTRA_TEMPLATE);
                if (notificationTemplate != null && !notificationTemplate.toString().trim().isEmpty()) {
                    String template = notificationTemplate.toString().trim();
                    if ( template.contains("InboxStyle") && packageName.equals("com.google.android.gm")) {
                        return;
                    }
                }
            }
            catch (Exception e) {
                // A failure reading the template is only logged, and the notification is still
                // processed.
                CommonUtils.logEvent("Notification Listener Service", "Error", "Gmail: " + Build.VERSION.SDK_INT + " " + CommonUtils.getDeviceBrand(getApplicationContext()) + " " + CommonUtils.getDeviceModel(getApplicationContext()) + " " + e.getMessage());
            }


            try {
                try {
                    // Ignore a notification identical to the previous one
                    if (this.previousPackage.equals(packageName.toLowerCase()) && previousTitle.equals(title.toLowerCase()) && previousText.equals(description.toLowerCase())) {
                        return;
                    }
                }
                catch (Exception e) {
                    CommonUtils.logEvent("Notification Listener Service", "Error", "Previous: " + Build.VERSION.SDK_INT + " " + CommonUtils.getDeviceBrand(getApplicationContext()) + " " + CommonUtils.getDeviceModel(getApplicationContext()) + " " + e.getMessage());
                }

                // Updated before the blacklist check and the insert, so a blacklisted
                // notification, or one whose insert fails, still counts as the previous one.
                this.previousPackage = packageName.toLowerCase();
                previousTitle = title.toLowerCase();
                previousText = description.toLowerCase();



                String eventSmallIcon = "";
                // Messaging packages get a symbolic icon name chosen by the group flag; other
                // packages get a numeric icon resource id stored as a string.
                if (CommonUtils.isMessengerPackage(packageName)) {
                    if ( isMultipleSender)
                        eventSmallIcon = "notification_group_message";
                    else
                        eventSmallIcon = "notification_single_message";
                }
                else {
                    try {
                        // A zero EXTRA_SMALL_ICON falls back to the legacy Notification.icon
                        // field.
                        int smallIcon = extras.getInt(Notification.EXTRA_SMALL_ICON);
                        if ( smallIcon == 0) {
                            smallIcon = sbn.getNotification().icon;
                            eventSmallIcon = String.valueOf(smallIcon);
                        }
                    }
                    catch (Exception e) {
                        CommonUtils.logEvent("Notification Listener Service", "Error", "Small Icon: " + Build.VERSION.SDK_INT + " " + CommonUtils.getDeviceBrand(getApplicationContext()) + " " + CommonUtils.getDeviceModel(getApplicationContext()) + " " + e.getMessage());
                    }
                }

                // Obtained through getInstance; both callback paths below close it once the insert
                // finishes.
                NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(getApplicationContext());
                try {
                    // Uses the first entry of the critical-info cache. An exception, for example
                    // from an empty cache, is logged and the notification is still stored.
                    AppCriticalInfo appCriticalInfo = AppController.getCriticalInfoCache().get(0);

                    // Skip blacklisted applications
                    if (appCriticalInfo.getBlacklistedApps().contains(packageName + "#")) {
                        return;
                    }
                }
                catch (Exception e) {
                    CommonUtils.logEvent("Notification Listener Service", "Error", "Blacklist and Sys.: " + Build.VERSION.SDK_INT + " " + CommonUtils.getDeviceBrand(getApplicationContext()) + " " + CommonUtils.getDeviceModel(getApplicationContext()) + " " + e.getMessage());
                }

                // On success the helper is closed and the new row id is passed with the
                // notification to CommonUtils.addPendingNotification; on error only the helper is
                // closed.
                ValueCallback<Long> databaseCallback = new ValueCallback<Long>() {
                    @Override
                    public void onResult(Long value) {
                        dbHelper.close();
                        CommonUtils.addPendingNotification(sbn, value);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dbHelper.close();
                    }
                };

                // For Telegram, strip a trailing " (...)" from the title
                if ( packageName.equals("org.telegram.messenger") && Pattern.matches("(.*\\s\\(.*\\))", title))
                    title = title.replaceAll("(\\s\\(.*\\))$", "");

                // Post time and notification id are stored as strings, and every new record starts
                // with the not-favourite marker.
                NotificationItem notificationItem = new NotificationItem(
                        packageName,
                        eventSmallIcon,
                        title,
                        description,
                        String.valueOf(sbn.getPostTime()),
                        String.valueOf(sbn.getId()),
                        "notification_not_favourite"
                );

                // The record is written only here, after every filter above has passed.
                dbHelper.insertNotification(notificationItem, databaseCallback);
            }
            catch (Exception e) {
                // Any failure in the storage block skips the widget refresh.
                CommonUtils.logEvent("Notification Listener Service","Error","Final check: " + e.getMessage());
                return;
            }

            try {
                // Asks the home-screen widget to refresh after each insert request; a failure here
                // is only logged.
                CollectionAppWidgetProvider.broadcastUpdate(this.context);
            } catch (Exception e) {
                CommonUtils.logEvent("Notification Listener Service","Error", "Widget Broadcast" + e.getMessage());
            }


        } catch (Exception e) {
            // Outermost guard, so an exception escaping any stage is logged and never propagates
            // to the system caller.
            CommonUtils.logEvent("Notification Listener Service","Error","onNotificationPosted " + e.getMessage());
        }

    }

    /**
     * Removals are ignored, so entries already stored stay in history after the user dismisses the
     * notification.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Defers to NotificationListenerService, whose binder is how the system attaches this
        // listener.
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning the superclass result keeps the framework's own unbind handling.
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Captured here so that every later callback has a context before it needs one.
        this.context = getApplicationContext();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        try {
            // The running flag is set true on connect and cleared on disconnect, so it follows the
            // system's binding of the listener.
            CommonUtils.setServiceRunning(this.context, true);
            CommonUtils.logEvent("Notification Listener Service", "Message", "Listener connected");
        }
        catch (Exception e) {
            CommonUtils.logEvent("Notification Listener Service", "Error", "Listener connected: " + e.getMessage());
        }

    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        CommonUtils.logEvent("Notification Listener Service", "Message", "Listener disconnected");
        // Unlike the connect path, this call is not inside a try/catch.
        CommonUtils.setServiceRunning(this.context, false);
    }
}
