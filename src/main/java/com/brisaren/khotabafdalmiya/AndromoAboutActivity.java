package com.brisaren.khotabafdalmiya;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the About screen of the app.
 */
public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Standard onCreate overload. Initialize instance variables.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass method first

        // Set the layout for this screen.
        setContentView(R.layout.about_layout);

        // Set the toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Only a toolbar found in the layout is made the action bar; otherwise the activity keeps
        // whatever bar its theme gives, which may be none.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when neither a toolbar nor the theme supplies a bar, so
        // all bar setup is skipped then.
        if (actionBar != null) {
            actionBar.a();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.b();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource is a format string, and the app name is inserted as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Initialize some of the views.
        TextView tv = (TextView)findViewById(R.id.app_version);
        if (tv != null) {
            // Html.fromHtml renders any markup in the formatted version string, so the label can
            // show styled text.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }

        // Set the developed by label.
        tv = (TextView)findViewById(R.id.app_developer);
        if (tv != null) {
            // The developer name is wrapped in bold tags and only renders bold because the result
            // goes through Html.fromHtml; the label is then made visible.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            tv.setVisibility(View.VISIBLE);
        }
        tv = (TextView)findViewById(R.id.build_version);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_build_version, "5.0.2/379"));
        }

        tv = (TextView)findViewById(R.id.copyright);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // The analytics notice is hidden and the separator shown; the three views below with these
        // ids and the custom text view are hidden too.
        View v = findViewById(R.id.analytics_notice);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        v = findViewById(R.id.about_separator);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }

        v = findViewById(R.id.about_andromo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        v = findViewById(R.id.andromo_logo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        v = findViewById(R.id.andromo_banner);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        tv = (TextView)findViewById(R.id.custom_text);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Home is the id the action bar reports for the Up button enabled in onCreate; after
            // finish() the item is still passed to the superclass, whose result is returned.
            case android.R.id.home:
                // The Home or Up button closes this screen.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called after onCreate() or onRestart().
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when the Activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
