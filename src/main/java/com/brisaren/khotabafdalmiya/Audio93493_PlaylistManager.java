/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The request kind travels in the intent action and its
 * parameters in the extras. Each step records a PlaylistStatus both in the instance field and in
 * private shared preferences, so other components can poll it through readStatus and the is
 * helpers. The loaded or expanded playlist is kept in a static field that expand and save read as
 * their input, so a load or expand must succeed before either has a playlist to work on. A cancel
 * request is handled in onStartCommand on the main thread, which flags the shared volatile state
 * and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio93493_PlaylistManager extends IntentService {
	/**
	 * These are the intent actions handled by onHandleIntent, except CANCEL, which is acted on in
	 * onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
		"com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
		"com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.action.CANCEL";

	/**
	 * Extras read from the request intents; FILENAME, PLAYLIST_ID and STATUS are also written into
	 * the result broadcasts.
	 */
	public static final String EXTRA_FILENAME =
		"com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
		"com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file and key under which setStatus persists the status as the enum constant's
	 * name.
	 */
	public static final String SHARED_PREFS = "com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager";
	public static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Result broadcast actions, each sent with the default category.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_ERROR = "com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.ERROR";

	/**
	 * This field is static, so it outlives each service instance; it is the input for expand and
	 * save and is replaced on a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The volatile fields are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent runs on the worker thread; cancelled is set once and not reset in this class.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileHandler playlistReader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Creates the IntentService with its worker thread name.
	 */
	public Audio93493_PlaylistManager() {
		super("Audio93493_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. Cancel leaves the status
	 * unchanged; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist result = null;

		// Read the playlist file from storage.
		playlistReader = new Playlist.PlaylistFileHandler();

		try {
			final long lastModifiedUtcMillis;
			final long now = System.currentTimeMillis();

			// open fills lastModified and can leave the reader failed or cancelled without
			// throwing, so both states are checked before anything is read.
			playlistReader.open(this, filename);
			if (playlistReader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			// Stop if cancelled or failed.
			if (playlistReader.isCancelled() || playlistReader.hasFailed()) {
				return null;
			}

			lastModifiedUtcMillis = playlistReader.lastModified;

			// Is the stored playlist too old?
			final long ageInMilliSecs = now - lastModifiedUtcMillis;
			// A max age of 0 or less disables the age check. Otherwise an age that is negative (a
			// timestamp in the future) or above the limit counts as STALE; for example, a limit of
			// 86400000 ms and a file written 90000000 ms ago gives STALE.
			if (maxAgeInMillis > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Get the Playlist.
			result = playlistReader.read(this);

			// Notify successful load.
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND instead of ERROR_LOADING, and the result
			// stays null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the status that setStatus stored as an enum name and turns it back into the constant
	 * with valueOf, returning UNKNOWN when the key was never written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = context.getSharedPreferences(
			SHARED_PREFS, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
			result = PlaylistStatus.valueOf(
				sp.getString(
					PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an
		// error broadcast carrying the file name.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The reader field also holds the writer, so a cancel from onStartCommand reaches a save
		// in progress; onDestroy skips it while the status is SAVING.
		playlistReader = new Playlist.PlaylistFileHandler(playlist);
		try {
			playlistReader.write(this, filename);
				
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status and commits it synchronously to preferences, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		// Persist the status so it can be read through readStatus().
		final SharedPreferences sp = getSharedPreferences(
			SHARED_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MANAGER_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so the status must be set before this is called;
	 * the file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, not the field, so any component with a context can
	 * call them even when no service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * On shutdown, a read or write in progress is marked cancelled unless the status is SAVING,
	 * and a pending or running expansion is cancelled, before the superclass cleans up.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading...
		if (status != PlaylistStatus.SAVING &&
			(playlistReader != null && (playlistReader.isReading() || playlistReader.isWriting()))) {
			playlistReader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
		}

		// Cancel expanding...
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		// Call to parent for cleanup.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD sets the status to LOADING and then reads the named file; a missing
			// EXTRA_MAX_AGE_MILLISECS defaults to 86400000 ms (24 hours).
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An absent or empty file name ends the request with ERROR_LOADING before any file
				// access.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);

				// If cancelled, show results...
				if (cancelled ||
					playlistReader != null && playlistReader.isCancelled() ||
					playlistExpander != null && playlistExpander.isCancelled()) {
					// Any cancel flag outranks the load result and overwrites the status that
					// loadPlaylist set.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist == null) {
					// NOT_LOADED carries the status left by loadPlaylist, such as STALE, NOT_FOUND
					// or ERROR_LOADING, so receivers can tell why nothing loaded.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
				} else {
					// Post the playlist.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist itself is not put in the intent; it is stored before sending so
					// that receivers can fetch it through getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND builds a new playlist from the current playlist's id, name and metadata,
				// with tracks taken from the four string-array resources named by the extras.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// What should we broadcast?
				final String broadcastPlaylistId = sourcePlaylist.id;

				// Get some extras...
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// saveAfterExpanding is read only when the file name is not empty; a null name
				// still passes this check, and savePlaylist then answers it with ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// Get the playlist and resources.
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Expand the current playlist from the resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						final Playlist.PlaylistBuilder expander = playlistExpander;
						expander.description = sourcePlaylist.description;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.author = sourcePlaylist.author;
						expander.websiteUrl = sourcePlaylist.websiteUrl;
						playlist = expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}

				// If cancelled, show results...
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// A cancelled builder outranks its result, and a null playlist counts as
					// ERROR_EXPANDING only when the cancelled flag was not already handled above.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, broadcastPlaylistId);
				} else if (playlist == null && !cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, broadcastPlaylistId);
				} else if (playlist != null) {
					// Post the playlist.
					setStatus(PlaylistStatus.EXPANDED);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast so receivers see the
					// expanded playlist, and only its id is sent.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(broadcastIntent);

					// If enabled, save the playlist.
					if (saveAfterExpanding) {
						// The save runs within the same request, after EXPANDED has been
						// broadcast, and sets its own SAVING, SAVED or error status.
						savePlaylist(playlist, fileName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; when it holds nothing, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier request is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Cancel loading...
			if (playlistReader != null) {
				playlistReader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
			}

			// Cancel expanding...
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Shut down the service now.
			stopSelf();
		}
		// The cancel intent is still queued through the superclass, and onHandleIntent ignores it
		// when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
