package com.brisaren.khotabafdalmiya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Minimal placeholder so that {@code Playlist.playbackState} compiles; the service issue
 * replaces this file with the full playback service.
 */
public class AudioService extends Service {

    /** State of the player */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
