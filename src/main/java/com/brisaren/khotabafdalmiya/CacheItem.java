/*
 * Holds one URL's cache record as plain mutable fields that the cache store reads and writes;
 * empty() gives a default record.
 */
package com.brisaren.khotabafdalmiya;

/**
 * The cache entry of one URL: its state, whether its file is in the cache, the file name and the offset.
 */
public class CacheItem {
    /** States of an entry; their names are what the STATUS_CHANGE broadcast carries. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    String fileName = "";
    int offset;

    /** A neutral entry, for a URL the cache does not hold. */
    public static CacheItem empty() {
        // A new instance on every call, so a caller may change it without touching any other
        // entry.
        return new CacheItem();
    }
}
