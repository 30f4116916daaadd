/*
 * Each start request captures its file name and parcelled map, then queues the write onto a single
 * worker thread, so saves run one at a time in arrival order. onDestroy sets the volatile stopped
 * flag and shuts the worker down. Tasks still queued then run, but they broadcast CANCELLED
 * without writing.
 */
package com.brisaren.khotabafdalmiya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the AudioCacheMap it is handed to the named file of the app's files, one request after another,
 * and broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR with the file name.
 */
public class AudioCacheSaver extends Service {
    private static final String BROADCAST_SAVED = "com.brisaren.khotabafdalmiya.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.brisaren.khotabafdalmiya.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.brisaren.khotabafdalmiya.AudioCacheSaver.broadcast.ERROR";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A missing extra yields null, which the worker turns into ERROR.
        final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String result = stopped ? BROADCAST_CANCELLED : BROADCAST_ERROR;
                if (!stopped && map != null && fileName != null) {
                    try {
                        DataOutputStream out = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                        try {
                            map.write(out);
                            result = BROADCAST_SAVED;
                        } finally {
                            // Closing flushes the buffered bytes, and the finally closes the file
                            // even when write throws.
                            out.close();
                        }
                    } catch (IOException e) {
                        // result stays ERROR
                    }
                }
                Intent done = new Intent(result);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                done.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                // Only the file name travels back; unlike the loader, no map is attached.
                sendBroadcast(done);
                // stopSelf(startId) ends the service only once this is the latest start request.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
