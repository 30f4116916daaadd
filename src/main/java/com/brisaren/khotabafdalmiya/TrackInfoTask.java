package com.brisaren.khotabafdalmiya;

import android.os.AsyncTask;

/**
 * A running track-info lookup. A screen keeps it so that cancelling its progress dialog stops it;
 * a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
