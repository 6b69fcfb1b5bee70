/*
 * Home screen that works out which notification history views the device can open and sends taps
 * to them. In onCreate it first launches AdvancedHistoryActivity if that is the saved default,
 * then still builds the home screen. It sets two flags: the built-in log is supported if an intent
 * for the system settings NotificationStationActivity resolves, and Advanced History is supported
 * on KitKat or later. Status icons and the unsupported dialog are driven by those two flags. The
 * device text is redrawn when DeviceName's asynchronous callback arrives. For non-premium users,
 * ads are set up, and an interstitial may show when either history screen returns with request
 * code 102 or 103.
 */
package com.ixdevex.notificationhistorylog.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.dialog.AlertDialogs;
import com.ixdevex.notificationhistorylog.util.AppHelper;
import com.jaredrummler.android.device.DeviceName;

public class HomeActivity extends AppCompatActivity {

    String deviceModel;
    NativeExpressAdView bannerAd;
    InterstitialAd interstitialAd;
    Context context;
    RelativeLayout historyButton, advancedHistoryButton, settingsButton;
    AppCompatImageView gearImage, statusNotificationHistoryImage, statusAdvancedHistoryImage;
    Animation gearAnimation;
    TextView deviceDetails, statusNotificationHistoryText, advancedHistoryText;
    Intent notificationLogIntent;
    /**
     * Set once in onCreate; defaultLogSupported is also cleared later if launching the system log
     * throws despite the availability check.
     */
    boolean defaultLogSupported, advancedLogSupported;
    String deviceBrand;
    /**
     * True for premium users; it decides whether setupAds runs and whether returning from a
     * history screen shows an ad.
     */
    boolean adsRemoved = false;

