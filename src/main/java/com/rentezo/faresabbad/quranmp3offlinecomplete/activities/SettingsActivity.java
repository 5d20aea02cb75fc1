/*
 * Shows PrefsFrag in fragment_container as the settings screen. Requests from a preference to open
 * a nested fragment are answered with a toast and reported as handled by returning true, so no
 * sub-screen opens.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.activities;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.rentezo.faresabbad.quranmp3offlinecomplete.R;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // replace adds a new fragment each time onCreate runs, including after recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new PrefsFrag())
                .commit();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Toast.makeText(this, "changed something", Toast.LENGTH_SHORT).show();
        return true;
    }
}
