/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it, one queued LOAD, EXPAND or SAVE intent at a time on
 * its worker thread, while a CANCEL intent is caught on the main thread in onStartCommand. Each
 * step records a PlaylistStatus both in a field and in shared preferences under "STATUS", so the
 * static query helpers work from any context. Results go out as broadcasts. A loaded or expanded
 * playlist lands in the static currentPlaylist, which EXPAND and SAVE read, so they depend on an
 * earlier LOAD, EXPAND or setCurrentPlaylist.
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

public class Audio93497_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; it is replaced only on a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The fields below are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFileHandler playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	public Audio93497_PlaylistManager() {
		super("Audio93497_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the file's playlist only when it opened cleanly and is young enough, otherwise null
	 * with the reason left in status. With maxAgeMillis 86400000 and a file modified two hours
	 * ago, age is 7200000, so it is read and marked FRESH; at 25 hours it is STALE and is not
	 * read. A maxAgeMillis of zero or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistFile = new Playlist.PlaylistFileHandler();
    	try {
    		// The time is taken before opening, so age is measured from the start of the request.
    		long when = System.currentTimeMillis();
        	playlistFile.open(this, filename);
        	if(playlistFile.hasFailed())
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	// A cancel returns early without setting a status, so the caller still sees LOADING
        	// or decides on CANCELLED_LOADING itself.
        	if(playlistFile.isCancelled() || playlistFile.hasFailed())
        		return playlist;
    		long age = when-playlistFile.lastModified;
    		// A negative age, meaning a modification time after now, counts as STALE unless age
    		// checks are off.
    		if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
    			playlist = playlistFile.read(this);
    			setStatus(PlaylistStatus.FRESH);
    		}
    		else
        		setStatus(PlaylistStatus.STALE);
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so callers need no reference to
	 * the running service; it falls back to UNKNOWN when nothing was stored. A stored name that is
	 * not an enum constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING before any file
		// handler is made.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile lets CANCEL and onDestroy reach this write through the shared
		// field.
		playlistFile = new Playlist.PlaylistFileHandler(playlist);
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent bcastIntent = new Intent();
			bcastIntent.setAction("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bcastIntent);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			bcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			bcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A running read or write is marked cancelled unless the status is SAVING, in which case
    	// the save is left to finish.
    	if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading()
    			|| playlistFile.isWriting()))
			// mark the running load as cancelled
			playlistFile.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action starts by setting its in-progress status, which the static helpers report
		// until a final status replaces it.
		if(intent != null) {
			final String action = intent.getAction();
			if ("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can show up through the flag, the file handler or the expander, so
					// all three are checked before the result is used.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						Intent internalBcastIntent = new Intent();
						internalBcastIntent.setAction("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_LOADED");
						internalBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Set before the broadcast so receivers can fetch it with
				        // getCurrentPlaylist; the status stays FRESH from loadPlaylist.
				        currentPlaylist = playlist;
						internalBcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(internalBcastIntent);
					}
					else {
						Intent internalBcastIntent = new Intent();
						internalBcastIntent.setAction("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						internalBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						internalBcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
						internalBcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(internalBcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist prevPlaylist = currentPlaylist;
				// Expanding needs an existing current playlist, whose id, name, description,
				// image, author and website carry over to the result.
				if(prevPlaylist != null) {
					String playlistId = prevPlaylist.id;
					// Each resource id defaults to 0 when the extra is missing.
					int filesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
					// A null filename passes this check because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					boolean loaded = true;
					// A cancel that arrived before expansion began skips the build; loaded stays
					// false so the error is not reported again below.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						loaded = false;
						broadcastError(null, prevPlaylist.id);
					}
					if(loaded) {
						Resources res = getResources();
						if(res != null) {
							// The builder is stored in the field before building so a CANCEL
							// arriving mid-build can reach it.
							expander = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.name);
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] trackTypes = res.getStringArray(typesResId);
							expander.description = prevPlaylist.description;
							expander.imageUrl = prevPlaylist.imageUrl;
							expander.author = prevPlaylist.author;
							expander.websiteUrl = prevPlaylist.websiteUrl;
					        playlist = expander
					        		.addTracks(files, titles, descriptions, trackTypes)
					        		.build();
						}
					}
					// A cancel during the build takes precedence over any playlist it returned.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent internalBcastIntent = new Intent();
						internalBcastIntent.setAction("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						internalBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The current playlist is replaced before the broadcast and before an
				        // optional save, which then writes this expanded playlist.
				        currentPlaylist = playlist;
						internalBcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(internalBcastIntent);
				        if(save)
				        	savePlaylist(playlist, filename);
					}
					else if(loaded) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on valid input or ERROR_SAVING otherwise.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Queued intents run one after another, so a CANCEL handled in onHandleIntent would wait
		// for the running job; catching it here flags the running job right away. stopSelf then
		// destroys the service, and onDestroy cancels again.
		if(intent != null && "com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(playlistFile != null)
				// mark the running load or save as cancelled
				playlistFile.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; if onHandleIntent receives it, it
		// matches no action branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
