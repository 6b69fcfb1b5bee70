/*
 * Shows stored notifications for one app, for all apps, for favourites or for a single messaging
 * conversation, with the scope taken from intent extras in onCreate. A plain load runs in
 * LoadNotificationsTask, which queries NotificationDbHelper with the current FilterSettings and
 * builds display rows off the main thread. Its onPostExecute adds those rows to the shared
 * notifications list, and refreshContent sorts them and chooses between the list and the empty
 * view. Search text is debounced, and FilterSearchTask filters a copy of the loaded rows into
 * filteredNotifications; ExportTask reloads the rows and writes an Excel or text file. onResume
 * starts each plain load, filterSettings must be set before that load, and each kind of task is
 * cancelled before a new one of its kind starts and again in onDestroy.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.materialsearchview.MaterialSearchView;
import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.gallery.GalleryUI;
import com.ixdevex.notificationhistorylog.widgets.CollectionAppWidgetProvider;

import app.history.adapter.NotificationHistoryAdapter;
import app.base.LocalizedActivity;
import notification.database.NotificationDbHelper;
import notification.database.ValueCallback;
import dialog.DialogBuilder;
import host.HostCallback;
import app.message.DeletedMessageCheck;
import app.message.FiltersDialog;
import app.message.SwipeCallback;
import listeners.ActionListener;
import models.AppCriticalInfo;
import models.FilterSettings;
import model.FooterState;
import model.NotificationItem;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import permissions.PermissionManager;
import r3.PremiumUtils;
import r3.StorageAccessHelper;
import timber.log.Timber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity passes itself to the adapter and to SwipeCallback. Row deletes, swipes and an
 * emptied list therefore come back here through onDeleteRequested, onItemSwiped and onListEmpty.
 */
public class AdvancedHistoryActivity extends LocalizedActivity implements SwipeCallback.SwipeListener, NotificationHistoryAdapter.EmptyListener, ActionListener {
    /**
     * Decides whether a later grant of storage permission and storage access should open the
     * gallery. The gallery dialog and request code 137 set it to true, code 138 sets it to false,
     * and onPermissionResult and the storage-tree result read it.
     */
    boolean openGalleryAfterPermission = false;
    private String tag = getClass().getSimpleName();

    private Context context;
    private Activity activity;
    private ConstraintLayout rootLayout;
    private Toolbar toolbar;
    private MaterialSearchView searchView;
    private Resources resources;
    private FiltersDialog filtersDialog;
    /**
     * One slot per task kind. Each start method cancels whatever the slot holds before storing the
     * new task, and onDestroy cancels all three.
     */
    private LoadNotificationsTask loadTask;
    private FilterSearchTask filterTask;
    private ExportTask exportTask;
    private ShimmerFrameLayout shimmerLayout;
    private NotificationDbHelper database;
    public PermissionManager permissionManager;
    /**
     * Hidden package names, each followed by '#', tested with contains() in every load, search and
     * export path. initViews fills it from the first cached AppCriticalInfo.
     */
    private String blacklistedApps = "";

