/*
 * Declares the store that maps each audio URL to a CacheItem. Callers set and query its status,
 * offset, cached flag and file name by URL. They also turn a URL into its cached file's path and
 * back, and register the single listener that hears status changes.
 */
package com.brisaren.khotabafdalmiya;

import com.brisaren.khotabafdalmiya.CacheItem.CacheState;

/**
 * The audio cache map: per URL its state, cached flag, file name and offset.
 */
public interface CacheBinding {
    /** Told of every status change. */
    interface CacheListener {
        void onStatusChanged(String fromUri, CacheState status);
    }

    CacheItem getItem(String fromUri);

    /** The folder that holds the cached files. */
    String getCachePath();

    void setListener(CacheListener listener);

    void setOffset(String fromUri, int offset);

    void setOffset(String fromUri, int offset, CacheState status);

    /** Sets the status, adding the entry when the URL is new. */
    void setStatus(String fromUri, CacheState status);

    void setFileName(String fromUri, String fileName);

    void setCached(String fromUri, boolean cached);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    /** NONE for an unknown URL. */
    CacheState getStatus(String fromUri);

    /** The cached file's full path, "" when the URL has no file name. */
    String getPath(String fromUri);

    /** The URL whose file is at path, "" when there is none. */
    String findUriByPath(String path);

    /** A file name for the URL that no other entry or file in the cache folder has. */
    String createFileName(String fromUri);
}
