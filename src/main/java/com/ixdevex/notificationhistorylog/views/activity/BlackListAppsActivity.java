/*
 * Lets the user choose which launchable installed apps are blacklisted. onCreate builds a
 * one-column RecyclerView whose adapter holds installedApps, then starts LoadAppsTask. That task
 * reads the saved '#'-separated package string from the database in the background, builds an
 * InstalledApp for each app that has a launch intent, flags the ones already blacklisted and sorts
 * them, then copies the result into the adapter's list on the main thread. Select all, unselect
 * all and save are handed to the adapter, and their buttons stay unclickable while loading runs.
 * Users without the pro version get a non-cancelable dialog whose two buttons both finish the
 * activity.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.adapters.AppListAdapter;
import com.ixdevex.notificationhistorylog.database.DatabaseHelper;
import com.ixdevex.notificationhistorylog.custom.dialog.ButtonAlignment;
import com.ixdevex.notificationhistorylog.custom.dialog.DialogBuilder;
import com.ixdevex.notificationhistorylog.custom.dialog.MessageAlignment;
import com.ixdevex.notificationhistorylog.models.BlacklistRecord;
import com.ixdevex.notificationhistorylog.models.InstalledApp;
import com.ixdevex.notificationhistorylog.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BlackListAppsActivity extends BaseActivity {

    /**
     * Used as the event category in both analytics calls made from this screen.
     */
    private String logTag = "BlackList Apps Activity";

    private DatabaseHelper dbHelper;
    private Context mContext;
    private Activity mActivity;
    private Resources mResources;
    /**
     * installedApps is the list the adapter shows. loadedApps is built by the background task and
     * copied into installedApps only after loading ends, so the adapter never sees a half-filled
     * list.
     */
    private ArrayList<InstalledApp> installedApps, loadedApps;
    /**
     * Package names parsed from the stored record. They are read only to set each app's starting
     * blacklisted flag.
     */
    private List<String> blacklistedPackages;
    private AppListAdapter adapter;
    private Button selectAllButton, unselectAllButton, saveButton;
    private ProgressBar progressBar;


    /**
     * Runs on the background thread. It takes the first record returned by getBlacklistRecords(1)
     * and splits its package string on '#'. For example, 'com.a#com.b' gives [com.a, com.b], so an
     * installed com.b starts marked as blacklisted.
     */
    private void loadInstalledApps(Activity activity, Context context) {

        // A new list is filled off the main thread; onPostExecute hands it to the adapter's list.
        loadedApps = new ArrayList<>();

        List<BlacklistRecord> blackListRecords = dbHelper.getBlacklistRecords(1);

        //get blacklisted packages from database
        String blacklistedItems = blackListRecords.get(0).getPackages();
        // 'notYetSaved' marks a blacklist that has never been saved, so no app starts blacklisted.
        // Splitting it instead would yield one false package name.
        if(blacklistedItems.equals("notYetSaved"))
            blacklistedPackages = new ArrayList<>();
        else
            blacklistedPackages = new ArrayList<>(Arrays.asList(blacklistedItems.split("#")));

        PackageManager pm = activity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        for (ApplicationInfo packageInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            try {
                Intent i = pm.getLaunchIntentForPackage(packageInfo.packageName);
                // Apps with no launch intent are left out, so the list holds only apps that can be
                // opened from the launcher.
                if (i == null)
                    continue;
                else {
                    // The blacklisted flag becomes the row's starting selection.
                    // getApplicationIcon throws NameNotFoundException if the package is gone, and
                    // the catch below handles that.
                    loadedApps.add(new InstalledApp(packageInfo.loadLabel(pm).toString(),
                            packageInfo.packageName, blacklistedPackages.contains(packageInfo.packageName),
                            context.getPackageManager().getApplicationIcon(packageInfo.packageName)));

                }
            } catch (Exception e) {
                // A failure drops only the current app; the loop carries on with the rest.
                e.printStackTrace();
            }
        }
        // Sorting happens in the background, so the main thread only has to copy a list that is
        // already ordered.
        Collections.sort(loadedApps, new AppNameComparator(this));
    }


    /**
     * A non-static inner class, so it can reach the activity's fields and loadInstalledApps. The
     * lint warning about holding the activity is suppressed.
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
        protected void onPreExecute() {
            super.onPreExecute();
            // The buttons are made unclickable before loading so select, unselect or save cannot
            // act on the still-empty list. onPostExecute makes them clickable again.
            disableButtons();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadInstalledApps(activity, context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // This runs on the main thread. The adapter's list is replaced and the adapter told once,
            // after the background load has finished.
            installedApps.clear();
            installedApps.addAll(loadedApps);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            enableButtons();
        }
    }

    private void disableButtons() {
        selectAllButton.setClickable(false);
        unselectAllButton.setClickable(false);
        saveButton.setClickable(false);
    }

    private void enableButtons() {
        selectAllButton.setClickable(true);
        unselectAllButton.setClickable(true);
        saveButton.setClickable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.applyTheme(this);
        setContentView(R.layout.activity_blacklisted_apps);

        // getSupportActionBar can return null when the theme has no action bar. Any exception here
        // is ignored, and the screen opens without the up arrow and title.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.text_blacklist_apps);
        } catch (Exception e) {

        }

        mActivity = this;
        mContext = getApplicationContext();
        mResources = getResources();
        dbHelper = new DatabaseHelper(mContext);


        // The list still loads behind the dialog. Because the dialog is not cancelable, a non-pro
        // user can only leave through buy or cancel, and both finish this activity.
        if(!AnalyticsTracker.isProVersion()){

            showProVersionDialog();

        }

        RecyclerView appsList = findViewById(R.id.blacklistedApps);
        selectAllButton = findViewById(R.id.select_all);
        unselectAllButton = findViewById(R.id.unselect_all);
        saveButton = findViewById(R.id.button_save_blacklisted);
        progressBar = findViewById(R.id.loading);
        // Tints the progress drawable with the accent colour by multiplying.
        progressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(mContext, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        installedApps = new ArrayList<>();
        // The adapter keeps this same list instance. onPostExecute fills it in place and
        // notifyDataSetChanged then shows it, so installedApps must not be reassigned after this
        // point.
        adapter = new AppListAdapter(this, mContext, installedApps);

        // A grid with a span count of 1 lays the rows out as a single vertical column.
        appsList.setLayoutManager(new GridLayoutManager(mContext, 1));
        appsList.setItemAnimator(new DefaultItemAnimator());
        appsList.setAdapter(adapter);

        selectAllButton.setOnClickListener(new SelectAllListener(this));
        unselectAllButton.setOnClickListener(new UnselectAllListener(this));
        saveButton.setOnClickListener(new SaveListener(this));

        // Started last, after the adapter, buttons and progress bar are assigned, because
        // onPreExecute and onPostExecute use them.
        new LoadAppsTask(this, mContext).execute();

    }

    private void showProVersionDialog(){

        DialogBuilder builder = new DialogBuilder(mActivity);
        builder.setIcon(AppCompatResources.getDrawable(mContext.getApplicationContext(), R.drawable.ic_pro));
        builder.setTitle(mContext.getResources().getString(R.string.get_pro_version));
        builder.setSubtitle(mContext.getResources().getString(R.string.only_for_pro_users));
        builder.setMessage(mContext.getResources().getString(R.string.pro_version_features_popup));
        builder.setPositiveButtonText(mContext.getResources().getString(R.string.buy_pro_version));
        builder.setBackgroundColor(R.color.colorWhite);
        builder.setTitleColor(R.color.colorMaterialBlack);
        builder.setSubtitleColor(R.color.colorMaterialBlack);
        builder.setMessageColor(R.color.colorMaterialGray);
        builder.setPositiveButtonColor(R.color.colorPositiveButtonProOnly);
        builder.setPositiveListener(new BuyProListener(this));
        builder.setNegativeButtonText(mContext.getResources().getString(R.string.cancel));
        builder.setNegativeButtonColor(R.color.colorMaterialGray);
        builder.setNegativeListener(new CancelProListener(this));
        builder.setPositiveButtonAlignment(ButtonAlignment.CENTER);
        builder.setNegativeButtonAlignment(ButtonAlignment.CENTER);
        builder.setButtonAlignment(ButtonAlignment.CENTER);
        builder.setCancelable(false);
        builder.setMessageAlignment(MessageAlignment.CENTER);
        builder.show();
        // Logged each time the dialog is shown.
        AnalyticsTracker.trackEvent(logTag, "Clicked", "Pro Version Only");

    }

    public void onSelectAllClicked(View view) {
        adapter.selectAll();
    }

    /**
     * Opens the billing screen with an extra that names the source, then finishes so this screen
     * is not kept underneath.
     */
    public void onBuyProClicked(View v, Dialog dialog) {
        startActivity(new Intent(mActivity, InAppBillingActivity.class)
                .putExtra("incoming_source", "incoming_source_buy_pro_version"));
        AnalyticsTracker.trackEvent(logTag, "Clicked", "InAppBillingActivity");
        finish();
    }

    public void onUnselectAllClicked(View view) {
        adapter.unselectAll();
    }

    /**
     * Dismisses the dialog before finishing, so it is not left attached to a finishing activity.
     */
    public void onCancelProClicked(View v, Dialog dialog) {
        dialog.dismiss();
        finish();
    }

    /**
     * Saving is left to the adapter. blacklistedPackages is read only at load time and is never
     * updated by this activity.
     */
    public void onSaveClicked(View view) {
        adapter.saveBlacklist();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper created in onCreate.
        dbHelper.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is acted on, as a back press. True is returned for every item, so any
        // menu event is reported as handled here.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }
}
