/*
 * Stand-in for the premium helper library's splash activity (the library is served by no
 * registry), which the app's SplashScreenActivity extends. It shows R.layout.ph_splash, waits
 * SPLASH_DELAY_MS on the main looper, then opens the configured intro activity on the first run
 * and the configured main activity on every later run, and finishes. Whether the intro was opened
 * is kept in this stand-in's own private preferences file PREFS_NAME.
 */
package com.telriro.premiumhelper.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdevex.notificationhistorylog.R;
import com.telriro.premiumhelper.PremiumHelper;
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

public class PHSplashActivity extends AppCompatActivity {

    public static final long SPLASH_DELAY_MS = 1000L;
    public static final String PREFS_NAME = "premium_helper_stub";
    public static final String KEY_INTRO_SHOWN = "intro_shown";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable openNextScreen = this::openNextScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ph_splash);
        handler.postDelayed(openNextScreen, SPLASH_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openNextScreen);
        super.onDestroy();
    }

    /**
     * The intro on the first run (the flag is set as it is opened), the main activity after it.
     * Without a configuration (PremiumHelper.k0 not called) it only finishes.
     */
    private void openNextScreen() {
        if (isFinishing()) {
            return;
        }
        PremiumHelperConfiguration configuration;
        try {
            configuration = PremiumHelper.P().getConfiguration();
        } catch (IllegalStateException e) {
            finish();
            return;
        }

        Class<? extends Activity> next = configuration.getMainActivityClass();
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (configuration.getIntroActivityClass() != null
                && !preferences.getBoolean(KEY_INTRO_SHOWN, false)) {
            preferences.edit().putBoolean(KEY_INTRO_SHOWN, true).apply();
            next = configuration.getIntroActivityClass();
        }
        if (next != null) {
            startActivity(new Intent(this, next));
        }
        finish();
    }
}
