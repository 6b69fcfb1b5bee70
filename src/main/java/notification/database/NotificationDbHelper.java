/*
 * Stores the app's notification history and one app-settings record in a local SQLite database,
 * reached through a single process-wide helper. Notifications are inserted on a worker thread.
 * They are read back as whole rows, as per-app or per-title summaries, as filtered lists with a
 * size cap, or as day counts, and they are deleted by id, package, title, age or bulk key, usually
 * sparing favourites. The time-range queries read the FilterSettings passed to setSettings, so it
 * must be set before they run. Every write to the critical-info table also refreshes
 * AppController's cache, and asynchronous results are posted to the main looper.
 */
package notification.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import backup.BackupManager;
import app.message.AppLabelResolver;
import r3.NonLaunchableApps;
import r3.PremiumUtils;
import models.AppCriticalInfo;
import models.FilterSettings;
import models.NotificationEntry;
import model.NotificationItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationDbHelper extends SQLiteOpenHelper {

    /**
     * Supplies the start and end time bounds and the isChanged flag. It stays null until
     * setSettings is called, and getNotificationsForTitle and the non-widget branches of
     * getNotificationsFiltered dereference it.
     */
    private FilterSettings settings;
    /**
     * The one shared helper, created lazily by getInstance and kept for the life of the process.
     */
    private static NotificationDbHelper instance;

    private NotificationDbHelper(Context context) {
        // Schema version 1. Raising the version routes existing installs through onUpgrade, which
        // drops both tables.
        super(context, "notification_history_log", null, 1);
    }

    public void setSettings(FilterSettings settings) {
        this.settings = settings;
    }

    public synchronized static NotificationDbHelper getInstance(Context context) {
        // The method is synchronized so that concurrent first calls cannot build two helpers. Only
        // the application context is kept, so the helper does not hold on to the caller's own
        // context.
        if (instance == null) instance = new NotificationDbHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: getAllNotifications, getNotificationsFiltered and
        // getNotificationRecord read columns by position 0 to 7. Timestamps are stored as TEXT, so
        // range filters against them compare strings.
        db.execSQL("CREATE TABLE notificationHistory(id INTEGER PRIMARY KEY DEFAULT 1,notificationPackageName TEXT,notificationTitle TEXT,notificationDescription TEXT,notificationId TEXT,notificationTimeStamp TEXT,notificationSmallIcon TEXT,notificationSeenStatus TEXT)");
        // ContentValues stores a Boolean as 1 or 0, which queryCriticalInfo turns back into a
        // boolean with getInt(2) > 0.
        db.execSQL("CREATE TABLE applicationCriticalInfo(id INTEGER PRIMARY KEY AUTOINCREMENT,blacklistedApps TEXT,isProVersion BOOLEAN,systemApps TEXT)");
        CommonUtils.logEvent("DatabaseHandler", "Message", "Database created");
    }

    /**
     * Writes the row with the caller's id, replacing a row that already has it, so the table
     * matches the in-memory cache, which is set from the argument.
     */
    public void saveCriticalInfo(AppCriticalInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("id", info.getId());
        values.put("blacklistedApps", info.getBlacklistedApps());
        values.put("isProVersion", info.isProVersion());
        values.put("systemApps", info.getSystemApps());
        db.insertWithOnConflict("applicationCriticalInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();

        // The cache receives a one-element list, the same shape that queryCriticalInfo returns.
        List<AppCriticalInfo> criticalInfoList = new ArrayList<>();
        criticalInfoList.add(info);
        AppController.setCriticalInfoCache(criticalInfoList);
    }


    /**
     * Inserts the notification on a background thread and reports the row id
     * (or the error) to the callback on the main thread.
     */
    public void insertNotification(NotificationItem notification, ValueCallback<Long> callback) {
        System.gc();
        // Every call starts its own thread, so two quick inserts may reach the database in either
        // order.
        new Thread(() -> insertNotificationInternal(notification, callback)).start();
    }


    /**
     * Counts every row of the package across all titles, times and seen states. The caller passes
     * the open database, so no new connection is requested here.
     */
    public long countByPackage(String packageName, SQLiteDatabase db) {
        String whereClause = "notificationPackageName == ? ";
        String[] whereArgs = new String[]{packageName};
        return DatabaseUtils.queryNumEntries(db, "notificationHistory", whereClause, whereArgs);
    }


    /**
     * Returns the number of rows removed: 0 when no row has that id, otherwise 1, because id is
     * the primary key.
     */
    public int deleteNotification(NotificationItem item) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int result = db.delete("notificationHistory", "id = ?",
                new String[]{String.valueOf(item.getId())});
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }

    /**
     * Builds one summary per distinct title of a package, newest group first, inside a read
     * transaction that is committed only if every row converts.
     */
    public List<NotificationItem> getTitleSummaries(String nPackageName, Context context) {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        // Groups by title; the package is already fixed by the WHERE clause. SQLite fills bare
        // columns in a query with a single max() from the row that holds the maximum, so the icon
        // and description come from the newest entry of each title.
        Cursor cursor = db.query(false, "notificationHistory",
                new String[]{"notificationTitle", "notificationSmallIcon", "notificationDescription", "max(notificationTimeStamp)", "count(notificationTitle)"},
                "notificationPackageName = ?",
                new String[]{nPackageName}, "notificationTitle , notificationPackageName", null,
                "notificationTimeStamp DESC", null);

        List<NotificationItem> summaries = new ArrayList<>();
        try {
            if (cursor.moveToFirst())
                do {
                    NotificationItem item = new NotificationItem();
                    item.setTitle(cursor.getString(0));
                    item.setSmallIcon(cursor.getString(1));
                    item.setDescription(cursor.getString(2));
                    // max() of the TEXT column is a string; a non-numeric timestamp makes parseLong
                    // throw NumberFormatException here, to the caller.
                    item.setTimeStamp(CommonUtils.formatRelativeDate(Long.parseLong(cursor.getString(3)), context));
                    // Column 4 is the group's row count, so for these summary items the
                    // notificationId field carries a count such as "7", not an id.
                    item.setNotificationId(cursor.getString(4));
                    item.setPackageName(nPackageName);
                    // Every summary item is marked not-favourite, whatever the stored rows say.
                    item.setSeenStatus("notification_not_favourite");
                    summaries.add(item);
                } while (cursor.moveToNext());
            db.setTransactionSuccessful();
        } finally {
            // A timestamp that throws above still closes the cursor and ends the transaction
            cursor.close();
            db.endTransaction();
        }
        return summaries;
    }


    /**
     * Returns a two-element list: index 0 is the List<NotificationItem> for one title of one
     * package within the settings time range, newest first, and index 1 is a Long total.
     */
    public List<Object> getNotificationsForTitle(Context context, String nTitle, String nPackageName, boolean count) {
        List<NotificationItem> notificationList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        int limit = CommonUtils.getHistoryLimit(context);
        boolean flag = false;
        String limitString = null;
        // For example, a non-premium user with a stored limit of -9999 gets "25", and one with 50
        // gets "50". A premium user gets no LIMIT clause when the limit is -9999 or the settings
        // report a change, and otherwise gets the stored limit.
        if (!PremiumUtils.isPremium()) {
            if (limit == -9999) {
                limitString = String.valueOf(25);
            } else {
                limitString = String.valueOf(limit);
            }
        } else if (limit == -9999 || settings.isChanged()) {
            flag = true;
        } else {
            limitString = String.valueOf(limit);
        }

        // A null limit argument leaves out the LIMIT clause, so the flag set above returns every
        // matching row.
        Cursor cursor = db.query(false, "notificationHistory",
                new String[]{"id", "notificationPackageName", "notificationDescription", "notificationId", "notificationTimeStamp", "notificationSmallIcon", "notificationSeenStatus"},
                "notificationPackageName = ? AND notificationTitle = ? AND notificationTimeStamp >=? AND notificationTimeStamp <=?",
                new String[]{nPackageName, nTitle, String.valueOf(settings.getStartTime()), String.valueOf(settings.getEndTime())},
                null, null,
                "notificationTimeStamp DESC",
                flag ? null : limitString);
        if (cursor.moveToFirst()) {
            do {
                NotificationItem notificationItem = new NotificationItem();
                // Columns are looked up by name here because the projection does not follow the
                // table's column order.
                notificationItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
                notificationItem.setPackageName(cursor.getString(cursor.getColumnIndex("notificationPackageName")));
                notificationItem.setTitle(nTitle);
                notificationItem.setDescription(cursor.getString(cursor.getColumnIndex("notificationDescription")));
                notificationItem.setNotificationId(cursor.getString(cursor.getColumnIndex("notificationId")));
                notificationItem.setTimeStamp(cursor.getString(cursor.getColumnIndex("notificationTimeStamp")));
                notificationItem.setSmallIcon(cursor.getString(cursor.getColumnIndex("notificationSmallIcon")));
                notificationItem.setSeenStatus(cursor.getString(cursor.getColumnIndex("notificationSeenStatus")));
                notificationList.add(notificationItem);
            } while (cursor.moveToNext());
        }
        cursor.close();

        long totalCount = 0;
        if (count) {
            // The total covers every row of this package and title, ignoring the time range and
            // the limit, so it can be larger than the returned list.
            totalCount = countByPackageAndTitle(db, nPackageName, nTitle);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        List<Object> list = new ArrayList<>();
        list.add(notificationList);
        list.add(totalCount);
        return list;
    }


    /**
     * Loads the entire table with no ORDER BY, so the order of the list is whatever SQLite
     * returns.
     */
    public List<NotificationItem> getAllNotifications(Context context) {
        List<NotificationItem> notifications = new LinkedList<>();
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        Cursor cursor = db.query("notificationHistory", null, null, null, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    NotificationItem notificationItem = new NotificationItem();
                    notificationItem.setId(cursor.getInt(0));
                    notificationItem.setPackageName(cursor.getString(1));
                    notificationItem.setTitle(cursor.getString(2));
                    notificationItem.setDescription(cursor.getString(3));
                    notificationItem.setNotificationId(cursor.getString(4));
                    notificationItem.setTimeStamp(cursor.getString(5));
                    notificationItem.setSmallIcon(cursor.getString(6));
                    notificationItem.setSeenStatus(cursor.getString(7));
                    notifications.add(notificationItem);
                } while (cursor.moveToNext());
            }
        } catch (OutOfMemoryError oomError) {
            oomError.printStackTrace();
        } finally {
            cursor.close();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return notifications;
    }

    /**
     * Reads the critical-info row with this id, or a placeholder when there is none (see
     * queryCriticalInfo).
     */
    public List<AppCriticalInfo> getCriticalInfoList(int id) {
        return queryCriticalInfo(id, getWritableDatabase());
    }


    /**
     * Produces one entry per package with its app label, latest timestamp and row count. Groups
     * are ordered by timestamp, newest first.
     */
    public List<NotificationEntry> getAppSummaries(Context context) {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        // Because max() is the only min/max aggregate here, SQLite takes the bare description
        // column from each package's newest row, which makes it the "last notification".
        Cursor cursor = db.query(false, "notificationHistory",
                new String[]{"notificationPackageName", "notificationDescription",
                        "max(notificationTimeStamp)", "count(notificationPackageName)"},
                null, null, "notificationPackageName", null, "notificationTimeStamp DESC", null);

        List<NotificationEntry> summaries = new ArrayList<>();
        AppLabelResolver labelResolver = new AppLabelResolver(context);
        if (cursor.moveToFirst())
            do {
                NotificationEntry entry = new NotificationEntry();
                String packageName = cursor.getString(0);
                entry.setPackageName(packageName);
                entry.setAppName(labelResolver.getAppLabel(packageName));
                entry.setLastNotification(cursor.getString(1));
                entry.setTime(cursor.getString(2));
                // The count is passed on as the string SQLite returns for column 3.
                entry.setNotificationCount(cursor.getString(3));
                summaries.add(entry);
            } while (cursor.moveToNext());

        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        return summaries;
    }


    /**
     * Returns the same two-element shape as getNotificationsForTitle. The rows are chosen by
     * source (widget, favourites or normal), by package, optionally by title, and by the settings
     * time range. Rows titled "WhatsApp" are left out of every branch.
     */
    public List<Object> getNotificationsFiltered(Context context, String incomingSource, String nPackageName, String nTitle, boolean count) {
        List<NotificationItem> notificationList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor;
        // The widget branch ignores the package, the title and the settings; only the widget log
        // size caps the result.
        if (incomingSource.equalsIgnoreCase("incoming_source_widget")) {
            int limit = CommonUtils.getWidgetLogSize(context);
            cursor = db.query(false, "notificationHistory", null,
                    "notificationTitle !=? ",
                    new String[]{"WhatsApp"},
                    null, null, "notificationTimeStamp DESC",
                    String.valueOf(limit));
        } else {
            int limit = CommonUtils.getHistoryLimit(context);
            long startTimeStamp = settings.getStartTime();
            long endTimeStamp = settings.getEndTime();

            String limitString = null;
            // This is the same limit choice as in getNotificationsForTitle. Only the
            // normal-history branches below pass limitString on.
            if (!PremiumUtils.isPremium()) {
                if (limit == -9999) {
                    limitString = String.valueOf(25);
                } else {
                    limitString = String.valueOf(limit);
                }
            } else {
                // Net effect for premium: the stored limit is used unless it is -9999, which means
                // no LIMIT. isChanged() never changes the outcome here, unlike in
                // getNotificationsForTitle().
                if (limit != -9999 || settings.isChanged()) {
                    limitString = String.valueOf(limit);
                }
                if (limit == -9999) {
                    limitString = null;
                }
            }
            // The favourites queries always pass a null limit, so they return every favourite in
            // the range.
            if (incomingSource.equalsIgnoreCase("incoming_source_favorites")) {
                //favourites notification by source
                if (nPackageName.equals("incoming_package_name_all")) {
                    //for all sources
                    cursor = db.query(false, "notificationHistory", null,
                            "notificationTitle !=? AND notificationSeenStatus =? AND " +
                                    "notificationTimeStamp >=? AND notificationTimeStamp <=?",
                            new String[]{"WhatsApp", "notification_favourite", String.valueOf(startTimeStamp), String.valueOf(endTimeStamp)},
                            null, null, "notificationTimeStamp DESC", null);
                } else {
                    // An empty title, as sent by getFilteredNotifications, selects the whole
                    // source. Any other title narrows the query to that one title.
                    if (nTitle.isEmpty()) {
                        //for specific source
                        cursor = db.query(false, "notificationHistory", null,
                                "notificationPackageName ==? AND notificationTitle !=? AND notificationSeenStatus =? AND " +
                                        "notificationTimeStamp >=? AND notificationTimeStamp <=?",
                                new String[]{nPackageName, "WhatsApp", "notification_favourite", String.valueOf(startTimeStamp), String.valueOf(endTimeStamp)},
                                null, null, "notificationTimeStamp DESC", null);
                    } else {
                        //for specific person
                        cursor = db.query(false, "notificationHistory", null,
                                "notificationTitle ==? AND notificationPackageName ==? AND notificationTitle !=? AND notificationSeenStatus =? AND " +
                                        "notificationTimeStamp >=? AND notificationTimeStamp <=?",
                                new String[]{nTitle, nPackageName, "WhatsApp", "notification_favourite", String.valueOf(startTimeStamp), String.valueOf(endTimeStamp)},
                                null, null, "notificationTimeStamp DESC", null);
                    }
                }
            } else {
                //normal notification filter by source
                if (nPackageName.equals("incoming_package_name_all")) {
                    //all sources
                    cursor = db.query(false, "notificationHistory", null,
                            "notificationTitle !=? AND " +
                                    "notificationTimeStamp >=? AND notificationTimeStamp <=?",
                            new String[]{"WhatsApp", String.valueOf(startTimeStamp), String.valueOf(endTimeStamp)},
                            null, null, "notificationTimeStamp DESC", limitString);
                } else {
                    //specific source
                    cursor = db.query(false, "notificationHistory", null,
                            "notificationPackageName ==? AND notificationTitle !=? AND " +
                                    "notificationTimeStamp >=? AND notificationTimeStamp <=?",
                            new String[]{nPackageName, "WhatsApp", String.valueOf(startTimeStamp), String.valueOf(endTimeStamp)},
                            null, null, "notificationTimeStamp DESC", limitString);
                }
            }
        }
        if (cursor.moveToFirst())
            do {
                NotificationItem notificationItem = new NotificationItem();
                notificationItem.setId(cursor.getInt(0));
                notificationItem.setPackageName(cursor.getString(1));
                String title = cursor.getString(2);
                // Rows whose title holds one of these two system package names are shown with a
                // localized label instead.
                if (title.equals("com.android.phone")) {
                    notificationItem.setTitle(context.getResources().getString(R.string.core_snippet_incoming_call));
                } else {
                    if (title.equals("com.android.mms")) {
                        notificationItem.setTitle(context.getResources().getString(R.string.core_snippet_incoming_sms));
                    } else {
                        notificationItem.setTitle(title);
                    }
                }
                notificationItem.setDescription(cursor.getString(3));
                notificationItem.setNotificationId(cursor.getString(4));
                notificationItem.setTimeStamp(cursor.getString(5));
                notificationItem.setSmallIcon(cursor.getString(6));
                notificationItem.setSeenStatus(cursor.getString(7));
                notificationList.add(notificationItem);
            } while (cursor.moveToNext());

        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();

        long totalCount = 0;
        if (count) {
            // Counts all rows of nPackageName, regardless of title, time range or favourite state.
            totalCount = countByPackage(nPackageName, db);
        }

        List<Object> list = new ArrayList<>();
        list.add(notificationList);
        list.add(totalCount);
        return list;
    }

    /**
     * Counts the rows whose timestamp lies in yesterday's or today's window; any other key gives
     * the range 0 to 0.
     */
    public int countSummaryNotifications(String summaryNotifications) {
        try {
            long startDate;
            long endDate;

            long date = CommonUtils.getDayStartMillis(System.currentTimeMillis());
            if (summaryNotifications.equals("notification_summary_yesterday")) {
                endDate = date;
                // For example, if today starts at 1000000000000, yesterday's range is 999913600000
                // to 1000000000000. Both bounds are inclusive, so a row stamped exactly at
                // midnight counts on both days.
                startDate = endDate - 86400000L;
            } else if (summaryNotifications.equals("notification_summary_today")) {
                startDate = date;
                endDate = startDate + 86400000L;
            } else {
                startDate = 0;
                endDate = 0;
            }

            SQLiteDatabase db = getReadableDatabase();
            // The bounds are bound as strings against a TEXT column, so they compare as text.
            // Millisecond timestamps with the same number of digits order the same way as numbers.
            Cursor cursor = db.query(false, "notificationHistory", new String[]{"id"},
                    "notificationTimeStamp >=? AND notificationTimeStamp <=?",
                    new String[]{String.valueOf(startDate), String.valueOf(endDate)}, null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            // Any failure, including opening the database, is reported as a count of 0.
            return 0;
        }
    }

    public List<Object> getFilteredNotifications(Context context, String incomingSource, String nPackageName,
                                                 boolean count) {
        return getNotificationsFiltered(context, incomingSource, nPackageName, "", count);
    }

    /**
     * Returns the timestamp of the lowest id, not the smallest timestamp. It returns 1 when the
     * table is empty or the stored value will not parse.
     */
    public long getOldestTimestamp(Context context) {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = db.query(false, "notificationHistory",
                new String[]{"notificationTimeStamp"}, null, null, null, null, "id ASC", "1");
        String firstTimeStamp;
        long firstTime = 1;
        if (cursor.moveToFirst()) {
            do {
                firstTimeStamp = cursor.getString(0);
                try {
                    // An unparseable value is swallowed, so firstTime keeps its default of 1.
                    firstTime = Long.parseLong(firstTimeStamp);
                } catch (Exception exception) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        return firstTime;
    }

    public String getFormattedDate(int id, Context context) {
        String storedTimeStamp;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(false, "notificationHistory",
                new String[]{"notificationTimeStamp"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null, "1");
        // With no matching row, the date for millisecond 1 is formatted. A non-numeric stored
        // timestamp throws NumberFormatException to the caller.
        long timestamp = 1;
        if (cursor.moveToFirst()) {
            do {
                storedTimeStamp = cursor.getString(0);
                timestamp = Long.parseLong(storedTimeStamp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The pattern is a day-month-year date followed by the locale's time pattern from
        // CommonUtils.
        return CommonUtils.formatDate(timestamp, "dd MMM yyyy " + CommonUtils.getTimePattern(context));
    }

    public NotificationItem getNotificationById(int id) {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        // When no row has this id, the caller gets this placeholder, with id 1 and empty strings.
        NotificationItem item = new NotificationItem(1, "", "", "", "", "", "", "");
        Cursor cursor = db.query(false, "notificationHistory", null, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null, "1");
        if (cursor.moveToFirst())
            do {
                item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                item.setPackageName(cursor.getString(cursor.getColumnIndex("notificationPackageName")));
                item.setTitle(cursor.getString(cursor.getColumnIndex("notificationTitle")));
                item.setDescription(cursor.getString(cursor.getColumnIndex("notificationDescription")));
                item.setNotificationId(cursor.getString(cursor.getColumnIndex("notificationId")));
                item.setTimeStamp(cursor.getString(cursor.getColumnIndex("notificationTimeStamp")));
                item.setSmallIcon(cursor.getString(cursor.getColumnIndex("notificationSmallIcon")));
                item.setSeenStatus(cursor.getString(cursor.getColumnIndex("notificationSeenStatus")));
            } while (cursor.moveToNext());

        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();

        return item;
    }

    /**
     * Returns the number of rows changed, which is 0 if the id is missing.
     */
    public int updateSeenStatus(String seenStatus, int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("notificationSeenStatus", seenStatus);

        int i = db.update("notificationHistory", values,
                "id = ?", new String[]{String.valueOf(id)});
        db.setTransactionSuccessful();
        db.endTransaction();
        return i;
    }

    /**
     * Removes a package's history. When deleteFavourites is false, rows marked
     * "notification_favourite" are kept.
     */
    public void deleteByPackage(String nPackageName, boolean deleteFavourites) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (deleteFavourites) {
            //no need to exclude any favourite item
            db.delete("notificationHistory", "notificationPackageName=?", new String[]{nPackageName});
        } else {
            //exclude favourite items
            db.delete("notificationHistory",
                    "notificationPackageName=? AND notificationSeenStatus!=?",
                    new String[]{nPackageName, "notification_favourite"});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same as deleteByPackage, but narrowed to one title of the package.
     */
    public void deleteByPackageAndTitle(String nPackageName, String nTitle, boolean deleteFavourites) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (deleteFavourites) {
            //no need to exclude any favourite item
            db.delete("notificationHistory",
                    "notificationPackageName=? AND notificationTitle=? ",
                    new String[]{nPackageName, nTitle});
        } else {
            //exclude favourite items
            db.delete("notificationHistory",
                    "notificationPackageName=? AND notificationTitle=? AND notificationSeenStatus!=?",
                    new String[]{nPackageName, nTitle, "notification_favourite"});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes every non-favourite row stamped at or before timeStamp, with the bound compared as
     * text. It runs without an explicit transaction, as a single statement.
     */
    public void deleteOlderThan(long timeStamp) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("notificationHistory",
                "notificationTimeStamp<=? AND notificationSeenStatus != ? ",
                new String[]{String.valueOf(timeStamp), "notification_favourite"});
    }

    /**
     * Returns a list of at most one record. The columns are read by position in CREATE TABLE
     * order: id, blacklistedApps, isProVersion, systemApps.
     */
    public List<AppCriticalInfo> queryCriticalInfo(int id, SQLiteDatabase db) {
        AppCriticalInfo info;
        List<AppCriticalInfo> recordList = new ArrayList<>();
        Cursor cursor = db.query(false, "applicationCriticalInfo", null, "id=?",
                new String[]{String.valueOf(id)}, null, null, "id ASC", "1");
        // The try covers only the row loop. A read error is logged, and rows added before it are
        // kept.
        if (cursor.moveToFirst())
            try {
                do {
                    info = new AppCriticalInfo();
                    info.setId(cursor.getInt(0));
                    info.setBlacklistedApps(cursor.getString(1));
                    info.setProVersion(cursor.getInt(2) > 0);
                    info.setSystemApps(cursor.getString(3));
                    recordList.add(info);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                CommonUtils.logEvent("Database Handler", "getApplicationCriticalInfo", e.getMessage());
            }
        cursor.close();
        if (recordList.isEmpty()) {
            // When nothing could be read, the caller gets a placeholder with id 1, blacklist
            // "notYetSaved", not pro and empty system apps, so the list is never empty.
            info = new AppCriticalInfo(1, "notYetSaved", false, "");
            recordList.add(info);
        }
        return recordList;
    }


    /**
     * Counts all rows for one package and title, ignoring time and seen state.
     * getNotificationsForTitle uses it when count is true.
     */
    private long countByPackageAndTitle(SQLiteDatabase db, String packageName, String title) {
        return DatabaseUtils.queryNumEntries(db, "notificationHistory",
                "notificationPackageName == ? AND notificationTitle == ?", new String[]{packageName, title});
    }

    public int countFavourites() {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "notificationSeenStatus == ?";
        String whereArgs[] = new String[]{"notification_favourite"};
        // queryNumEntries returns a long; the cast to int is lossless while the table has fewer
        // rows than Integer.MAX_VALUE.
        return (int) DatabaseUtils.queryNumEntries(db, "notificationHistory", whereClause, whereArgs);
    }

    /**
     * Reads one row by id using positional columns. It returns an empty NotificationItem when the
     * id is missing.
     */
    public NotificationItem getNotificationRecord(int id) {
        NotificationItem item = new NotificationItem();

        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = db.query(false, "notificationHistory", null,
                "id=?",
                new String[]{String.valueOf(id)},
                null, null, null, null);
        if (cursor.moveToFirst())
            do {
                item.setId(cursor.getInt(0));
                item.setPackageName(cursor.getString(1));
                item.setTitle(cursor.getString(2));
                item.setDescription(cursor.getString(3));
                item.setNotificationId(cursor.getString(4));
                item.setTimeStamp(cursor.getString(5));
                item.setSmallIcon(cursor.getString(6));
                item.setSeenStatus(cursor.getString(7));
            } while (cursor.moveToNext());

        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        return item;
    }

    public void clearByKey(String clearKey, boolean deleteFavourites) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        switch (clearKey) {
            case "clear_ussd_messages":
                // Removes only the rows stored under the USSD pseudo-package, favourites included.
                db.delete("notificationHistory",
                        "notificationPackageName = ?",
                        new String[]{"com.ixdevex.nhl.ussd.messages"});
                break;

            case "clear_advance_history_notifications":
                // Clears everything except the USSD rows, keeping favourites unless
                // deleteFavourites is true.
                if (deleteFavourites) {
                    db.delete("notificationHistory",
                            "notificationPackageName != ?",
                            new String[]{"com.ixdevex.nhl.ussd.messages"});
                } else {
                    db.delete("notificationHistory",
                            "notificationPackageName != ? AND notificationSeenStatus !=? ",
                            new String[]{"com.ixdevex.nhl.ussd.messages", "notification_favourite"});
                }
                break;

            default:
                // also used for "clear_ussd_notifications_messages"
                db.delete("notificationHistory", null, null);
                break;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Restores notifications from an encoded backup inside one transaction. It returns true once
     * the batch is committed, and returns false after logging the first exception, in which case
     * nothing is kept.
     */
    public boolean importNotifications(String tag, String notifications, BackupManager manager) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try {
            // The payload is first decoded by BackupManager and must then parse as a JSON object
            // with a "notifications" array.
            JSONObject jsonObject = new JSONObject(manager.decode(notifications));
            JSONArray jsonArray = jsonObject.getJSONArray("notifications");
            JSONObject object;
            int length = jsonArray.length();
            // One ContentValues object is reused. All seven keys are overwritten on every
            // iteration, so no value carries over from the previous row, and id is left for SQLite
            // to assign.
            for (int position = 0; position < length; position++) {
                object = jsonArray.getJSONObject(position);
                values.put("notificationPackageName", object.getString("notification_package_name"));
                values.put("notificationTitle", object.getString("notification_title"));
                values.put("notificationDescription", object.getString("notification_description"));
                values.put("notificationId", object.getString("notification_id"));
                values.put("notificationTimeStamp", object.getString("notification_time_stamp"));
                values.put("notificationSmallIcon", object.getString("notification_small_icon"));
                values.put("notificationSeenStatus", object.getString("notification_seen_status"));
                // SQLiteDatabase.insert returns -1 instead of throwing when a row fails, so a
                // single bad insert does not abort the import. A missing JSON key does throw, and
                // that cancels the whole batch.
                db.insert("notificationHistory", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CommonUtils.logEvent(tag, "Error", e.getMessage());
            return false;
        } finally {
            // Without setTransactionSuccessful, ending the transaction rolls back every insert
            // from this call.
            db.endTransaction();
        }
        return true;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS notificationHistory");
        db.execSQL("DROP TABLE IF EXISTS applicationCriticalInfo");
        onCreate(db);
    }

    @Override
    public synchronized void close() {
    }

    /**
     * Each notify helper runs from a main-looper post and skips a null callback, so callers may
     * pass null.
     */
    private static void notifyIntError(IntCallback callback, Exception error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    private static void notifyIntResult(IntCallback callback, int result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private static void notifyLongError(ValueCallback<Long> callback, Exception error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    private static void notifyLongResult(ValueCallback<Long> callback, long result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }


    /**
     * Replaces the whole table with one row, id 1, holding the given blacklist, the current
     * premium flag and the non-launchable package list. It returns the new row id, or -1 if the
     * insert fails.
     */
    private long insertCriticalInfo(SQLiteDatabase db, String blacklistedApps, PackageManager packageManager) {
        db.delete("applicationCriticalInfo", null, null);
        AppCriticalInfo info = new AppCriticalInfo(
                1,
                blacklistedApps,
                PremiumUtils.isPremium(),
                NonLaunchableApps.listNonLaunchablePackages(packageManager)
        );
        ContentValues values = new ContentValues();
        values.put("id", info.getId());
        values.put("blacklistedApps", info.getBlacklistedApps());
        values.put("isProVersion", info.isProVersion());
        values.put("systemApps", info.getSystemApps());
        return db.insert("applicationCriticalInfo", null, values);
    }

    /**
     * Runs on the worker thread started by insertNotification. It copies the item's fields into a
     * row and reports the result on the main thread.
     */
    private void insertNotificationInternal(NotificationItem notification, ValueCallback<Long> callback) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            db.beginTransaction();
            values.put("notificationPackageName", notification.getPackageName());
            values.put("notificationTitle", notification.getTitle());
            values.put("notificationDescription", notification.getDescription());
            values.put("notificationId", notification.getNotificationId());
            values.put("notificationTimeStamp", notification.getTimeStamp());
            values.put("notificationSmallIcon", notification.getSmallIcon());
            values.put("notificationSeenStatus", notification.getSeenStatus());
            db.setTransactionSuccessful();
            db.endTransaction();
            // The row id, or -1 when the insert fails without throwing, goes to onResult. Only a
            // thrown exception reaches onError.
            long rowId = db.insert("notificationHistory", null, values);
            // A new Handler on the main looper makes the callback run on the UI thread, not on
            // this worker.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> notifyLongResult(callback, rowId));
        } catch (Exception e) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> notifyLongError(callback, e));
        }
    }

    /**
     * Sets the blacklist on row 1, or rebuilds the row if that update does not hit exactly one
     * row. The cache is then refreshed and the outcome is reported on the main thread.
     */
    private void updateBlacklist(String blacklistedApps, PackageManager packageManager,
                                 IntCallback callback) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("blacklistedApps", blacklistedApps);
            int affectedRows = db.update(
                    "applicationCriticalInfo",
                    values,
                    "id = ?",
                    new String[]{String.valueOf(1)}
            );
            // For example, on an empty table the update returns 0. insertCriticalInfo then writes
            // row 1, and the callback receives that row id (1) in place of an affected-row count,
            // or -1 if the insert failed.
            if (affectedRows != 1) {
                affectedRows = (int) insertCriticalInfo(db, blacklistedApps, packageManager);
            }
            // The row is read back on the same connection inside the open transaction, so the
            // cache gets the row just written, including a freshly rebuilt one.
            List<AppCriticalInfo> critical = queryCriticalInfo(1, db);
            AppController.setCriticalInfoCache(critical);
            db.setTransactionSuccessful();
            int finalAffectedRows = affectedRows;
            Handler mainHandler = new Handler(
                    Looper.getMainLooper()
            );
            mainHandler.post(
                    () -> notifyIntResult(callback,
                            finalAffectedRows)
            );
        } catch (Exception exception) {
            Handler mainHandler = new Handler(
                    Looper.getMainLooper()
            );
            mainHandler.post(
                    () -> notifyIntError(callback,
                            exception)
            );
        } finally {
            // The transaction is ended in finally on both paths. After an exception it rolls back,
            // because setTransactionSuccessful was never reached.
            db.endTransaction();
        }
    }

    /**
     * Receives the result of updateBlacklistAsync on the main thread: a row count, or a row id
     * after a rebuild, or the exception that was thrown.
     */
    public interface IntCallback {
        void onResult(int value);

        void onError(Throwable t);
    }

    public void updateBlacklistAsync(String blacklistedApps,
                                     PackageManager packageManager,
                                     IntCallback callback) {
        // Each call runs on its own new thread, so overlapping blacklist updates are not ordered
        // with respect to each other.
        new Thread(() -> updateBlacklist(blacklistedApps, packageManager, callback)).start();
    }
}
