/*
 * Shows the settings screen by loading the preference hierarchy from the pref_general XML
 * resource, rooted at rootKey when one is given.
 */
package com.cyrelor.reader.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.cyrelor.reader.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(R.xml.pref_general, rootKey);
    }
}
