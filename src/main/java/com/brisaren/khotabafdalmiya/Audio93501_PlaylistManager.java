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
 * Background service that loads, expands and saves {@code Playlist}
 * objects and broadcasts the results.
 */
public class Audio93501_PlaylistManager extends IntentService {

	/** The {@code Playlist} object currently managed by the service */
	private static Playlist currentPlaylist = null;

	/**
	 * Returns the current {@code Playlist} object managed by the service
	 * 
	 * @return the current {@code Playlist} object managed by the service
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the {@code PlaylistManager} status stored in the shared
	 * preferences
	 * 
	 * @param context
	 *            the context from which the status is queried
	 * @return the stored status, or {@code PlaylistStatus.UNKNOWN} if no
	 *         status has been stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet. valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preferences file name must match the one setStatus writes, or callers will only
		// ever see UNKNOWN.
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current {@code Playlist} object managed by the service
	 * 
	 * @param playlist
	 *            the {@code Playlist} object to manage
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives each service instance and any caller in
		// the same process can read it.
		currentPlaylist = playlist;
	}

	/**
	 * Indicates whether the {@code PlaylistManager} has been cancelled
	 * (only used during loading/expanding phases)
	 */
	private volatile boolean cancelled;
	/**
	 * An object used for building new (or expanding existing)
	 * {@code Playlist} objects <b>and</b> acting as a shared resource
	 * among {@code PlaylistManager} methods
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Used for handling {@code Playlist}loading/saving <b>and</b> acting
	 * as a shared resource among {@code PlaylistManager} methods
	 */
	private volatile Playlist.PlaylistFileHandler storage;

	/**
	 * Indicates the {@code PlaylistManager} status (used to indicate when
	 * a {@code Playlist} is being loaded, expanded, saved, etc.)
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates a new Audio93501_PlaylistManager
	 */
	public Audio93501_PlaylistManager() {
		super("Audio93501_PlaylistManager");
	}

