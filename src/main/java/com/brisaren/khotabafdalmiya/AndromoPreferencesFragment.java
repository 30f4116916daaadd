package com.brisaren.khotabafdalmiya;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * This is the root Preferences fragment.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Left empty, so this fragment adds no preferences.
     */
    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // No preferences are set up here.
    }
}
