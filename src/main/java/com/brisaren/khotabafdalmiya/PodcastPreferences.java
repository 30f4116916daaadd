/*
 * Settings lookup that reads no stored preferences, so getPlayerType ignores its context argument.
 */
package com.brisaren.khotabafdalmiya;

import android.content.Context;

/**
 * Player settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type; the app has only the streaming player. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
