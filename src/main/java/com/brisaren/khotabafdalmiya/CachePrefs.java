/*
 * Static checks that decide whether audio can be cached; both depend only on the external storage
 * state.
 */
package com.brisaren.khotabafdalmiya;

import android.os.Environment;

/**
 * Conditions for caching audio files.
 */
public final class CachePrefs {
    /**
     * Static methods only; no instances.
     */
    private CachePrefs() {
    }

    /** True when the external storage that holds the cache folder is mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads go on whenever the cache storage is usable; no setting turns them off. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
