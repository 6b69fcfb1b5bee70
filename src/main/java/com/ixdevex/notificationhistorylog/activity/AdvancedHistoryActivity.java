/*
 * Shows the notifications stored in NotificationDatabase as a single-column list. Users can search
 * it and, if they are premium users, swipe an item away with an undo option. When notification
 * access is missing, a permission prompt appears instead. onCreate reads the premium flag and
 * builds the RecyclerView before checking access, and that check either loads the list or shows
 * the dialog. loadNotifications rebuilds the shared notifications list from the database on every
 * call and switches between the list and the empty-state layout. While the activity is resumed, a
 * broadcast receiver reloads the list on each "new_notification_broadcast", keeping the current
 * query if search is open.
 */
package com.ixdevex.notificationhistorylog.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.adapter.NotificationAdapter;
import com.ixdevex.notificationhistorylog.callback.SwipeCallback;
import com.ixdevex.notificationhistorylog.database.NotificationDatabase;
import com.ixdevex.notificationhistorylog.dialog.AlertDialogs;
import com.ixdevex.notificationhistorylog.model.NotificationEntry2;
import com.ixdevex.notificationhistorylog.util.AppHelper;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

public class AdvancedHistoryActivity extends AppCompatActivity implements NotificationAdapter.NotificationAdapterListener, SwipeCallback.SwipeListener {

    Context context;
    Toolbar toolbar;
    RecyclerView notificationList;
    RelativeLayout noNotificationsLayout;
    RelativeLayout rootLayout;
    public NotificationAdapter adapter;
    /**
     * Backing list handed to the adapter at construction; loadNotifications clears and refills it,
     * and onSwiped reads entries from it by position.
     */
    List<NotificationEntry2> notifications;
    LinearLayoutManager layoutManager;
    InterstitialAd interstitialAd;
    MaterialSearchView searchView;
    /**
     * Last query in lowercase, kept so a broadcast-triggered reload can reapply the same filter;
     * reset to "" when search closes.
     */
    String searchQuery;
    AppCompatImageView errorImage;
    TextView errorMessage;
    String className = getClass().getSimpleName();
    /**
     * Set from the premium check in onCreate before setupRecyclerView runs, because the adapter
     * and the swipe-to-delete setup both read it; it also stops showInterstitialAd from showing an
     * ad.
     */
    boolean advancedSupported = false;

