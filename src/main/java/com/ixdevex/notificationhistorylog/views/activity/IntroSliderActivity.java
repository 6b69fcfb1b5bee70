/*
 * Runs the first-launch intro: a ViewPager of five slides with page dots, next and previous
 * arrows, and an action button on the last slide. The last slide and the button label depend on
 * whether notification access is already granted. The button either opens the notification
 * listener settings (request 101) or finishes the intro to HomeActivity. On return from those
 * settings, onActivityResult rewrites the last slide in place. A background PreloadTask started in
 * onCreate saves the installed-apps list while the slides are shown.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import app.base.LocalizedActivity;

import app.history.adapter.AppIconPagerAdapter;

import app.message.LanguageHelper;
import app.message.NotificationHelper;

import com.bumptech.glide.Glide;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import models.NotificationInfo;
import model.NotificationInfo2;

import r3.PremiumUtils;

/**
 * Extends LocalizedActivity, and attachBaseContext below also wraps the base context with
 * LanguageHelper.
 */
public class IntroSliderActivity extends LocalizedActivity {
    
    /**
     * Rebuilt by updateDots on every page change, with one TextView per slide.
     */
    private TextView[] dots;
    private LinearLayout dotsLayout;
    private AppIconPagerAdapter pagerAdapter;
    /**
     * Slide models in page order; the adapter renders them and onActivityResult edits the last
     * one.
     */
    private List<NotificationInfo> slides;
    private ViewPager viewPager;
    private AppCompatImageView nextButton, previousButton;
    private Button actionButton;
    
    /**
     * Recreates every dot on each call. Every dot gets the inactive color at index currentPage,
     * and the current dot gets the active color at that index, so both color arrays need an entry
     * per page. For example, on page 2 all dots use colorsInactive[2] and dots[2] uses
     * colorsActive[2].
     */
    private void updateDots(final int currentPage) {
        dots = new TextView[slides.size()];
        
        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);
        
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // HTML entity for a bullet character.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dot_size));
            dots[i].setTextColor(colorsInactive[currentPage]);
            
