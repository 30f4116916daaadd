package com.brisaren.khotabafdalmiya;

/** Result of {@link AssetDescriptorTask} and {@link RemoteTrackInfoTask}. */
public interface TrackInfoCallback {
    /** Called on the main thread with the tags, or null when none could be read. */
    void onTrackInfoLoaded(TrackInfo info);
}
