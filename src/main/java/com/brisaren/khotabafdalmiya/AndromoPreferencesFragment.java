package com.brisaren.khotabafdalmiya;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * This is the root Preferences fragment.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Left empty, so this fragment adds no preferences.
     */
    @Override
    public final void a() {
        // No preferences are set up here.
    }
}
