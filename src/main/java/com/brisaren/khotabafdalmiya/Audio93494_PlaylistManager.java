/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the result in a
 * static field that other code reads through getPlaylist and replaces through setPlaylist. Each
 * step writes its status name to private shared preferences, so the static is... helpers can check
 * progress without a reference to the service. Results go out as broadcasts carrying filename,
 * status or playlist id extras. A CANCEL intent is handled in onStartCommand on the main thread:
 * it sets a flag and cancels the active file handler or builder, so the work in progress ends with
 * a cancelled status.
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

public class Audio93494_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and outlives one instance; only a
	 * successful load or expand, or setPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistFileHandler playlistReader;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	public Audio93494_PlaylistManager() {
		super("Audio93494_PlaylistManager");
		// This sets only the in-memory status; preferences keep their last value until setStatus
		// runs.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * read leaves the status as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long freshnessThreshold) {
		Playlist playlist = null;
		playlistReader = new Playlist.PlaylistFileHandler();
		try {
			// The time is taken before opening, so a file's age is measured from the start of the
			// request.
			long currentTime = System.currentTimeMillis();
			playlistReader.open(this, playlistFileName);
			if (playlistReader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (!playlistReader.isCancelled() && !playlistReader.hasFailed()) {
				// With the default one-day threshold of 86400000 ms, a file modified two hours ago
				// gives 7200000 and is read; a modification time in the future gives a negative
				// value and is treated as STALE.
				long timeBetweenCurrentAndLastRead = currentTime - playlistReader.lastModified;
				// A non-positive threshold accepts the stored playlist regardless of its age.
				if (freshnessThreshold <= 0 || (timeBetweenCurrentAndLastRead >= 0 && timeBetweenCurrentAndLastRead <= freshnessThreshold)) {
					playlist = playlistReader.read(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads what the most recent setStatus committed, from any instance; valueOf throws if the
	 * stored text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null || !preferences.contains("STATUS")) {
			return status;
		}
		return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input is reported with an ERROR broadcast whose status extra is ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistReader lets cancel and onDestroy reach this writer.
		playlistReader = new Playlist.PlaylistFileHandler(playlist);
		try {
			playlistReader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is visible to readStatus callers before the
	 * next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the in-memory field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the handler's state is not switched to CANCELLED.
		if (!(status == PlaylistStatus.SAVING || playlistReader == null)) {
			if (playlistReader.isReading() || playlistReader.isWriting()) {
				playlistReader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist;
			if ("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the age limit defaults to 86400000 ms, one day.
				long freshnessThreshold = intent.getLongExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					playlist = loadPlaylist(playlistFileName, freshnessThreshold);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel is discarded and currentPlaylist is left unchanged.
					if (cancelled
						|| (playlistReader != null && playlistReader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra explains the failure, for example NOT_FOUND, STALE or
						// ERROR_LOADING, as set by loadPlaylist.
						broadcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", playlistFileName);
						sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", playlistFileName);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.action.EXPAND".equals(action)) {
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a later setPlaylist call does not change the source partway
				// through the expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAsPlaylistFileName = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(saveAsPlaylistFileName) && intent.getBooleanExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Storing the builder in the field lets a CANCEL that arrives during
							// addTracks reach it.
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(typesResId);
							Playlist.PlaylistBuilder playlistBuilder = playlistExpander;
							// Metadata is copied from the source playlist; the tracks come only
							// from the four resource arrays.
							playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
							playlistBuilder.description = sourcePlaylist.description;
							playlistBuilder.websiteUrl = sourcePlaylist.websiteUrl;
							playlistBuilder.author = sourcePlaylist.author;
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					}
					// Builder cancellation is checked after build, so a playlist built before a
					// cancel is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent updateIntent = new Intent();
						updateIntent.setAction("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						updateIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(updateIntent);
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveAsPlaylistFileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, and the error
					// broadcast carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here so that it also stops a load or expand that is already running.
		if (intent != null) {
			if ("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// Nothing resets this flag, so every later load with a filename that this instance
				// handles reports CANCELLED_LOADING, and every later expand reports
				// CANCELLED_EXPANDING.
				cancelled = true;
				if (playlistReader != null) {
					playlistReader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the file handler and
				// builder again if they are still active.
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent ignores it because it
		// matches no handled action.
		return super.onStartCommand(intent, flags, startId);
	}
}
