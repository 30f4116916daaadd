/*
 * Shows the titles of SCREENS in a list and starts the screen of the row tapped. The settings menu
 * item hides the list and shows the preferences fragment in its place on the back stack. Back pops
 * that fragment and shows the list again; otherwise Back leaves the screen as usual.
 */
package com.brisaren.khotabafdalmiya;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens and opens the one tapped; its menu opens About and the
 * settings.
 */
public class Dashboard extends ActionBarListDashboardActivity {

    /** The audio screens listed, in order: each screen's title and class. */
    static final Object[][] SCREENS = {
        { R.string.Audio93493_activity_title, Audio93493.class },
        { R.string.Audio93494_activity_title, Audio93494.class },
        { R.string.Audio93495_activity_title, Audio93495.class },
        { R.string.Audio93496_activity_title, Audio93496.class },
        { R.string.Audio93497_activity_title, Audio93497.class },
        { R.string.Audio93498_activity_title, Audio93498.class },
        { R.string.Audio93499_activity_title, Audio93499.class },
        { R.string.Audio93500_activity_title, Audio93500.class },
        { R.string.Audio93501_activity_title, Audio93501.class },
        { R.string.Audio93502_activity_title, Audio93502.class },
    };

    private ListView list;
    private View settings;

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        setToolbarTitle(R.string.app_name);
        // Titles are built in SCREENS order, so a row's position is also its SCREENS index. Column
        // 0 must hold a string resource id and column 1 an Activity class, as the casts here and
        // in onItemClick require.
        final String[] titles = new String[SCREENS.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString((Integer) SCREENS[i][0]);
        }
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        settings = findViewById(R.id.settings);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position indexes SCREENS directly, which works because the adapter was built from
        // the same array.
        startActivity(new Intent(this, (Class<?>) SCREENS[position][1]));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.settings_item) {
            // The list and the settings container swap visibility; onBackPressed swaps them back
            // when it pops this transaction.
            list.setVisibility(View.GONE);
            settings.setVisibility(View.VISIBLE);
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings, new AndromoPreferencesFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only the settings fragment is ever pushed, so a non-empty back stack means settings are
        // showing.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            settings.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Top-level screen: there is no parent to navigate up to.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
    }
}
