/*
 * Value holder filled once from a MediaMetadataRetriever whose data source the caller has already
 * set. The caller keeps ownership of the retriever and releases it.
 */
package com.brisaren.khotabafdalmiya;

import android.media.MediaMetadataRetriever;

/** Tags read from an audio file; a missing tag is null. */
public class TrackInfo {
    String artist;
    String album;
    String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
