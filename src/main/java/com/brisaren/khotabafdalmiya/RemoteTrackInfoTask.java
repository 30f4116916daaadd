/*
 * Runs one metadata lookup on the AsyncTask worker thread and hands the result to the callback on
 * the main thread. Only the first URL is used. A failure while opening or reading gives null
 * instead of an exception, and the retriever is released on every path.
 */
package com.brisaren.khotabafdalmiya;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads network URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Bad or unreachable sources surface as runtime exceptions, so the callback receives
            // null.
            return null;
        } finally {
            try {
                retriever.release();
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
