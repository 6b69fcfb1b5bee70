package com.ixdevex.notificationhistorylog.views.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: the back button goes through handleBackPressed, which closes the
 * screen unless a subclass handles it.
 */
public abstract class BaseFinishOnBackActivity extends AppCompatActivity {

    public void closeActivity() {
        finish();
    }

    public void handleBackPressed() {
        closeActivity();
    }

    public void goBack() {
        handleBackPressed();
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }
}
