/*
 * Shows a troubleshooting guide with one tab per device brand above a WebView. The WebView loads a
 * local HTML asset picked by the app language and shows a shimmer while the page loads. When the
 * page finishes, the tab for this device's brand is selected and the page scrolls to that brand's
 * anchor. Choosing another tab scrolls to its anchor. onCreate must fill tabItems before loading
 * the page, because the finish callback reads tabItems and selectedTab.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.base.LocalizedActivity;

import app.message.DeviceBrands;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.tabs.TabLayout;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.util.ArrayList;

import model.Brand;

import r3.PremiumUtils;

public class RecommendedSettingsActivity extends LocalizedActivity {

    private WebView webView;
    private TabLayout tabLayout;
    private Activity activity;
    private Context context;
    private ShimmerFrameLayout loadingView;
    /**
     * setupTabs replaces this list. The tab listener indexes it with a tab's position, so each
     * brand's position must equal its index in the list.
     */
    private ArrayList<Brand> tabItems = new ArrayList<>();
    private String logTag = "RecommendedSettingsActivity";
    /**
     * Written by findTabFor and read right after in onPageFinished.
     */
    private TabInfo selectedTab;

    /**
     * Swaps the shimmer and the WebView around each page load, and keeps every link from
     * navigating inside the WebView.
     */
    private class SettingsWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            stopLoading();
            // selectCurrentTab sets selectedTab, which the next line reads. The explicit scroll is
            // also needed when the tab is already selected, because reselection triggers only the
            // empty onTabReselected.
            selectCurrentTab();
            scrollToAnchor(selectedTab.getName());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            startLoading();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(context, context.getResources().getText(R.string.check_activity_permission_unable_to_load_help), Toast.LENGTH_SHORT).show();
            CommonUtils.logEvent(logTag, "Error", "onReceivedError: " + description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the load instead of continuing past the certificate error.
            handler.cancel();
            Toast.makeText(context, context.getResources().getText(R.string.check_activity_permission_unable_to_load_help), Toast.LENGTH_SHORT).show();
            CommonUtils.logEvent(logTag, "Error", "onReceivedSslError");
        }

        /**
         * Every branch returns true, so the WebView never navigates by itself. http and https
         * links go to an external ACTION_VIEW handler; null and other schemes are dropped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return true;
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // Web links open outside the app
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Pairs a tab position with the anchor name to scroll to.
     */
    private static class TabInfo {

        private String name;
        private int position;

        public TabInfo(int position, String name) {
            this.position = position;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Names are compared case-insensitively and the loop does not stop at a match, so the last
     * matching brand wins. With no match, "google" maps to position 7 and anything else to 8, both
     * named "others". Either way selectedTab is set as a side effect.
     */
    private TabInfo findTabFor(String tabName) {
        TabInfo tabInfo = null;
        boolean found = false;
        for (Brand brand : tabItems) {
            if (brand.getName().equalsIgnoreCase(tabName)) {
                tabInfo = new TabInfo(brand.getPosition(), brand.getName());
                found = true;
            }
        }
        if (!found) {
            if (tabName.equalsIgnoreCase("google")) {
                tabInfo = new TabInfo(7, "others");
            } else {
                tabInfo = new TabInfo(8, "others");
            }
        }
        selectedTab = tabInfo;
        return tabInfo;
    }

    /**
     * Each tab is inserted at its brand's position. addTab needs that position to be no greater
     * than the current tab count.
     */
    private void setupTabs() {
        tabLayout.setSmoothScrollingEnabled(true);
        tabItems = new DeviceBrands().buildBrands();
        for (Brand brand : tabItems) {
            tabLayout.addTab(tabLayout.newTab().setText(brand.getTitle()), brand.getPosition());
        }
    }

    private void findViews() {
        webView = findViewById(R.id.check_activity_web_help);
        tabLayout = findViewById(R.id.tab_view);
        loadingView = findViewById(R.id.shimmer_container);

        // The title and description strings come from context, so context must be set before this
        // runs, as onCreate does.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(context.getResources().getString(R.string.settings_recommended_title));
        actionBar.setHomeActionContentDescription(context.getResources().getString(R.string.back));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupWebView() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(false);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required for the scrollToElement call in scrollToAnchor.
        webSettings.setJavaScriptEnabled(true);
        webView.clearCache(true);
        webView.clearHistory();
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new SettingsWebViewClient());
        String url = "file:///android_asset/troubleshooting_" + CommonUtils.getAppLanguage(context) + ".html";
        webView.loadUrl(url);
    }

    private void scrollToAnchor(String anchor) {
        // Calls a function defined by the loaded page. The name is placed inside single quotes
        // unchanged.
        webView.loadUrl("javascript:scrollToElement('" + anchor + "')");
    }

    private void selectCurrentTab() {
        TabInfo tabInfo = findTabFor(CommonUtils.getDeviceBrand(context));
        // The position from findTabFor, including the fallbacks 7 and 8, must already exist as a
        // tab.
        tabLayout.selectTab(tabLayout.getTabAt(tabInfo.getPosition()), true);
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps the tab back to its brand through tabItems, then scrolls to that brand's
                // anchor.
                scrollToAnchor(tabItems.get(tab.getPosition()).getName());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void startLoading() {
        loadingView.startShimmer();
        loadingView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    private void stopLoading() {
        loadingView.stopShimmer();
        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommended_settings);

        PremiumUtils.showInterstitialAd2(this);
        activity = this;
        context = getApplicationContext();
        // The order matters: findViews, then the tabs and their listener, and only then the page
        // load whose finish callback uses them.
        findViews();
        setupTabs();
        setupTabListener();
        setupWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            goBack();
        }
        // Returns true for every item; only the up arrow acts, by calling goBack.
        return true;
    }
}
