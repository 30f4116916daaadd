/*
 * Loads, expands and saves a single Playlist on the IntentService worker thread, and reports each
 * outcome through broadcasts. Progress is kept in a volatile field and also persisted as a status
 * name in private SharedPreferences, so other components can query it through the static helpers
 * even after the service has stopped. Loaded or expanded playlists go into a static field shared
 * across service instances, and ACTION_EXPAND builds on whatever playlist that field holds. Cancel
 * requests are handled in onStartCommand on the main thread, which sets flags on the file handler
 * and builder that onHandleIntent is working with.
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

public class Audio93502_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so the playlist outlives each service instance, because the IntentService stops once
     * its queue is empty; it is written after a load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcastError reads this field, so callers must call
     * setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The handler and builder currently in use are kept in fields so that onStartCommand and
     * onDestroy can flag them as cancelled while onHandleIntent is still running.
     */
    private volatile Playlist.PlaylistFileHandler fileHandler;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio93502_PlaylistManager() {super("Audio93502_PlaylistManager");}

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the last stored name, which may
     * come from an earlier run; valueOf throws IllegalArgumentException if the stored string is
     * not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String strStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(strStatus);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets another component supply the base playlist for ACTION_EXPAND or ACTION_SAVE without
     * loading one from file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the stored value is up to
                // date by the time any following broadcast is sent.
                editor.commit();
            }
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel reaches work already in
        // progress instead of waiting behind it; the cancel intent is still passed to super below
        // and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { // If the request is to cancel the current work
            cancelled = true;
            if (fileHandler != null)
                fileHandler.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service also drops any queued requests that have not yet started.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 h; a value of zero or less turns off the staleness check in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default is one day
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) { // If nothing to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    playlist = loadPlaylist(filename, maxAge); // Attempt to load the playlist
                    // Any of the three cancel flags may have been set while loadPlaylist was
                    // running, so all of them are checked after it returns.
                    if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) { // If nothing was cancelled
                        if (playlist != null) {
                            // Notify receivers that playlist is loaded
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist; the status stays FRESH.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        } else { // Notify receivers that we didn't have a playlist
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is null when the file was missing, stale or unreadable;
                            // loadPlaylist has already set the status, so receivers can tell STALE
                            // from NOT_FOUND.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps the base fixed even if setCurrentPlaylist is called
                // during the expansion.
                final Playlist currentPl = currentPlaylist;
                if (currentPl != null) {
                    final String playlistId = currentPl.id;
                    // All four ids are required: with the default 0, getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, so
                    // saving then depends only on the flag; savePlaylist rejects the null name and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(expandedFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist playlist = null;
                    // A cancel that arrived before building reports here; playlist stays null, and
                    // the check at 176 prevents a second error broadcast from this branch.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,currentPl.id);
                    } else {
                        Resources r;
                        if ((r = getResources()) != null) {
                            // Stored in the field before building so that a cancel can reach it
                            // during addTracks or build.
                            expander = new Playlist.PlaylistBuilder(currentPl.id, currentPl.name);
                            final String[] files = r.getStringArray(filesResID);
                            final String[] titles = r.getStringArray(titlesResID);
                            final String[] descriptions = r.getStringArray(descriptionsResID);
                            final String[] trackTypes = r.getStringArray(trackTypesResID);
                            // The expanded playlist reuses the description, image, author and
                            // website of the loaded one, so only its tracks change.
                            expander.description = currentPl.description;
                            expander.imageUrl = currentPl.imageUrl;
                            expander.author = currentPl.author;
                            expander.websiteUrl = currentPl.websiteUrl;
                            playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
                        }
                    }
                    // Checked first so that a cancel during building is reported as a cancellation
                    // and not as ERROR_EXPANDING, whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (playlist == null) {
                        if (!cancelled) { // A cancel before the build is reported above
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify receivers that playlist has been expanded
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist with the expanded one before broadcasting;
                        // receivers get only the id and read the playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(bcastIntent);
                        // Saving runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion even if the save then fails; the status moves on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) // Save the playlist
                            savePlaylist(playlist, expandedFilename);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation from a failure, for example
        // CANCELLED_LOADING versus ERROR_LOADING.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(bcastIntent);
    }

    // Loads a playlist from file; returns null if it is missing, stale, cancelled or unreadable
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        fileHandler = new Playlist.PlaylistFileHandler();
        try {
            // The time is taken before opening, so the time spent opening does not add to the
            // file's age.
            long now = System.currentTimeMillis();
            fileHandler.open(this, filename); // Load from file
            // When cancelled, the method returns null and leaves the status at LOADING; the caller
            // then sets CANCELLED_LOADING.
            if (!fileHandler.isCancelled()) { // Loading was not cancelled
                if (!fileHandler.hasFailed()) { // Didn't encounter error loading
                    final long age = now - fileHandler.lastModified;
                    // Example: with maxAge 86400000 and a file modified 25 h ago, age is 90000000,
                    // which exceeds maxAge, so the status is STALE and null is returned; a
                    // negative age, meaning a timestamp later than now, is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) // If file is too old
                        setStatus(PlaylistStatus.STALE); // Set to stale
                    else {
                        result = fileHandler.read(this); // Create playlist and return
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else // Encountered an error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    // Saves the playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error report at the
        // end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that a cancel now targets this writer and not the earlier
            // reader.
            fileHandler = new Playlist.PlaylistFileHandler(playlist);
            try {
                fileHandler.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcastIntent);
                // Returning here skips the error report; only invalid arguments or an IOException
                // reach it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    @Override
    public void onDestroy() {
        // A write in progress, indicated by SAVING, is left to finish; any other reading or
        // writing handler is flagged as cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isReading() || fileHandler.isWriting())) // If not saving and the file handler is still at work
            fileHandler.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED; // Cancel it
        // The builder is cancelled only if it is pending or running, so a finished build is left
        // untouched.
        if (expander != null) // If the expander is still at work, cancel it
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }
}
