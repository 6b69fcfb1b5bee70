/*
 * Shows how many notifications arrived today or yesterday and lets the user share that summary, as
 * an image of the summary card when storage access is available and as plain text otherwise.
 * onCreate reads both counts from NotificationDbHelper once and shows today's date and count. The
 * options menu switches selectedPeriod, the key every display and share branch checks. The share
 * button starts a permission request. On API level 30 and above it may detour through
 * StorageAccessHelper and onActivityResult. Both paths reach prepareImage, which briefly rewrites
 * the card, captures it, saves it as a JPEG and shares it, then restores the card.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import app.base.LocalizedActivity;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import notification.database.NotificationDbHelper;

import permissions.PermissionManager;

import r3.PremiumUtils;
import r3.StorageAccessHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class DailySummaryChallengeActivity extends LocalizedActivity {

    /**
     * Written by saveBitmap and read by shareImage, so it only points at fresh content right after
     * a save.
     */
    private File imageFile;
    String logTag = DailySummaryChallengeActivity.class.getSimpleName();
    private Context context;
    private RelativeLayout imageLayout;
    private Toolbar toolbar;
    private TextView summaryText;
    private TextView dateText;
    private TextView challengeHintText;
    /**
     * Both counts are loaded once in onCreate and are not refreshed while the screen is open.
     */
    private int todayCount;
    private int yesterdayCount;
    private Button shareButton;
    private TextView shareHintText;
    /**
     * Period key, also passed to countSummaryNotifications. Only this value and
     * notification_summary_yesterday are recognised. The default matches the today view set up in
     * onCreate.
     */
    private String selectedPeriod = "notification_summary_today";
    private PermissionManager permissionRequester;
    /**
     * Extra read from the launching intent; closeActivity uses it to decide where to go.
     */
    private String incomingSource;
    private Activity hostActivity;

    /**
     * Picks the phrase, count and word form from selectedPeriod; exactly 1 gives the singular, and
     * 0 or 2 and up give the plural. Example: yesterday with 3 gives the i string, then " 3 ", the
     * plural word, a space, then the yesterday phrase. No separator is added between the period
     * phrase and get_the_details_on.
     */
    private void shareText() {
        String periodText = selectedPeriod.equals("notification_summary_today")
                ? context.getResources().getString(R.string.you_have_received_today) : context.getResources().getString(R.string.you_have_received_yesterday);
        int count = selectedPeriod.equals("notification_summary_today") ? todayCount : yesterdayCount;
        String notificationWord = selectedPeriod.equals("notification_summary_today") ?
                todayCount == 1 ? context.getResources().getString(R.string.notification) : context.getResources().getString(R.string.notifications) :
                yesterdayCount == 1 ? context.getResources().getString(R.string.notification) : context.getResources().getString(R.string.notifications);

        PremiumUtils.refreshPremiumStatus();

        Intent intent = new Intent(Intent.ACTION_SEND);
        String shareBody = context.getResources().getString(R.string.i) + " " +
                +count + " " + notificationWord + " " + periodText + context.getResources().getString(R.string.get_the_details_on);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // A chooser is shown on every share, so no default target app is used.
        startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_hint)));

        // log to analytics
        CommonUtils.logEvent("DailySummaryChallenge", "Message", "Shared without image");
    }

    /**
     * Only the half_summary_container subtree is captured, not the whole window. The bitmap comes
     * from that view's drawing cache, which stays enabled afterwards.
     */
    private Bitmap captureView() {
        // get root container view
        final View container = getWindow().getDecorView();
        View rootView = container.findViewById(R.id.half_summary_container);
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    /**
     * The formatted date is wrapped in strong tags and parsed as HTML, so it renders bold; the
     * pattern decides whether a time is included.
     */
    private void showDate(long timestamp, String dateTimePattern) {
        dateText.setText(CommonUtils.fromHtmlText(context.getResources().getString(R.string.date) + ": " +
                "<strong>" + CommonUtils.formatDate(timestamp, dateTimePattern) + "</strong>"));
    }

    /**
     * Any period other than the two known keys leaves the summary text unchanged.
     */
    private void showSummaryCount(String period) {
        if (period.equals("notification_summary_today")) {
            String notificationWord = todayCount == 1 ? context.getResources().getString(R.string.notification)
                    : context.getResources().getString(R.string.notifications);

            summaryText.setText(CommonUtils.fromHtmlText(context.getResources().getString(R.string.summary_count_today_string, todayCount, notificationWord)));
        } else if (period.equals("notification_summary_yesterday")) {
            String notificationWord = yesterdayCount == 1 ? context.getResources().getString(R.string.notification)
                    : context.getResources().getString(R.string.notifications);

            summaryText.setText(CommonUtils.fromHtmlText(context.getResources().getString(R.string.summary_count_yesterday_string, yesterdayCount, notificationWord)));
        }
    }

    /**
     * Temporarily restyles the card for the image, captures and shares it, then puts the on-screen
     * text back. Only today's date is re-stamped; a yesterday card keeps the date set from the
     * menu.
     */
    private void prepareImage() {
        shareButton.setText(context.getResources().getString(R.string.share_image));
        shareHintText.setText(CommonUtils.fromHtmlText(context.getResources().getString(R.string.convert_summary_to_image_description)));

        // show placeholder date for view
        if (selectedPeriod.equals("notification_summary_today")) {
            // capture current time stamp and change the text to show according to pattern
            long timeStamp = System.currentTimeMillis();
            // Today's image shows a date plus a time, separated by a comma; the time part comes
            // from CommonUtils.getTimePattern.
            String datePattern = "dd MMMM yyyy, ".concat(CommonUtils.getTimePattern(context));
            showDate(timeStamp, datePattern);
        }

        // show placeholder count from digit count to string count
        if (selectedPeriod.equals("notification_summary_today")) {
            String notificationWord = todayCount == 1 ? context.getResources().getString(R.string.notification)
                    : context.getResources().getString(R.string.notifications);
            summaryText.setText(CommonUtils.fromHtmlText(context.getResources().getString(R.string.summary_count_today_string, todayCount, notificationWord)));
        } else if (selectedPeriod.equals("notification_summary_yesterday")) {
            String notificationWord = yesterdayCount == 1 ? context.getResources().getString(R.string.notification)
                    : context.getResources().getString(R.string.notifications);
            summaryText.setText(CommonUtils.fromHtmlText(context.getResources().getString(R.string.summary_count_yesterday_string, yesterdayCount, notificationWord)));
        }

        // Call image save and share functions
        Bitmap bitmap = captureView();
        // saveBitmap must finish before shareImage, because the share points at the file written
        // here; when it cannot be written, the summary is shared as text.
        if (saveBitmap(bitmap)) shareImage();
        else shareText();

        // reset date and count
        showSummaryCount(selectedPeriod);
        // The button and hint return to their normal text once the share has been started.
        shareButton.setText(R.string.share);
        shareHintText.setText(context.getResources().getString(R.string.convert_image_to_text_description));

        // restore today's date without time
        if (selectedPeriod.equals("notification_summary_today")) {
            // capture current time stamp and change the text to show according to pattern
            long timeStamp = System.currentTimeMillis();
            String datePattern = "dd MMMM yyyy";
            showDate(timeStamp, datePattern);
        }

        // hide the layout again after share
        imageLayout.setVisibility(View.INVISIBLE);

        // log to analytics
        CommonUtils.logEvent("DailySummaryChallenge", "Message", "Shared with image");
    }

    /**
     * Every share goes through the permission request; the outcome arrives in onPermissionResult.
     */
    private void onShareClicked(View view) {
        permissionRequester.requestPermissions();
    }

    /**
     * GRANTED on API level 30 and above without storage access starts that request, and the flow
     * resumes in onActivityResult. DENIED falls back to text. Any other result does nothing.
     */
    private void onPermissionResult(PermissionManager.PermissionResult permissionResult) {
        if (permissionResult == PermissionManager.PermissionResult.GRANTED) {
            // check for android 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !StorageAccessHelper.hasStorageAccess(this))
                StorageAccessHelper.requestStorageAccess(this);
            else {
                // now unhide layout and prepare image
                imageLayout.setVisibility(View.VISIBLE);

                showImageShare();

                // log to analytics
                CommonUtils.logEvent("DailySummaryChallenge", "Message", "Permission Granted");
            }
        } else if (permissionResult == PermissionManager.PermissionResult.DENIED) {
            // share in simple text format only
            shareText();
        }
    }

    /**
     * Writes to the app-specific external Pictures folder under one fixed name, overwritten on
     * every share. If the folder cannot be created, that is only logged; opening the stream then
     * fails with FileNotFoundException, which is caught, so false is returned.
     */
    private boolean saveBitmap(Bitmap bitmap) {
        File mediaStorageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!mediaStorageDir.exists()) {
            try {
                if (!mediaStorageDir.mkdirs()) {
                    CommonUtils.logEvent("DailySummaryChallenge", "Save Bitmap", "Can not create folder");
                }
            } catch (Exception e) {
                CommonUtils.logEvent("Advanced History Activity", "Save Bitmap", e.getMessage());
            }
        }

        // The old file is deleted and recreated so the new image does not mix with a previous one;
        // an IOException here is only printed.
        imageFile = new File(mediaStorageDir, "challenge.jpg");
        try {
            if (imageFile.exists())
                imageFile.delete();
            imageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try (FileOutputStream outputStreamFile = new FileOutputStream(imageFile)) {
            // Quality 100 is the highest JPEG setting. The stream is closed even when a write
            // fails, and a failed write returns false so that no broken image is shared.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStreamFile);
            outputStreamFile.flush();
            return written;
        } catch (FileNotFoundException e) {
            CommonUtils.logEvent("DailySummaryChallenge", "Error", "FNF: " + e.getMessage());
        } catch (IOException e) {
            CommonUtils.logEvent("DailySummaryChallenge", "Error", "IO: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds the same text body as shareText and attaches the saved JPEG from imageFile.
     */
    private void shareImage() {
        // share image now
        String periodText = selectedPeriod.equals("notification_summary_today")
                ? context.getResources().getString(R.string.you_have_received_today) : context.getResources().getString(R.string.you_have_received_yesterday);
        int count = selectedPeriod.equals("notification_summary_today") ? todayCount : yesterdayCount;
        String notificationWord = selectedPeriod.equals("notification_summary_today") ?
                todayCount == 1 ? context.getResources().getString(R.string.notification) : context.getResources().getString(R.string.notifications) :
                yesterdayCount == 1 ? context.getResources().getString(R.string.notification) : context.getResources().getString(R.string.notifications);

        PremiumUtils.refreshPremiumStatus();

        Intent intent = new Intent(Intent.ACTION_SEND);
        // Above API level 23 a content URI comes from FileProvider, whose authority must match the
        // provider configured for the app. On 23 and below a plain file URI is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.ixdevex.notificationhistorylog.fileprovider",
                    imageFile));
        else
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));

        // Lets the receiving app read the content URI without holding storage permissions itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/jpeg");
        final String shareBody = context.getResources().getString(R.string.i) + " " +
                +count + " " + notificationWord + " " + periodText + context.getResources().getString(R.string.get_the_details_on);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_hint)));
    }

    private void showImageShare() {
        prepareImage();
    }

    /**
     * Only the folder-picker result is handled. Null data means the picker closed without a
     * choice, and nothing happens. If the URI permission cannot be taken, the storage dialog is
     * shown again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == StorageAccessHelper.OPEN_TREE_REQUEST_CODE) {
            if (data == null || data.getData() == null)
                return;

            if (!StorageAccessHelper.takeUriPermission(this, data.getData())) {
                // permission was not granted show dialog to select correct folder
                StorageAccessHelper.showStorageDialog(this, false);
            } else {
                // now unhide layout and prepare image
                imageLayout.setVisibility(View.VISIBLE);

                // permission granted now start further process to share
                showImageShare();

                // log to analytics
                CommonUtils.logEvent("DailySummaryChallenge", "Message", "Permission Granted");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode is applied before setContentView so the layout inflates with the right
        // colors.
        CommonUtils.applyNightMode(this);
        setContentView(R.layout.activity_history_daily_summary_challenge);

        PremiumUtils.showInterstitialAd2(this);
        hostActivity = this;

        // A themed wrapper around the application context; it supplies resources and the database
        // helper here.
        context = new ContextThemeWrapper(getApplicationContext(), R.style.DialogTheme);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(context.getResources().getString(R.string.history_daily_summary_challenge));
        } catch (Exception e) {
            // ignore
        }

        //Initialize common permission requester
        permissionRequester = new PermissionManager(this, CommonUtils.getRequiredStoragePermissions(),
                this::onPermissionResult);

        incomingSource = getIntent().getStringExtra("incoming_source");
        dateText = findViewById(R.id.date);
        summaryText = findViewById(R.id.summary_text);
        challengeHintText = findViewById(R.id.challenge_hint);
        shareButton = findViewById(R.id.share_button);
        shareHintText = findViewById(R.id.share_hint_one);
        imageLayout = findViewById(R.id.image_share_layout);

        //show summary
        NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
        todayCount = dbHelper.countSummaryNotifications("notification_summary_today");
        yesterdayCount = dbHelper.countSummaryNotifications("notification_summary_yesterday");
        dbHelper.close();

        // capture current time stamp and change the text to show according to pattern
        long timeStamp = System.currentTimeMillis();
        String datePattern = "dd MMMM yyyy";
        showDate(timeStamp, datePattern);
        // The initial view shows today, matching the default selectedPeriod.
        showSummaryCount("notification_summary_today");

        // set text of challenge hint
        challengeHintText.setText(CommonUtils.fromHtmlText(context.getResources().getString(R.string.share_wisely_to_upgrade)));

        // click listeners
        shareButton.setOnClickListener(this::onShareClicked);

        // hide the layout initially
        imageLayout.setVisibility(View.INVISIBLE);

        // log to analytics
        CommonUtils.logEvent("DailySummaryChallenge", "Message", "Activity Opened");
    }

    /**
     * Runs after onCreate, so yesterdayCount is already loaded; when it is 0, the yesterday menu
     * item is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_time, menu);

        // yesterday
        MenuItem yesterday = menu.findItem(R.id.action_select_day);
        if (yesterdayCount == 0) yesterday.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.today:
                // capture current time stamp and change the text to show according to pattern
                long timeStamp = System.currentTimeMillis();
                String datePattern = "dd MMMM yyyy";
                showDate(timeStamp, datePattern);
                showSummaryCount("notification_summary_today");
                selectedPeriod = "notification_summary_today";
                CommonUtils.logEvent("DailySummaryChallenge", "Selected", "Today");
                break;
            case R.id.yesterday:
                // capture current time stamp and change the text to show according to pattern
                long yesterdayTimeStamp = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
                String yesterdayPattern = "dd MMMM yyyy";
                showDate(yesterdayTimeStamp, yesterdayPattern);
                showSummaryCount("notification_summary_yesterday");
                selectedPeriod = "notification_summary_yesterday";
                CommonUtils.logEvent("DailySummaryChallenge", "Selected", "Yesterday");
                break;
            case android.R.id.home:
                closeActivity();
                break;
        }
        return true;
    }

    /**
     * Compares incomingSource by exact equality; both branches finish this screen afterwards.
     */
    @Override
    public void closeActivity() {
        // opened from home settings: go back, else open the home screen
        if (incomingSource.equals("incoming_source_home_settings")) {
            // From home settings, no new screen is opened, so finishing returns to the previous
            // one; an ad is queued for the next activity.
            PremiumUtils.showInterstitialAdOnNextActivity2(this);
        } else {
            // From any other source, the home screen is opened with the incoming_package_name
            // extra before this one closes.
            Intent intent = new Intent(hostActivity, HomeActivity.class);
            intent.putExtra("incoming_package_name", "incoming_source_auth_checked");
            startActivity(intent);
        }

        finish();
    }
}
