/*
 * Shows the app's terms of use in a WebView and, when reached from the splash flow, requires an
 * agreement checkbox before continuing. onCreate reads the "incoming_source" extra and picks a
 * mode: from settings it shows a Close button with an Up arrow; otherwise it hides the controls
 * and tints the button as disabled. loadTermsHtml reads a language-specific bundled HTML asset and
 * hands it to the WebView. TermsWebViewClient swaps between the progress bar and the page, and
 * reveals the controls once loading ends for the splash source. Agreeing opens
 * SplashScreenActivity and finishes this screen.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.AppUtils;
import com.ixdevex.notificationhistorylog.base.BaseActivity;

import java.io.InputStream;

public class TermsAndConditionsActivity extends BaseActivity {

  /**
   * Log tag passed as the first argument to every AppUtils.logEvent call here.
   */
  private String tag = TermsAndConditionsActivity.class.getSimpleName();
  private CheckBox agreeCheckBox;
  private WebView webView;
  private ProgressBar progressBar;
  private Button agreeButton;
  private Context appContext;
  /**
   * Value of the "incoming_source" extra, set to "" when absent, so the equals checks below never
   * see null.
   */
  private String incomingSource;

  /** Applies the disabled state tint for the agree button. */
  private void tintAgreeButtonDisabled() {
    // The tint is only changed above KITKAT; on older devices the button keeps its default look.
    // The tint is purely visual: the button stays clickable, which is why handleAgreeClick checks
    // the checkbox itself.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
      agreeButton.getBackground().setColorFilter(
              appContext.getResources().getColor(R.color.button_disabled),
              PorterDuff.Mode.SRC_IN);
    }
  }

  /** Clears tinting so the agree button returns to default background. */
  private void clearAgreeButtonTint() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
      agreeButton.getBackground().setColorFilter(null);
    }
  }

  private void bindListeners() {
    // Method references route both widgets into this activity's handlers; this runs after the
    // initial tint is set in onCreate.
    agreeCheckBox.setOnCheckedChangeListener(this::onAgreeCheckChanged);
    agreeButton.setOnClickListener(this::onAgreeClick);
  }

  /** Reacts to agreement checkbox toggling by updating the agree button tint. */
  public void onAgreeCheckChanged(CompoundButton buttonView, boolean isChecked) {
    updateAgreeButtonTint(buttonView, isChecked);
  }

  public void onAgreeClick(View view) {
    handleAgreeClick(view);
  }

  private void updateAgreeButtonTint(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      clearAgreeButtonTint();
    } else {
      tintAgreeButtonDisabled();
    }
  }

  private void handleAgreeClick(View view) {
    // In settings mode the button reads Close and only dismisses the screen, so the checkbox
    // (hidden there) is not consulted.
    if (incomingSource.equals("incoming_source_settings")) {
      finish();
    } else {
      if (agreeCheckBox.isChecked()) {
        openSplashScreen();
      } else {
        // Clicking without agreeing keeps the user here and shows a centred reminder instead.
        Toast message = Toast.makeText(appContext,
                appContext.getResources().getString(R.string.please_agree_terms_of_use),
                Toast.LENGTH_LONG);
        message.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        message.show();
      }
    }
  }

  /** Opens the splash screen after agreement is confirmed. */
  private void openSplashScreen() {
    Intent intent = new Intent(TermsAndConditionsActivity.this, SplashScreenActivity.class);
    // Tags the launch so SplashScreenActivity can tell it arrives after agreement; finish() then
    // removes this screen from the back stack.
    intent.putExtra("incoming_source", "incoming_source_terms_conditions");
    startActivity(intent);
    finish();
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppUtils.applyTheme(this);

    setContentView(R.layout.activity_terms_and_conditions);

    appContext = getApplicationContext();

    progressBar = findViewById(R.id.terms_of_use_progress_bar);
    webView = findViewById(R.id.term_condition_webView);
    agreeButton = findViewById(R.id.terms_conditions_agree_button);
    agreeCheckBox = findViewById(R.id.terms_of_use_checkbox);

    setSupportActionBar((Toolbar) findViewById(R.id.terms_conditions_toolbar));

    // Expected values are "incoming_source_settings" and "incoming_source_splash_screen"; any
    // other value takes the else branch below but never gets the controls revealed in
    // onPageFinished.
    incomingSource = getIntent().getStringExtra("incoming_source");
    if (incomingSource == null)
      incomingSource = "";

    if (incomingSource.equals("incoming_source_settings")) {
      // Show the Up button in the action bar.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      agreeCheckBox.setVisibility(View.GONE);
      agreeButton.setEnabled(true);
      agreeButton.setText(appContext.getResources().getString(R.string.close));
      clearAgreeButtonTint();

      AppUtils.logEvent(tag, "Source", "Settings");
    } else {
      // INVISIBLE keeps the layout space while the page loads; onPageFinished makes both visible
      // for the splash source.
      agreeButton.setVisibility(View.INVISIBLE);
      agreeCheckBox.setVisibility(View.INVISIBLE);

      tintAgreeButtonDisabled();

      AppUtils.logEvent(tag, "Message", "Splash Screen");
    }

    // The client must be set before loadTermsHtml so the first load already drives the progress
    // bar and visibility callbacks.
    webView.getSettings().setJavaScriptEnabled(true);

    webView.clearCache(true);
    webView.clearHistory();
    webView.setWebViewClient(new TermsWebViewClient());

    loadTermsHtml();

    bindListeners();

    AppUtils.logEvent(tag, "Message", "TOS Screen");
  }

  /** Loads the bundled terms HTML for the app language, falling back to its asset URL. */
  private void loadTermsHtml() {
    String loadUrl = "file:///android_asset/toc-en.html";
    String assetFileName = "toc-en.html";

    // Language codes without a case keep the English defaults set above, so for example "de" loads
    // toc-en.html.
    String defaultLocale = AppUtils.getLanguageCode(appContext);
    switch (defaultLocale) {
      case "en":
        loadUrl = "file:///android_asset/toc-en.html";
        assetFileName = "toc-en.html";
        break;
      case "in":
        loadUrl = "file:///android_asset/toc-in.html";
        assetFileName = "toc-in.html";
        break;
      case "pt":
        loadUrl = "file:///android_asset/toc-pt.html";
        assetFileName = "toc-pt.html";
        break;
      case "es":
        loadUrl = "file:///android_asset/toc-es.html";
        assetFileName = "toc-es.html";
        break;
      case "fr":
        loadUrl = "file:///android_asset/toc-fr.html";
        assetFileName = "toc-fr.html";
        break;
    }
    try {
      // The asset is read into a string and loaded with a null base URL; if reading throws, the
      // catch loads the same asset by its file URL instead.
      InputStream is = getAssets().open(assetFileName);
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      String html = new String(buffer);
      webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    } catch (Exception e) {
      webView.loadUrl(loadUrl);
      AppUtils.logEvent(tag, "Error", "Loading from URL - Can not get HTML as string");
      o.a.a.a("Can not get HTML as string %s", e.getMessage());
    }

    AppUtils.logEvent(tag, "Message", "Offline TOS");
  }

  @Override
  public AssetManager getAssets() {
    return getResources().getAssets();
  }

  /**
   * Keeps all navigation out of this WebView and manages the loading UI around each page load.
   */
  private class TermsWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Web links open through an ACTION_VIEW intent in another app; any other scheme is simply
      // ignored.
      if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }
      // Returning true for every URL means the WebView itself never navigates away from the terms
      // page.
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      progressBar.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);

      // Only the splash source reveals the agreement controls; settings mode already set them up
      // in onCreate.
      if (incomingSource.equals("incoming_source_splash_screen")) {
        agreeButton.setVisibility(View.VISIBLE);
        agreeCheckBox.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Hides the page while loading so a half-rendered document is not shown.
      progressBar.setVisibility(View.VISIBLE);
      webView.setVisibility(View.GONE);

      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      progressBar.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);

      // On a load error the view is made visible again and the bundled terms are loaded afresh.
      loadTermsHtml();

      AppUtils.logEvent(tag, "Error", "onReceivedError: " + description);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Cancelling refuses the connection with the certificate problem; the local terms are then
      // shown in its place.
      handler.cancel();

      progressBar.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);

      loadTermsHtml();

      AppUtils.logEvent(tag, "Error", "onReceivedSslError");
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    finish(); // Finish the current activity
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // android.R.id.home is the Up arrow enabled in settings mode; it behaves like Back.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
