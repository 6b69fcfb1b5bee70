package settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.ixdevex.notificationhistorylog.R;

/**
 * The root page of the settings: one entry per nested page of SettingsActivity, each opened in
 * the same container, and one per screen that only the settings open.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_root, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The nested pages set their own titles; coming back here restores the settings title.
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.settings);
    }
}
