/*
 * Drives the pro-version upgrade screen around a c_2 billing object. onCreate reads the
 * incoming_source extra and labels the toolbar and buy button. When the network is up, it shows a
 * spinner and passes this activity, which implements c_2.c_3, to c_2.E. The overriding method m
 * marks billing ready, fills the price labels from product details or a fixed default, and
 * dismisses the spinner. The buy button and the restore dialog both go through restorePurchase,
 * which needs that ready flag. A found purchase or the p override ends in onProVersionPurchased,
 * which stores the pro flag, refreshes widgets and shows a thank-you dialog leading home.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.database.SettingsDatabase;
import com.ixdevex.notificationhistorylog.custom.dialog.DialogBuilder;
import com.ixdevex.notificationhistorylog.custom.dialog.DialogGravity;
import com.ixdevex.notificationhistorylog.custom.dialog.DialogPosition;
import com.ixdevex.notificationhistorylog.utils.AppUtils;
import com.ixdevex.notificationhistorylog.base.BaseActivity;
import com.ixdevex.notificationhistorylog.widgets.CollectionAppWidgetProvider;

import java.util.Locale;

import d.c.a.a.a.c_2;
import d.c.a.a.a.h_2;
import d.c.a.a.a.i_2;

public class InAppBillingActivity extends BaseActivity implements c_2.c_3 {

    /**
     * Used as the event category only by restoreFromDialog; other events pass the literal "InApp
     * Billing Activity".
     */
    private final String logTag = "InApp Billing";
    private String cachedAppInfo;
    private Toolbar toolbar;
    /**
     * context holds the application context for resources and utility calls, while activity is
     * kept for the dialog builders and ProgressDialog, which need an activity rather than the
     * application context.
     */
    private Context context;
    private Activity activity;
    /**
     * Created only in initBillingProcessor, so it stays null when onCreate found no network;
     * onDestroy checks for that, and onActivityResult relies on its catch block.
     */
    private c_2 billingProcessor;
    private TextView onSalePriceTextView;
    /**
     * Shown in onCreate before the billing object is built, and dismissed at the end of m or in
     * onDestroy, whichever comes first.
     */
    private ProgressDialog progressDialog;
    private Button buyNowButton;
    private TextView offerDescTextView;
    private Resources resources;
    /**
     * Set true only in m when y() returns true; until then restorePurchase just shows the error
     * toast.
     */
    private boolean billingInitialized = false;
    /**
     * After onCreate this holds the incoming_source extra or, if that is absent,
     * incoming_source_buy_pro_version, so the equals calls below never see null.
     */
    private String incomingSource = "";

    /**
     * Looks up the product id with r. When that returns details, it logs them and calls
     * onProVersionPurchased(true), which adds the already-completed subtitle; otherwise it passes
     * this activity and the same id to G. Before m has set billingInitialized, only the error
     * toast is shown.
     */
    private void restorePurchase() {
        if (billingInitialized) {
            i_2 purchaseDetails
                    = billingProcessor.r("notification_history_log_pro_version");

            if (purchaseDetails != null) {
                logPurchaseDetails(purchaseDetails);
                onProVersionPurchased(true);

                AppUtils.logEvent("InApp Billing Activity", "Message", "Pro Version Restored");
                AppUtils.logEvent("InApp Billing Activity", "Message", "Pro Version Restored - Play Store");
            } else {
                billingProcessor.G(
                        this
                        ,
                        "notification_history_log_pro_version"
                );
            }

        } else {
            showPurchaseError();
        }
    }

    /**
     * Adds 31 percent and formats to two decimals in the default locale: 5.00 + 1.55 = 6.55 prints
     * as "6.55", or as "6,55" where the locale uses a comma decimal. The float tax is widened to
     * double, and the two-decimal format hides the small rounding error that this carries.
     */
    private String formatPriceWithTax(Double priceValue) {
        float tax = 0.31f;
        Double result = priceValue + priceValue * tax;
        return String.format(Locale.getDefault()
                , "%.2f"
                , result);
    }

    /**
     * Non-cancelable, so its button, which finishes the activity through closeActivityNoInternet,
     * is the only way out.
     */
    private void showNoInternetDialog() {
        new DialogBuilder(activity)
                .setIcon(c.a.k.a.a.d(context, R.drawable.ic_router))
                .setTitle(resources.getString(R.string.no_internet_connection))
                .setDescription(resources.getString(R.string.no_internet_connection_description))
                .setPositiveButtonText(resources.getString(R.string.close))
                .setBackgroundColor(R.color.dialog_background)
                .setTitleColor(R.color.colorMaterialBlack)
                .setDescriptionColor(R.color.colorMaterialGray)
                .setPositiveButtonTextColor(R.color.colorMaterialBlack)
                .setPositiveButtonColor(R.color.colorPositiveButtonProOnly)
                .setPositiveListener((view, dialog) -> closeActivityNoInternet(view, dialog))
                .setDescriptionGravity(DialogGravity.CENTER)
                .setButtonGravity(DialogGravity.CENTER)
                .setCancelable(false)
                .setPosition(DialogPosition.CENTER)
                .show();

        AppUtils.logEvent(
                "InApp Billing Activity"
                , "Message"
                , "No Internet connection"
        );
    }

    private void closeActivityNoInternet(View view, Dialog dialog) {
        finish();
        AppUtils.logEvent(
                "InApp Billing Activity"
                , "Clicked"
                , "Closed due to no internet connection");
    }

    @Override
    public void onDestroy() {
        // Dismissing the spinner here avoids leaking its window when m never ran.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // Null when onCreate skipped initBillingProcessor for lack of network.
        if (billingProcessor != null) {
            // Destroying Processor
            billingProcessor.J();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inapp_billing, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_restore_purchase:
                showRestorePurchaseDialog();
                AppUtils.logEvent("InApp Billing", "Clicked", "Restore Purchase");
                break;
            case android.R.id.home:
                finish();
                break;
        }

        // Items other than restore and home fall through, yet the method still returns true.
        return true;
    }

    /**
     * Run by every buy-button click: online it goes to restorePurchase, while offline it shows a
     * short toast and logs the failure.
     */
    private void purchaseIfNetworkAvailable(View view) {
        if (AppUtils.isNetworkAvailable(context)) {
            restorePurchase();
        } else {
            Toast.makeText(activity, resources.getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
            AppUtils.logEvent("InApp Billing Activity", "Error", "Network Unavailable. Please connect to internet and try again");
        }
    }

    /**
     * Positive button of the restore dialog; it calls restorePurchase directly, without the
     * network check that purchaseIfNetworkAvailable makes.
     */
    private void restoreFromDialog(View view, Dialog dialog) {
        restorePurchase();
        AppUtils.logEvent(logTag, "Clicked", "Restore Purchase Positive Button");
    }

    private void openHomeAfterPurchase(View view, Dialog dialog) {
        // NEW_TASK together with CLEAR_TASK clears the current task, so Back from HomeActivity
        // does not return to this screen.
        startActivity(new Intent(context, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();

        Toast.makeText(activity, resources.getString(R.string.payment_completed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancelable, unlike the no-internet and thank-you dialogs, so dismissing it leaves the screen
     * as it was.
     */
    private void showRestorePurchaseDialog() {
        new DialogBuilder(activity)
                .setIcon(c.a.k.a.a.d(context, R.drawable.ic_restore_purchase_save_money))
                .setTitle(context.getResources().getString(R.string.restore_purchase))
                .setDescription(context.getResources().getString(R.string.summary_restore_purchase))
                .setBackgroundColor(R.color.dialog_background)
                .setTitleColor(R.color.colorMaterialBlack)
                .setDescriptionColor(R.color.colorMaterialGray)
                .setPositiveButtonTextColor(R.color.colorMaterialBlack)
                .setPositiveButtonColor(R.color.colorPositiveButtonProOnly)
                .setPositiveButtonText(context.getResources().getString(R.string.restore))
                .setPositiveListener((view, dialog) -> restoreFromDialog(view, dialog))
                .setDescriptionGravity(DialogGravity.CENTER)
                .setTitleGravity(DialogGravity.CENTER)
                .setButtonGravity(DialogGravity.CENTER)
                .setCancelable(true)
                .setPosition(DialogPosition.CENTER)
                .show();
    }

    /**
     * Builds "<e> purchased on <h>" from the nested fields of the details object and hands it to
     * AppUtils.logMessage.
     */
    private void logPurchaseDetails(i_2 details) {
        String productId = details.i.g.e;
        String purchaseDate = String.valueOf(details.i.g.h);
        AppUtils.logMessage(context, productId + " purchased on " + purchaseDate);
    }

    /**
     * Fallback used when m gets no product details. It shows "$5" on the sale label and "$6.55"
     * (5.00 through formatPriceWithTax) after the price-off string. The buy button gets the price
     * only for the buy_pro_version and widget sources, so the restore label set in onCreate is
     * kept.
     */
    private void showDefaultPrice() {
        String price = "$5";
        onSalePriceTextView.setText(context.getResources().getString(R.string.on_sale, price));
        offerDescTextView.setText(String.format("%s $%s", context.getResources().getString(R.string.on_sale_price_off_string), formatPriceWithTax(5.00)));
        if (incomingSource.equals("incoming_source_buy_pro_version") ||
                incomingSource.equals("incoming_source_widget")) {
            buyNowButton.setText(String.format("%s %s",
                    context.getResources().getString(R.string.on_sale_buy_now), price));
        }

        AppUtils.logEvent("InApp Billing Activity", "Error", "Showing default price");
    }

    private void showPurchaseError() {
        Toast.makeText(activity, resources.getString(R.string.something_is_wrong_inb) + " ", Toast.LENGTH_LONG).show();
    }

    /**
     * Persists the pro flag and closes the settings database, then refreshes widgets and shows a
     * non-cancelable thank-you dialog whose button opens HomeActivity. The restore path passes
     * true to add the already-completed subtitle, while p passes false.
     */
    private void onProVersionPurchased(boolean paymentAlreadyComplete) {
        SettingsDatabase mSettingsDatabase = SettingsDatabase.getInstance(context);
        mSettingsDatabase.setProVersion(true);
        mSettingsDatabase.close();

        CollectionAppWidgetProvider.updateWidgets(
                context
        );

        // Showing dialog for thank you
        DialogBuilder dialogBuilder = new DialogBuilder(activity)
                .setIcon(c.a.k.a.a.d(context, R.drawable.ic_love))
                .setTitle(resources.getString(R.string.popup_thank_you))
                .setBackgroundColor(R.color.dialog_background)
                .setTitleColor(R.color.colorMaterialBlack)
                .setDescriptionColor(R.color.colorMaterialGray)
                .setPositiveButtonTextColor(R.color.colorMaterialBlack)
                .setPositiveButtonColor(R.color.colorPositiveButtonProOnly)
                .setDescription(resources.getString(R.string.popup_thank_you_description))
                .setPositiveButtonText(resources.getString(R.string.close))
                .setPositiveListener((view, dialog) -> openHomeAfterPurchase(view, dialog))
                .setDescriptionGravity(DialogGravity.CENTER)
                .setTitleGravity(DialogGravity.CENTER)
                .setButtonGravity(DialogGravity.CENTER)
                .setCancelable(false)
                .setPosition(DialogPosition.CENTER);

        if (paymentAlreadyComplete) {
            dialogBuilder.setSubtitle(resources.getString(R.string.payment_already_completed));
        }

        dialogBuilder.show();
    }

    /**
     * Sets the buy button clickable and changes nothing else.
     */
    @Override
    public void f() {
        buyNowButton.setClickable(true);
    }

    /**
     * When y() is true, sets billingInitialized, which restorePurchase requires, and fills the
     * labels from the details that billingProcessor.p returns for the product id. Null details, or
     * a false y(), fall back to showDefaultPrice; the false case also shows a toast.
     */
    @Override
    public void m() {
        if (billingProcessor.y()) {
            // Billing Initialized
            billingInitialized = true;

            h_2 skuDetails = billingProcessor.p(
                    "notification_history_log_pro_version"
            );

            if (skuDetails != null) {
                // s is shown as-is on the sale label and button, while j goes through
                // formatPriceWithTax and is printed after i.
                String price = skuDetails.s;
                Double realPrice = skuDetails.j;

                onSalePriceTextView.setText(context.getResources().getString(R.string.on_sale, price));
                offerDescTextView.setText(String.format("%s %s %s"
                        , context.getResources().getString(R.string.on_sale_price_off_string)
                        , skuDetails.i
                        , formatPriceWithTax(realPrice)));
                // Same source check as showDefaultPrice, which keeps the restore label for the
                // restore source.
                if (incomingSource.equals("incoming_source_buy_pro_version") ||
                        incomingSource.equals("incoming_source_widget")) {
                    buyNowButton.setText(String.format("%s %s",
                            context.getResources().getString(R.string.on_sale_buy_now), price));
                }
            } else {
                showDefaultPrice();
            }
        } else {
            showDefaultPrice();
            AppUtils.logEvent("InApp Billing Activity", "Error", "Not initialized");
            Toast.makeText(activity, context.getResources().getString(R.string.something_is_wrong_inb), Toast.LENGTH_SHORT).show();
        }

        // Runs on every branch, which is what clears the non-cancelable spinner shown in onCreate.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Logs the details and calls onProVersionPurchased(false), so the thank-you dialog has no
     * already-completed subtitle, then makes the buy button clickable.
     */
    @Override
    public void p(String productId, i_2 details) {
        logPurchaseDetails(details);
        onProVersionPurchased(false);
        AppUtils.logEvent("InApp Billing Activity", "Message", "Pro Version Purchased");
        AppUtils.logEvent("InApp Billing Activity", "Message", "Pro Version Purchased - Play Store");
        buyNowButton.setClickable(true);
    }

    /**
     * Ignores errorCode and error: it shows the same toast as a failed restore, logs Purchase
     * Failure and makes the buy button clickable.
     */
    @Override
    public void v(int errorCode, Throwable error) {
        // Error
        showPurchaseError();
        AppUtils.logEvent("InApp Billing Activity", "Error", "Purchase Failure");
        buyNowButton.setClickable(true);
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the spinner stays until m or onDestroy dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Passes this activity (twice) and the key string to c_2.E, keeps the result in
     * billingProcessor, then calls x on it.
     */
    private void initBillingProcessor() {
        String license_Key =
                "YOUR_PLAY_LICENSE_KEY";
        billingProcessor = c_2.E(this, license_Key, this);
        billingProcessor.x();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this);

        setContentView(R.layout.activity_in_app_billing_two);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        X(toolbar);

        activity = this;
        context = getApplicationContext();
        resources = context.getResources();

        incomingSource = getIntent().getStringExtra(
                "incoming_source");

        if (incomingSource == null) {
            incomingSource = "incoming_source_buy_pro_version";
        }

        buyNowButton = (Button) findViewById(R.id.buynow);
        onSalePriceTextView = (TextView) findViewById(R.id.on_sale_price_text_view);
        offerDescTextView = (TextView) findViewById(R.id.offer_desc);

        // Showing back button on toolbar
        try {
            // Any exception while setting the bar title or flags is swallowed, so the rest of
            // onCreate still runs.
            androidx.appcompat.app.a actionBar = P();
            // Both buy sources get the buy_pro_version title; every other source, including
            // incoming_source_restore_purchase, gets restore_purchase.
            if (incomingSource.equals("incoming_source_buy_pro_version") ||
                    incomingSource.equals("incoming_source_widget")) {
                actionBar.z(resources.getString(R.string.buy_pro_version));
            } else {
                actionBar.z(resources.getString(R.string.restore_purchase));
            }

            actionBar.v(true);
            actionBar.t(true);
        } catch (Exception ignored) {
        }

        cachedAppInfo = AppUtils.getAppInfo(context, false);

        // Check internet connection
        if (AppUtils.isNetworkAvailable(context)) {
            // The spinner is shown before the billing object is built and stays until m dismisses
            // it.
            showProgressDialog();
            initBillingProcessor();
        } else {
            // Offline, neither the spinner nor the billing object is created, so
            // billingInitialized stays false and later restore attempts only show the error toast.
            showNoInternetDialog();
        }

        /**
         * On clicking buy now button, an existing purchase is restored,
         * else the product is purchased
         */
        buyNowButton.setOnClickListener(view -> purchaseIfNetworkAvailable(view));

        // For the restore source the button reads restore_purchase, and m and showDefaultPrice
        // leave that text alone.
        if (incomingSource.equals("incoming_source_restore_purchase")) {
            buyNowButton.setText(resources.getString(R.string.restore_purchase));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When w returns false, the result goes on to the superclass. Any exception, including the
        // one from a billingProcessor never created offline, is caught and shown as the purchase
        // error toast.
        try {
            // Passing on the information to the BillingProcessor
            boolean isConsumed = billingProcessor.w(requestCode, resultCode, data);
            if (!isConsumed) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            showPurchaseError();
            AppUtils.logEvent("InApp Billing Activity", "Error", "On Activity Result");
        }
    }
}
