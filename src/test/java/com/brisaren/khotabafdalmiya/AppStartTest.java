/*
 * Robolectric tests of the app's entry points: the dashboard that starts with the application, the
 * about screen reached from its menu, the settings fragment shown over the list, and
 * AspectRatioImageView measured against an ancestor. Each test builds its activities with
 * Robolectric.buildActivity(...).setup(), which runs create, start and resume. It then acts
 * through menu clicks on the activity shadow and checks views by id.
 */
package com.brisaren.khotabafdalmiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsWithTheApplication() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertEquals(dashboard.getString(R.string.app_name), dashboard.getTitle().toString());
        // The list holds one row per Dashboard.SCREENS entry, so an entry added there must add a
        // row.
        assertEquals(Dashboard.SCREENS.length, ((android.widget.ListView) dashboard.findViewById(R.id.list)).getCount());
    }

    @Test
    public void aboutOpensFromTheMenuAndUpClosesIt() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.about);
        // getNextStartedActivity consumes the recorded intent, which is then replayed into a new
        // about activity so the screen is built just as the menu asked.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<AndromoAboutActivity> about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup();
        AndromoAboutActivity activity = about.get();
        assertEquals("Version 1.0", text(activity, R.id.app_version));
        assertEquals("Developed by Example Studio", text(activity, R.id.app_developer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.0.2/379", text(activity, R.id.build_version));
        assertEquals("Copyright 2017", text(activity, R.id.copyright));
        assertEquals("About Khotab Afdal Miya", activity.getActionBar().getTitle().toString());

        // Selecting the home item must finish the about activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsShowTheRootPreferencesFragment() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.settings_item);
        // The fragment transaction commits on the main looper, so the looper is idled before the
        // fragment is looked up.
        shadowOf(dashboard.getMainLooper()).idle();
        assertTrue(dashboard.getFragmentManager().findFragmentById(R.id.settings) instanceof AndromoPreferencesFragment);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.settings).getVisibility());

        // Back returns to the list, which must be visible again.
        dashboard.onBackPressed();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableInsideItsAncestorsShare() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor carries the id that the views' parentView attribute names, so they can find
        // it; it is never measured, so its 1000x1000 size comes only from its layout params.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        AspectRatioImageView both = view(activity, "width|height", "0.5", "1.0");
        AspectRatioImageView widthOnly = view(activity, "width", "1.0", "1.0");
        ancestor.addView(both);
        ancestor.addView(widthOnly);

        int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        both.measure(spec, spec);
        // Limits 500 (half the ancestor) by 800: a 200x100 drawable scales by 2.5.
        assertEquals(500, both.getMeasuredWidth());
        assertEquals(250, both.getMeasuredHeight());
        // Width follows the spec and the height follows the drawable's ratio.
        widthOnly.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), spec);
        // 300 wide at the drawable's 2:1 ratio gives 150 high.
        assertEquals(150, widthOnly.getMeasuredHeight());
        // In a window and under no view with that id, the limits stay the spec's.
        AspectRatioImageView alone = view(activity, "width|height", "0.5", "1.0");
        activity.getWindowManager().addView(alone, new WindowManager.LayoutParams());
        alone.measure(spec, spec);
        // With the spec's 800 by 800 as limits, the scale is min(800/200, 800/100) = 4, which
        // gives 800x400.
        assertEquals(800, alone.getMeasuredWidth());
        assertEquals(400, alone.getMeasuredHeight());
    }

    /**
     * Builds a view from an attribute set as a layout would, with adjust as a flag string and the
     * ratios as decimal strings, and gives it a 200x100 bitmap drawable.
     */
    private static AspectRatioImageView view(android.app.Activity activity, String adjust, String widthRatio, String heightRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build());
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The bitmap's density matches the display's, so the drawable's intrinsic size stays
        // 200x100 instead of being scaled by density.
        bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        return view;
    }

    /**
     * Reads a TextView's text by id; a missing view, or one of another type, makes the test fail
     * with an exception.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