    /**
     * Attaches a listener to the banner and loads it, then creates the interstitial and starts
     * loading it with its own request, so it can be ready when the user returns.
     */
    private void setupAds() {
        bannerAd = (NativeExpressAdView) findViewById(R.id.nativeAd);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                super.a();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void b() {
                super.b();
            }

            @Override
            public void c() {
                super.c();
            }

            @Override
            public void d() {
                super.d();
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        bannerAd.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_between_activities_interstitial));
        AdRequest adRequest2 = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest2);
    }

    /**
     * Reached only from onActivityResult when ads are not removed, which means setupAds has
     * already created interstitialAd.
     */
    private void showInterstitialAd() {
        if (interstitialAd.a()) interstitialAd.b();
    }

    private void openAdvancedHistory() {
        // Request code 103 makes the return from Advanced History trigger the interstitial check
        // in onActivityResult.
        if (advancedLogSupported) startActivityForResult(new Intent(context, AdvancedHistoryActivity.class), 103);
        else showUnsupportedDialog();
    }

    /**
     * deviceBrand is "" until the DeviceName callback runs, so the first call from onCreate shows
     * the model only; the callback calls this again with both values.
     */
    private void showDeviceDetails() {
        deviceDetails = (TextView) findViewById(R.id.deviceDetails);
        deviceDetails.setText(AppHelper.fromHtml("<strong>" + deviceBrand + " " + deviceModel
                + "</strong> running on <strong>" + AppHelper.getAndroidVersion() + "</strong> can support"));
    }

    /**
     * Colours each status row white with an available icon, or red with a not-available icon, per
     * flag; with both flags false it also opens the unsupported dialog at once.
     */
    private void updateStatusIcons() {
        statusNotificationHistoryText = (TextView) findViewById(R.id.status_notification_history_textview);
        statusNotificationHistoryImage = (AppCompatImageView) findViewById(R.id.status_notification_history);
        advancedHistoryText = (TextView) findViewById(R.id.textview_advanced_history);
        statusAdvancedHistoryImage = (AppCompatImageView) findViewById(R.id.status_advanced_history);
        if (defaultLogSupported) {
            statusNotificationHistoryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_status_available));
            statusNotificationHistoryText.setTextColor(ContextCompat.getColor(context, R.color.colorMaterialWhite));
        } else {
            statusNotificationHistoryText.setTextColor(ContextCompat.getColor(context, R.color.colorMaterialRed));
            statusNotificationHistoryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_status_not_available));
        }
        if (advancedLogSupported) {
            advancedHistoryText.setTextColor(ContextCompat.getColor(context, R.color.colorMaterialWhite));
            statusAdvancedHistoryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_status_available));
        } else {
            advancedHistoryText.setTextColor(ContextCompat.getColor(context, R.color.colorMaterialRed));
            statusAdvancedHistoryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_status_not_available));
        }
        if (!defaultLogSupported && !advancedLogSupported) showUnsupportedDialog();
    }

    private void openNotificationLog() {
        try {
            if (defaultLogSupported) {
                startActivityForResult(notificationLogIntent, 102);
                Toast.makeText(this, context.getResources().getString(R.string.opening_notification_log), Toast.LENGTH_SHORT).show();
            } else {
                showUnsupportedDialog();
            }
        } catch (Exception e) {
            // A failed launch marks the built-in log unsupported, so the dialog below shows either
            // the neither-supported text or the try-Advanced-History text.
            defaultLogSupported = false;
            showUnsupportedDialog();
        }
    }

    private void showUnsupportedDialog() {

        String title = "", subtitle = "", buttonLabel = "", body = "";
        AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this);
        if (!defaultLogSupported && !advancedLogSupported) {
            title = "We're Sorry";
            subtitle = "Your device is not supported";
            buttonLabel = "Close";
            body = deviceBrand + " " + deviceModel + " does not support both Android's default notification log and Advanced History. Please update your mobile to Android Kitkat or higher for Advanced History to work.";
            builder.setOnButtonClickListener(new AlertDialogs.AlertDialogClickListener() {
                @Override
                public void onClick(View view, Dialog dialog) {
                    dialog.dismiss();
                }
            });
        }
        if (defaultLogSupported && !advancedLogSupported) {
            title = "Not Supported";
            subtitle = "Try Notification History";
            buttonLabel = "Open Notification History";
            body = deviceBrand + " " + deviceModel + " does not support Advanced History. Good news is your device supports" +
                    " Android's default notification log. Please update your mobile to Android Kitkat or higher for Advanced History to work.";
            builder.setOnButtonClickListener(new AlertDialogs.AlertDialogClickListener() {
                @Override
                public void onClick(View view, Dialog dialog) {
                    openNotificationLog();
                }
            });
        }
        if (!defaultLogSupported && advancedLogSupported) {
            Log.e("TAG", "Case 4");
            title = "Not Supported";
            subtitle = "Try Advanced History";
            buttonLabel = "Open Advanced History";
            body = deviceBrand + " " + deviceModel + " does not support Android's default notification history log. " + deviceBrand + " might have restricted access to it or removed it completely.";
            builder.setOnButtonClickListener(new AlertDialogs.AlertDialogClickListener() {
                @Override
                public void onClick(View view, Dialog dialog) {
                    openAdvancedHistory();
                }
            });
        }
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_alert_error));
        builder.setTitle(title);
        builder.setSubtitle(subtitle);
        builder.setMessage(body);
        builder.setButtonText(buttonLabel);
        builder.setButtonColor(R.color.colorPrimaryDark);
        builder.setMessageGravity(AlertDialogs.AlertGravity.CENTER);
        builder.setTitleGravity(AlertDialogs.AlertGravity.CENTER);
        builder.setSubtitleGravity(AlertDialogs.AlertGravity.CENTER);
        builder.setCancelable(true);
        builder.setAnimation(AlertDialogs.AlertAnimation.CENTER);
        builder.build();
        builder.show();
        // The event records the full title, subtitle and body, including the device name inserted
        // into the body.
        AppHelper.trackEvent("Home Activity", "Alert", "Title: " + title + " Subtitle: " + subtitle + " Body: " + body);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are ignored; any return from the system log (102) or Advanced
        // History (103) can show an ad unless ads are removed.
        if (!adsRemoved) {
            if (requestCode == 102) showInterstitialAd();
            else if (requestCode == 103) showInterstitialAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        context = getApplicationContext();
        adsRemoved = AppHelper.isPremiumUser(context);
        // Starting Advanced History here does not finish this activity, so setup continues and the
        // home screen sits underneath when the user goes back.
        if (AppHelper.isAdvancedHistoryDefault(context)) {
            AppHelper.trackEvent("Home Activity", "Viewing", "Advanced Hisroty Activity");
            startActivity(new Intent(this, AdvancedHistoryActivity.class));
        }
        try {
            f().b();
        } catch (Exception ignored) {

        }
        notificationLogIntent = new Intent();
        notificationLogIntent.setComponent(ComponentName.unflattenFromString
                ("com.android.settings/.Settings$NotificationStationActivity"));
        defaultLogSupported = AppHelper.isIntentAvailable(notificationLogIntent, context);
        // Advanced History support depends only on the API level being KitKat or higher.
        advancedLogSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

        AppHelper.trackEvent("Home Activity", "Viewing", "Home Activity");
        // Empty until the asynchronous DeviceName request completes; the model starts as
        // DeviceName's synchronous guess and is replaced in the callback.
        deviceBrand = "";
        deviceModel = DeviceName.getDeviceName();
        DeviceName.with(context).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo deviceInfo, Exception e) {
                // The brand is capitalized for display; if that throws, the raw value is used
                // instead.
                try {
                    deviceBrand = AppHelper.capitalize(deviceInfo.a);
                } catch (Exception ex) {
                    deviceBrand = deviceInfo.a;
                }
                deviceModel = deviceInfo.getName();
                showDeviceDetails();
                AppHelper.trackEvent("Home Activity", "Device Name", deviceBrand + " " + deviceModel);
            }
        });
        historyButton = (RelativeLayout) findViewById(R.id.notification_history);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNotificationLog();
                AppHelper.trackEvent("Home Activity", "Clicked", "Default Notification History");
            }
        });
        advancedHistoryButton = (RelativeLayout) findViewById(R.id.advanced_history);
        advancedHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.trackEvent("Home Activity", "Clicked", "Advanced History Activity");
                openAdvancedHistory();
            }
        });
        settingsButton = (RelativeLayout) findViewById(R.id.settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
                AppHelper.trackEvent("Home Activity", "Clicked", "Settings");
            }
        });

        // Any failure loading or starting the rotation is swallowed, leaving the gear static;
        // setFillAfter keeps the animation's final transform after it ends.
        try {
            gearImage = (AppCompatImageView) findViewById(R.id.gear);
            gearAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
            gearAnimation.setFillAfter(true);
            gearImage.startAnimation(gearAnimation);
        } catch (Exception ignored) {

        }

        // updateStatusIcons may open the unsupported dialog before ads are set up.
        showDeviceDetails();
        updateStatusIcons();
        if (!adsRemoved) setupAds();
    }

    @Override
    public void onDestroy() {
        // bannerAd is assigned only in setupAds, so for premium users it stays null and these
        // lifecycle calls are skipped.
        if (bannerAd != null) bannerAd.c();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bannerAd != null) bannerAd.b();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) bannerAd.a();
    }
}
