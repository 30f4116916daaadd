/*
 * Stand-in for the support library's AppCompatActivity (the app was built against an obfuscated
 * build that no registry serves): only the members the app calls, on the platform Activity.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    /** Uses the toolbar as this window's action bar (the theme must have no window action bar). */
    public void setSupportActionBar(final Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        // A new wrapper each call, unlike the library's single cached ActionBar.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }

    /** Object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
