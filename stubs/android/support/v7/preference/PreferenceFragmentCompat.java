/*
 * Stand-in for the support library's PreferenceFragmentCompat, on the platform PreferenceFragment;
 * onCreatePreferences is called from onCreate.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always passes a null rootKey; the library reads it from the fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    /** Sets up the preferences of this fragment. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