    // Reloads the list whenever a new notification has been stored
    private BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reusing the stored query keeps the visible results filtered when a new notification
            // arrives mid-search, instead of dropping back to the full list.
            if (searchView.isSearchOpen())
                loadNotifications(true, searchQuery);
            else loadNotifications(false, "");
            AppHelper.trackEvent("Advanced History Activity", "Viewing", "BroadcastReceiver");
        }
    };

    /**
     * Clears the list first, so repeated reloads never duplicate rows, then copies every database
     * entry that passes the filter. The query is expected in lowercase, since only the entry
     * fields are lowercased. An entry matches if its package name, title or text contains the
     * query, or its app name equals the whole query. For example, with query "mail", a title "New
     * mail" matches by substring, and an app named "Mail" matches by equality.
     */
    private void loadNotifications(boolean isSearching, String query) {
        if (!notifications.isEmpty()) {
            notifications.clear();
            adapter.c();
        }
        // A fresh database helper per call; it is closed once the loop has read every entry.
        NotificationDatabase db = new NotificationDatabase(context);
        for (NotificationEntry2 entry : db.getAllNotifications(context)) {
            // Each stored entry is rebuilt as a new NotificationEntry2 with the same id and fields
            // before the filter test decides whether it is added.
            NotificationEntry2 temp = new NotificationEntry2(entry.getId(), entry.getPackageName(), entry.getPostTime(), entry.getTitle(), entry.getText(),
                    entry.getNotificationId(), entry.getPriority(), entry.getTickerText());
            if (isSearching) {
                // An empty query while searching (e.g. the user just opened search or erased the
                // text) lists everything rather than nothing.
                if (!query.equals("")) {
                    if (entry.getPackageName().toLowerCase().contains(query) || entry.getTitle().toLowerCase().contains(query)
                            || entry.getText().toLowerCase().contains(query)
                            || AppHelper.getAppName(entry.getPackageName(), context).toLowerCase().equals(query)) {
                        notifications.add(temp);
                        adapter.c(notifications.size());
                    }
                } else {
                    notifications.add(temp);
                    adapter.c(notifications.size());
                }
            } else {
                notifications.add(temp);
                adapter.c(notifications.size());
            }
        }
        db.close();
        // When nothing matched or nothing is stored, the empty state is shown; the isSearching
        // flag picks the "no results" variant over the "nothing saved" one.
        if (notifications.isEmpty()) {
            showEmptyState(isSearching, query);
        } else {
            notificationList.setVisibility(View.VISIBLE);
            noNotificationsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both submitting and every text change rerun loadNotifications, so results update as the user
     * types; the query is lowercased before storing and filtering to match the lowercased entry
     * fields.
     */
    private void setupSearch() {
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query.toLowerCase();
                loadNotifications(true, query.toLowerCase());
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText.toLowerCase();
                loadNotifications(true, newText.toLowerCase());
                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                // Closing search clears the stored query and reloads the unfiltered list, so later
                // broadcasts also load the full list.
                searchQuery = "";
                loadNotifications(false, "");
                AppHelper.trackEvent("Advanced History Activity", "Clicked", "Search Icon");
            }
        });
    }

    /**
     * A GridLayoutManager with a span count of 1 lays the items out as one column.
     */
    private void setupRecyclerView() {
        notificationList = (RecyclerView) findViewById(R.id.notificationHistory);
        noNotificationsLayout = (RelativeLayout) findViewById(R.id.rl_no_notifications);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        notifications = new ArrayList<>();
        adapter = new NotificationAdapter(this, context, notifications, advancedSupported);
        layoutManager = new GridLayoutManager(context, 1);
        notificationList.setLayoutManager(layoutManager);
        notificationList.setItemAnimator(new DefaultItemAnimator());
        notificationList.setAdapter(adapter);
        // Swipe-to-delete is attached only for premium users who have it enabled in settings; the
        // callback allows no drag directions and left swipes only, and it reports back through
        // onSwiped.
        if (advancedSupported && AppHelper.isSwipeToDeleteEnabled(context)) {
            SwipeCallback callback = new SwipeCallback(0, ItemTouchHelper.LEFT, this);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(notificationList);
        }
    }

    /**
     * The ad is loaded only on the access-granted path, so interstitialAd stays null until access
     * exists; showInterstitialAd checks for that.
     */
    private void checkNotificationAccess() {
        if (AppHelper.hasNotificationAccess(context)) {
            loadNotifications(false, "");
            loadInterstitialAd();
        } else {
            showPermissionDialog();
        }
    }

    private void showPermissionDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_permission))
                .setSubtitle("We need your permission")
                .setMessage("In order to store all your upcoming notifications on your device locally, you need to allow 'Notification Access' permission to this app. Select 'Notification History Log' application in next seen to enable the permission.")
                .setButtonText("Enable Permission")
                .setButtonColor(R.color.colorPrimaryDark)
                .setOnButtonClickListener(new AlertDialogs.AlertDialogClickListener() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        // Request code 101 routes the return from the system settings screen to
                        // onActivityResult, which rechecks access.
                        startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 101);
                    }
                })
                .setMessageGravity(AlertDialogs.AlertGravity.CENTER)
                .setTitleGravity(AlertDialogs.AlertGravity.CENTER)
                .setSubtitleGravity(AlertDialogs.AlertGravity.CENTER)
                .setCancelable(true)
                .setAnimation(AlertDialogs.AlertAnimation.CENTER)
                .build()
                .show();
    }

    private void showInterstitialAd() {
        // An ad is considered only for non-premium users whose default screen is Advanced History,
        // and only once an ad object has been created.
        if ((!advancedSupported) && AppHelper.isAdvancedHistoryDefault(context) && interstitialAd != null && interstitialAd.a())
            interstitialAd.b();
    }

    /**
     * The dialog is shown again so the user can retry from the same screen after declining.
     */
    private void onPermissionDenied() {
        showPermissionDialog();
        Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_between_activities_interstitial));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    private void showDisabledSnackbar() {
        // The snackbar stays until dismissed; its action opens SettingsActivity where logging can
        // be turned back on.
        Snackbar.make(rootLayout, "Notification log is disabled. Enable it to store new notifications", Snackbar.LENGTH_INDEFINITE)
                .setAction("Enable", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(context, SettingsActivity.class));
                    }
                })
                .show();
        AppHelper.trackEvent("Advanced History Activity", "Viewing", "Notification Log is Disabled");
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof NotificationAdapter.NotificationViewHolder) {
            final NotificationEntry2 entry = notifications.get(viewHolder.e());
            final int index = viewHolder.e();
            NotificationDatabase db = new NotificationDatabase(context);
            final Snackbar snackbar;
            if (db.deleteNotification(entry) != 0) {
                db.close();
                adapter.e(viewHolder.e());
                snackbar = Snackbar.make(rootLayout, entry.getTitle() + " removed from history", Snackbar.LENGTH_LONG);
                snackbar.setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NotificationDatabase db = new NotificationDatabase(getApplicationContext());
                        // The undo re-inserts a new NotificationEntry2 built from the removed
                        // entry's fields in string form, without the old id.
                        long undoStatus = db.insertNotification(new NotificationEntry2(entry.getPackageName(), String.valueOf(entry.getPostTime()),
                                entry.getTitle(), entry.getText(), String.valueOf(entry.getNotificationId()), String.valueOf(entry.getPriority()),
                                entry.getTickerText()), context);
                        db.close();
                        // An insert result of -1 is treated as failure: the row is not restored
                        // and a toast explains it.
                        if (undoStatus == -1) {
                            Toast.makeText(AdvancedHistoryActivity.this, "Sorry, we can not undo it due to technical reasons", Toast.LENGTH_LONG).show();
                            AppHelper.trackEvent("Advanced History Activity", "Error", "OnSwiped - Sorry, we can not undo it due to technical reasons");
                        } else {
                            adapter.restoreItem(entry, index);
                            notificationList.c(index);
                            AppHelper.trackEvent("Advanced History Activity", "Action", "OnSwiped Undo");
                        }
                    }
                });
                AppHelper.trackEvent("Advanced History Activity", "Action", "OnSwiped");
            } else {
                snackbar = Snackbar.make(rootLayout, "Something is not right. Failed to delete notification", Snackbar.LENGTH_LONG);
                db.close();
                AppHelper.trackEvent("Advanced History Activity", "Error", "Something is not right. Failed to delete notification");
            }

            snackbar.show();
        }
    }

    /**
     * Hides the list and fills the empty layout; in search mode the query is embedded in HTML so
     * it is shown in bold inside the message.
     */
    public void showEmptyState(boolean isSearching, String query) {
        notificationList.setVisibility(View.GONE);
        noNotificationsLayout.setVisibility(View.VISIBLE);
        if (isSearching) {
            errorImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_no_results));
            errorMessage.setText(AppHelper.fromHtml("No results found for <bold>" + query + "</bold>"));
        } else {
            errorImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_time));
            errorMessage.setText(getResources().getString(R.string.no_notifications_saved));
        }
    }

    @Override
    public void onListEmpty() {
        showEmptyState(false, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Access is checked directly again rather than relying on resultCode, which this method
        // does not read.
        if (requestCode == 101) {
            if (AppHelper.hasNotificationAccess(context)) {
                loadNotifications(false, "");
                Toast.makeText(context, "Thank you. We're all set to rock", Toast.LENGTH_SHORT).show();
                loadInterstitialAd();
                AppHelper.trackEvent("Advanced History Activity", "Permission", "Granted");
            } else {
                onPermissionDenied();
                AppHelper.trackEvent("Advanced History Activity", "Permission", "Denied");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the search is open, back closes it and the activity stays open.
        // Otherwise the interstitial check runs before leaving.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            showInterstitialAd();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_history);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        errorImage = (AppCompatImageView) findViewById(R.id.imageError);
        errorMessage = (TextView) findViewById(R.id.connection_erorr_message);
        context = getApplicationContext();
        advancedSupported = AppHelper.isPremiumUser(context);
        f().a("Advanced History");
        f().b(true);
        f().a(true);
        setupRecyclerView();
        checkNotificationAccess();
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setHint("Search Notifications");
        setupSearch();
        AppHelper.trackEvent("Advanced History Activity", "Viewing", "Advanced History Activity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.advanced_history, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showInterstitialAd();
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume on the same application
        // context, so the list only reloads on broadcasts while the screen is in the foreground.
        context.unregisterReceiver(historyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the warning reappears after returning from settings if
        // logging is still off.
        if (AppHelper.isNotificationLogDisabled(context))
            showDisabledSnackbar();
        context.registerReceiver(historyReceiver, new IntentFilter("new_notification_broadcast"));
    }
}
