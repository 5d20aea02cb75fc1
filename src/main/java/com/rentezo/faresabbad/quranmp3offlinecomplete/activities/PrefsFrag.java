/*
 * Inflates the settings hierarchy from the prefs_main XML resource, rooted at rootKey when the
 * host passes one.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.activities;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.rentezo.faresabbad.quranmp3offlinecomplete.R;

public class PrefsFrag extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_main, rootKey);
    }
}
