/*
 * Requests are queued by onStartCommand onto a single worker thread, so loads run one at a time in
 * arrival order, and each reports through a broadcast rather than a return value. onDestroy sets
 * the volatile stopped flag and shuts the worker down. Tasks still queued then run, but they see
 * the flag and report CANCELLED.
 */
package com.brisaren.khotabafdalmiya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads an AudioCacheMap from the named file of the app's files, one request after another, and
 * broadcasts LOADED with the map (an empty one while the file does not exist yet), CANCELLED (the service
 * was stopped first) or ERROR, each with the file name.
 */
public class AudioCacheLoader extends Service {
    private static final String BROADCAST_LOADED = "com.brisaren.khotabafdalmiya.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED =
            "com.brisaren.khotabafdalmiya.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.brisaren.khotabafdalmiya.AudioCacheLoader.broadcast.ERROR";

    /**
     * One thread only, so two requests for the same file are never read at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A task that finds the service already destroyed skips the read, and a request
                // with no file name falls through to ERROR.
                String result = stopped ? BROADCAST_CANCELLED : BROADCAST_ERROR;
                AudioCacheMap map = null;
                if (!stopped && fileName != null) {
                    try {
                        DataInputStream in = new DataInputStream(
                                new BufferedInputStream(openFileInput(fileName)));
                        try {
                            map = AudioCacheMap.read(in);
                        } finally {
                            in.close();
                        }
                    } catch (FileNotFoundException e) {
                        // This catch has to precede the IOException catch because it is a subclass
                        // of it. A read or close failure lands in the next catch and leaves map
                        // null.
                        map = new AudioCacheMap();
                    } catch (IOException e) {
                        // map stays null: ERROR
                    }
                    result = map != null ? BROADCAST_LOADED : BROADCAST_ERROR;
                }
                Intent done = new Intent(result);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                // The file name is always echoed back, even when null, while the map extra is
                // attached only when one was read.
                done.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                if (map != null) {
                    done.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
                }
                sendBroadcast(done);
                // stopSelf(startId) stops the service only when no later start request has
                // arrived, so queued loads keep it alive.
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
