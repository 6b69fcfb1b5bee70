/*
 * Lets the user preview a light or dark appearance and, on leaving, confirm a change that stores
 * the dark-mode flag and restarts the app. onCreate sets selectedTheme from the stored setting
 * through CommonUtils.isDarkThemeOn and paints the matching preview. Tapping either option row
 * overwrites selectedTheme and repaints the preview, but nothing is persisted yet. closeActivity
 * compares selectedTheme with the stored setting and either closes at once or shows a confirmation
 * dialog. Only that dialog's positive button writes the flag and restarts through the splash
 * screen. selectedTheme holds a localized display string, so every comparison is made against the
 * same string resources.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.base.LocalizedActivity;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.widgets.CollectionAppWidgetProvider;

import dialog.DialogBuilder;

import r3.PremiumUtils;

public class AppearanceThemeActivity extends LocalizedActivity {

    /**
     * Check marks for the two options; applyLightTheme and applyDarkTheme each leave exactly one
     * of them visible.
     */
    private AppCompatImageView darkThemeCheck;
    private AppCompatImageView lightThemeCheck;
    private LinearLayout previewContainer;
    private LinearLayout darkThemeOption;
    private LinearLayout lightThemeOption;
    private RelativeLayout rootLayout;
    private TextView titleText;
    private TextView subtitleText;
    private Activity hostActivity;
    private ImageView themeIcon;
    /**
     * Holds the localized dark_plus or light_mode string, not a key. closeActivity,
     * showConfirmDialog and onConfirmTheme all compare it with equals against those resources.
     */
    private String selectedTheme;
    /**
     * Application context, used for colors, drawables and strings; the dialog is built on
     * hostActivity instead.
     */
    private Context appContext;

    private Resources resources;

    /**
     * Only changes the preview and the pending choice; the stored setting is untouched until
     * onConfirmTheme runs.
     */
    private void selectLightTheme(View v) {
        selectedTheme = resources.getString(R.string.light_mode);
        applyLightTheme();
        CommonUtils.logEvent("App Appearance Activity", "Theme Preview", selectedTheme);
    }

    /**
     * Widgets are refreshed before the restart so they pick up the flag written by onConfirmTheme.
     */
    private void restartApp() {
        // update widgets first
        CollectionAppWidgetProvider.updateWidgets(appContext, true);

        // Restart application by opening splash screen activity
        Intent i = new Intent(appContext, SplashScreenActivity.class);
        // CLEAR_TASK together with NEW_TASK discards the existing task, so every screen is
        // recreated under the new theme, starting from the splash screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);

        // Closes this screen so it is not left behind the new task.
        finish();
    }

    private void applyLightTheme() {
        // The status bar is tinted only on API level 23 and above; older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(appContext, R.color.light_theme_primary_variant));
        }

        // toolbar has to be light, or pale white color
        try {
            // getSupportActionBar can be null; the catch turns that into a no-op so the rest of
            // the preview is still painted.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(appContext, R.color.light_theme_primary)));
        } catch (Exception e) {
            // ignore
        }

        rootLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.ivory));

        previewContainer.setBackgroundColor(ContextCompat.getColor(appContext, R.color.ivory_light));
        titleText.setTextColor(ContextCompat.getColor(appContext, R.color.pale_black_dull));
        subtitleText.setTextColor(ContextCompat.getColor(appContext, R.color.pale_black_dull));

        // INVISIBLE keeps the check's layout space, so the option rows do not shift when the
        // selection flips.
        lightThemeCheck.setVisibility(View.VISIBLE);
        darkThemeCheck.setVisibility(View.INVISIBLE);
        themeIcon.setImageDrawable(AppCompatResources.getDrawable(appContext, R.drawable.theme_preview_light));
    }

    /**
     * isDarkThemeOn reporting true maps to the dark preview. onCreate, closeActivity and
     * onConfirmTheme use the same mapping, so all of them must change together.
     */
    private void applyCurrentTheme() {
        if (CommonUtils.isDarkThemeOn(appContext))
            applyDarkTheme();
        else
            applyLightTheme();
    }

    private void applyDarkTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(appContext, R.color.black_variant));
        }

        try {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(appContext, R.color.black)));
        } catch (Exception e) {
            // ignore
        }

        rootLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.dark_black));

        previewContainer.setBackgroundColor(ContextCompat.getColor(appContext, R.color.dark_black_light));
        titleText.setTextColor(ContextCompat.getColor(appContext, R.color.white));
        subtitleText.setTextColor(ContextCompat.getColor(appContext, R.color.white));

        lightThemeCheck.setVisibility(View.INVISIBLE);
        darkThemeCheck.setVisibility(View.VISIBLE);
        themeIcon.setImageDrawable(AppCompatResources.getDrawable(appContext, R.drawable.theme_preview_dark));
    }

    /**
     * The icon follows selectedTheme: the light preview only for light_mode, and the dark preview
     * for any other value. The dialog is not cancelable, so the user must choose either Yes or Not
     * now.
     */
    private void showConfirmDialog() {
        int themeIconId = R.drawable.theme_preview_light;
        if (!selectedTheme.equals(appContext.getResources().getString(R.string.light_mode)))
            themeIconId = R.drawable.theme_preview_dark;

        new DialogBuilder.Builder(hostActivity)
                .setIcon(AppCompatResources.getDrawable(appContext, themeIconId))
                .setBackgroundColor(R.color.dialog_background)
                .setTitle(resources.getString(R.string.confirmation))
                .setTitleColor(R.color.pale_black)
                .setMessage(resources.getString(R.string.do_you_want_to_change_theme_message, selectedTheme))
                .setSubtitle(resources.getString(R.string.selected_theme))
                .setSubtitleColor(R.color.pale_black)
                .setPositiveText(resources.getString(R.string.yes))
                .setPositiveColor(R.color.colorAccent)
                .setPositiveListener(this::onConfirmTheme)
                .setNegativeText(resources.getString(R.string.not_now))
                .setNegativeColor(R.color.red_dark)
                .setNegativeListener(AppearanceThemeActivity::onCancelTheme)
                //positioning and gravity
                .setSubtitleGravity(DialogBuilder.DialogGravity.CENTER)
                .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
                .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
                .setCancelable(false)
                .setPosition(DialogBuilder.DialogPosition.CENTER)
                .show();
    }

    /**
     * Positive-button handler; runs only from the confirmation dialog.
     */
    private void onConfirmTheme(View view, Dialog dialog) {
        // The flag is stored before the restart so the splash screen and widgets read the new
        // value. It is true exactly when the dark_plus string was chosen.
        CommonUtils.setDarkModeFlag(selectedTheme.equals(appContext.getResources().getString(R.string.dark_plus)));
        dialog.cancel();
        CommonUtils.logEvent("App Appearance Activity", "Theme Change", selectedTheme);

        // Now restart app to reflect theme
        restartApp();
    }

    /**
     * Static because it touches no instance state. selectedTheme keeps the previewed value, so the
     * activity stays open, and the next back-navigation shows the dialog again.
     */
    private static void onCancelTheme(View v, Dialog dialog) {
        dialog.cancel();
        CommonUtils.logEvent("App Appearance Activity", "Theme Change", "Cancelled");
    }

    /**
     * Mirror of selectLightTheme for the dark option; only the preview and the pending choice
     * change.
     */
    private void selectDarkTheme(View v) {
        selectedTheme = resources.getString(R.string.dark_plus);
        applyDarkTheme();
        CommonUtils.logEvent("App Appearance Activity", "Theme Preview", selectedTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appearance_theme);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.appearance_and_theme);
        } catch (Exception e) {
            // ignore
        }

        // The interstitial is requested before any views are bound.
        PremiumUtils.showInterstitialAd2(this);

        hostActivity = this;
        appContext = this.getApplicationContext();
        // Resources come from the application context, the same source used for the equals
        // comparisons elsewhere.
        resources = appContext.getResources();

        rootLayout = findViewById(R.id.root_container);
        previewContainer = findViewById(R.id.preview_container);
        darkThemeOption = findViewById(R.id.ll_dark);
        lightThemeOption = findViewById(R.id.ll_light);
        titleText = findViewById(R.id.time_when);
        subtitleText = findViewById(R.id.time);
        darkThemeCheck = findViewById(R.id.check_dark);
        lightThemeCheck = findViewById(R.id.check_light);
        themeIcon = findViewById(R.id.theme_icon);

        // Starting from the stored setting means that leaving without tapping an option closes
        // directly, with no dialog.
        selectedTheme = CommonUtils.isDarkThemeOn(appContext) ?
                appContext.getResources().getString(R.string.dark_plus) : appContext.getResources().getString(R.string.light_mode);
        applyCurrentTheme();

        // Listeners are attached only after the initial preview has been painted.
        darkThemeOption.setOnClickListener(this::selectDarkTheme);
        lightThemeOption.setOnClickListener(this::selectLightTheme);

        CommonUtils.logEvent("App Appearance Activity", "Viewing", "Theme Activity");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled; every item is reported as consumed by returning
        // true.
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                break;
        }
        return true;
    }

    /**
     * Example: the stored setting is light, and the user tapped the dark row. Then dark_plus
     * differs from light_mode, so the dialog is shown instead of closing.
     */
    @Override
    public void closeActivity() {
        String currentTheme = CommonUtils.isDarkThemeOn(appContext) ?
                appContext.getResources().getString(R.string.dark_plus) : appContext.getResources().getString(R.string.light_mode);

        if (selectedTheme.equals(currentTheme))
            super.closeActivity();
        else
            showConfirmDialog();
    }
}
