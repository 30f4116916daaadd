/*
 * Stand-in for the support MultiDex installer: on API 21 and later the platform loads every dex
 * file itself, so there is nothing to install.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * Unlike the library, does nothing even below API 21.
     */
    public static void install(final Context context) {
    }
}
