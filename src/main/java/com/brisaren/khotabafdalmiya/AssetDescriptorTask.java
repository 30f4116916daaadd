/*
 * Reads media tags from a packaged asset off the main thread and hands the resulting TrackInfo, or
 * null on any failure, to the callback on the main thread.
 */
package com.brisaren.khotabafdalmiya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged asset, opened as an {@link AssetFileDescriptor}. */
public class AssetDescriptorTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetDescriptorTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read; the start offset and length limit the retriever to that
            // asset's bytes within the descriptor.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever and the asset descriptor are released on every path, including
                // failure.
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
