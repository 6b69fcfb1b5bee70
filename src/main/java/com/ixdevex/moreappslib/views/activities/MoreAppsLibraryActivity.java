/*
 * Hosts MoreAppsFragment inside the fragment_container layout and titles the bar with
 * title_more_apps. onCreate builds a transaction that places a new fragment there, passing the
 * platform fade_in and fade_out animations into it. Selecting the home item finishes the activity.
 */
package com.ixdevex.moreappslib.views.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixdevex.moreappslib.R;
import com.ixdevex.moreappslib.views.fragments.MoreAppsFragment;

public class MoreAppsLibraryActivity extends AppCompatActivity {

    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        androidx.appcompat.app.a actionBar = P();

        actionBar.t(true);
        actionBar.z(getApplicationContext().getResources().getString(R.string.title_more_apps));

        // A new fragment instance is made on every onCreate call.
        fragment = new MoreAppsFragment();

        FragmentTransaction ft = E().l();
        ft.o(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.m(R.id.fragment_container, fragment);
        ft.g();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Returns true for every item, so items other than home are also reported as handled.
        return true;
    }
}
