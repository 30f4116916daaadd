/*
 * Converts milliseconds to whole minutes and seconds, dropping any fraction of a second.
 */
package com.brisaren.khotabafdalmiya;

import java.util.Locale;

/**
 * Formats playback positions (milliseconds, the seek bar's units) as "m:ss".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negative positions show as 0:00, and minutes never roll into hours: 3,725,000 ms gives
        // 62:05.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
