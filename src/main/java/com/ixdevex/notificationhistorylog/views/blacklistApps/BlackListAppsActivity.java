/*
 * Lets the user choose which installed apps to blacklist, shown as two expandable groups in a
 * RecyclerView. onCreate builds the adapter over two empty lists and starts LoadAppsTask, which
 * shows a shimmer placeholder, fills those same lists on a background thread through loadApps,
 * then refreshes the adapter and reveals the list and the save button. Tapping the button runs
 * saveBlacklist, which joins the selected package names into a '#'-separated string and hands it
 * to the database helper. SaveCallback then either shows a result dialog whose OK button closes
 * the screen or shows an error toast. Group index 0 holds non-launcher apps and index 1 launcher
 * apps, and buildGroups, onPostExecute and saveBlacklist all rely on that order.
 */
package com.ixdevex.notificationhistorylog.views.blacklistApps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.LocalizedActivity;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.widgets.CollectionAppWidgetProvider;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import dialog.DialogBuilder;

import notification.database.NotificationDbHelper;

import listeners.GroupToggleListener;

import adapters.ExpandableGroupAdapter;
import adapters.RowMoveListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BlackListAppsActivity extends LocalizedActivity implements RowMoveListener {
    /**
     * Tag passed to CommonUtils.logEvent for per-app load errors and for the save confirmation
     * event.
     */
    private String logTag = "BlackList Apps Activity";
    /**
     * Apps that have a launch intent; this list object is filled in place by loadApps rather than
     * reassigned, because it is the one handed to the adapter's second group in onCreate.
     */
    private ArrayList<BlacklistedApplicationDetailsModel> launcherApps;
    private ArrayList<BlacklistedApplicationDetailsModel> nonLauncherApps;
    private NotificationDbHelper blacklistStore;
    /**
     * Package names parsed from the cached blacklist string; loadApps uses them to mark each model
     * as selected.
     */
    private List<String> blacklistedPackages;
    private Context context;
    private Activity activity;
    RecyclerView recyclerView;
    private FloatingActionButton fab;
    /**
     * Both start true and loadApps ANDs them with each app's blacklisted state, so each ends true
     * only if every app in its group is blacklisted or the group is empty; onPostExecute passes
     * them to setSelectAll.
     */
    private boolean nonLauncherAllSelected = true, launcherAllSelected = true;
    private Resources resources;
    private ExpandableGroupAdapter adapter;
    private ShimmerFrameLayout shimmerLayout;
    LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.applyNightMode(this);
        setContentView(R.layout.activity_blacklist_apps);

        // getSupportActionBar can return null, and any exception here is swallowed so the screen
        // still opens, just without the up button and title.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_blacklist_apps);
        } catch (Exception ignored) {
        }
        activity = BlackListAppsActivity.this;
        // Application context, used for resources, the database helper and the adapter; the
        // activity field keeps the activity itself for the package manager and the dialog.
        context = getApplicationContext();
        resources = getResources();
        blacklistStore = NotificationDbHelper.getInstance(context);
        recyclerView = findViewById(R.id.recyclerview_blacklist);
        fab = findViewById(R.id.fab_blacklist_apps);
        shimmerLayout = findViewById(R.id.shimmerViewContainer);
        // These empty lists are handed to buildGroups below and filled later by loadApps; both
        // all-selected flags are still true when the groups are built here.
        nonLauncherApps = new ArrayList<>();
        launcherApps = new ArrayList<>();
        // Kept hidden until LoadAppsTask finishes so the shimmer placeholder shows in its place.
        recyclerView.setVisibility(View.GONE);

        // Initializing layout managers
        layoutManager = new LinearLayoutManager(activity);
        // initializing adapters
        adapter = new ExpandableGroupAdapter(buildGroups(nonLauncherApps, true, launcherApps, false), this, context);
        // setting layout manager
        recyclerView.setLayoutManager(layoutManager);
        // setting adapter
        recyclerView.setAdapter(adapter);
        // loading apps as background task
        new LoadAppsTask(activity, context).execute();

        bindClickListeners();
        // setting listeners
        adapter.setGroupToggleListener(new GroupToggleListener() {
            @Override
            public void onGroupCollapsed(ExpandableGroup group) {
                // Records the collapsed state in the adapter; onGroupExpanded records the expanded
                // state the same way, keeping the adapter's stored state in step with user taps.
                adapter.updateGroupState(group, false);
            }

            @Override
            public void onGroupExpanded(ExpandableGroup group) {
                adapter.updateGroupState(group, true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the database helper obtained in onCreate when the screen is destroyed.
        blacklistStore.close();
    }

    /**
     * AsyncTask to load apps in background for avoiding UI blocks
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        Context context;

        /**
         * Keeps the activity for its package manager and the application context for loading
         * icons.
         */
        LoadAppsTask(Activity activity, Context context) {
            this.activity = activity;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; loadApps changes launcherApps, nonLauncherApps and the
            // all-selected flags, and the UI reads them only in onPostExecute.
            loadApps(activity, context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // notify adapter about the change and expand launcher apps
            adapter.notifyDataSetChanged();
            // Group 1 is the launcher-app group from buildGroups, so it opens expanded; the two
            // setSelectAll calls apply the flags computed during loading to groups 0 and 1.
            adapter.expandGroup(1);
            adapter.setSelectAll(nonLauncherAllSelected, 0);
            adapter.setSelectAll(launcherAllSelected, 1);
            // setting controls visibilities
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // visible before loading starts
            shimmerLayout.startShimmer();
            shimmerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button navigates back, but true is returned for every item, so no item is
        // passed on to default handling.
        if (item.getItemId() == android.R.id.home) {
            goBack();
        }
        return true;
    }

    /**
     * Walks group 0 then group 1 and appends each selected package name followed by '#': two
     * selected apps 'a.b' and 'c.d' give 'a.b#c.d#' with a count of 2, and nothing selected gives
     * an empty string and 0. The View parameter lets this serve as the FAB's click listener
     * through a method reference.
     */
    private void saveBlacklist(View view) {
        // variable for holding selected apps
        StringBuilder blacklist = new StringBuilder();
        int selectedApps = 0;
        // getting adapter list
        List<BlacklistedApplicationDetailsModel> nonLauncherModels = adapter.getGroups().get(0).getItems();
        List<BlacklistedApplicationDetailsModel> launcherModels = adapter.getGroups().get(1).getItems();
        // list for holding list of lists (with apps)
        List<List<BlacklistedApplicationDetailsModel>> models = new ArrayList<>();
        models.add(nonLauncherModels);
        models.add(launcherModels);
        for (int j = 0; j < models.size(); j++)
            for (int i = 0; i < models.get(j).size(); i++) {
                // checking if selected
                if (models.get(j).get(i).isSelected()) {
                    // adding to string builder for DB
                    blacklist.append(models.get(j).get(i).getPackageName()).append("#");
                    selectedApps++;
                }
            }
        // saving to DB
        blacklistStore.updateBlacklistAsync(blacklist.toString(), getPackageManager(), new SaveCallback(this, selectedApps, blacklist));
    }

    /**
     * Compares lowercased names so sorting ignores case: 'alpha' sorts before 'Zoom', whereas a
     * plain compareTo would put 'Zoom' first because uppercase letters have lower char codes.
     */
    private static int compareLauncherApps(BlacklistedApplicationDetailsModel o1, BlacklistedApplicationDetailsModel o2) {
        // using default sort method for sorting the list
        return o1.getAppName().toLowerCase().compareTo(o2.getAppName().toLowerCase());
    }

    /**
     * Same case-insensitive ordering by app name, used for the non-launcher list.
     */
    private static int compareNonLauncherApps(BlacklistedApplicationDetailsModel a, BlacklistedApplicationDetailsModel b) {
        // using default sort method for sorting the list
        return a.getAppName().toLowerCase().compareTo(b.getAppName().toLowerCase());
    }

    /**
     * Positive-button handler from showSaveDialog: dismisses the dialog and finishes the activity,
     * so the screen closes only after the user acknowledges a successful save.
     */
    private void closeAfterSave(View view, Dialog dialog) {
        dialog.dismiss();
        finish();
    }

    private void bindClickListeners() {
        // saving blacklist
        fab.setOnClickListener(this::saveBlacklist);
    }

    /**
     * Rebuilds both lists from the installed packages. It clears them, parses the saved blacklist,
     * and puts each app in the launcher list if getLaunchIntentForPackage returns an intent,
     * otherwise in the non-launcher list. Finally it sorts both lists by name.
     */
    private void loadApps(Activity activity, Context context) {
        if (!launcherApps.isEmpty()) launcherApps.clear();
        if (!nonLauncherApps.isEmpty()) nonLauncherApps.clear();

        // Cache entry 0 holds the saved blacklist, and the value 'notYetSaved' yields an empty
        // list. Otherwise the string is split on '#', so 'a.b#c.d#' becomes [a.b, c.d] because
        // String.split drops trailing empty strings.
        String blacklistedPackagesString = AppController.getCriticalInfoCache().get(0).getBlacklistedApps();
        if (blacklistedPackagesString.equals("notYetSaved"))
            blacklistedPackages = new ArrayList<>();
        else
            blacklistedPackages = new ArrayList<>(Arrays.asList(blacklistedPackagesString.split("#")));

        PackageManager packageManager = activity.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ApplicationInfo> installedApplications =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // loading app name and package name
        for (ApplicationInfo info : installedApplications) {
            // Any exception, for example getApplicationIcon failing for a package, is logged and
            // that app is left out of both lists instead of aborting the whole load.
            try {
                // getting information about whether app is blacklisted or not
                boolean blacklisted = blacklistedPackages.contains(info.packageName);
                BlacklistedApplicationDetailsModel model = new BlacklistedApplicationDetailsModel(
                        info.loadLabel(packageManager).toString(),
                        info.packageName,
                        blacklisted,
                        context.getPackageManager().getApplicationIcon(info.packageName)
                );

                // A non-null launch intent means the app can be started from the launcher.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(info.packageName);

                if (launchIntent != null) {
                    launcherApps.add(model);
                    launcherAllSelected = launcherAllSelected && blacklisted;
                } else {
                    nonLauncherApps.add(model);
                    nonLauncherAllSelected = nonLauncherAllSelected && blacklisted;
                }
            } catch (Exception e) {
                CommonUtils.logEvent(logTag, "Error", e.getLocalizedMessage());
            }
        }

        // sorting app lists
        Collections.sort(launcherApps, BlackListAppsActivity::compareLauncherApps);
        Collections.sort(nonLauncherApps, BlackListAppsActivity::compareNonLauncherApps);
    }

    /**
     * Builds a centred success dialog with setCancelable(false); its OK button runs
     * closeAfterSave, which also finishes the activity. The save event is logged after the dialog
     * is shown.
     */
    private void showSaveDialog(String title, String mainText) {
        new DialogBuilder.Builder(activity)
                // setting icon
                .setIcon(AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.dialog_success_dark_32dp))
                // setting title
                .setTitle(title)
                // setting message
                .setMessage(mainText)
                // button text
                .setPositiveText(context.getResources().getString(R.string.dialog_ok))
                //setting button text color
                .setPositiveColor(R.color.color_blue)
                // sets title color
                .setTitleColor(R.color.color_dark_gray)
                // sets message color
                .setMessageColor(R.color.color_dark_gray)
                // sets divider color
                .setDividerColor(R.color.color_light_gray)
                // sets button color
                .setButtonColor(R.color.color_light_blue_A200)
                // setting callback
                .setPositiveListener(this::closeAfterSave)
                // change all text position
                .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
                // change all text position
                .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                // change all button position
                .setButtonGravity(DialogBuilder.DialogGravity.CENTER)
                // setting if dismissible
                .setCancelable(false)
                // sets position of dialog
                .setPosition(DialogBuilder.DialogPosition.CENTER).show();
        // logging
        CommonUtils.logEvent(logTag, "Clicked", "Blacklist Saved");
    }

    /**
     * Returns the two groups in a fixed order. Index 0, titled all_apps, holds the non-launcher
     * list with position 0 and no header; index 1, titled normal_apps, holds the launcher list
     * with position 1 and a header. The list is fixed-size because it comes from Arrays.asList.
     */
    public List<BlacklistGroups> buildGroups(List<BlacklistedApplicationDetailsModel> allApps, boolean nonLauncherAllSelected, List<BlacklistedApplicationDetailsModel> launcherApps, boolean launcherAllSelected) {
        return Arrays.asList(
                new BlacklistGroups(
                        context.getResources().getString(R.string.all_apps),
                        allApps,
                        ContextCompat.getDrawable(context, R.drawable.ic_all_apps_24dp),
                        nonLauncherAllSelected, 0, false),
                new BlacklistGroups(
                        context.getResources().getString(R.string.normal_apps),
                        launcherApps,
                        ContextCompat.getDrawable(context, R.drawable.ic_launcher_24dp),
                        launcherAllSelected,
                        1,
                        true)
        );
    }

    /**
     * Called through RowMoveListener; passes headerPosition and the offset computed below to
     * scrollToPositionWithOffset.
     */
    @Override
    public void onScrollRequested(int headerPosition, int lastRowPosition) {

        // Offset is headerPosition minus the first visible position, minus one more when that is
        // positive. For example, headerPosition 7 with the first visible position 3 gives 3.
        int offset = headerPosition - layoutManager.findFirstVisibleItemPosition();
        if (layoutManager.findFirstVisibleItemPosition() > 0) offset--;

        layoutManager.scrollToPositionWithOffset(headerPosition, offset);
    }

    /**
     * Receives the database helper's save result and keeps the selected count and the built string
     * so onResult can pick a message. A count equal to the total number of loaded apps selects the
     * all-apps message, an empty string selects none, and anything else selects the some-apps
     * message. With 40 apps, 40 selected gives the all message and 0 gives none. When no apps were
     * loaded, 0 equals 0 and the all message wins.
     */
    static class SaveCallback implements NotificationDbHelper.IntCallback {

        final BlackListAppsActivity owner;
        final int count;
        final StringBuilder builder;

        SaveCallback(BlackListAppsActivity owner, int count, StringBuilder builder) {
            this.owner = owner;
            this.count = count;
            this.builder = builder;
        }

        @Override
        public void onResult(int status) {

            // Status 1 counts as success; any other status shows a generic error toast with code
            // 1.
            if (status == 1) {

                String mainText;

                if (count == owner.nonLauncherApps.size() + owner.launcherApps.size())
                    mainText = owner.resources.getString(R.string.all_apps_blacklisted_message);
                else if (builder.toString().isEmpty())
                    mainText = owner.resources.getString(R.string.no_apps_blacklisted_message);
                else mainText = owner.resources.getString(R.string.few_apps_blacklisted_message);

                // Refreshes the collection widget before the confirmation dialog is shown.
                CollectionAppWidgetProvider.refresh(owner.context, true);
                owner.showSaveDialog(owner.context.getResources().getString(R.string.title_blacklist_applications), mainText);

            } else {
                Toast.makeText(
                        owner.context,
                        owner.resources.getString(R.string.something_went_wrong) + "." + "\nCode: 1",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        public void onError(Throwable e) {
            // Uses the activity itself as the toast context, whereas onResult uses the application
            // context.
            Toast.makeText(owner, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
