/*
 * Queues each start intent on one worker thread, so downloads run strictly one after another. The
 * downloads map holds the newest request's cancel flag per URL. A queued task runs only if its
 * flag is still the stored one; CANCEL sets the stored flag, and onDestroy sets them all. download
 * checks the target file, connects, filters by status and MIME type, copies the body while not
 * cancelled, and sends one final broadcast. Results travel only by broadcast, as onBind returns
 * null.
 */
package com.brisaren.khotabafdalmiya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a URL over HTTP to a path, one request after another, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR (with a message). It sends the request's accept header and refuses the
 * request's unacceptable MIME types; the CANCEL action stops the queued or running download of its URL.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.brisaren.khotabafdalmiya.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING =
            "com.brisaren.khotabafdalmiya.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED =
            "com.brisaren.khotabafdalmiya.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED =
            "com.brisaren.khotabafdalmiya.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.brisaren.khotabafdalmiya.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_ACCEPT_HEADER = "com.brisaren.khotabafdalmiya.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.brisaren.khotabafdalmiya.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.brisaren.khotabafdalmiya.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = "com.brisaren.khotabafdalmiya.extra.AUTOPLAY";

    /**
     * One thread, so requests never overlap and run in arrival order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The cancel flag of each queued or running download, by URL. */
    private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<String, AtomicBoolean>();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A fresh flag for each intent. For CANCEL it is never stored, so the task below finds no
        // match and only marks the start as done.
        final AtomicBoolean cancel = new AtomicBoolean();
        if (ACTION_CANCEL.equals(intent.getAction())) {
            AtomicBoolean running = downloads.get(fromUri);
            if (running != null) {
                running.set(true);
            }
        } else {
            // A second request for the same URL replaces the flag, so the earlier queued task
            // skips itself and only the newer one downloads.
            downloads.put(fromUri, cancel);
        }
        // As in an IntentService, the service stops once the last request it got has run.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // An identity check that skips tasks superseded by a newer request for the same
                // URL.
                if (downloads.get(fromUri) == cancel) {
                    download(intent, cancel);
                    // Removes the entry only while it is still this task's flag, so a newer
                    // request queued meanwhile keeps its own.
                    downloads.remove(fromUri, cancel);
                }
                // stopSelf(startId) stops the service only when no later start is pending.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void download(Intent request, AtomicBoolean cancel) {
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing file without OVERWRITE fails before DOWNLOADING is sent.
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_ERROR, request, file + " exists");
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, request, null);
        String error = null;
        HttpURLConnection connection = null;
        try {
            // If the flag was set before the task ran, no connection is made, and the code below
            // reports CANCELLED.
            if (!cancel.get()) {
                connection = (HttpURLConnection) new URL(
                        request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
                // Only 2xx codes pass. For example, 404 / 100 = 4, so the error reads "HTTP 404"
                // plus the server's message.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && refused != null
                        && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable MIME type " + type);
                }
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        // The flag is checked before each read, so a cancel stops the copy within
                        // one 8192-byte buffer.
                        while (!cancel.get() && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (cancel.get() || error != null) {
            // Removes the partial or failed file; in the broadcast below a cancel outranks an
            // error.
            file.delete();
        }
        broadcast(cancel.get() ? BROADCAST_CANCELLED : error != null ? BROADCAST_ERROR : BROADCAST_DOWNLOADED,
                request, error);
    }

    /** Broadcasts the request's URL, path and autoplay flag, with the error message if there is one. */
    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The message extra is null on success.
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Running downloads stop at their next read. Queued tasks still run after shutdown, find
        // their flag set, and report CANCELLED without connecting.
        for (AtomicBoolean cancel : downloads.values()) {
            cancel.set(true);
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
