/*
 * Runs the deletes in doInBackground and hands the combined result to the callback in
 * onPostExecute.
 */
package com.brisaren.khotabafdalmiya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback, on the main thread, whether they are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= tries every path even after a failure. One failed delete
            // makes the result false, and no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