	/**
	 * Loads a {@code Playlist} from storage
	 * 
	 * @param playlistFilename
	 *            {@code String} containing the name of the file from
	 *            which the {@code Playlist} is loaded
	 * @param maxAge
	 *            {@code long} specifying the maximum age (in
	 *            milliseconds) that a serialized file can be to be
	 *            considered valid
	 * @return the loaded {@code Playlist}, or {@code null} if it could
	 *         not be loaded
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		// Returns null for a stale, missing, unreadable or cancelled file; the status set here
		// tells which.
		Playlist loadedPlaylist = null;

		// Kept in a field so that onStartCommand and onDestroy can cancel the read from the main
		// thread.
		storage = new Playlist.PlaylistFileHandler();
		try {
			// Taken before open(), so the time spent opening the file does not count toward
			// its age.
			long currentTimeMillis = System.currentTimeMillis();
			storage.open(this, playlistFilename);
			if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancel leaves the status unchanged, so it stays LOADING.
			if (storage.isCancelled() || storage.hasFailed()) {
				// load cancelled or an exception occurred---quit!
				return null;
			} else {
				// With the default maxAge of 86,400,000 ms, a file stamped 90,000,000 ms ago
				// is STALE. A timestamp in the future gives a negative age and is STALE too. A
				// maxAge of 0 or less accepts any age.
				long age = currentTimeMillis - storage.lastModified;
				if (maxAge > 0L && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = storage.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/**
	 * Sets the status of the current {@code Playlist} object managed by
	 * the {@code PlaylistManager}
	 * 
	 * @param status
	 *            the current status of the {@code PlaylistManager}
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so getStatus() in another component sees the new value as
		// soon as this returns.
		this.status = status;

		SharedPreferences sharedPref = getSharedPreferences(
				"com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error relative to the processing of a
	 * {@code Playlist} identified by its own name and possessing a
	 * unique identifier
	 * 
	 * @param playlistName
	 *            a caller-specified name for identifying the
	 *            {@code Playlist}, such as a filename
	 * @param playlistId
	 *            an identifier for the {@code Playlist}, typically its
	 *            {@link Playlist#id id}
	 */
	private void broadcastError(String playlistName, String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries whatever status was set last, so setStatus must be called before broadcastError.
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
		if (playlistName != null) {
			intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", playlistName);
		}
		if (playlistId != null) {
			intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Returns {@code true} if the {@code PlaylistManager} is currently
	 * expanding its {@code Playlist}
	 * 
	 * @param context
	 *            the context from which the status is queried
	 * @return {@code true} if a {@code Playlist} has been loaded and is
	 *         being expanded; {@code false} otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns {@code true} if the {@code PlaylistManager} is currently
	 * loading a {@code Playlist}
	 * 
	 * @param context
	 *            the context from which the status is queried
	 * @return {@code true} if the {@code PlaylistManager} is currently
	 *         loading a {@code Playlist}; {@code false} otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns {@code true} if the {@code PlaylistManager} is currently
	 * saving a {@code Playlist}
	 * 
	 * @param context
	 *            the context from which the status is queried
	 * @return {@code true} if the {@code PlaylistManager} is currently
	 *         saving a {@code Playlist}; {@code false} otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called by the system when the service is first created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called by the system (upon invoking {@link #stopService
	 * stopService()} or {@link #stopSelf()}) when the service is no
	 * longer used and is being destroyed
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so that the file is not cut short. Any other read
		// or write is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isReading() || storage.isWriting()) {
					storage.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
				}
			}
		}
		// Expansion is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread with the {@code Intent} passed to
	 * {@code startService()}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents run one at a time on the worker thread, so an EXPAND queued after a LOAD sees
		// the playlist that the load set.
		if (intent != null) {
			// get the intent action
			final String action = intent.getAction();

			if ("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileToLoad = intent
						.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 h = 86,400,000 ms.
				long maxAge = intent.getLongExtra(
						"com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 3600L
								* 1000L);
				// A missing or empty filename fails before any file access.
				if (fileToLoad == null || "".equals(fileToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileToLoad, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(fileToLoad, maxAge);
					// Cancellation can come from the flag, from the reader, or from a builder left
					// over from an earlier EXPAND. cancelled is only ever set to true, so it stays
					// set for the life of this service instance.
					if (!cancelled
							&& (storage == null || !storage.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// On this path the status is STALE, NOT_FOUND or ERROR_LOADING (a failed
						// open() included).
						if (loadedPlaylist != null) {
							// successfully loaded the Playlist
							// send Playlist-loaded broadcast containing
							// the filename
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent
									.setAction("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist() get the new playlist.
							Audio93501_PlaylistManager
									.setCurrentPlaylist(loadedPlaylist);
							playlistLoadedIntent.putExtra(
									"com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME",
									fileToLoad);
							sendBroadcast(playlistLoadedIntent);
						} else {
							// send Playlist-not-loaded broadcast
							Intent playlistNotLoadedBroadcast = new Intent();
							playlistNotLoadedBroadcast
									.setAction("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedBroadcast.putExtra(
									"com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS",
									status.name());
							playlistNotLoadedBroadcast.putExtra(
									"com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileToLoad);
							sendBroadcast(playlistNotLoadedBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileToLoad, null);
					}
				}
			} else if ("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// expand the currently loaded Playlist
				Playlist expandedPlaylist = null;
				Playlist currentPlaylist = Audio93501_PlaylistManager
						.getCurrentPlaylist();

				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;

					// All four ids must name string-array resources. A missing extra gives 0,
					// which getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							"com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that a CANCEL can reach it. It reuses the current
							// id and title, so the expanded playlist keeps the same id.
							expander = new Playlist.PlaylistBuilder(
									currentPlaylist.id, currentPlaylist.name);
							final String[] filesStaticResource = resources
									.getStringArray(filesResId);
							final String[] titlesStaticResource = resources
									.getStringArray(titlesResId);
							final String[] descriptionsStaticResource = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypesStaticResource = resources
									.getStringArray(trackTypesResId);

							// expand the Playlist
							expander.description = currentPlaylist.description;
							expander.websiteUrl = currentPlaylist.websiteUrl;
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;

							expandedPlaylist = expander.addTracks(filesStaticResource,
									titlesStaticResource,
									descriptionsStaticResource,
									trackTypesStaticResource).build();
						}
					}
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// send Playlist-expanded broadcast containing the
						// expanded playlist's identifier
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent
								.setAction("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, for the same reason as after loading.
						Audio93501_PlaylistManager
								.setCurrentPlaylist(expandedPlaylist);
						playlistExpandedIntent.putExtra(
								"com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						sendBroadcast(playlistExpandedIntent);
						// Saving starts only after EXPANDED has been broadcast. The status then
						// moves to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing is loaded, so the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Audio93501_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME"));
			} else if ("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Called by the system every time a client starts the service by
	 * calling {@link android.content.Context#startService
	 * Context.startService()}, supplying this service with an
	 * {@code Intent}
	 * 
	 * @return the value returned by the {@code IntentService}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this reaches
			// a load or expand already running on the worker thread.
			if ("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation requested
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				// ensure the IntentService stops itself
				stopSelf();
			}
		}
		// stopSelf() above ends the service even while other intents are still queued; those are
		// not handled. The CANCEL intent itself is still passed on, and onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves a {@code Playlist} to storage
	 * 
	 * @param newPlaylist
	 *            the {@code Playlist} object to save
	 * @param playlistFilename
	 *            {@code String} containing the name of the file into
	 *            which the {@code Playlist} will be saved
	 */
	private void savePlaylist(Playlist newPlaylist, String playlistFilename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
		// broadcast.
		if (newPlaylist != null && playlistFilename != null
				&& !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the reader, so a later cancel acts on this writer. onDestroy leaves it
			// alone while the status is SAVING.
			storage = new Playlist.PlaylistFileHandler(newPlaylist);
			try {
				storage.write(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				// send Playlist-saved broadcast
				Intent intent = new Intent();
				intent.setAction("com.brisaren.khotabafdalmiya.Audio93501.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// additional info for broadcast
				intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME",
						playlistFilename);
				sendBroadcast(intent);
				// Skips the error path; an IOException falls through to ERROR_SAVING.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
}
