/*
 * Snapshot of one Shoutcast status line. The constructor copies six counts by position, plus the
 * title. The shared empty instance has every count zero, so its status reads as offline.
 */
package com.brisaren.khotabafdalmiya;

/**
 * A live stream's status as its Shoutcast status page (7.html) gives it:
 * current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    /** Non-zero when the stream is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    private final String songTitle;

    /** @param counts current, status, peak, max, unique, bitrate, in the page's order */
    ShoutcastInfo(int[] counts, String songTitle) {
        // The array follows the page's order, not the field order. For example, {3, 1, 10, 100, 2,
        // 128} gives 3 current listeners, status 1, peak 10, max 100, 2 unique and 128 kbit/s. The
        // array needs at least six entries.
        currentListeners = counts[0];
        status = counts[1];
        peakListeners = counts[2];
        maxListeners = counts[3];
        uniqueListeners = counts[4];
        bitrate = counts[5];
        this.songTitle = songTitle;
    }

    /** The shared "no info" instance; callers test for it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
