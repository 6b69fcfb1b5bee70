/*
 * Shows the FAQ layout under an action bar titled with the FAQ string and an up arrow; the up
 * arrow closes the screen.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.os.Bundle;
import android.view.MenuItem;

import app.base.LocalizedActivity;

import com.ixdevex.notificationhistorylog.R;

/**
 * Frequently asked questions and their answers, opened from the settings' About page and from
 * Troubleshooting.
 */
public class FaqActivity extends LocalizedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass's onCreate must run before setContentView and before the action bar is
        // read.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // getSupportActionBar returns null when the theme gives no action bar, so the title and up
        // arrow are only set when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.faq_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the up arrow reports.
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            // Returning true marks the tap handled, so the superclass does not also act on it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