            dotsLayout.addView(dots[i]);
        }
        
        // Guards an empty slide list, where dots[currentPage] would not exist.
        if (dots.length > 0) dots[currentPage].setTextColor(colorsActive[currentPage]);
    }
    
    /**
     * Called when the last page is selected, so access granted while the intro was open is picked
     * up. Without access, the label becomes the permission string that onActionClicked checks.
     */
    private void updateActionButtonText() {
        if (CommonUtils.hasNotificationAccess(context)) {
            actionButton.setText(resources.getString(R.string.app_intro_settings_button));
            actionButton.setVisibility(View.VISIBLE);
        } else actionButton.setText(resources.getString(R.string.app_intro_permission));
    }
    
    private void onNextClicked(View view) {
        // Stays on the last page when already there.
        int nextPage = viewPager.getCurrentItem() + 1;
        if (nextPage < slides.size()) viewPager.setCurrentItem(nextPage);
    }
    
    private void onPreviousClicked(View view) {
        int previousPage = viewPager.getCurrentItem() - 1;
        if (previousPage < slides.size()) viewPager.setCurrentItem(previousPage);
    }
    
    /**
     * The button's current label holds its state: the permission label opens the listener
     * settings, and any other label ends the intro.
     */
    private void onActionClicked(View view) {
        if (
            actionButton.getText().toString().equals(resources.getString(R.string.app_intro_permission)
            )
        ) openNotificationAccessSettings();
        else finishIntroToHome();
    }
    
    /**
     * Posts the sample notification, opens HomeActivity, and finishes this activity so that back
     * does not return to the intro.
     */
    private void finishIntroToHome() {
        showSampleNotification();
        PremiumUtils.enableDebugPremium();
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
    
    /**
     * Uses the settings action for notification listener access; request code 101 brings the
     * result back to onActivityResult.
     */
    private void openNotificationAccessSettings() {
        try {
            PremiumUtils.refreshPremiumStatus();
            Intent intent;
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            final Bundle bundle = new Bundle();
            // Flattened "package/class" component name of the listener service, passed to Settings
            // to point at this app's entry.
            final String notificationListenerString =
                this.getPackageName()
                    + "/"
                    + NotificationsListenerServicee.class.getName();
            bundle.putString(":settings:fragment_args_key", notificationListenerString);
            intent.putExtra(":settings:fragment_args_key", notificationListenerString);
            // The same key is sent twice: as a plain extra and inside the show-fragment-args
            // bundle.
            intent.putExtra(":settings:show_fragment_args", bundle);
            startActivityForResult(intent, 101);
        } catch (Exception e) {
            Toast.makeText(
                context,
                resources.getString(R.string.toast_no_com_detected),
                Toast.LENGTH_LONG
            ).show();
            CommonUtils.logEvent("Intro Slider Screen", "Error", "Settings: " + e.getMessage());
        }
    }
    
    /**
     * Posts a notification whose tap opens the history screen, choosing the target the same way
     * HomeActivity.openHistory does. Any failure is only logged, so the intro still finishes.
     */
    private void showSampleNotification() {
        try {
            // Because of ternary precedence, putExtra applies only to the AdvancedHistoryActivity
            // intent, so only that target gets the all-packages filter.
            Intent intent = CommonUtils.isDefaultPrefEnabled(context)
                ? new Intent(context, AdvancedHistoryMergedNotifications.class)
                : new Intent(context, AdvancedHistoryActivity.class)
                    .putExtra("incoming_package_name", "incoming_package_name_all");
            
            // Applied to whichever intent was chosen above.
            intent.putExtra("incoming_source", "incoming_source_notification");
            
            // lets the receiving activity know it was opened from a notification
            intent.putExtra("notification", true);
            
            // The title and subtitle strings are each passed twice, followed by the icon, a flag,
            // the current time and 1.
            NotificationInfo2 notificationInformation = new NotificationInfo2(
                "Intro Slider Screen",
                context,
                intent,
                context.getResources().getString(R.string.app_name),
                resources.getString(R.string.notification_title_intro_slider),
                resources.getString(R.string.notification_sub_title_intro_slider),
                resources.getString(R.string.notification_title_intro_slider),
                resources.getString(R.string.notification_sub_title_intro_slider),
                R.drawable.ic_notification,
                true,
                System.currentTimeMillis(),
                1
            );
            
            NotificationHelper notificationHelper = new NotificationHelper();
            // The notification is prepared from the info first, then posted in a separate call.
            notificationHelper.prepareNotification(notificationInformation, context);
            notificationHelper.postNotification();
            
            CommonUtils.logEvent("Intro Slider Screen", "Message", "Notification shown");
        } catch (Exception e) {
            CommonUtils.logEvent("Intro Slider Screen", "Error", "Notification: " + e.getMessage());
        }
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Localizes the activity's own resources; the resources field read in onCreate comes from
        // this.
        super.attachBaseContext(LanguageHelper.localize(newBase));
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The stored application context is not localized by attachBaseContext, so it is wrapped
        // here before the replacement texts are read.
        context = LanguageHelper.localize(context);
        
        // Any return with code 101 swaps the slide, whatever the result code is.
        if (requestCode == 101) {
            try {
                actionButton.setText(resources.getString(R.string.app_intro_settings_button));
                
                // swap the permission slide for the settings slide
                int lastItemIndex = slides.size() - 1;
                
                
                // Finds the last page by its tag, the slide object itself. If that page view is
                // not currently created, findViewWithTag returns null, the next line throws, and
                // the catch ends the intro.
                View lastPageView = viewPager.findViewWithTag(slides.get(lastItemIndex));
                TextView newTitle = lastPageView.findViewById(R.id.textViewAppLabel);
                TextView newDescription = lastPageView.findViewById(R.id.textViewAppPackage);
                ImageView imageView = lastPageView.findViewById(R.id.imageViewAppIcon);
                
                String newTitleText = context.getResources().getString(R.string.app_intro_settings);
                String newDescriptionText = context.getResources().getString(R.string.app_intro_settings_description);
                int newIconResource = R.drawable.ic_slider_settings;
                
                newTitle.setText(newTitleText);
                newDescription.setText(newDescriptionText);
                // Glide loads the drawable resource into the existing ImageView.
                Glide.with(context).load(newIconResource).into(imageView);
                
                // Updating the model as well keeps the new content if the adapter binds the page
                // again.
                slides.get(lastItemIndex).setTitle(newTitleText);
                slides.get(lastItemIndex).setDescription(newDescriptionText);
                slides.get(lastItemIndex).setImageRes(newIconResource);
                
                CommonUtils.logEvent("Intro Slider Screen", "Message", "Permission Enabled");
            } catch (Exception e) {
                CommonUtils.logEvent( "Intro Slider Screen", "Error", "Skiping last slide: " + e.getMessage());
                // On any failure the slide swap is skipped and the intro goes straight to home.
                finishIntroToHome();
            }
        }
    }
    
    /**
     * Assigned in onCreate: this activity, its resources (localized through attachBaseContext),
     * and the application context.
     */
    private Activity hostActivity;
    private Resources resources;
    private Context context;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the title must happen before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            CommonUtils.logEvent("Intro Slider Screen", "Error", " Hide Actionbar " + e.getMessage());
        }
        
        setContentView(R.layout.activity_intro);
        // Started before the views are set up; it holds only weak references, so it does not keep
        // the activity alive.
        new PreloadTask(this, getApplicationContext()).execute();
        
        hostActivity = this;
        context = this.getApplicationContext();
        resources = hostActivity.getResources();
        
        slides = new ArrayList<>();
        viewPager = findViewById(R.id.slider_view_pager);
        dotsLayout = findViewById(R.id.dots_layout);
        nextButton = findViewById(R.id.next_button);
        previousButton = findViewById(R.id.previous_button);
        actionButton = findViewById(R.id.action_button);
        
        nextButton.setOnClickListener(this::onNextClicked);
        previousButton.setOnClickListener(this::onPreviousClicked);
        actionButton.setOnClickListener(this::onActionClicked);
        
        // Drives the arrows, the dots and the action button from the selected page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //ignre this one too
            }
            
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
                if (position == 0)
                    previousButton.setVisibility(View.INVISIBLE);
                else previousButton.setVisibility(View.VISIBLE);
                
                // On the last page, the next arrow and dots give way to the action button, and its
                // label is refreshed.
                if (position == slides.size() - 1) {
                    nextButton.setVisibility(View.INVISIBLE);
                    dotsLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    updateActionButtonText();
                    previousButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    dotsLayout.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                }
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing here
            }
            
        });
        
        // The first four slides are fixed; ids 1 to 5 number the slides in order.
        NotificationInfo notificationBox = new NotificationInfo(1,
            R.drawable.ic_slider_notification,
            resources.getString(R.string.app_intro_notification),
            resources.getString(R.string.app_intro_notification_description)
        );
        slides.add(notificationBox);
        
        NotificationInfo recordBox = new NotificationInfo(2,
            R.drawable.ic_slider_record,
            resources.getString(R.string.app_intro_record),
            resources.getString(R.string.app_intro_record_description)
        );
        slides.add(recordBox);
        
        NotificationInfo searchBox = new NotificationInfo(3,
            R.drawable.ic_slider_search,
            resources.getString(R.string.app_intro_search),
            resources.getString(R.string.app_intro_search_description)
        );
        slides.add(searchBox);
        
        NotificationInfo persistBox = new NotificationInfo(4,
            R.drawable.ic_slider_persist,
            resources.getString(R.string.app_intro_persist),
            resources.getString(R.string.app_intro_persist_description)
        );
        slides.add(persistBox);
        
        // The fifth slide depends on access at the moment the intro opens.
        NotificationInfo serviceBox;
        
        if (CommonUtils.hasNotificationAccess(context)) {
            serviceBox = new NotificationInfo(5,
                R.drawable.ic_slider_settings,
                context.getResources().getString(R.string.app_intro_settings),
                context.getResources().getString(R.string.app_intro_settings_description)
            );
            
            actionButton.setText(resources.getString(R.string.app_intro_settings_button));
            
            CommonUtils.logEvent("Intro Slider Screen", "Message", "Permission Already Enabled");
        } else {
            serviceBox = new NotificationInfo(5,
                R.drawable.ic_slider_permission,
                resources.getString(R.string.app_intro_permission_title),
                resources.getString(R.string.app_intro_permission_description));
            
            actionButton.setText(resources.getString(R.string.app_intro_settings_button));
            CommonUtils.logEvent("Intro Slider Screen", "Message", "Notification Access screen opened");
        }
        
        slides.add(serviceBox);
        
        pagerAdapter = new AppIconPagerAdapter(slides, this);
        viewPager.setAdapter(pagerAdapter);
        
        pagerAdapter.notifyDataSetChanged();
        // onPageSelected is not called for the initial page, so the dots for page 0 are drawn
        // here.
        updateDots(0);
        
        // Hides the back arrow on page 0, matching onPageSelected.
        previousButton.setVisibility(View.INVISIBLE);
        
        CommonUtils.logEvent("Intro Slider Screen", "Message", "Intro slider opened");
    }
    
    /**
     * Static nested class, so it holds no implicit reference to the activity.
     */
    private static class PreloadTask extends AsyncTask<Void, Void, Void> {
        
        private final WeakReference<Activity> activityRef;
        private final WeakReference<Context> contextRef;
        
        PreloadTask(Activity activity, Context context) {
            activityRef = new WeakReference<>(activity);
            contextRef = new WeakReference<>(context);
        }
        
        @Override
        protected void onPreExecute() {
            // Only calls the superclass.
            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(final Void... args) {
            // Runs on a background thread; saveInstalledApps gets the weak references and does the
            // work.
            SplashScreenActivity.saveInstalledApps(activityRef, contextRef);
            return null;
        }
        
        
        @Override
        protected void onPostExecute(Void dummy) {
            // Nothing runs after the preload finishes besides the superclass call.
            super.onPostExecute(dummy);
        }
        
    }
    
}