    /**
     * packageName comes from the intent and equals incoming_package_name_all when every app is
     * shown. incomingSource starts empty, but onCreate replaces it with the intent extra, which
     * selects favourites, widget, notification or plain history behaviour.
     */
    private String packageName, incomingSource = "";
    private String searchQuery;
    /**
     * Typing waits this many milliseconds before a search runs. The runnable below uses the same
     * figure in its elapsed-time check.
     */
    private long debounceDelay = 600;
    /**
     * Set on every non-empty text change and read only by typingRunnable.
     */
    private long lastTypingTime = 0;
    /**
     * Created while the activity object is built, so it posts to the main thread's looper, and
     * typingRunnable may touch views and start tasks.
     */
    private Handler handler = new Handler();
    /**
     * A single shared instance, so removeCallbacks in the query listener can drop a pending search
     * before posting a new one. Only the post from the last keystroke survives.
     */
    private final Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            // Ensure enough time has passed since the last typing
            if (System.currentTimeMillis() > (lastTypingTime + debounceDelay - 500)) {
                // loadNotifications trims this text and, because it is non-empty, sends it to the
                // in-memory filter rather than to the database.
                loadNotifications(true, searchQuery.toLowerCase());
                CommonUtils.logEvent("Advanced History Activity", "Search", "Typing Ended");
            }
        }
    };

    private RecyclerView recyclerView;
    public NotificationHistoryAdapter adapter;

    /**
     * notifications is the single list object given to the adapter and refilled by loads and
     * exports. filteredNotifications collects search matches and is swapped into the adapter while
     * a search is shown.
     */
    private List<NotificationItem> notifications, filteredNotifications;
    private GridLayoutManager layoutManager;
    /**
     * onCreate sets appLabel only for single-app views. It stays empty for all apps and for a
     * conversation opened outside favourites, which labels its subtitle directly instead.
     */
    private String appLabel = "";

    private RelativeLayout emptyLayout, autoStartLayout;
    private AppCompatImageView emptyIcon;
    private TextView messageText, actionText;

    /**
     * Set by showEmptyState when a favourites view comes up empty. onCreateOptionsMenu then hides
     * the search, clear-favourites and filter items.
     */
    private boolean favouritesEmpty = false;

    /**
     * Handed to the adapter in initViews and disposed in onDestroy.
     */
    private HostCallback disposable;

    private boolean isMessagingApp = false;
    /**
     * Stays "NHL" unless the activity was opened for a messaging app. Code compares it with the
     * messages and contacts layout keys to choose queries, grouping, titles and dialog texts.
     */
    private String layoutType = "NHL";
    /**
     * Read from the intent only for the messages layout. It names the conversation in queries,
     * titles, toasts and dialogs.
     */
    private String senderName = "";

    /**
     * The count returned as the second element of a plain (non-search) database load. It is shown
     * in the subtitle and in the footer, where it is narrowed to int.
     */
    private long totalCount;
    /**
     * Rebuilt by each plain load and handed to the adapter after loads, searches and exports.
     * Searches set its hidden flag, and clearing the search or finishing an export restores the
     * flag from filterSettings.
     */
    private FooterState footerState = new FooterState();
    /**
     * Assigned only through applyFilterSettings. Loads, exports and refreshContent call its
     * methods, so it must be set before onResume starts the first load.
     */
    private FilterSettings filterSettings;


    /**
     * Must run after onCreate has set context, disposable, incomingSource, isMessagingApp and
     * layoutType, because all of them are passed to the adapter constructor here.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recyclerViewNotification);
        emptyLayout = findViewById(R.id.layoutEmptyView);
        autoStartLayout = findViewById(R.id.layout_auto_start);
        rootLayout = findViewById(R.id.advanced_history_activity_root_layout);

        // Loads, searches and exports work on these two list objects for the activity's whole
        // life. They are cleared and refilled, never replaced.
        notifications = new ArrayList<>();
        filteredNotifications = new ArrayList<>();

        // Only the first cached entry's blacklist is used. An empty cache logs an error and leaves
        // nothing hidden.
        List<AppCriticalInfo> criticalInfoList = AppController.getCriticalInfoCache();

        if (criticalInfoList.isEmpty()) {
            Timber.e("Application Critical Info is not available");
            CommonUtils.logEvent("Advanced History Activity", "Error", "Application Critical Info is missing");
        }

        // blacklistedApps is forced to a non-null value, so every later contains() check is safe to
        // run. An empty string hides nothing.
        blacklistedApps = criticalInfoList.isEmpty() ? null : criticalInfoList.get(0).getBlacklistedApps();
        if (blacklistedApps == null) {
            blacklistedApps = "";
        }

        adapter = new NotificationHistoryAdapter(
                AdvancedHistoryActivity.this,
                context,
                notifications,
                blacklistedApps,
                incomingSource,
                isMessagingApp,
                layoutType,
                this,
                disposable
        );

        // A span count of 1 makes the grid a single column.
        layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Set up swipe functionality
        if (PremiumUtils.isPremium() && CommonUtils.isPrivacyModeEnabled(context) && !isMessagingApp) {
            SwipeCallback swipeCallback = new SwipeCallback(0, ItemTouchHelper.LEFT, AdvancedHistoryActivity.this);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }


    /**
     * Each cancel helper stops a task only while it is pending or running and leaves a finished
     * task alone. cancel(true) may also interrupt a doInBackground that is in progress.
     */
    private void cancelLoadTask() {
        if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.PENDING || loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }
    }

    private void cancelFilterSearchTask() {
        if (filterTask != null && (filterTask.getStatus() == AsyncTask.Status.PENDING || filterTask.getStatus() == AsyncTask.Status.RUNNING)) {
            filterTask.cancel(true);
        }
    }

    private void cancelExportTask() {
        if (exportTask != null && (exportTask.getStatus() == AsyncTask.Status.PENDING || exportTask.getStatus() == AsyncTask.Status.RUNNING)) {
            exportTask.cancel(true);
        }
    }

    /**
     * A non-empty query filters the rows already loaded; otherwise the list is emptied and
     * reloaded from the database. Clearing the search calls this with isSearch true and "". That
     * call reloads every row but keeps the search flag, so totalCount and the footer are not
     * rebuilt, and an empty result shows the plain no-results text.
     */
    private void loadNotifications(boolean isSearch, String query) {
        if (isSearch && query != null && !query.equals("")) {
            loadFilteredNotifications(query.trim());
        } else {
            if (!notifications.isEmpty()) {
                notifications.clear();
            }
            // The adapter is given the emptied list before the task starts, so old rows disappear
            // while the shimmer runs.
            adapter.setItems(notifications);

            // Any earlier load is cancelled before the new task is stored, so only the newest load
            // stays active.
            cancelLoadTask();
            loadTask = new LoadNotificationsTask(this, context, isSearch, query);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    private void loadFilteredNotifications(String query) {

        // Old matches are dropped before a new filter task starts, and any older filter run is
        // cancelled.
        if (!filteredNotifications.isEmpty()) {
            filteredNotifications.clear();
        }

        cancelFilterSearchTask();

        filterTask = new FilterSearchTask(this, context, query);
        filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Hides both the list and the empty view. hideShimmer brings neither back; refreshContent,
     * updateSearchResults or ExportTask.onPostExecute does that.
     */
    private void showShimmer() {
        shimmerLayout.startShimmer();
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    private void hideShimmer() {
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
    }


    /**
     * In search mode this shows a no-results message and appends the query in bold HTML when one
     * was given; query abc appends for '<strong>abc</strong>'. Outside a search, favourites get a
     * message for their scope and set favouritesEmpty, other views get a no-active-notifications
     * message, and both may add the auto-start hint.
     */
    public void showEmptyState(boolean search, String query) {
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        if (search) {
            emptyIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_icons8_search));
            if (query != null && query.equals("")) {
                messageText.setText(CommonUtils.fromHtmlText(resources.getString(R.string.no_results_found)));
            } else {
                messageText.setText(CommonUtils.fromHtmlText(resources.getString(R.string.no_results_found) + " for '<strong>" + query + "</strong>'"));
            }
        } else {
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, so it reads the
            // favouritesEmpty flag just set and hides items that have nothing to act on.
            if (incomingSource.equalsIgnoreCase("incoming_source_favorites")) {
                emptyIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_favorite));
                // The message names either all apps, the sender with its app label in the messages
                // layout, or the app label alone.
                if (packageName.equals("incoming_package_name_all")) {
                    messageText.setText(getResources().getString(R.string.no_favourites_all_apps));
                } else {
                    if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
                        messageText.setText(getResources().getString(R.string.no_favourites_app, senderName + " (" + appLabel + ")"));
                    } else {
                        messageText.setText(getResources().getString(R.string.no_favourites_app, appLabel));
                    }
                }
                favouritesEmpty = true;
                invalidateOptionsMenu();
                CommonUtils.logEvent("Advanced History Activity", "Favourites", "Empty");
            } else {
                emptyIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_icons8_pin_a));
                messageText.setText(getResources().getString(R.string.no_active_notifications));
            }

            /*SHOW AUTO START LAYOUT*/
            try {
                // The auto-start hint appears only for the four manufacturers tested below,
                // compared without regard to case. A click passes the same manufacturer string to
                // openAutoStartSettings.
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer.equalsIgnoreCase("xiaomi")
                        || manufacturer.equalsIgnoreCase("oppo")
                        || manufacturer.equalsIgnoreCase("vivo")
                        || manufacturer.equalsIgnoreCase("oneplus")) {
                    autoStartLayout.setVisibility(View.VISIBLE);
                    actionText.setText(CommonUtils.fromHtmlText(resources.getString(R.string.exception_xiaomi)));
                    CommonUtils.logEvent("Advanced History Activity", manufacturer, "Showed");

                    autoStartLayout.setOnClickListener(v -> openAutoStartSettings(manufacturer, v));
                } else {
                    autoStartLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any exception while showing the hint is logged with the manufacturer, and the
                // empty state itself stays in place.
                CommonUtils.logEvent("Advanced History Activity", Build.MANUFACTURER, e.getMessage());
            }
        }
    }


    /**
     * A non-static inner class, so it reads and writes the activity's fields directly. The weak
     * references wrap only the constructor arguments: the context for queries and the search flag
     * and query for onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadNotificationsTask extends AsyncTask<Void, NotificationItem, List<NotificationItem>> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<AdvancedHistoryActivity> activityRef;
        private final WeakReference<Boolean> searchRef;
        private final WeakReference<String> queryRef;

        /**
         * Starts empty, so the loop below runs zero times if a caught error stops the query before
         * assignment.
         */
        List<NotificationItem> results = new ArrayList<>();

        LoadNotificationsTask(AdvancedHistoryActivity activity, Context context, boolean isSearch, String query) {
            this.activityRef = new WeakReference<>(activity);
            this.contextRef = new WeakReference<>(context);
            this.searchRef = new WeakReference<>(isSearch);
            this.queryRef = new WeakReference<>(query);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, hiding both the list and the empty
            // view behind the shimmer.
            showShimmer();
        }

        @Override
        protected List<NotificationItem> doInBackground(Void... params) {
            try {

                // The helper receives the current filter settings before any query, so every
                // branch below queries with the same settings.
                database.setSettings(filterSettings);

                // Four sources: favourites (filtered by sender in the messages layout),
                // per-contact summaries in the contacts layout, one conversation in the messages
                // layout, or the advanced history for packageName. The final boolean is true only
                // on plain loads, and only then is the second element read as the total count.
                if (incomingSource.equalsIgnoreCase("incoming_source_favorites")) {
                    if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
                        results = (List<NotificationItem>) database.getNotificationsFiltered(contextRef.get(), "incoming_source_favorites", packageName, senderName, false).get(0);
                    } else {
                        results = (List<NotificationItem>) database.getFilteredNotifications(contextRef.get(), "incoming_source_favorites", packageName, false).get(0);
                    }
                } else if (isMessagingApp) {
                    if (layoutType.equals("messaging_app_layout_type_contacts")) {
                        // Contact summaries come back as a list directly, with no count, so
                        // totalCount and the footer keep their previous values.
                        results = database.getTitleSummaries(packageName, contextRef.get());
                    } else {
                        boolean isSearch = searchRef.get();
                        List<Object> objects = database.getNotificationsForTitle(contextRef.get(), senderName, packageName, !isSearch);
                        results = (List<NotificationItem>) objects.get(0);
                        if (!isSearch) {
                            // The footer is built with kind Contact and the sender name, and the
                            // app branch below uses kind App and the app label.
                            totalCount = (Long) objects.get(1);
                            footerState = new FooterState(PremiumUtils.isPremium(), "Contact", "", (int) totalCount, senderName, filterSettings.isChanged());
                        }
                    }
                } else {
                    boolean isSearch = searchRef.get();
                    List<Object> objects = database.getFilteredNotifications(contextRef.get(), "incoming_source_advanced_history", packageName, !isSearch);
                    results = (List<NotificationItem>) objects.get(0);
                    if (!searchRef.get()) {
                        totalCount = (Long) objects.get(1);
                        footerState = new FooterState(PremiumUtils.isPremium(), "App", "", (int) totalCount, appLabel, filterSettings.isChanged());
                    }
                }
            } catch (OutOfMemoryError | SecurityException ignored) {

            }

            // Grouping state carried from row to row. lastAddedDate starts a day header when the
            // day changes. lastCheckedDateTime hides a row's header when the row shares the
            // previous kept row's minute. lastGroupTitle adds the sender to that test for group
            // rows.
            String lastAddedDate = "";
            String lastCheckedDateTime = "";
            String lastGroupTitle = "";
            int deletedCount = 0;
            // The rows are gathered here and onPostExecute puts them into the shared list on the
            // main thread, so a cancelled load never touches that list.
            List<NotificationItem> loaded = new ArrayList<>();

            // Only the messages layout gets day headers, group parsing and header hiding. Every
            // other layout copies each row with a formatted time.
            for (NotificationItem item : results) {
                if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {

                    // Deleted-message rows are counted rather than shown, and the count goes to
                    // the adapter as a footer offset.
                    if (!DeletedMessageCheck.isDeletedMessage(item.getDescription())) {
                        // A package counts as hidden when its name followed by '#' occurs in
                        // blacklistedApps. Items whose package name is null are never added.
                        if (blacklistedApps != null && item.getPackageName() != null && !blacklistedApps.contains(item.getPackageName() + "#")) {
                            // Two labels from the same stored milliseconds: the day decides header
                            // items, and the day plus hour and minute decides whether a row
                            // repeats its header.
                            String dateLabel = CommonUtils.formatDate(Long.parseLong(item.getTimeStamp()), "MMMM dd, yyyy");
                            String dateTimeLabel = CommonUtils.formatDate(Long.parseLong(item.getTimeStamp()), "MMMM dd, yyyy HH:mm");
                            if (!dateLabel.equals(lastAddedDate)) {
                                // A day header is an extra item whose title and description carry
                                // the marker string and whose timestamp slot carries the day
                                // label. Its id of 0 matches no database row.
                                loaded.add(new NotificationItem(0, "", "", "NHL_MESSAGING_APP_DATE_HEADER_$#@$#%_IGNORE", "NHL_MESSAGING_APP_DATE_HEADER_$#@$#%_IGNORE", dateLabel, "", ""));
                            }

                            String group_title = item.getTitle();
                            String group_message = item.getDescription();

                            NotificationItem notificationItem = new NotificationItem();
                            // smallIcon doubles as a type tag. Group messages store their
                            // description as <strong>sender</strong>:<br>text, so
                            // <strong>Ann</strong>:<br>Hi is shown with title Ann and text Hi.
                            // When no bold sender is found, the stored title and the full text are
                            // kept.
                            if (item.getSmallIcon().equals("notification_group_message")) {
                                group_title = substringBetween(item.getDescription(), "<strong>", "</strong>");
                                if (group_title != null) {
                                    group_message = substringAfter(item.getDescription(), "</strong>:<br>");

                                    // A group row hides its header only when its sender equals the
                                    // last parsed group sender and its minute equals the previous
                                    // kept row's minute. A new sender within the same minute shows
                                    // its header again.
                                    if (group_title.equals(lastGroupTitle) && dateTimeLabel.equals(lastCheckedDateTime)) {
                                        notificationItem.setShowHeader(false);
                                    } else {
                                        notificationItem.setShowHeader(true);
                                    }
                                    // Updated only by group rows whose sender was parsed, so plain
                                    // rows in between do not reset it.
                                    lastGroupTitle = group_title;
                                } else {
                                    group_title = item.getTitle();
                                    if (dateTimeLabel.equals(lastCheckedDateTime)) {
                                        notificationItem.setShowHeader(false);
                                    } else {
                                        notificationItem.setShowHeader(true);
                                    }
                                }
                            } else {
                                // A plain row hides its header only when it falls in the same
                                // minute as the previous kept row.
                                if (dateTimeLabel.equals(lastCheckedDateTime)) {
                                    notificationItem.setShowHeader(false);
                                } else {
                                    notificationItem.setShowHeader(true);
                                }
                            }

                            notificationItem.setId(item.getId());
                            notificationItem.setPackageName(item.getPackageName());
                            notificationItem.setSmallIcon(item.getSmallIcon());
                            notificationItem.setTitle(group_title);
                            notificationItem.setDescription(group_message);
                            // From here on the timestamp holds relative-time text rather than a
                            // number, so these rows do not parse in compareByTime.
                            notificationItem.setTimeStamp(CommonUtils.formatRelativeTime(Long.parseLong(item.getTimeStamp()), context));
                            notificationItem.setNotificationId(item.getNotificationId());
                            notificationItem.setSeenStatus(item.getSeenStatus());
                            loaded.add(notificationItem);

                            // Non-premium users get an ad entry whenever the built list's size
                            // reaches a multiple of 5. Headers and earlier ads count toward that
                            // size.
                            if (!PremiumUtils.isPremium() && loaded.size() % 5 == 0) {
                                loaded.add(createNativeAdItem());
                            }

                            // Only rows that were kept advance the grouping state, so a hidden
                            // package does not break a run of rows in the same minute.
                            lastCheckedDateTime = dateTimeLabel;
                            lastAddedDate = dateLabel;
                        }
                    } else {
                        deletedCount++;
                    }
                    // Called after every messages-layout row, so the last call carries the final
                    // deleted count.
                    adapter.setFooterOffset(deletedCount);
                } else {
                    // Outside the messages layout the timestamp is formatted as day, month, year
                    // and the user's time pattern. Messaging apps are the exception and keep the
                    // stored value unchanged.
                    NotificationItem notificationItem = new NotificationItem(
                            item.getId(),
                            item.getPackageName(),
                            item.getSmallIcon(),
                            item.getTitle(),
                            item.getDescription(),
                            isMessagingApp ? item.getTimeStamp() : CommonUtils.formatDate(Long.parseLong(item.getTimeStamp()), "dd MMM yyyy " + CommonUtils.getTimePattern(context)),
                            item.getNotificationId(),
                            item.getSeenStatus()
                    );
                    // Rows whose package is null or hidden are built but not kept.
                    if (blacklistedApps != null && item.getPackageName() != null && !blacklistedApps.contains(item.getPackageName() + "#")) {
                        loaded.add(notificationItem);
                    }

                    // With every row kept, ads land at indices 5, 10 and 15: five rows first, then
                    // four rows between ads, because each ad counts toward the size.
                    if (!PremiumUtils.isPremium() && loaded.size() % 5 == 0) {
                        loaded.add(createNativeAdItem());
                    }
                }
            }
            // The finished list reaches onPostExecute only if the task was not cancelled.
            return loaded;
        }

        @Override
        protected void onPostExecute(List<NotificationItem> loaded) {
            super.onPostExecute(loaded);

            // Runs on the main thread. The gathered rows join the list the adapter shows, then
            // refreshContent sorts, notifies and chooses between the list and the empty view.
            notifications.addAll(loaded);
            adapter.setFooterState(footerState);

            // afterExport is false here, so the subtitle shows totalCount and the empty state can
            // be shown.
            refreshContent(searchRef.get(), queryRef.get(), false);
            // The shimmer is stopped after refreshContent has already set the visibility of the
            // list or the empty view.
            hideShimmer();
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class FilterSearchTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<AdvancedHistoryActivity> activityRef;
        /**
         * Holds the trimmed, lower-cased query as passed by loadFilteredNotifications.
         */
        private final String query;
        private final List<NotificationItem> loaded = new ArrayList<>(notifications);

        FilterSearchTask(AdvancedHistoryActivity activity, Context context, String query) {
            activityRef = new WeakReference<>(activity);
            contextRef = new WeakReference<>(context);
            this.query = query;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This reads a copy of the notifications list, taken on the main thread, so a reload
            // meanwhile can't change it. Each match goes into filteredNotifications, which
            // loadFilteredNotifications emptied before starting.
            for (NotificationItem notif : loaded) {
                // query holds the trimmed, lower-cased query. Package, title and text match on
                // a substring. The app label must equal the query exactly. Placeholder ad entries
                // are excluded by their title marker.
                if (query != null && notif.getPackageName() != null &&
                        notif.getTitle() != null && !notif.getTitle().equals("NHL_NATIVE_AD_HEADER") &&
                        notif.getDescription() != null &&
                        (notif.getPackageName().toLowerCase().contains(query) ||
                                notif.getTitle().toLowerCase().contains(query) ||
                                notif.getDescription().toLowerCase().contains(query) ||
                                CommonUtils.getAppLabel(notif.getPackageName(), context).toLowerCase().equals(query))) {
                    // Hidden packages are dropped even from matches. The package name was already
                    // checked for null in the test above.
                    if (blacklistedApps != null && !blacklistedApps.contains(notif.getPackageName() + "#")) {
                        filteredNotifications.add(notif);

                        // The same every-fifth-size rule as a plain load, counted in the results
                        // list, so non-premium users see ads among search matches too.
                        if (!PremiumUtils.isPremium() && filteredNotifications.size() % 5 == 0) {
                            filteredNotifications.add(createNativeAdItem());
                        }
                    }
                }
            }

            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shimmer hides the list and the empty view until updateSearchResults chooses
            // between them.
            showShimmer();
        }
        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            // The footer is hidden while search results are shown. Clearing the search
            // restores the setting from filterSettings.
            footerState.setHidden(true);
            adapter.setFooterState(footerState);
            updateSearchResults(query);

            hideShimmer();
        }
    }



    /*-----------------------EXPORT EXCEL---------------------------------*/

    public void exportExcel(String fileName) {
        // Android 11 and later write under Downloads/Notification History Log/Excel on external
        // storage, and older versions under Notification History Log/Excel at its root.
        // showExportDialog and openExportFolder rebuild the same paths.
        File exportDir;
        if (AppController.isAndroid11Plus) {
            exportDir = new File(Environment.getExternalStorageDirectory() +
                    File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "Notification History Log" + File.separator + "Excel");
        } else {
            exportDir = new File(Environment.getExternalStorageDirectory().getPath() +
                    File.separator + "Notification History Log" + File.separator + "Excel");
        }
        // A failed mkdirs is only logged, and writing goes ahead.
        if (!exportDir.exists()) {
            try {
                if (!exportDir.mkdirs()) {
                    CommonUtils.logEvent("Advanced History Activity", "Excel File", "Can not create file");
                }
            } catch (Exception e) {
                CommonUtils.logEvent("Advanced History Activity", "Excel File", e.getMessage());
            }
        }
        WritableWorkbook workbook = null;
        try {
            // The caller supplies the name without an extension, and .xls is added here.
            File file = new File(exportDir, fileName + ".xls");
            WorkbookSettings wbSettings = new WorkbookSettings();
            // The workbook settings use an English locale, whatever the device's locale is.
            wbSettings.setLocale(new Locale("en", "EN"));

            workbook = Workbook.createWorkbook(file, wbSettings);
            // On the first sheet, row 0 holds six column titles and notification i goes to row i +
            // 1.
            WritableSheet sheet = workbook.createSheet(resources.getString(R.string.notification_history_log), 0);
            sheet.addCell(new Label(0, 0, resources.getString(R.string.title)));
            sheet.addCell(new Label(1, 0, resources.getString(R.string.text)));
            sheet.addCell(new Label(2, 0, resources.getString(R.string.app_name)));
            sheet.addCell(new Label(3, 0, resources.getString(R.string.package_name)));
            sheet.addCell(new Label(4, 0, resources.getString(R.string.received_on)));
            sheet.addCell(new Label(5, 0, resources.getString(R.string.conversation_id)));

            // Reads the rows ExportTask has just loaded, because this runs inside that task's
            // doInBackground.
            for (int i = 0; i < notifications.size(); i++) {
                sheet.addCell(new Label(0, i + 1, notifications.get(i).getTitle()));
                // The description loses its <strong>, </strong> and <br> tags, so
                // <strong>Ann</strong>:<br>Hi is written as Ann:Hi.
                sheet.addCell(new Label(1, i + 1, notifications.get(i).getDescription().replace("<strong>", "").replace("</strong>", "").replace("<br>", "")));
                sheet.addCell(new Label(2, i + 1, CommonUtils.getAppLabel(notifications.get(i).getPackageName(), context)));
                sheet.addCell(new Label(3, i + 1, notifications.get(i).getPackageName()));
                sheet.addCell(new Label(4, i + 1, notifications.get(i).getTimeStamp()));
                sheet.addCell(new Label(5, i + 1, notifications.get(i).getNotificationId()));
            }

            //Second Sheet
            sheet = workbook.createSheet(resources.getString(R.string.summary), 1);
            // Summary sheet layout: export time in row 0, row count in row 1, a filters label in
            // row 3, sort order in row 4 and time range in row 5, followed by fixed contact and
            // rating text in rows 8 to 11 and row 14.
            sheet.addCell(new Label(0, 0, resources.getString(R.string.exported_on)));
            sheet.addCell(new Label(1, 0, CommonUtils.formatTimestamp(Calendar.getInstance().getTimeInMillis())));

            sheet.addCell(new Label(0, 1, resources.getString(R.string.total_notifications)));
            sheet.addCell(new Label(1, 1, String.valueOf(notifications.size())));

            sheet.addCell(new Label(0, 3, resources.getString(R.string.filters)));

            String sortOption = "";

            // An unknown sort key leaves the sort cell empty.
            switch (filterSettings.getSort()) {
                case "sort_new_first":
                    sortOption = resources.getString(R.string.new_first);
                    break;
                case "oldFirst":
                    sortOption = resources.getString(R.string.old_first);
                    break;
                case "sort_a_z":
                    sortOption = resources.getString(R.string.a_to_z);
                    break;
                case "sort_z_a":
                    sortOption = resources.getString(R.string.z_to_a);
                    break;
            }
            sheet.addCell(new Label(0, 4, resources.getString(R.string.sort_by_summary)));
            sheet.addCell(new Label(1, 4, sortOption));

            sheet.addCell(new Label(0, 5, resources.getString(R.string.time)));

            boolean is24h = CommonUtils.is24HourFormat(context);
            // The range is shown as whole days. The start date is paired with midnight, and the
            // date of endTime minus one second is paired with 23:59 or 11:59 PM. An end time
            // exactly at midnight therefore shows the day before.
            String startTimePattern = is24h ? "00:00" : "00:00 AM";
            String endTimePattern = is24h ? "23:59" : "11:59 PM";

            sheet.addCell(new Label(1, 5, CommonUtils.formatDate(filterSettings.getStartTime(), "dd MMM yyyy") + " " + startTimePattern + " TO " + CommonUtils.formatDate(filterSettings.getEndTime() - 1000, "dd MMM yyyy") + " " + endTimePattern));

            sheet.addCell(new Label(0, 8, "Developer"));
            sheet.addCell(new Label(1, 8, "Sample Studio"));
            sheet.addCell(new Label(0, 9, "Website"));
            sheet.addCell(new Label(1, 9, "https://sample-studio.example/"));
            sheet.addCell(new Label(0, 10, "Email"));
            sheet.addCell(new Label(1, 10, "support.nhl@sample-studio.example"));
            sheet.addCell(new Label(0, 11, "If you like our app, please rate 5 stars on play store:"));
            sheet.addCell(new Label(1, 11, "https://play.google.com/store/apps/details?id=com.ixdevex.notificationhistorylog"));
            sheet.addCell(new Label(1, 14, "THANKS A LOT FOR BUYING THE PRO VERSION AND SUPPORTING THE DEVELOPMENT <3"));

            // The cells exist only in memory until write() runs.
            workbook.write();
        } catch (Exception e) {
            CommonUtils.logEvent("Advanced History Activity", "Excel File", e.getMessage());
        } finally {
            // The workbook is closed on every path, so a failed export does not leave the file
            // open.
            try {
                if (workbook != null) {
                    workbook.close();
                }
            } catch (Exception e) {
                CommonUtils.logEvent("Advanced History Activity", "Excel File", e.getMessage());
            }
        }
    }


    /**
     * Appends the text and a newline to <name>.txt in the Text folder, opening the file on each
     * call. ExportTask calls it once for the header, once per notification and once for the
     * footer, all with the same name, so they build one file.
     */
    public void writeTextFile(String fileName, String saveDetails) {
        File exportDir;

        if (AppController.isAndroid11Plus) {
            exportDir = new File(Environment.getExternalStorageDirectory() +
                    File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "Notification History Log" + File.separator + "Text");
        } else {
            exportDir = new File(Environment.getExternalStorageDirectory().getPath() +
                    File.separator + "Notification History Log" + File.separator + "Text");
        }

        // As for Excel, a failed mkdirs is only logged, and the write below then reports its own
        // IOException.
        if (!exportDir.exists()) {
            try {
                if (!exportDir.mkdirs()) {
                    CommonUtils.logEvent("Advanced History Activity", "Text File", "Can not create file");
                }
            } catch (Exception e) {
                CommonUtils.logEvent("Advanced History Activity", "Text File", e.getMessage());
            }
        }

        FileWriter fstream1;  //true tells to append data.
        BufferedWriter out;
        try {
            fstream1 = new FileWriter(exportDir + File.separator + fileName + ".txt", true);
            out = new BufferedWriter(fstream1);

            out.append(saveDetails);
            out.newLine();
            out.close();
        } catch (IOException e) {
            CommonUtils.logEvent("Advanced History Activity", "Text File", e.getMessage());
        }
    }

    /*------------------------------------------------------------------------*/

    @SuppressLint("StaticFieldLeak")
    private class ExportTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<AdvancedHistoryActivity> activityRef;
        private final WeakReference<String> typeRef;
        private String exportName;
        List<NotificationItem> results;

        ExportTask(AdvancedHistoryActivity activity, Context context, String exportType) {
            activityRef = new WeakReference<>(activity);
            contextRef = new WeakReference<>(context);
            typeRef = new WeakReference<>(exportType);
        }

        /**
         * Clears the shown list first. doInBackground refills the same list with export rows, and
         * those rows stay on screen afterwards.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showShimmer();
            if (!notifications.isEmpty()) {
                notifications.clear();
                adapter.setItems(notifications);
            }
        }

        /**
         * Uses the same four sources as a load, but every query passes false, so no count is read,
         * and the rows get no day headers, group parsing or ads. Times are formatted with seconds,
         * except for messaging apps outside the messages layout, which use formatDateLabel.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {

                database.setSettings(filterSettings);

                if (incomingSource.equalsIgnoreCase("incoming_source_favorites")) {
                    if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
                        results = (List<NotificationItem>) database.getNotificationsFiltered(contextRef.get(), "incoming_source_favorites", packageName, senderName, false).get(0);
                    } else {
                        results = (List<NotificationItem>) database.getFilteredNotifications(contextRef.get(), "incoming_source_favorites", packageName, false).get(0);
                    }
                } else if (isMessagingApp) {
                    if (layoutType.equals("messaging_app_layout_type_contacts")) {
                        results = database.getTitleSummaries(packageName, contextRef.get());
                    } else {
                        results = (List<NotificationItem>) database.getNotificationsForTitle(contextRef.get(), senderName, packageName, false).get(0);
                    }
                } else {
                    results = (List<NotificationItem>) database.getFilteredNotifications(contextRef.get(), "incoming_source_advanced_history", packageName, false).get(0);
                }

                for (NotificationItem item : results) {
                    if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
                        if (!DeletedMessageCheck.isDeletedMessage(item.getDescription())) {
                            NotificationItem notificationItem = new NotificationItem(
                                    item.getId(),
                                    item.getPackageName(),
                                    item.getSmallIcon(),
                                    item.getTitle(),
                                    item.getDescription(),
                                    CommonUtils.formatDate(Long.parseLong(item.getTimeStamp()), "dd MMM yyyy " + CommonUtils.getTimeWithSecondsPattern(context)),
                                    item.getNotificationId(),
                                    item.getSeenStatus()
                            );

                            // Hidden packages and rows without a package are left out of the
                            // export, as they are left out of the list.
                            if (blacklistedApps != null && item.getPackageName() != null && !blacklistedApps.contains(item.getPackageName() + "#")) {
                                notifications.add(notificationItem);
                            }
                        }
                    } else {
                        NotificationItem notificationItem = new NotificationItem(
                                item.getId(),
                                item.getPackageName(),
                                item.getSmallIcon(),
                                item.getTitle(),
                                item.getDescription(),
                                isMessagingApp ? CommonUtils.formatDateLabel(context, item.getTimeStamp()) : CommonUtils.formatDate(Long.parseLong(item.getTimeStamp()), "dd MMM yyyy " + CommonUtils.getTimeWithSecondsPattern(context)),
                                item.getNotificationId(),
                                item.getSeenStatus()
                        );
                        if (blacklistedApps != null && item.getPackageName() != null && !blacklistedApps.contains(item.getPackageName() + "#")) {
                            notifications.add(notificationItem);
                        }
                    }
                }
                // A file is written only when rows were kept. The export type comes from
                // filterSettings.getExport() through startExport, and any value other than
                // exportExcel or exportTextFile writes nothing. The file name is NHL- followed by
                // the formatted current time.
                if (!notifications.isEmpty()) {
                    if (typeRef.get().equals("exportExcel")) {
                        exportName = "NHL-" + CommonUtils.formatTimestamp(Calendar.getInstance().getTimeInMillis());
                        exportExcel(exportName);
                        CommonUtils.logEvent("Filters Helper", "Message", "Excel File Exported");
                    } else if (typeRef.get().equals("exportTextFile")) {
                        exportName = "NHL-" + CommonUtils.formatTimestamp(Calendar.getInstance().getTimeInMillis());
                        writeTextFile(exportName, buildExportHeader());

                        // Each entry is a separate append of a block of labelled fields that
                        // starts with blank lines, with tags stripped as on the Excel sheet.
                        for (int i = 0; i < notifications.size(); i++) {
                            String entryText = "\n\n" +
                                    resources.getString(R.string.notification_title) +
                                    "          : " + notifications.get(i).getTitle() + "\n" +
                                    resources.getString(R.string.message) +
                                    "          : " + notifications.get(i).getDescription().replace("<strong>", "").replace("</strong>", "").replace("<br>", "") + "\n" +
                                    resources.getString(R.string.app_name) +
                                    "          : " + CommonUtils.getAppLabel(notifications.get(i).getPackageName(), context) + "\n" +
                                    resources.getString(R.string.package_name) +
                                    "          : " + notifications.get(i).getPackageName() + "\n" +
                                    resources.getString(R.string.time) +
                                    "          : " + notifications.get(i).getTimeStamp() + "\n" +
                                    resources.getString(R.string.conversation_id) + ":  " + notifications.get(i).getNotificationId();
                            writeTextFile(exportName, entryText);
                        }
                        // The fixed closing block is the last append, after every entry.
                        writeTextFile(exportName, getDeveloperFooter());

                        CommonUtils.logEvent("Filters Helper", "Message", "Text File Exported");
                    }
                }
            } catch (OutOfMemoryError | SecurityException ignored) {
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);

            // The footer is hidden exactly when filterSettings reports a change.
            footerState.setHidden(filterSettings.isChanged());
            adapter.setFooterState(footerState);

            // afterExport is true only on this path. The subtitle then shows the size of the
            // exported list instead of totalCount, and the empty and visible states are set just
            // below.
            refreshContent(false, "", true);
            // No kept rows means no file was written, so the empty view says there is nothing to
            // export. Otherwise the dialog names the folder that matches the file type.
            if (notifications.isEmpty()) {
                emptyIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_icons8_search));
                messageText.setText(R.string.no_data_to_export);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                if (typeRef.get().equals("exportExcel")) {
                    showExportDialog(exportName, "Excel");
                } else if (typeRef.get().equals("exportTextFile")) {
                    showExportDialog(exportName, "Text");
                }
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
            hideShimmer();
        }
    }


    /**
     * fileType must be Excel or Text, the folder names the writers use. The path shown ends in the
     * bare file name, without .xls or .txt.
     */
    private void showExportDialog(String fileName, String fileType) {
        String message;
        String finalDirectory = "";

        if (AppController.isAndroid11Plus) {
            finalDirectory = Environment.getExternalStorageDirectory() + File.separator +
                    Environment.DIRECTORY_DOWNLOADS + File.separator + "Notification History Log" + File.separator + fileType + File.separator + fileName;
        } else {
            finalDirectory = Environment.getExternalStorageDirectory().getPath() +
                    File.separator + "Notification History Log" + File.separator + fileType + File.separator + fileName;
        }

        // The description, two <br> breaks, the path and then the thanks text make up the dialog
        // message.
        message = context.getResources().getString(R.string.export_path_description) + "<br><br>" + finalDirectory + context.getResources().getString(R.string.thanks_for_purchasing_pro);

        // The positive button opens the export folder, and the negative button goes through
        // openPlayStore.
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(AdvancedHistoryActivity.this)
                .setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_purchase_success))
                .setTitle(resources.getString(R.string.export_completed))
                .setTitleColor(R.color.almost_black)
                .setDescription(message)
                .setDescriptionColor(R.color.almost_black)
                .setPositiveText(resources.getString(R.string.open_folder))
                .setBackgroundColor(R.color.background)
                .setPositiveColor(R.color.colorPrimary)
                .setPositiveListener((view, dialog) -> openExportFolder(fileType, view, dialog))
                .setNegativeText(resources.getString(R.string.rate_now))
                .setNegativeColor(R.color.almost_black)
                .setNegativeListener((view, dialog) -> openPlayStore(view, dialog))
                .setGravity(DialogBuilder.DialogGravity.CENTER)
                .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                .setCancelable(true)
                .setPosition(DialogBuilder.DialogPosition.CENTER);

        dialogBuilder.show();
    }

    /**
     * Tries, in order, a viewer for the folder path with the resource/folder type, then on Android
     * 11 and later the system Downloads screen, and finally a toast. An exception at any step also
     * ends in the toast.
     */
    private void openExportFolder(String fileType, View view, Dialog dialog) {
        try {
            Uri myUri = null;
            PackageManager packageManager;
            if (AppController.isAndroid11Plus) {
                myUri = Uri.parse(Environment.getExternalStorageDirectory() + File.separator +
                        Environment.DIRECTORY_DOWNLOADS + File.separator + "Notification History Log" + File.separator + fileType + File.separator);

            } else {
                myUri = Uri.parse(Environment.getExternalStorageDirectory().getPath() +
                        File.separator + "Notification History Log" + File.separator + fileType + File.separator);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(myUri, "resource/folder");

            packageManager = getPackageManager();
            boolean success = false;
            // The viewer is started only when resolveActivityInfo finds an activity for the
            // intent.
            if (intent.resolveActivityInfo(packageManager, 0) != null) {
                startActivity(intent);
                success = true;
                CommonUtils.logEvent("Filters Helper", "Message", "Explorer Opened");
            }
            if (!success && AppController.isAndroid11Plus) {
                startActivity(new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS));
                success = true;
            }
            if (!success) {
                Toast.makeText(context, resources.getString(R.string.no_file_explorer_found), Toast.LENGTH_LONG).show();
                CommonUtils.logEvent("Filters Helper", "Message", "No Explorer Installed");
            }
        } catch (Exception e) {
            Toast.makeText(context, resources.getString(R.string.no_file_explorer_found), Toast.LENGTH_LONG).show();
            CommonUtils.logEvent("Filters Helper", "Error", "No Explorer Installed " + e.getMessage());
        }
    }

    /**
     * Passes the app's own package name to CommonUtils.shareAppLink.
     */
    private void openPlayStore(View view, Dialog dialog) {
        CommonUtils.shareAppLink(context, "com.ixdevex.notificationhistorylog", resources);
        CommonUtils.logEvent("Filters Helper", "Message", "Play store opened");
    }


    /**
     * The message names the scope: all favourites, the conversation with its app label, or just
     * the app label. Yes runs clearFavourites and cancel dismisses the dialog.
     */
    private void showClearFavouritesDialog() {
        new DialogBuilder.Builder(activity)
                .setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_favorite))
                .setBackgroundColor(R.color.background)
                .setTitle(context.getResources().getString(R.string.delete_all))
                .setTitleColor(R.color.almost_black)
                .setMessageColor(R.color.almost_black)
                .setDescription("")
                .setPositiveText(context.getResources().getString(R.string.yes_option))
                .setPositiveColor(R.color.colorPrimary)
                .setPositiveListener((dialogView, dialog) -> clearFavourites(dialogView, dialog))
                .setNegativeListener((dialogView, dialog) -> dismissDialog(dialogView, dialog))
                .setNegativeText(context.getResources().getString(R.string.cancel_option))
                .setNegativeColor(R.color.discard)
                .setGravity(DialogBuilder.DialogGravity.CENTER)
                .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
                .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                .setCancelable(true)
                .setPosition(DialogBuilder.DialogPosition.CENTER)
                .setMessage(
                        packageName.equals("incoming_package_name_all") ?
                                context.getResources().getString(R.string.delete_all_favourites_message) : (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages") ?
                                context.getResources().getString(R.string.delete_all_favourites_for_separate_app_message, senderName + " (" + appLabel + ")") :
                                context.getResources().getString(R.string.delete_all_favourites_for_separate_app_message, appLabel))
                )
                .show();

        CommonUtils.logEvent("Advanced History Activity", "Clicked", "Clear Favourites");
    }



    /**
     * The checkbox state is read from the builder when Delete is pressed and passed on to
     * clearHistory.
     */
    private void showClearChatDialog(String title) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(AdvancedHistoryActivity.this);
        builder.setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_delete_all_new))
                .setBackgroundColor(R.color.background)
                .setTitleColor(R.color.almost_black)
                .setMessageColor(R.color.almost_black)
                .setTitle(resources.getString(R.string.delete_all))
                .setMessage(resources.getString(R.string.delete_chat_message, title))
                .setDescription("")
                .setCheckboxText(resources.getString(R.string.delete_feeds_too))
                .setPositiveText(resources.getString(R.string.delete))
                .setPositiveColor(R.color.colorPrimary)
                .setPositiveListener((view, dialog) -> clearChat(builder, view, dialog))
                .setNegativeText(resources.getString(R.string.no))
                .setNegativeColor(R.color.discard)
                .setNegativeListener((view, dialog) -> cancelClearChat(view, dialog))
                .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
                .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                .setCancelText(AdvancedHistoryActivity.this.resources.getString(R.string.ok))
                .setShowCancel(false)
                .setCancelable(true)
                .setPosition(DialogBuilder.DialogPosition.CENTER);
        builder.show();
    }


    private static void dismissDialog(View dialogView, Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * Removes the favourite mark from each listed row by id, with one database call per row, so
     * three rows make three updateSeenStatus calls. The list then empties and the activity closes.
     */
    private void clearFavourites(View dialogView, Dialog dialog) {
        int itemCount = notifications.size();
        for (int i = 0; i < itemCount; i++) {
            database.updateSeenStatus("notification_not_favourite", notifications.get(i).getId());
        }
        notifications.clear();
        adapter.notifyDataSetChanged();
        Toast.makeText(activity, R.string.favourites_cleared, Toast.LENGTH_SHORT).show();

        PremiumUtils.showInterstitialAd2(AdvancedHistoryActivity.this);
        // The activity finishes right after the toast and the interstitial request, so this view
        // is not refreshed.
        finish();

        CommonUtils.logEvent("Advanced History Activity", "Message", "Favourites Cleared");
    }


    /**
     * clearHistory finishes the activity before the dialog is dismissed, and the widgets are then
     * told to update.
     */
    private void clearChat(DialogBuilder.Builder builder, View dialogView, Dialog dialog) {
        clearHistory(builder.isCheckboxChecked());
        dialog.dismiss();


        CollectionAppWidgetProvider.updateWidgets(context, true);

        CommonUtils.logEvent("Advanced History Activity", "Message", "Chat Cleared (Pro User)");

    }


    private static void cancelClearChat(View dialogView, Dialog dialog) {
        CommonUtils.logEvent("Advanced History Activity", "Message", "Clear Chat Cancelled");
        dialog.dismiss();
    }


    /**
     * When isDefaultPrefEnabled holds, only this package, or this package and sender in the
     * messages layout, is deleted. Otherwise everything is cleared with the advance-history key.
     * The checkbox flag is passed to every delete call.
     */
    private void clearHistory(boolean checkboxChecked) {
        NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
        if (CommonUtils.isDefaultPrefEnabled(context)) {
            if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
                dbHelper.deleteByPackageAndTitle(packageName, senderName, checkboxChecked);
                Toast.makeText(context, resources.getString(R.string.history_cleared_for, senderName), Toast.LENGTH_SHORT).show();
            } else {
                dbHelper.deleteByPackage(packageName, checkboxChecked);
                Toast.makeText(context, resources.getString(R.string.history_cleared_for, appLabel), Toast.LENGTH_SHORT).show();
                // Only the package-wide delete sets this static reload flag on the
                // merged-notifications screen.
                AdvancedHistoryMergedNotifications.needsReload = true;
            }
        } else {
            dbHelper.clearByKey("clear_advance_history_notifications", checkboxChecked);
            Toast.makeText(context, resources.getString(R.string.history_cleared), Toast.LENGTH_SHORT).show();
        }
        // The widgets are refreshed on every path before the activity closes.
        CollectionAppWidgetProvider.refreshWidgets(context);
        finish();
    }


    /**
     * Re-inserts the copy read before deletion, and an id of -1 from the insert reports failure.
     * The restored item takes the new row id, so a later delete finds it. Errors reaching onError
     * are ignored.
     */
    private void restoreNotification(final NotificationItem item, NotificationItem localNotification, final int position) {
        database.insertNotification(localNotification, new ValueCallback<Long>() {

            @Override
            public void onResult(Long id) {
                if (id == -1) {
                    Toast.makeText(AdvancedHistoryActivity.this, resources.getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    // The item returns, under its new row id, at the index it was swiped from,
                    // and the list scrolls to it.
                    item.setId(id.intValue());
                    adapter.insertItem(item, position);

                    // showing recently deleted message
                    recyclerView.smoothScrollToPosition(position);

                    CollectionAppWidgetProvider.refreshWidgets(context);
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }


    private void undoRemove(NotificationItem item, NotificationItem localNotification, int position, View view) {
        restoreNotification(item, localNotification, position);
    }


    /**
     * The row is read before it is deleted so that undo can re-insert every stored field. position
     * is the adapter index at the time of the swipe, and undo reuses it. A zero delete count shows
     * a failure snackbar with no undo action.
     */
    public void deleteNotification(NotificationItem item, int position) {
        NotificationItem localNotification = database.getNotificationById(item.getId());
        Snackbar snackbar;
        if (database.deleteNotification(item) != 0) {
            adapter.removeItem(position);
            CollectionAppWidgetProvider.refreshWidgets(context);
            snackbar = Snackbar.make(rootLayout, localNotification.getTitle() + " " + resources.getString(R.string.deleted), Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(resources.getColor(R.color.colorPrimary));
            snackbar.setAction(resources.getString(R.string.undo), view -> undoRemove(item, localNotification, position, view));
            CommonUtils.logEvent("Advanced History Activity", "Action", "OnSwiped");
        } else {
            snackbar = Snackbar.make(rootLayout, resources.getString(R.string.failed_to_delete), Snackbar.LENGTH_LONG);
            CommonUtils.logEvent("Advanced History Activity", "Error", "Something is not right. Failed to delete notification");
        }
        // setDuration(2500) replaces LENGTH_LONG with 2.5 seconds on both paths.
        snackbar.setDuration(2500);
        snackbar.show();
    }


    /**
     * The outcome arrives in onPermissionResult through the callback given to PermissionManager in
     * onCreate.
     */
    private void requestStoragePermission(View view, Dialog d) {
        permissionManager.requestPermissions();
    }


    private void openSettings(View v) {
        startActivity(new Intent(context, SettingsActivity.class));
    }


    /**
     * Builds an explicit intent for the given manufacturer's auto-start screen and starts it only
     * if queryIntentActivities finds a match. A missing screen is only logged, and a failed start
     * is caught and logged.
     */
    private void openAutoStartSettings(String manufacturer, View v) {
        Intent intent = new Intent();
        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        } else if ("oneplus".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct\u200c\u200bivity"));
        }

        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            try {
                startActivity(intent);
                CommonUtils.logEvent("Advanced History Activity", manufacturer, "Opened");
            } catch (Exception e) {
                CommonUtils.logEvent("Advanced History Activity", "Exception - startActivity", e.getMessage());
            }
        } else {
            CommonUtils.logEvent("Advanced History Activity", manufacturer, "Failed to open");
        }
    }


    /**
     * Opens the system list of notification listeners, with this app's listener component as both
     * an extra and a fragment argument. Request code 101 brings the result to onActivityResult.
     */
    private void openNotificationListenerSettings(View view, Dialog d) {
        try {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            // Hidden settings extras that highlight this app's listener entry
            Bundle showFragmentArgs = new Bundle();
            String componentName = getPackageName() + "/" + NotificationsListenerServicee.class.getName();
            showFragmentArgs.putString(":settings:fragment_args_key", componentName);
            intent.putExtra(":settings:fragment_args_key", componentName);
            intent.putExtra(":settings:show_fragment_args", showFragmentArgs);
            startActivityForResult(intent, 101);
        } catch (Exception e) {
            Toast.makeText(context, resources.getString(R.string.notfication_access_toggle_error), Toast.LENGTH_LONG).show();
        }
    }


    private void openMediaGallery() {
        startActivity(new Intent(activity, GalleryUI.class).putExtra("gallery_fragment_type", "gallery_fragment_type_images"));
        CommonUtils.logEvent("Advanced History Activity", "Clicked", "Media Gallery");
    }


    private void onNotificationAccessDenied() {
        showNotificationAccessDialog();
        Toast.makeText(context, resources.getString(R.string.notification_access_refused), Toast.LENGTH_SHORT).show();
    }

    private void showNotificationAccessDialog() {
        new DialogBuilder.Builder(AdvancedHistoryActivity.this)
                .setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_icons8_warn))
                .setMessage(resources.getString(R.string.required_permission_for_notification_service))
                .setDescription(resources.getString(R.string.grant_permission_text))
                .setPositiveText(resources.getString(R.string.go_permission))
                .setPositiveColor(R.color.how_to_steps_color)
                .setPositiveListener((view, dialog) -> AdvancedHistoryActivity.this.openNotificationListenerSettings(view, dialog))
                .setGravity(DialogBuilder.DialogGravity.CENTER)
                .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
                .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                .setCancelable(false)
                .setPosition(DialogBuilder.DialogPosition.CENTER)
                .show();
    }

    /**
     * Request codes: 101 after the notification-access settings; 11 and 12 for export storage
     * picks handed to the filters dialog; 137 and 138 to ask for storage permission again with or
     * without opening the gallery; and the tree-picker code for storage access.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With access the list reloads. Without it the dialog, which cannot be cancelled, comes
        // back, so the user returns to the settings screen until access is given.
        if (requestCode == 101) {
            if (CommonUtils.hasNotificationAccess(context)) {
                loadNotifications(false, "");
                Toast.makeText(context, resources.getString(R.string.listener_service_connected), Toast.LENGTH_SHORT).show();

                CommonUtils.logEvent("Advanced History Activity", "Permission", "Granted");
            } else {
                onNotificationAccessDenied();

                CommonUtils.logEvent("Advanced History Activity", "Permission", "Denied");
            }
        } else if (requestCode == 11 || requestCode == 12) {
            // On Android 11 and later, with the storage permissions granted and a Uri returned, the
            // Uri goes through takeUriPermission first. If that fails, the storage dialog is shown
            // again for the same code, and the filters dialog gets no result.
            if (AppController.isAndroid11Plus && permissionManager.hasPermissions()
                    && data != null && data.getData() != null) {
                if (!StorageAccessHelper.takeUriPermission(this, data.getData())) {
                    StorageAccessHelper.showStorageDialogForCode(this, requestCode, true);
                } else {
                    filtersDialog.requestExport(requestCode);
                }
            } else {
                filtersDialog.requestExport(requestCode);
            }
        } else if (requestCode == 137) {
            // 137 asks again with the gallery to open afterwards, and 138 asks again without it.
            openGalleryAfterPermission = true;
            permissionManager.requestPermissions();
        } else if (requestCode == 138) {
            openGalleryAfterPermission = false;
            permissionManager.requestPermissions();
        } else if (requestCode == StorageAccessHelper.OPEN_TREE_REQUEST_CODE && data != null && data.getData() != null) {
            // A tree Uri that cannot be persisted brings the storage dialog back, and otherwise
            // the gallery opens if it was wanted.
            if (!StorageAccessHelper.takeUriPermission(this, data.getData())) {
                StorageAccessHelper.showStorageDialog(this, false);
            } else {
                // The flag read here is the one set before onPermissionResult asked for storage
                // access.
                if (openGalleryAfterPermission) {
                    openMediaGallery();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is applied before super.onCreate, so the first inflation already uses it.
        CommonUtils.applyNightMode(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_history);


        PremiumUtils.showInterstitialAd2(this);

        activity = AdvancedHistoryActivity.this;
        // The application context is used for resources, the database and lookups, while activity
        // keeps this instance for dialogs and toasts that need it.
        context = getApplicationContext();
        disposable = new HostCallback();

        toolbar = findViewById(R.id.toolbar_advance_history);
        setSupportActionBar(toolbar);

        resources = getResources();

        emptyIcon = findViewById(R.id.imageViewEmpty);
        messageText = findViewById(R.id.text_empty);
        actionText = findViewById(R.id.action_text);

        shimmerLayout = findViewById(R.id.shimmerAdvancedHistory);

        // Storage permission results are delivered to onPermissionResult.
        permissionManager = new PermissionManager(this, CommonUtils.getRequiredStoragePermissions(), this::onPermissionResult);

        database = NotificationDbHelper.getInstance(context);

        // Intent extras fix the view: the package or the all-apps key, the source (favourites,
        // widget, notification or other), the messaging flag, the layout and the sender.
        packageName = getIntent().getStringExtra("incoming_package_name");
        incomingSource = getIntent().getStringExtra("incoming_source");

        isMessagingApp = getIntent().getBooleanExtra("is_messaging_app", false);
        if (isMessagingApp) {
            layoutType = getIntent().getStringExtra("messaging_app_layout_type");
            // senderName is read only for the messages layout and stays "" otherwise.
            if (layoutType.equals("messaging_app_layout_type_messages")) {
                senderName = getIntent().getStringExtra("messaging_app_sender_name");
            }
        }

        // Title and subtitle by case: a favourites title with an app or sender (app) subtitle; an
        // all-apps history title; a sender title with an app subtitle in the messages layout;
        // otherwise the app title. Exceptions, such as a missing action bar or extra, are logged
        // and setup continues.
        try {
            if (incomingSource.equalsIgnoreCase("incoming_source_favorites")) {
                getSupportActionBar().setTitle(R.string.favourites);
                if (packageName.equalsIgnoreCase("incoming_package_name_all")) {
                    try {
                        getSupportActionBar().setSubtitle(null);
                    } catch (Exception ignored) {
                    }
                    CommonUtils.logEvent("Advanced History Activity", "Message", "All Favourites Opened");
                } else {
                    appLabel = CommonUtils.getAppLabel(packageName, context);
                    if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
                        getSupportActionBar().setSubtitle(senderName + " (" + appLabel + ")");
                    } else {
                        getSupportActionBar().setSubtitle(appLabel);
                    }

                    CommonUtils.logEvent("Advanced History Activity", "Message", "App specific Favourites Opened");
                }
                CommonUtils.logEvent("Advanced History Activity", "Message", "Favourites Opened");
            } else {
                if (packageName.equals("incoming_package_name_all")) {
                    getSupportActionBar().setTitle(resources.getString(R.string.advance_history));
                } else {
                    if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
                        getSupportActionBar().setTitle(senderName);
                        getSupportActionBar().setSubtitle(CommonUtils.getAppLabel(packageName, context));
                    } else {
                        appLabel = CommonUtils.getAppLabel(packageName, context);
                        getSupportActionBar().setTitle(appLabel);
                    }
                }
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            Timber.e(e);
        }

        footerState = new FooterState(PremiumUtils.isPremium(), "", "", 0, "", true);
        filtersDialog = new FiltersDialog();
        filtersDialog.initialize(this, context, database.getOldestTimestamp(context));

        // initViews runs only after every field it passes to the adapter is set, and
        // readIncomingIntent runs after it because it uses the adapter and the list view. The
        // first load waits for onResume.
        initViews();

        searchView = findViewById(R.id.search_view_advanced_history);
        searchView.setHint(resources.getString(R.string.search_hint_advanced_history));

        setupSearchView();
        readIncomingIntent();

        CommonUtils.logEvent("Advanced History Activity", "Viewing", "Advanced History Activity");

    }

    /**
     * Submit runs the search at once. Each text change restarts the debounce, and clearing the
     * text reloads without waiting.
     */
    private void setupSearchView() {
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // removeCallbacks stops a debounced run from repeating the search that submit has
                // just started.
                if (query != null) {
                    handler.removeCallbacks(typingRunnable);
                    searchQuery = query.toLowerCase();
                    loadNotifications(true, query.toLowerCase());
                    CommonUtils.logEvent("Advanced History Activity", "Search", "Query Submitted");
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText != null) {
                    handler.removeCallbacks(typingRunnable);
                    // Clearing the text skips the debounce and reloads the full list at once. It
                    // also puts the footer's hidden flag back to what filterSettings holds, since a
                    // filter search turns it on.
                    if (newText.isEmpty()) {
                        searchQuery = newText;
                        footerState.setHidden(filterSettings.isChanged());
                        loadNotifications(true, newText.toLowerCase());

                        CommonUtils.logEvent("Advanced History Activity", "Search", "Empty Search");
                    } else {
                        searchQuery = newText;
                        // Each keystroke moves the debounce start, and only the post that survives
                        // removeCallbacks runs.
                        lastTypingTime = System.currentTimeMillis();
                        handler.postDelayed(typingRunnable, debounceDelay);
                    }
                }
                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // Opening the search switches the status bar styling and may show an interstitial,
                // and closing it restores the status bar colour.
                CommonUtils.applyLightStatusBar(rootLayout, context, activity);
                PremiumUtils.showInterstitialAd2(AdvancedHistoryActivity.this);

                CommonUtils.logEvent("Advanced History Activity", "Clicked", "Search Icon");
            }

            @Override
            public void onSearchViewClosed() {
                CommonUtils.applyStatusBarColor(rootLayout, context, activity);
            }
        });
    }

    /**
     * Runs again after invalidateOptionsMenu. Favourites views never show the favourites or
     * clear-all items, and when empty they also hide search, clear-favourites and filters.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notification_history, menu);

        MenuItem search, clearAll, clearFavourites, favourites, filters, gallery;
        search = menu.findItem(R.id.action_search);
        clearAll = menu.findItem(R.id.action_clear_all);
        clearFavourites = menu.findItem(R.id.notification_sound_settings);
        favourites = menu.findItem(R.id.action_favourites);
        filters = menu.findItem(R.id.action_Notifications_filter);
        gallery = menu.findItem(R.id.action_gallery);

        if (incomingSource.equalsIgnoreCase("incoming_source_favorites")) {
            if (favouritesEmpty) {
                search.setVisible(false);
                clearFavourites.setVisible(false);
                filters.setVisible(false);
            } else {
                clearFavourites.setVisible(true);
            }

            favourites.setVisible(false);
            clearAll.setVisible(false);
        }

        // The gallery item stays only for a messaging app whose package is one of the two listed.
        if (!isMessagingApp ||
                !(packageName.equals("com.whatsapp") || packageName.equals("com.whatsapp.w4b"))) {
            gallery.setVisible(false);
        }

        // Binds the search menu item to the search view.
        searchView.setMenuItem(search);
        return true;
    }


    /**
     * Tasks are cancelled before the database helper is closed and the adapter's callback is
     * disposed.
     */
    @Override
    public void onDestroy() {
        cancelLoadTask();
        cancelFilterSearchTask();
        cancelExportTask();
        database.close();
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBackPressed();
                break;


            case R.id.action_favourites:
                // Opens another instance of this activity on favourites for the same package. The
                // sender and layout are passed only in the messages layout.
                intent = new Intent(AdvancedHistoryActivity.this, AdvancedHistoryActivity.class);
                intent.putExtra("incoming_source", "incoming_source_favorites");
                intent.putExtra("incoming_package_name", packageName);
                if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
                    intent.putExtra("is_messaging_app", true);
                    intent.putExtra("messaging_app_layout_type", "messaging_app_layout_type_messages");
                    intent.putExtra("messaging_app_sender_name", senderName);
                }
                startActivity(intent);
                CommonUtils.logEvent("Advanced History Activity", "Clicked", "Favourites");
                break;

            case R.id.action_Notifications_filter:
                filtersDialog.showDialog();
                break;

            case R.id.action_clear_all:
                onClearClick();
                break;

            case R.id.notification_sound_settings:
                showClearFavouritesDialog();
                break;

            case R.id.action_gallery:
                // Without storage permission a dialog explains the need and asks for it; otherwise
                // the gallery opens at once.
                if (!CommonUtils.hasStoragePermission(context)) {
                    showGalleryPermissionDialog();
                } else {
                    openMediaGallery();
                }
                break;

            default:
                break;
        }
        // Every item, known or not, reports the selection as handled.
        return true;
    }

    private void showGalleryPermissionDialog() {
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(AdvancedHistoryActivity.this)
                .setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_icons8_picture))
                .setTitleColor(R.color.almost_black)
                .setTitle(context.getResources().getString(R.string.allow_access_to_gallery))
                .setDescription(context.getResources().getString(R.string.access_gallery_description))
                .setPositiveText(context.getString(R.string.settings))
                .setPositiveColor(R.color.colorPrimary)
                .setGravity(DialogBuilder.DialogGravity.CENTER)
                .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
                .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                .setCancelable(false)
                .setPosition(DialogBuilder.DialogPosition.CENTER)
                .setBackgroundColor(R.color.background)
                .setMessageColor(R.color.almost_black)
                .setDescriptionColor(R.color.almost_black);

        // The flag is set before the dialog is shown, so a grant reached from this dialog opens
        // the gallery once storage access is also present.
        openGalleryAfterPermission = true;
        dialogBuilder.setPositiveListener((view, dialog) -> requestStoragePermission(view, dialog))
                .show();
    }


    /**
     * Follows clearHistory's branching: all apps when the default preference is off, otherwise the
     * sender in the messages layout or the app label.
     */
    private String getSourceLabel() {
        String sourceLabel;
        if (!CommonUtils.isDefaultPrefEnabled(context)) {
            sourceLabel = context.getResources().getString(R.string.all_apps);
        } else {
            if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
                sourceLabel = senderName;
            } else {
                sourceLabel = appLabel;
            }
        }
        return sourceLabel;
    }

    /**
     * Uses the same sort keys as the Excel summary with different strings. The range follows the
     * same whole-day rule, from the start date at midnight to the date of endTime minus one second
     * at 23:59.
     */
    private String getSortAndRangeSummary() {
        String sortSummary = "";
        switch (filterSettings.getSort()) {
            case "sort_new_first":
                sortSummary += resources.getString(R.string.newest_first);
                break;
            case "oldFirst":
                sortSummary += resources.getString(R.string.oldest_first);
                break;
            case "sort_a_z":
                sortSummary += resources.getString(R.string.atoz);
                break;
            case "sort_z_a":
                sortSummary += resources.getString(R.string.ztoa);
                break;
        }

        boolean is24h = CommonUtils.is24HourFormat(context);
        String startTimePattern = is24h ? "00:00" : "00:00 AM";
        String endTimePattern = is24h ? "23:59" : "11:59 PM";

        return sortSummary +
                "\n" +
                resources.getString(R.string.between) +
                CommonUtils.formatDate(filterSettings.getStartTime(), "dd MMM yyyy") + " " + startTimePattern + " TO " + CommonUtils.formatDate(filterSettings.getEndTime() - 1000, "dd MMM yyyy") + " " + endTimePattern;
    }

    /**
     * Ad entries carry id 0 and the title marker that FilterSearchTask skips.
     */
    private NotificationItem createNativeAdItem() {
        return new NotificationItem(
                0, "", "",
                "NHL_NATIVE_AD_HEADER", "", "", "", "");
    }

    /**
     * The fixed closing block of a text export, written after all entries.
     */
    private String getDeveloperFooter() {
        return "\n\n" +
                "-------------------------------------------------------" + "\n" +
                "\n" +
                "Developer: Sample Studio\n" +
                "Website  : https://sample-studio.example/\n" +
                "Contact  : support.nhl@sample-studio.example\n" +
                "\n" +
                "If you like our app, please rate 5 stars on play store: \n" +
                "https://play.google.com/store/apps/details?id=com.ixdevex.notificationhistorylog" + "\n\n\n" +
                "THANKS A LOT FOR BUYING THE PRO VERSION AND SUPPORTING THE DEVELOPMENT <3";
    }

    /**
     * Reads notifications.size(), so it must be built after the export rows are loaded, which is
     * when ExportTask calls it.
     */
    private String buildExportHeader() {
        return "---------------    " + context.getResources().getString(R.string.notification_history_log) + "  ---------------\n\n"
                + resources.getString(R.string.exported_date) +
                "     :" + CommonUtils.formatTimestamp(Calendar.getInstance().getTimeInMillis()) + "\n" +
                resources.getString(R.string.total_notifications) +
                "      :" + notifications.size() + "\n\n" +
                resources.getString(R.string.filters_applied) +
                getSortAndRangeSummary() + "\n\n" +
                "-------------------------------------------------------\n";
    }


    /**
     * Non-premium users go to the premium screen instead of the confirm dialog.
     */
    private void onClearClick() {
        String sourceLabel = getSourceLabel();
        if (PremiumUtils.isPremium()) {
            showClearChatDialog(sourceLabel);
        } else {
            PremiumUtils.openPremiumActivity(AdvancedHistoryActivity.this, "clear_all_notifications");
        }
    }


    /**
     * Only widget launches act here. Non-premium users are sent to the premium screen and this
     * activity closes. Any exception resets incomingSource to the home-activity key.
     */
    private void readIncomingIntent() {
        try {
            if (incomingSource.equalsIgnoreCase("incoming_source_widget")) {
                if (PremiumUtils.isPremium()) {
                    int widgetId = getIntent().getIntExtra("widget_click_id", -2511);
                    int widgetPosition = getIntent().getIntExtra("widget_click_position", -2511);
                    // -2511 marks a missing extra. The list scrolls and the item's options open
                    // only when both the id and the position were sent.
                    if (widgetId != -2511 && widgetPosition != -2511) {
                        recyclerView.smoothScrollToPosition(widgetPosition);
                        adapter.showItemOptions(database.getNotificationRecord(widgetId), widgetPosition);
                    }

                    CommonUtils.logEvent("Advanced History Activity", "Incoming Source", "Widget");
                } else {
                    PremiumUtils.openPremiumActivity(AdvancedHistoryActivity.this, "on_widget_cliked");
                    finish();
                }
            }
        } catch (Exception e) {
            incomingSource = "incoming_source_home_activity";
            CommonUtils.logEvent("Advanced History Activity", "Error", "Get Intent - " + e.getMessage());
        }
    }


    /**
     * Compares lower-cased text, so "b" and "A" sort as A, b. In the messages layout the title
     * holds the sender, so messages sort by their text; elsewhere they sort by title.
     */
    private int compareByTitle(NotificationItem o1, NotificationItem o2) {
        if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
            return o1.getDescription().toLowerCase().compareTo(o2.getDescription().toLowerCase());
        } else {
            return o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
        }
    }

    /**
     * The same keys with the operands swapped, which gives the reverse order.
     */
    private int compareByTitleDesc(NotificationItem o1, NotificationItem o2) {
        if (isMessagingApp && layoutType.equals("messaging_app_layout_type_messages")) {
            return o2.getDescription().toLowerCase().compareTo(o1.getDescription().toLowerCase());
        } else {
            return o2.getTitle().toLowerCase().compareTo(o1.getTitle().toLowerCase());
        }
    }

    /**
     * The text between the first open tag and the next close tag, or null when either is missing.
     */
    private static String substringBetween(String str, String open, String close) {
        int start = str.indexOf(open);
        if (start != -1) {
            // Example: for str <strong>Ann</strong>:<br>Hi, open <strong> gives start 0. The close
            // tag is searched for from index 8 and found at 11, so the result is Ann.
            int end = str.indexOf(close, start + open.length());
            if (end != -1) {
                return str.substring(start + open.length(), end);
            }
        }
        return null;
    }

    /**
     * The text after the first separator, or "" when there is none.
     */
    private static String substringAfter(String str, String separator) {
        // Example: the separator </strong>:<br> (14 characters) is found at 11 in
        // <strong>Ann</strong>:<br>Hi, so the result is the text from index 25, Hi.
        int pos = str.indexOf(separator);
        return pos == -1 ? "" : str.substring(pos + separator.length());
    }

    /**
     * Timestamps are read back with the patterns that wrote them (filtered lists show seconds, plain
     * loads do not) and compared as times; the patterns are built once for each sort. Entries whose
     * text is no such time, such as placeholders, count as the earliest.
     */
    private Comparator<NotificationItem> compareByTime() {
        // The seconds pattern is tried first. A parse with a ParsePosition stops at the end of a
        // match without needing the whole text, so the shorter pattern would also accept a
        // timestamp with seconds and drop the seconds.
        final DateFormat[] shownFormats = {
                new SimpleDateFormat("dd MMM yyyy " + CommonUtils.getTimeWithSecondsPattern(context), Locale.getDefault()),
                new SimpleDateFormat("dd MMM yyyy " + CommonUtils.getTimePattern(context), Locale.getDefault())};
        return (o1, o2) -> Long.compare(shownTimeMillis(o1, shownFormats), shownTimeMillis(o2, shownFormats));
    }

    private static long shownTimeMillis(NotificationItem item, DateFormat[] shownFormats) {
        for (DateFormat format : shownFormats) {
            // Each attempt gets a new ParsePosition, and parse returns null rather than throwing
            // when the text does not match.
            Date time = format.parse(item.getTimeStamp(), new ParsePosition(0));
            if (time != null) return time.getTime();
        }
        return 0;
    }


    /**
     * Only stores the settings and may show an interstitial. The new settings take effect at the
     * next load, export or refresh.
     */
    public void applyFilterSettings(FilterSettings filterSettings) {
        this.filterSettings = filterSettings;
        PremiumUtils.showInterstitialAd2(AdvancedHistoryActivity.this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads the list, or shows the access dialog when notification access is
        // missing.
        checkPermissionAndLoad();

        // When isDateGroupingEnabled holds, a snackbar that stays until dismissed offers a
        // shortcut to settings.
        if (CommonUtils.isDateGroupingEnabled(context)) {
            showLoggingDisabled();
        }
    }

    private void showLoggingDisabled() {
        Snackbar
                .make(rootLayout, resources.getString(R.string.date_grouping_is_enabled), Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(resources.getColor(R.color.colorPrimary))
                .setAction(resources.getString(R.string.settings), v -> openSettings(v))
                .show();

        CommonUtils.logEvent("Advanced History Activity", "Viewing", "Notification Log is Disabled");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the animation stops; the next task's onPreExecute starts it again.
        shimmerLayout.stopShimmer();
    }


    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        // The style is applied with force on every call, over the theme the base class returns.
        theme.applyStyle(R.style.AdvancedHistoryTheme, true);
        return theme;
    }


    @Override
    public void handleBackPressed() {
        if (searchView.isSearchOpen()) {
            // Close the search on the back button press.
            searchView.closeSearch();
        } else {
            // Launches from a widget or a notification go to HomeActivity instead of back, with
            // incoming_package_name set to incoming_source_auth_checked, and this activity closes.
            if (incomingSource != null && (incomingSource.equalsIgnoreCase("incoming_source_widget") || incomingSource.equalsIgnoreCase("incoming_source_notification"))) {
                Intent intent = new Intent(AdvancedHistoryActivity.this, HomeActivity.class);
                intent.putExtra("incoming_package_name", "incoming_source_auth_checked");
                startActivity(intent);
                finish();
            } else {
                super.handleBackPressed();
            }
        }
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // Only real notification rows react to a swipe. Other view types are ignored. The item is
        // taken from the list the adapter shows, which is the search results while searching.
        if (viewHolder instanceof NotificationHistoryAdapter.AppViewHolder) {
            deleteNotification(adapter.getItem(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition());
        }
    }

    /**
     * Delete requests from the adapter take the same path as swipes.
     */
    @Override
    public void onDeleteRequested(NotificationItem item, int position) {
        deleteNotification(item, position);
    }

    /**
     * Only a grant is handled; a denial does nothing here.
     */
    private void onPermissionResult(PermissionManager.PermissionResult result) {
        if (result == PermissionManager.PermissionResult.GRANTED) {
            // From Android 11 on, a granted permission is not enough without storage access. The
            // gallery flag stays set, so the gallery can open once access is given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !StorageAccessHelper.hasStorageAccess(this)) {
                // Request SAF if permission granted but storage access missing
                StorageAccessHelper.requestStorageAccessWithCode(
                        this,
                        StorageAccessHelper.OPEN_TREE_REQUEST_CODE
                );
            } else if (openGalleryAfterPermission) {
                openMediaGallery(); // We have both permission and access
            }
        }
    }


    /**
     * Any running export is cancelled first, and the export type is read from filterSettings.
     */
    public void startExport() {
        cancelExportTask();
        exportTask = new ExportTask(AdvancedHistoryActivity.this, context, filterSettings.getExport());
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * afterExport decides the subtitle count: the exported list's size after an export, otherwise
     * totalCount. Outside exports the count appears only for single-app history outside
     * favourites, and the contacts layout never gets one. Sorting acts on notifications only,
     * never on search results.
     */
    private void refreshContent(boolean isSearch, String query, boolean afterExport) {
        if (afterExport) {
            if (isMessagingApp) {
                if (layoutType.equals("messaging_app_layout_type_messages")) {
                    toolbar.setSubtitle(context.getResources().getString(R.string.notifications_count_messages, notifications.size()));
                }
            } else {
                toolbar.setSubtitle(context.getResources().getString(R.string.notifications_count, notifications.size()));
            }
        } else if (!incomingSource.equalsIgnoreCase("incoming_source_favorites") && !packageName.equals("incoming_package_name_all")) {
            if (isMessagingApp) {
                if (layoutType.equals("messaging_app_layout_type_messages")) {
                    toolbar.setSubtitle(context.getResources().getString(R.string.notifications_count_messages, totalCount));
                }
            } else {
                toolbar.setSubtitle(context.getResources().getString(R.string.notifications_count, totalCount));
            }
        }

        // New-first keeps the order the rows were loaded in and only refreshes the adapter. The
        // other keys sort in place first, and an unknown key leaves the list as loaded with no
        // refresh.
        if (filterSettings.getSort().equals("sort_new_first")) {
            adapter.notifyDataSetChanged();
            CommonUtils.logEvent("Advanced History Activity", "Showing", "New First");
        }

        switch (filterSettings.getSort()) {
            case "oldFirst":
                // compareByTime parses each row's shown timestamp, so rows with relative-time or
                // empty text count as earliest and lead the list.
                Collections.sort(notifications, compareByTime());
                adapter.notifyDataSetChanged();
                CommonUtils.logEvent("Advanced History Activity", "Showing", "Old first");
                break;
            case "sort_a_z":
                Collections.sort(notifications, this::compareByTitle);
                adapter.notifyDataSetChanged();
                CommonUtils.logEvent("Advanced History Activity", "Showing", "A-Z");
                break;
            case "sort_z_a":
                Collections.sort(notifications, this::compareByTitleDesc);
                adapter.notifyDataSetChanged();
                CommonUtils.logEvent("Advanced History Activity", "Showing", "Z-A");
                break;
            default:
                break;
        }

        // After an export the caller sets the visibility itself.
        if (!afterExport) {
            if (notifications.isEmpty()) {
                showEmptyState(isSearch, query);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                autoStartLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateSearchResults(String query) {
        // The adapter shows filteredNotifications until a later loadNotifications hands it the
        // main list again.
        adapter.setItems(filteredNotifications);
        if (filteredNotifications.isEmpty()) {
            showEmptyState(true, query);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            autoStartLayout.setVisibility(View.GONE);
        }
    }

    private void checkPermissionAndLoad() {
        // Runs on every resume. Without access no load starts, and the dialog that cannot be
        // cancelled is shown instead.
        if (CommonUtils.hasNotificationAccess(context)) {
            loadNotifications(false, "");
        } else {
            showNotificationAccessDialog();
        }
    }

    /**
     * When the adapter reports an empty list, the non-search empty state follows, including the
     * favourites menu update.
     */
    @Override
    public void onListEmpty() {
        showEmptyState(false, "");
    }

}
