/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and passes results on through the static currentPlaylist and broadcasts. Every step records its
 * status twice: in a volatile field and in shared preferences. The static is* helpers read the
 * stored copy from any ContextWrapper. A load reads a file through PlaylistFileHandler only if the
 * file is younger than a maximum age. An expand rebuilds the current playlist from four
 * string-array resources with a PlaylistBuilder and can then save it, and a save writes the
 * current playlist. onStartCommand handles CANCEL on the main thread, setting flags and cancel
 * states that the worker checks.
 */
package com.brisaren.khotabafdalmiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93495_PlaylistManager extends IntentService {
	
	/**
	 * The handler for the current file read or write; it is replaced on each load and save and is
	 * volatile because onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFileHandler playlistLoader;
	/**
	 * The builder for the running expansion; it is stored here so the cancel paths in
	 * onStartCommand and onDestroy can reach it while build runs on the worker.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the load and expand branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * The latest status in memory; setStatus mirrors it to preferences, and the error and
	 * not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; the expand and
	 * save actions start from it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio93495_PlaylistManager() {
		
		// IntentService uses this name for its worker thread.
		super("Audio93495_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file opens without failure or cancellation and passes the age check.
	 * The status becomes STALE, FRESH, NOT_FOUND or ERROR_LOADING, or stays LOADING if open fails
	 * without throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
		
		Playlist result = null;
		
		// Stored in the field before opening so a CANCEL or onDestroy can mark this handler
		// cancelled mid-read.
		this.playlistLoader = new Playlist.PlaylistFileHandler();
		
		// Check whether the playlist needs to be refreshed...
		try {
				
			// The time is taken before open so the time spent opening doesn't count toward the
			// file's age.
			long now = System.currentTimeMillis();
				
			this.playlistLoader.open(this, fileName);
				
			if (!(this.playlistLoader.hasFailed() || this.playlistLoader.isCancelled())) {
					
				long lastModified = this.playlistLoader.lastModified;
				long ageInMilliseconds = now - lastModified;
					
				// With maxAge 86,400,000 and a file modified 90,000,000 ms ago, the age exceeds
				// the limit, so the result is STALE and null. A maxAge of zero or less skips the
				// check entirely.
				if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
						
					// Too old (or dated in the future): don't read it
					setStatus(PlaylistStatus.STALE);
				}
				else {
						
					// read may still return null; the status is FRESH either way, and
					// onHandleIntent then broadcasts PLAYLIST_NOT_LOADED.
					result = this.playlistLoader.read(this);
						
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException e) {
				
			// Caught ahead of IOException, its superclass, so a missing file gets its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
				
			ex.printStackTrace();
				
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Reads the status that setStatus stores under STATUS in the same preference file, so other
	 * components can see progress without binding; returns UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper c) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = 
				c.getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			
			// The stored string is an enum name written by setStatus, so valueOf maps it back to
			// the constant.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {

		Audio93495_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty name, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {
			
			// Nothing to save, or nowhere to save it
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// fileName may be null here, in which case broadcastError leaves out the FILENAME
			// extra.
			broadcastError(fileName, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the field while the status is SAVING keeps onDestroy from cancelling this
		// write.
		this.playlistLoader = new Playlist.PlaylistFileHandler(playlist);
		
		try {
			
			playlistLoader.write(this, fileName);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent playlistSaved = new Intent();
			
			playlistSaved.setAction("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
			
			sendBroadcast(playlistSaved);
		}
		catch (IOException ioe) {

			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(fileName, null);
		}
	}

	/**
	 * Memory first, then preferences, so both the field and getStoredStatus report the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences preferences = 
				getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", status.name());
				
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so every caller sets the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent errorIntent = new Intent();
		
		errorIntent.setAction("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			
			errorIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistId != null) {
			
			errorIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper c) {
		
		return (getStoredStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {

		PlaylistStatus status = getStoredStatus(c);
		
		// Both checks go through the stored status, so they reflect the last setStatus of any
		// instance of the service.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		
		PlaylistStatus status = getStoredStatus(c);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// Cancel a read or write still in progress (unless saving) 
		// and any expansion still running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isReading() || playlistLoader.isWriting())) {
			
			playlistLoader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
		}
		
		// An expansion is cancelled only while it is running or pending; a finished builder is
		// left alone.
		if (playlistExpander != null && 
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			
			playlistExpander.cancel();
		}
			
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread for each queued intent in arrival order and dispatches on the
	 * action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			String action = intent.getAction();
			
			if ("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.action.LOAD".equals(action)) {
				
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
				// A missing extra falls back to 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeInMilliseconds = intent.getLongExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if (fileName == null || "".equals(fileName)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);
					
					return;
				}
				else {
					
					Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
					
					// Cancellation or loader failure wins over the result: a playlist that was
					// read is then discarded and CANCELLED_LOADING is broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.hasFailed() || 
							(playlistExpander != null && playlistExpander.isCancelled()))) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						
						// Only keep the playlist and broadcast that it 
						// has loaded if it's valid

						Intent playlistLoaded = new Intent();
							
						playlistLoaded.setAction("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							
						currentPlaylist = playlist;
							
						playlistLoaded.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
							
						sendBroadcast(playlistLoaded);
					}
					else {
						
						Intent playlistNotLoaded = new Intent();
						
						playlistNotLoaded.setAction("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						playlistNotLoaded.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoaded.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
						
						sendBroadcast(playlistNotLoaded);
					}
				}
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// A local snapshot, so the whole expansion uses one playlist even if
				// setCurrentPlaylist replaces the static meanwhile.
				Playlist currentPlaylist = Audio93495_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				else {
					
					// Kept apart from the builder so the error broadcasts below can name the
					// source playlist.
					String sourcePlaylistId = currentPlaylist.id;
					
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
					
					// An empty name disables saving. A null name gets through, and savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean shouldSave = !("".equals(fileName)) && 
							intent.getBooleanExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
							
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
					}
					else {
						
						Resources resources = this.getResources();
						
						if (resources != null) {
							
							// Stored in the field before the arrays are read and built, so a
							// CANCEL arriving meanwhile can call cancel on it.
							this.playlistExpander = 
									new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
									
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] description = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The source playlist's description, image, author and website are
							// carried over so the expanded playlist keeps them.
							this.playlistExpander.description = currentPlaylist.description;
								
							this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
								
							this.playlistExpander.author = currentPlaylist.author;
								
							this.playlistExpander.websiteUrl = currentPlaylist.websiteUrl;
								
							// addTracks takes the four arrays as parallel lists and returns the
							// builder, so build can be chained.
							playlist = 
									playlistExpander
											.addTracks(files, titles, description, trackTypes)
											.build();
						}
					}
					
					// Builder cancellation is checked before the result, so a playlist built after
					// a cancel is never published.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// Only keep the playlist and broadcast that it 
						// has been expanded if it's valid
							
						Intent playlistExpanded = new Intent();
							
						playlistExpanded.setAction("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							
						Audio93495_PlaylistManager.currentPlaylist = playlist;
							
						playlistExpanded.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
						sendBroadcast(playlistExpanded);
						
						// Saving follows the expanded broadcast, so the status runs EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (shouldSave) {
							
							savePlaylist(playlist, fileName);
						}
					}
					else if (!cancelled) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, sourcePlaylistId);
					}
				}
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.action.SAVE".equals(action)) {
				
				// savePlaylist overwrites this with ERROR_SAVING if the playlist or file name is
				// missing.
				setStatus(PlaylistStatus.SAVING);

				Playlist currentPlaylist = Audio93495_PlaylistManager.currentPlaylist;
				
				String fileName = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
				
				// Will broadcast an error if save was attempted on a null playlist or a null/empty fileName 
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
		// earlier intent is still being handled on the worker.
		if (intent != null && "com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
			this.cancelled = true;
			
			if (this.playlistLoader != null) {
				
				this.playlistLoader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
			}
			
			if (this.playlistExpander != null) {
				
				this.playlistExpander.cancel();
			}
			
			// Stops the service without waiting for queued intents, which leads to onDestroy.
			stopSelf();
		}
		
		// super still queues the intent, CANCEL included, for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
