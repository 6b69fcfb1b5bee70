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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import androidx.recyclerview.widget.RecyclerView;

import app.history.adapter.NotificationAppsAdapter;

import app.base.LocalizedActivity;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.materialsearchview.MaterialSearchView;
import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import notification.database.NotificationDbHelper;

import dialog.DialogBuilder;

import logging.AppLogger;

import models.AppCriticalInfo;
import models.NotificationEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import r3.PremiumUtils;

public class AdvancedHistoryMergedNotifications extends LocalizedActivity {

    /**
     * Static, so every instance shares it. onResume reloads and clears it when true; onCreate and
     * onDestroy reset it to false.
     */
    public static boolean needsReload;
    public NotificationAppsAdapter adapter;
    private ShimmerFrameLayout shimmerLayout;
    /**
     * blacklistedApps holds package names, each followed by '#'. A package is hidden when "<package>#"
     * occurs anywhere in it. initViews turns a null value into "".
     */
    private String title = "Advanced History App Specific Notifications", blacklistedApps = "", incomingSource = "",
            searchQuery;
    private NotificationDbHelper database;
    private Context context;
    private Activity activity;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private RelativeLayout emptyLayout;
    private RelativeLayout autoStartLayout;
    private ConstraintLayout rootLayout;
    private List<NotificationEntry> notifications;
    private List<NotificationEntry> filteredNotifications;
    private Toolbar toolbar;
    private MaterialSearchView searchView;
    private LoadNotificationsTask loadTask;
    private SearchNotificationsTask searchTask;
    private Resources resources;
    private AppCompatImageView emptyIcon;
    private TextView messageText, actionText;
    private long debounceDelay = 600;   // Delay after typing stops
    private long lastTypingTime = 0;
    /**
     * Created during construction on the main thread, so the posted search runnable runs on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Debounce: each keystroke removes and re-posts this runnable, so it runs only after
     * debounceDelay ms without a change. The check passes once 100 ms (600 - 500) have passed
     * since the last keystroke, e.g. a key at 1000 ms runs at about 1600 ms, and 1600 > 1100.
     */
    private Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            // Check if typing has genuinely stopped
            if (System.currentTimeMillis() > (lastTypingTime + debounceDelay - 500)) {
                loadNotifications(true, searchQuery);
                CommonUtils.logEvent("Advanced History Activity", "Search", "Typing Ended");
            }
        }
    };


    /**
     * Rebuilds the app summary list from the database. onPostExecute appends the rows to the
     * shared notifications list, which the adapter already holds, on the main thread, so the
     * caller must clear that list before executing. A cancelled task appends nothing.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadNotificationsTask extends AsyncTask<Void, AdvancedHistoryMergedNotifications, List<NotificationEntry>> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<AdvancedHistoryMergedNotifications> activityRef;
        private final WeakReference<Boolean> searchFlagRef;
        private final WeakReference<String> queryRef;

        LoadNotificationsTask(AdvancedHistoryMergedNotifications activity, Context context, boolean searchFlag, String query) {
            this.activityRef = new WeakReference<>(activity);
            this.contextRef = new WeakReference<>(context);
            this.searchFlagRef = new WeakReference<>(searchFlag);
            this.queryRef = new WeakReference<>(query);
        }

        @Override
        protected List<NotificationEntry> doInBackground(Void... voids) {
            // Uses the activity's database and context fields directly, not the weak references.
            List<NotificationEntry> applist = database.getAppSummaries(context);
            List<NotificationEntry> loaded = new ArrayList<>();
            NotificationEntry notification;

            for (NotificationEntry entry : applist) {
                final String packagename = entry.getPackageName();
                final String appname = entry.getAppName();
                final String numbers = entry.getNotificationCount();
                // Strips "<br>" tags so the last notification shows as a single line.
                final String lastnoti = entry.getLastNotification().replace("<br>", "");
                final Drawable appicon = getAppIcon(packagename);
                final String timestamp = entry.getTime();

                // Long.parseLong and formatBadgeCount throw NumberFormatException if the stored
                // time or count is not numeric. That fails the whole task.
                notification = new NotificationEntry(appname, packagename,
                        CommonUtils.formatDisplayDate(Long.parseLong(timestamp), context), lastnoti, formatBadgeCount(numbers), appicon);

                // skip blacklisted packages
                if (blacklistedApps != null && entry.getPackageName() != null && !blacklistedApps.contains(packagename + "#")) {
                    loaded.add(notification);
                }
            }

            // onPostExecute adds these rows to the shared notifications list on the main thread.
            return loaded;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showShimmer();   // Show shimmer before data load
        }

        @Override
        protected void onPostExecute(List<NotificationEntry> loaded) {
            super.onPostExecute(loaded);
            notifications.addAll(loaded);
            adapter.notifyDataSetChanged();
            // update the ui
            refreshContentVisibility(searchFlagRef.get(), queryRef.get());
            // stop the shimmer and hide it
            hideShimmer();
        }
    }

    /**
     * Filters a copy of the already loaded notifications list, taken on the main thread, in memory
     * and does not query the database. onPostExecute appends the matches to filteredNotifications,
     * which startSearch clears first.
     */
    @SuppressLint("StaticFieldLeak")
    private class SearchNotificationsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<AdvancedHistoryMergedNotifications> activityRef;
        private final String queryText;
        private final List<NotificationEntry> loaded = new ArrayList<>(notifications);
        private final List<NotificationEntry> matches = new ArrayList<>();

        SearchNotificationsTask(AdvancedHistoryMergedNotifications activity, Context context, String query) {
            this.activityRef = new WeakReference<>(activity);
            this.contextRef = new WeakReference<>(context);
            this.queryText = query;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (final NotificationEntry notification : loaded) {
                if (queryText != null) {
                    // Lowercased here and trimmed by loadNotifications, so matching ignores case
                    // and surrounding spaces.
                    final String query = queryText.toLowerCase();

                    // if query matches with any of the following
                    if (notification.getAppName().toLowerCase()     // app name
                            .contains(query)
                            ||
                            notification.getPackageName().toLowerCase()   // pkg name
                                    .contains(query)
                            ||
                            notification.getLastNotification().toLowerCase()       // last notification
                                    .contains(query)
                            ||
                            notification.getTime().toLowerCase()     // last date
                                    .equals(query)) {
                        // skip blacklisted packages
                        if (blacklistedApps != null && notification.getPackageName() != null && !blacklistedApps.contains(notification.getPackageName() + "#")) {
                            matches.add(notification);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showShimmer();   // Show shimmer before starting search Data
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
            filteredNotifications.addAll(matches);
            // show only filtered data
            showFilteredResults(queryText);
            // stop the shimmer and hide it
            hideShimmer();
        }
    }

    /**
     * Chooses between the list and the empty state using the full notifications list, not the
     * filtered one.
     */
    private void refreshContentVisibility(boolean searchFlag, String query) {
        // if there's nothing added then show a message
        if (notifications.isEmpty()) {
            showEmptyState(searchFlag, query);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            autoStartLayout.setVisibility(View.GONE);
        }
    }

    private void cancelLoadTask() {
        // if task is pending or running cancel it
        if (loadTask != null && (loadTask.getStatus().equals(AsyncTask.Status.PENDING) || loadTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            loadTask.cancel(true);
        }
    }

    private void cancelSearchTask() {
        // if task is pending or running cancel it
        if (searchTask != null && (searchTask.getStatus().equals(AsyncTask.Status.PENDING) || searchTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            searchTask.cancel(true);
        }
    }

    /**
     * Without notification access nothing is loaded. The non-cancelable dialog sends the user to
     * the listener settings, and onActivityResult checks access again.
     */
    private void checkPermissionAndLoad() {
        if (CommonUtils.hasNotificationAccess(context)) {
            loadNotifications(false, "");
        } else {
            showPermissionDialog();
        }
    }

    /**
     * Packages that are no longer installed throw NameNotFoundException and get the default icon.
     * Any other failure is logged and also falls back to it, so this never returns from an
     * exception.
     */
    private Drawable getAppIcon(String packagename) {
        try {
            return context.getPackageManager().getApplicationIcon(packagename);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, return the default icon
            return AppCompatResources.getDrawable(context, R.drawable.ic_default_app_alt);
        } catch (Exception e) {
            CommonUtils.logEvent(title, "Error ", "Getting Drawable: " + e.getMessage());
            return AppCompatResources.getDrawable(context, R.drawable.ic_default_app_alt);
        }
    }

    /**
     * Counts above 99 become the HTML entity for infinity, e.g. "150" -> "&#8734;", while "42"
     * stays "42". The input must be a decimal integer.
     */
    private String formatBadgeCount(final String numbers) {
        int number = Integer.parseInt(numbers);
        return (number > 99) ? "&#8734;" : numbers;
    }

    private void setupSearchView() {
        // Set the OnQueryTextListener
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting skips the debounce. The pending typed search is removed so the same
                // query does not run twice.
                if (query != null) {
                    handler.removeCallbacks(typingRunnable);
                    searchQuery = query;
                    // call the search task
                    loadNotifications(true, query);
                    // log the event
                    CommonUtils.logEvent(title, "Search", "Query Submitted");
                }
                // Returns false from both callbacks, so MaterialSearchView may still apply its own
                // default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (query != null) {
                    handler.removeCallbacks(typingRunnable);
                    // Clearing the box reloads the full list at once, without the typing delay.
                    if (query.isEmpty()) {
                        searchQuery = query;
                        loadNotifications(true, query);
                        // log the event
                        CommonUtils.logEvent(title, "Search", "Empty Search");
                    } else {
                        searchQuery = query;
                        // Must be set before posting, because typingRunnable compares against it.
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
                CommonUtils.applyLightStatusBar(rootLayout, context, activity);
                PremiumUtils.showInterstitialAd2(AdvancedHistoryMergedNotifications.this);
                // Log the event
                CommonUtils.logEvent(title, "Clicked", "Search Icon");
            }

            @Override
            public void onSearchViewClosed() {
                CommonUtils.applyStatusBarColor(rootLayout, context, activity);
            }
        });
    }

    private void hideShimmer() {
        // stop the shimmer and hide it
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
    }

    private void showLoggingDisabled() {
        Snackbar.make(rootLayout, resources.getString(R.string.noti_log_disabled_ic), Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(resources.getColor(R.color.colorRedA400)).setAction(resources.getString(R.string.action_enable), this::openSettings).show();
        // Log the event
        CommonUtils.logEvent("Advanced History Activity", "Viewing", "Notification Log is Disabled");
    }

    private void openSettings(View view) {
        startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * Opens the notification listener settings. The fragment arguments key carries
     * "<package>/<service class>" so the settings screen can point at this app's listener. Request
     * code 101 must match onActivityResult.
     */
    private void openNotificationListenerSettings(View view, Dialog dialog) {
        dialog.dismiss();
        try {
            final Intent intent = new Intent(
                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

            final Bundle bundle = new Bundle();
            final String key = ":settings:fragment_args_key";
            final String value = getPackageName() + "/"
                    + NotificationsListenerServicee.class.getName();

            bundle.putString(key, value);
            intent.putExtra(key, value);
            intent.putExtra(":settings:show_fragment_args", bundle);

            startActivityForResult(intent, 101);
        } catch (Exception e) {
            Toast.makeText(context, resources.getString(R.string.please_grant_noti_access_manually), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An unknown vendorName leaves the intent with no component. The resolve check below then
     * finds nothing and only logs the failure.
     */
    private void openVendorAutoStartSettings(String vendorName, View view) {
        Intent intent = new Intent();
        // Check vendorName and set the component name accordingly
        if ("xiaomi".equalsIgnoreCase(vendorName)) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if ("oppo".equalsIgnoreCase(vendorName)) {
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        } else if ("vivo".equalsIgnoreCase(vendorName)) {
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        } else if ("oneplus".equalsIgnoreCase(vendorName)) {
            intent.setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
        }

        // Resolving first avoids starting a component that is not installed on this device.
        // startActivity is still guarded because the component may refuse to start.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            try {
                startActivity(intent);
                // Log Event
                CommonUtils.logEvent("Advanced History Activity", vendorName, "Opened");
            } catch (Exception e) {
                // Log exception
                CommonUtils.logEvent("Advanced History Activity", "Exception - startActivity", e.getMessage());
            }
        } else {
            // Log Event
            CommonUtils.logEvent("Advanced History Activity", vendorName, "Failed to open");
        }
    }

    private void showPermissionDenied() {
        showPermissionDialog();
        // Show a toast message if permission is denied
        Toast.makeText(context, resources.getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
    }

    private void showPermissionDialog() {
        new DialogBuilder.Builder(this).setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_notification_saver))
                .setTitle(resources.getString(R.string.notification_access_required)).setMessage(resources.getString(R.string.notification_access_reason))
                .setPositiveText(resources.getString(R.string.action_grant_access)).setPositiveListener(this::openNotificationListenerSettings).setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                .setTitleGravity(DialogBuilder.DialogGravity.CENTER).setButtonGravity(DialogBuilder.DialogGravity.CENTER).setCancelable(false).setPosition(DialogBuilder.DialogPosition.CENTER)
                .setBackgroundColor(R.color.colorWhite).setTitleColor(R.color.colorPrimary).setMessageColor(R.color.toast_error).setPositiveColor(R.color.colorPrimary).setPositiveBackground(R.color.deep_orange_grey)
                .setIconColor(R.color.colorPrimary).show();
    }

    /**
     * Swaps the adapter to the filtered list. A later full load puts notifications back through
     * setItems.
     */
    private void showFilteredResults(final String query) {
        // show only filtered data
        adapter.setItems(filteredNotifications);
        // if there's nothing added then show a message
        if (filteredNotifications.isEmpty()) {
            showEmptyState(true, query);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            autoStartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The list is cleared before the new task starts, because the task only appends. The previous
     * task is cancelled so its onPostExecute does not show stale results.
     */
    private void startSearch(final String query) {
        // Clear existing data
        if (!filteredNotifications.isEmpty()) {
            filteredNotifications.clear();
        }
        // cancel the search task if running already
        cancelSearchTask();
        // start the search in background
        searchTask = new SearchNotificationsTask(this, context, query);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must run before checkPermissionAndLoad. loadNotifications uses notifications and adapter,
     * and the tasks read blacklistedApps.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.list);
        emptyLayout = findViewById(R.id.empty_layout);
        autoStartLayout = findViewById(R.id.prox_auto_start);
        rootLayout = findViewById(R.id.root_layout);
        notifications = new ArrayList<>();
        filteredNotifications = new ArrayList<>();  // Initialize filtered list

        // Read the blacklisted packages from the critical info
        final List<AppCriticalInfo> appCriticalInfoList = AppController.getCriticalInfoCache();
        if (appCriticalInfoList != null && !appCriticalInfoList.isEmpty()) {
            blacklistedApps = appCriticalInfoList.get(0).getBlacklistedApps();
        } else {
            AppLogger.logWarning("Application Critical Info is not available");
            // Log the event
            CommonUtils.logEvent(title, "Error", "Application Critical Info is missing");
        }

        if (blacklistedApps == null) {
            blacklistedApps = "";
        }

        // The adapter keeps the notifications list it was given. Each finished load adds to that
        // same list on the main thread.
        adapter = new NotificationAppsAdapter(activity, context, notifications, blacklistedApps);
        layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * A search with a non-empty query only filters in memory. An empty query, or a non-search
     * call, does a full reload from the database. searchFlag is passed on so the empty state shows
     * the search message.
     */
    private void loadNotifications(final boolean searchFlag, final String query) {
        // if search is running
        if (searchFlag && query != null && !query.equals("")) {
            // start the search
            startSearch(query.trim());   // trim the extra white spaces;
            return;
        }
        // cancel the loading if running already
        cancelLoadTask();
        // clear everything before loading
        notifications.clear();
        adapter.setItems(notifications);
        adapter.notifyDataSetChanged();
        // Start loading notifications
        loadTask = new LoadNotificationsTask(this, context, searchFlag, query);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the list and the empty layout while work runs. The auto-start layout is not touched
     * here.
     */
    private void showShimmer() {
        // Show shimmer before data load
        shimmerLayout.startShimmer();
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * With searchFlag set, shows the no-results message, adding the query inside <strong> unless
     * it is "". Otherwise shows the no-notifications message and, for the four listed
     * manufacturers, the auto-start shortcut.
     */
    public void showEmptyState(boolean searchFlag, String query) {
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);

        if (searchFlag) {
            // Set empty icon
            emptyIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_no_search_results));
            // Set the empty text
            if (query != null && query.equals("")) {
                // If query is empty, show default message
                messageText.setText(CommonUtils.fromHtmlText(resources.getString(R.string.no_search_results_text_1)));
            } else {
                // Show message with query
                messageText.setText(CommonUtils.fromHtmlText(resources.getString(R.string.no_search_results_text_1) + " for" + " '<strong>" + query + "</strong>'"));
            }
        } else {
            // Set empty icon
            emptyIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_empty_list));
            // Set the empty text
            messageText.setText(getResources().getString(R.string.no_notifications));
            try {
                // The match ignores case. The same names are checked in
                // openVendorAutoStartSettings, so the two lists must stay in sync.
                final String manufacturerName = Build.MANUFACTURER;
                // checking if manufacturer SetUp window is available
                if (manufacturerName.equalsIgnoreCase("xiaomi") || manufacturerName.equalsIgnoreCase("oppo") ||
                        manufacturerName.equalsIgnoreCase("vivo") || manufacturerName.equalsIgnoreCase("oneplus")) {
                    // Show autoStartAction
                    autoStartLayout.setVisibility(View.VISIBLE);
                    // Show help text and button
                    actionText.setText(CommonUtils.fromHtmlText(resources.getString(R.string.app_enable_auto_start)));
                    // Log the event
                    CommonUtils.logEvent("Advanced History Activity", manufacturerName, "Showed");
                    // Set the click listener to open manufacturer setup window
                    autoStartLayout.setOnClickListener((view) -> openVendorAutoStartSettings(manufacturerName, view));
                } else {
                    // Hide autoStartAction
                    autoStartLayout.setVisibility(View.GONE);
                }
            } catch (final Exception e) {
                CommonUtils.logEvent("Advanced History Activity", Build.MANUFACTURER, e.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Access is checked again instead of trusting resultCode, because the settings screen does
        // not report the grant.
        if (requestCode == 101) {
            if (CommonUtils.hasNotificationAccess(context)) {
                // Load notifications if permission is granted
                loadNotifications(false, "");
                Toast.makeText(context, resources.getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                // Log Permission
                CommonUtils.logEvent(title, "Permission", "Granted");
            } else {
                // Permission denied, show error message
                showPermissionDenied();
                // Log Permission
                CommonUtils.logEvent(title, "Permission", "Denied");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.applyNightMode(this);
        setContentView(R.layout.activity_advanced_history_merged_notifications);
        PremiumUtils.showInterstitialAd2(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        resources = getResources();
        emptyIcon = findViewById(R.id.empty_icon);
        messageText = findViewById(R.id.text);
        actionText = findViewById(R.id.action_text);
        shimmerLayout = findViewById(R.id.shimmer_layout);
        activity = this;
        context = getApplicationContext();
        incomingSource = getIntent().getStringExtra("incoming_source");
        database = NotificationDbHelper.getInstance(context);


        // A missing action bar would throw here. It is logged so the screen still opens.
        try {
            // Set the title of the toolbar
            getSupportActionBar().setTitle(resources.getString(R.string.app_advanced_app_specific));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (final Exception e) {
            AppLogger.logError(e);
        }

        initViews();
        // check permission
        checkPermissionAndLoad();

        searchView = findViewById(R.id.search_view);
        searchView.setHint(resources.getString(R.string.search_keyword));

        // Set up the search view
        setupSearchView();

        needsReload = false;
        // log this event
        CommonUtils.logEvent(title, "Viewing", title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_history, menu);
        // get the search icon
        MenuItem searchItem = menu.findItem(R.id.action_icon_search);
        // add click listener to the search icon
        searchView.setMenuItem(searchItem);
        // The menu resource is shared with other history screens. Items this screen does not
        // support are hidden.
        menu.findItem(R.id.action_icon_info).setVisible(false);
        menu.findItem(R.id.action_icon_display_information).setVisible(false);
        menu.findItem(R.id.action_icon_delete).setVisible(false);
        return true;
    }

    /**
     * Tasks are cancelled before the database is closed so they do not post results into a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        // Cancel the loading task if running
        cancelLoadTask();
        // Cancel the search task if running
        cancelSearchTask();
        // Clear the notifications list
        notifications.clear();
        adapter.setItems(notifications);
        adapter.notifyDataSetChanged();
        needsReload = false;
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            closeActivity();
        } else if (id == R.id.action_icon_favorites) {
            // Open the favorites activity
            final Intent intent = new Intent(this, AdvancedHistoryActivity.class);
            intent.putExtra("incoming_source", "incoming_source_favorites");
            intent.putExtra("incoming_package_name", "incoming_package_name_all");
            startActivity(intent);
            // log this event
            CommonUtils.logEvent("Advanced History Activity", "Clicked", "Favourites");
        }

        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        shimmerLayout.stopShimmer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // show a notice when notification logging is disabled
        if (CommonUtils.isDateGroupingEnabled(context)) {
            showLoggingDisabled();
        }
        // start the shimmer when the app resumes
        shimmerLayout.startShimmer();
        //check permission if needed to grant or not
        if (needsReload) {
            // Reload goes through the permission check again, since access may have been revoked
            // while paused.
            checkPermissionAndLoad();
            needsReload = false;
        }
    }

    /**
     * Back or home first closes an open search. Launches from the widget go to HomeActivity,
     * because there may be no screen behind this one.
     */
    @Override
    public void closeActivity() {
        // if search is opened, close it
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            if (incomingSource != null && incomingSource.equalsIgnoreCase("incoming_source_widget")) {
                Intent homeIntent = new Intent(activity, HomeActivity.class);
                homeIntent.putExtra("incoming_package_name", "incoming_source_auth_checked");
                startActivity(homeIntent);
                // close this activity
                finish();
            } else {
                super.closeActivity();
            }
        }
    }
}
