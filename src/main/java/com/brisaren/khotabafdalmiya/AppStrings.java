/*
 * Turns the app label resource into text, used as a fallback subject when share text has no track.
 */
package com.brisaren.khotabafdalmiya;

import android.content.Context;

/**
 * The app label that fills the "listening to" text when a track gives none.
 */
final class AppStrings {
    private AppStrings() {
    }

    /** Text of the label resource. */
    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }

    /** Resource id of the default label. */
    static int getDefault(Context context) {
        // The context is not consulted; the result is always app_name.
        return R.string.app_name;
    }
}
