/*
 * Reads the version name of this app's own package from PackageManager.
 */
package com.brisaren.khotabafdalmiya;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app's version name from its package, or an empty string when it can't be read.
     */
    static String getVersionName(final Context context) {
        try {
            // Flags 0 asks for no extra package details; both a null versionName and an unknown
            // package come back as an empty string.
            final String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
