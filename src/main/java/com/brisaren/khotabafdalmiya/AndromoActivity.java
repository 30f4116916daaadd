/*
 * Shared screen setup for the app's activities. onCreate calls the subclass's setContentView,
 * installs the layout's toolbar as the action bar when the subclass enables it, and shows the Up
 * arrow only when a parent activity class resolves. It then always calls onToolbarSwatchReady(-1,
 * -1). Up presses resolve the parent from getParentClassNamesArray again and restart it, and
 * ActivityHelper lets a subclass cache the reachability answer.
 */
package com.brisaren.khotabafdalmiya;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the layout and toolbar up and handles the Up button.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Caches whether the parent Activity named by getParentClassNamesArray() can be reached.
     */
    public static class ActivityHelper {
        /**
         * Boxed so that null can mean not yet checked; after the first call it keeps that answer
         * for every later caller of the same helper.
         */
        private Boolean reachable;

        /**
         * True when the activity has a parent Activity class that exists in this app.
         */
        public boolean isReachable(final Activity activity, final String theme) {
            if (reachable == null) {
                // The cast requires an AndromoActivity, so any other Activity throws
                // ClassCastException on the first call; the theme argument does not affect the
                // result.
                reachable = parentClass((AndromoActivity) activity) != null;
            }
            return reachable;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }
        // Called on every create, with or without a toolbar; -1 for both colours tells subclasses
        // that no swatch colours are known.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Sets the toolbar's title from a string resource.
     */
    protected void setToolbarTitle(final int stringRes) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(stringRes));
        }
        // Both the action bar title and the activity title are set, so the title still changes
        // when no toolbar was installed.
        setTitle(stringRes);
    }

    /**
     * Finishes the options menu that the subclass inflated; callDefault also runs Activity's own.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean callDefault) {
        if (callDefault) {
            super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Intent intent = new Intent(this, parentClass(this));
            // CLEAR_TOP returns to an existing instance of the parent in the task and closes the
            // screens above it; finish then removes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static Class<?> parentClass(final AndromoActivity activity) {
        final String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // The first name that loads wins: for names {"x.A", "x.B"} where only x.B
                    // exists, x.B is returned. A null array, an empty one or all names missing
                    // give null.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Try the next one.
                }
            }
        }
        return null;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

    protected abstract void setContentView();
}
