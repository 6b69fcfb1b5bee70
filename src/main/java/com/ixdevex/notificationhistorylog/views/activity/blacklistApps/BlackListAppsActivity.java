/*
 * Lets the user choose which apps go on a blacklist that is stored as one '#'-joined string of
 * package names. onCreate shows a pro-version dialog to non-pro users and builds the adapter from
 * two empty lists. It then starts a background task that reads the saved string, sorts every
 * installed package into a launcher group or a non-launcher group, and orders each group by name.
 * When the task finishes, the adapter is reset and each section is expanded only if every app in
 * it is already blacklisted. Saving walks both adapter sections, rebuilds the string from the
 * checked entries, writes it to the database, refreshes widgets and reports the outcome.
 */
package com.ixdevex.notificationhistorylog.views.activity.blacklistApps;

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

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.custom.dialog.ButtonGravity;
import com.ixdevex.notificationhistorylog.custom.dialog.CustomDialogBuilder;
import com.ixdevex.notificationhistorylog.custom.dialog.Gravity;
import com.ixdevex.notificationhistorylog.database.AppDatabase;
import com.ixdevex.notificationhistorylog.utils.AppUtils;
import com.ixdevex.notificationhistorylog.views.activity.BaseActivity;
import com.ixdevex.notificationhistorylog.views.activity.InAppBillingActivity;
import com.ixdevex.notificationhistorylog.widgets.CollectionAppWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BlackListAppsActivity extends BaseActivity implements OnScrollRequestListener {
    private String logTag = "BlackList Apps Activity";
    private Context context;
    private Activity activity;
    private AppDatabase database;

    private ArrayList<AppInfo> systemApps, installedApps;
    private List<String> blacklistedPackages;
    private BlackListAppsAdapter adapter;
    private ShimmerFrameLayout loadingView;
    private Resources resources;
    /**
     * Both flags start true, and loadApps clears a flag as soon as one app in its group is not
     * blacklisted. A group with no apps keeps its flag true.
     */
    private boolean allSystemAppsBlacklisted = true;
    private boolean allInstalledAppsBlacklisted = true;

    RecyclerView recyclerView;
    private FloatingActionButton saveButton;
    LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(BlackListAppsActivity.this);
        setContentView(R.layout.activity_blacklisted_apps);

        // getSupportActionBar() returns null when the theme has no action bar; the empty catch
        // lets the screen still open in that case.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.text_blacklist_apps);
        } catch (Exception e) {}

        activity = BlackListAppsActivity.this;
        context = getApplicationContext();
        resources = getResources();
        //Get database instance
        database = AppDatabase.getInstance(context);

        // The dialog cannot be cancelled and both of its buttons finish the activity, but loading
        // still starts below it.
        if (!AppUtils.isProVersion())
            showProVersionDialog();

        recyclerView = findViewById(R.id.blacklistedApps);
        saveButton = findViewById(R.id.button_save_blacklisted);
        loadingView = findViewById(R.id.loading);
        systemApps = new ArrayList<>();
        installedApps = new ArrayList<>();

        recyclerView.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(BlackListAppsActivity.this);
        // The adapter starts from the still-empty lists, with the system section expanded and the
        // installed section collapsed; real content appears only after LoadAppsTask.onPostExecute.
        adapter = new BlackListAppsAdapter(createSections(systemApps, true, installedApps, false), BlackListAppsActivity.this, context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        new LoadAppsTask(activity, context).execute();
        initListeners();

        // Calls updateSectionSelection with false from the first callback and true from the
        // second, for the section passed in.
        adapter.setSectionListener(new c.g.a.c.b_2() {
            @Override
            public void a(c.g.a.d.a_2 section) {
                adapter.updateSectionSelection(section, false);
            }

            @Override
            public void b(c.g.a.d.a_2 section) {
                adapter.updateSectionSelection(section, true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    private void initListeners() {
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    /**
     * Inner class so it can reach the activity's lists, flags, adapter and views. doInBackground
     * runs on a worker thread, while onPreExecute and onPostExecute run on the main thread, so
     * every view change is kept in those two.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        Context context;

        LoadAppsTask(Activity activity, Context context) {
            this.activity = activity;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadApps(activity, context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Index 0 is the system section and 1 the installed section, matching createSections.
            // Each one is expanded from the flag that loadApps left for its group.
            adapter.clearSections();
            adapter.reset(1);
            adapter.setSectionExpanded(allSystemAppsBlacklisted, 0);
            adapter.setSectionExpanded(allInstalledAppsBlacklisted, 1);
            loadingView.stopShimmer();
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.startShimmer();
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void loadApps(Activity activity, Context context) {

        // Clearing first stops a repeated load from adding every app twice.
        if (!installedApps.isEmpty()) {
            installedApps.clear();
        }

        if (!systemApps.isEmpty()) {
            systemApps.clear();
        }

        // Only the first blacklist preference entry is read. The "notYetSaved" marker yields an
        // empty list. Otherwise the string is split on '#', so "com.a#com.b#" gives [com.a,
        // com.b], because String.split drops trailing empty parts.
        String packagesName = AppController.getBlacklistPreferences().get(0).getPackages();
        if (packagesName.equals("notYetSaved")) {
            blacklistedPackages = new ArrayList<>();
        } else {
            blacklistedPackages = new ArrayList<>(Arrays.asList(packagesName.split("#")));
        }

        final PackageManager packageManager = activity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        //Loading all installed applications
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : applications) {
            try {
                // List.contains makes this a linear search for each installed package.
                boolean isAppBlacklisted = blacklistedPackages.contains(appInfo.packageName);

                // getApplicationIcon throws NameNotFoundException if the package cannot be found.
                // The catch below then logs the error, and that app is left out of both groups.
                AppInfo app = new AppInfo(
                        appInfo.loadLabel(packageManager).toString(),
                        appInfo.packageName,
                        isAppBlacklisted,
                        context.getPackageManager().getApplicationIcon(appInfo.packageName)
                );

                // getLaunchIntentForPackage returns null when the package has no launcher entry,
                // and that null decides which group the app joins.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(appInfo.packageName);

                //If the app has a launcher entry it is treated as an installed app
                if (launchIntent != null) {
                    installedApps.add(app);
                    // Same as allInstalledAppsBlacklisted && isAppBlacklisted, so once false it
                    // stays false. For example, blacklisted, blacklisted, then not blacklisted
                    // gives true, true, false.
                    allInstalledAppsBlacklisted = allInstalledAppsBlacklisted ? isAppBlacklisted : false;
                }
                // for system apps
                else {
                    systemApps.add(app);
                    allSystemAppsBlacklisted = allSystemAppsBlacklisted ? isAppBlacklisted : false;
                }
            } catch (Exception e) {
                AppUtils.logEvent(logTag, "Error", e.getLocalizedMessage());
            }
        }

        //Sort the apps by name alphabetically, ignoring case
        Collections.sort(installedApps, (first, second) -> first.getName().toLowerCase().compareTo(second.getName().toLowerCase()));
        // Uses the same case-insensitive order as the installed group, so "apple" sorts before
        // "Banana". Sorting finishes on the worker thread before onPostExecute shows the lists.
        Collections.sort(systemApps, (first, second) -> first.getName().toLowerCase().compareTo(second.getName().toLowerCase()));
    }

    /**
     * Built with the activity rather than the application context, because a dialog needs a
     * window. It cannot be cancelled, so the user must either buy, which opens billing and
     * finishes, or cancel, which dismisses and finishes. The event is logged when the dialog is
     * shown, not when a button is clicked.
     */
    private void showProVersionDialog() {
        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        builder.setIcon(AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.ic_pro));
        builder.setTitle(context.getResources().getString(R.string.get_pro_version));
        builder.setSubtitle(context.getResources().getString(R.string.only_for_pro_users));
        builder.setDescription(context.getResources().getString(R.string.pro_version_features_popup));
        builder.setPositiveButtonText(context.getResources().getString(R.string.buy_pro_version));
        builder.setBackgroundColor(R.color.colorWhite);
        builder.setTitleColor(R.color.colorMaterialBlack);
        builder.setSubtitleColor(R.color.colorMaterialBlack);
        builder.setDescriptionColor(R.color.colorMaterialGray);
        builder.setPositiveButtonColor(R.color.colorPositiveButtonProOnly);
        builder.setPositiveListener(this::onBuyProClicked);
        builder.setNegativeButtonText(context.getResources().getString(R.string.cancel));
        builder.setNegativeButtonColor(R.color.colorMaterialGray);
        builder.setNegativeListener(this::onCancelClicked);
        builder.setDescriptionGravity(Gravity.CENTER);
        builder.setTitleGravity(Gravity.CENTER);
        builder.setSubtitleGravity(Gravity.CENTER);
        builder.setCancelable(false);
        builder.setButtonsGravity(ButtonGravity.CENTER);
        builder.show();

        AppUtils.logEvent(logTag, "Clicked", "Pro Version Only");
    }

    /**
     * Its only button dismisses the dialog and finishes the activity, so a successful save always
     * ends this screen.
     */
    private void showSuccessDialog(String title, String description) {
        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        builder.setIcon(AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.ic_export_success));
        builder.setTitle(title);
        builder.setSubtitle(description);
        builder.setPositiveButtonText(context.getResources().getString(R.string.close));
        builder.setBackgroundColor(R.color.colorWhite);
        builder.setTitleColor(R.color.colorMaterialBlack);
        builder.setSubtitleColor(R.color.colorMaterialBlack);
        builder.setDescriptionColor(R.color.colorMaterialGray);
        builder.setPositiveButtonColor(R.color.colorPositiveButtonProOnly);
        builder.setPositiveListener(this::onCloseClicked);
        builder.setDescriptionGravity(Gravity.CENTER);
        builder.setTitleGravity(Gravity.CENTER);
        builder.setSubtitleGravity(Gravity.CENTER);
        builder.setCancelable(false);
        builder.setButtonsGravity(ButtonGravity.CENTER);
        builder.show();

        AppUtils.logEvent(logTag, "Clicked", "Blacklist Saved");
    }

    /**
     * Returns a fixed-size two-element list whose order (system first, installed second) is what
     * onPostExecute and onSaveClicked index into. The boolean parameters set each section's
     * initial expansion.
     */
    public List<AppSection> createSections(List<AppInfo> systemApps, boolean areSystemAppsExpanded,
                                           List<AppInfo> installedApps, boolean areInstalledApps) {
        return Arrays.asList(
                new AppSection(context.getResources().getString(R.string.system_apps), systemApps,
                        ContextCompat.getDrawable(context, R.drawable.ic_system_apps), areSystemAppsExpanded,
                        0, false),
                new AppSection(context.getResources().getString(R.string.installed_apps), installedApps,
                        ContextCompat.getDrawable(context, R.drawable.ic_installed_apps), areInstalledApps,
                        1, true)
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu selections count as handled, but only the home
        // button acts, by going back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    public void onSaveClicked(View view) {
        StringBuilder blacklistApps = new StringBuilder();
        // Reads the lists back from the adapter by index, which depends on the section order set
        // in createSections.
        List<AppInfo> systemApps = adapter.getSections().get(0).b();
        List<AppInfo> installedApps = adapter.getSections().get(1).b();
        List<List<AppInfo>> items = new ArrayList<>();
        int savedItems = 0;

        items.add(systemApps);
        items.add(installedApps);

        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < items.get(i).size(); j++) {
                AppInfo info = items.get(i).get(j);
                if (info.isBlacklisted()) {
                    // Each selected package is followed by '#', so two picks give "com.a#com.b#".
                    // loadApps splits that back without an empty last entry. No picks give an
                    // empty string.
                    blacklistApps.append(info.getPackageName()).append("#");
                    savedItems++;
                }
            }
        }

        // The save counts as successful only when updateBlacklistedApps returns exactly 1; any
        // other value shows the error toast instead.
        if (database.updateBlacklistedApps(blacklistApps.toString()) == 1) {
            String description;

            // Compares against the activity's fields, not the locals above. With 40 system and 60
            // installed apps and all 100 checked, the "all blacklisted" text is chosen. This check
            // runs before the empty check, so it wins when both counts are zero.
            if (savedItems == (this.systemApps.size() + this.installedApps.size())) {
                description = resources.getString(R.string.all_apps_blacklisted);
            } else if (blacklistApps.toString().isEmpty()) {
                description = resources.getString(R.string.all_apps_removed_from_blacklist);
            } else {
                description = resources.getString(R.string.selected_apps_blacklisted);
            }

            // Refreshes the widgets after the write so they use the new list.
            CollectionAppWidgetProvider.updateWidgets(context,  true);
            showSuccessDialog(context.getResources().getString(R.string.blacklist_successful), description);
        } else {
            Toast.makeText(context, resources.getString(R.string.something_is_wrong), Toast.LENGTH_SHORT).show();
        }

        AppUtils.logEvent("Blacklisted Apps Adapter", "Clicked", "Save BlackListed Apps");
    }

    /**
     * Starts billing with a source extra, then finishes this activity so the blacklist screen does
     * not stay open behind billing.
     */
    public void onBuyProClicked(View view, Dialog dialog) {
        startActivity(new Intent(activity, InAppBillingActivity.class).putExtra("incoming_source",
                "incoming_source_buy_pro_version"));
        AppUtils.logEvent(logTag, "Clicked", "InAppBillingActivity");

        finish();
    }

    public void onCancelClicked(View view, Dialog dialog) {
        dialog.dismiss();
        finish();
    }

    public void onCloseClicked(View view, Dialog dialog) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onScrollRequested(int sectionPosition, int positionDiff) {
        // Scrolls so the requested section header lands near the top. For example, with section 5
        // and first visible item 2, the difference is 3. Because the first visible item is above
        // 0, one is taken off, and scrollToPositionWithOffset(5, 2) is called. With the first
        // visible item at 0, the difference is passed unchanged.
        int recyclerScrollDiff = sectionPosition - layoutManager.findFirstVisibleItemPosition();
        int scrollOffset = layoutManager.findFirstVisibleItemPosition() > 0 ? recyclerScrollDiff - 1 : recyclerScrollDiff;
        layoutManager.scrollToPositionWithOffset(sectionPosition, scrollOffset);
    }
}
