/*
 * Runs playlist load, expand and save jobs on a background worker, one intent at a time, and
 * reports each outcome through broadcasts. Progress is stored as a status name in private shared
 * preferences so other components can poll it through the static readers. The loaded or expanded
 * playlist is kept in a static field shared across the process. Loading opens the named file,
 * rejects it when it is older than a maximum age, and on success replaces the current playlist;
 * expanding rebuilds the current playlist with tracks from four string-array resources and can
 * save it afterwards; saving writes the current playlist to a file. A cancel intent is caught
 * before it reaches the worker queue and flags the live file handler and builder, whose cancelled
 * state the worker checks once their work returns.
 */
package com.brisaren.khotabafdalmiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93499_PlaylistManager extends IntentService {
    /**
     * Kept in memory as well as in preferences so broadcasts can carry the latest status name.
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked by the load and expand paths.
     */
    private volatile boolean cancelled;

    /**
     * Holds the handler of the latest load or save so a cancel or onDestroy can reach an operation
     * in progress.
     */
    private volatile Playlist.PlaylistFileHandler fileLoader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so it outlives a service instance: a load or expand in one run leaves the playlist
     * for a later expand or save, and for other components using the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio93499_PlaylistManager() {
        super("Audio93499_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string must be the name of a
     * PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    //Note: this method will return true if EXPANDING = true!
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expand may end by writing the playlist to a file.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the handler is left alone so the write can run to its end;
        // otherwise an active read or write is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.isReading() || fileLoader.isWriting())) {
            fileLoader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Intents reach this method on the worker thread in arrival order, so one job finishes
        // before the next one starts.
        String action = intent.getAction();
        if ("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
            //1 day default max age
            long maxAgeMillis = intent.getLongExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    (24 * 60 * 60 * 1000));
            // The default max age is 86,400,000 ms (24 × 60 × 60 × 1000), which fits in an int
            // before it widens to long. A null or empty file name skips loading and reports
            // ERROR_LOADING.
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Any of three cancel signals (the flag, the file handler or a builder left by an
                // earlier expand) gives CANCELLED_LOADING, even when a playlist was read.
                if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    //Not cancelled while loading or expanding.
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if ("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The expand works on whatever playlist an earlier load or expand left; with none, it
            // reports ERROR_EXPANDING at once.
            Playlist playlist = getCurrentPlaylist();
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // Callers must pass all four ids as string-array resources; getStringArray throws
                // Resources.NotFoundException for an id that names none, such as the default 0.
                int fileNamesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileNameToSave = intent.getStringExtra(
                        "com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
                // Only an empty name is excluded here. A missing name gives null, which passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileNameToSave) && intent
                        .getBooleanExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist playlistResult = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before any work starts so a cancel
                        // from the main thread can reach it while addTracks and build run.
                        expander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.name);
                        String[] fileNames = resources.getStringArray(fileNamesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.websiteUrl = playlist.websiteUrl;
                        playlistResult = expander.addTracks(fileNames, titles, descriptions,
                                trackTypes).build();
                    }
                }
                // A cancel during addTracks or build is seen here through the builder, so any
                // result is dropped and CANCELLED_EXPANDING is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlistResult != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        playlist = playlistResult;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the write; savePlaylist then moves the status to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileNameToSave);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist; with no playlist or no file name, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
        } else if ("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.action.CANCEL".equals(action)) {
            //No-op
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The super call queues the intent behind the running job, so a cancel handled only in
        // onHandleIntent would wait; catching it here on the main thread reaches the live handler
        // and builder at once. The intent is still passed on and does nothing once it reaches the
        // worker.
        if (intent != null && "com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        // A new handler per load replaces any earlier one, so a cancel and onDestroy act on this
        // read.
        fileLoader = new Playlist.PlaylistFileHandler();
        try {
            // The time is taken before the file is opened, so the time spent opening it does not
            // count toward the age.
            long currentTime = System.currentTimeMillis();
            fileLoader.open(this, fileName);
            if (fileLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled or failed load returns null; a cancel leaves the status at LOADING.
            if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                //Current time minus saved time should be smaller than max age.
                long age_millisecs = currentTime - fileLoader.lastModified;
                // A max age of zero or less turns the check off. Example: saved at 1,000 with a
                // current time of 5,000 gives an age of 4,000, fresh under the default; a
                // last-modified time later than now gives a negative age and STALE.
                if (maxAgeMillis <= 0 || (age_millisecs >= 0 && age_millisecs <= maxAgeMillis)) {
                    result = fileLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught first to report
            // NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio93499_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean ok = true;
        // Invalid input skips the write and falls through to the ERROR_SAVING broadcast below.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            ok = false;
        }
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so onDestroy can see whether this write is still running.
            fileLoader = new Playlist.PlaylistFileHandler(playlist);
            try {
                fileLoader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                ok = false;
                e.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before this returns and any later
     * readStatus call sees it. The in-memory field is set first for the broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancel goes out under this one action; receivers tell them apart by the
     * status name. The file name or playlist id is added only when it is known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
