/*
 * Reads single theme attributes through obtainStyledAttributes on the context passed in, so each
 * result depends on that context's theme. getThemedContext wraps a context in another theme so
 * that the colour getters read from it. Each lookup builds a one-entry TypedArray and recycles it
 * in finally, even though the read returns from inside the try.
 */
package com.brisaren.khotabafdalmiya;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the theme, for tinting the music controls.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Colour held by a theme attribute, e.g. R.attr.colorPrimary; 0 if unset. */
    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** Resource id a theme attribute points to, e.g. R.attr.toolbar_theme; 0 if unset. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context wrapped in the given theme. */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Active tint: the theme's primary text colour. */
    static int getPrimaryColor(Context themed) {
        // Falls back to a fixed ARGB colour when the theme sets no primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** Inactive tint: the theme's secondary text colour, else the fallback. */
    static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // If the attribute points to a colour state list, TypedArray.getColor returns that
            // list's default colour.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
