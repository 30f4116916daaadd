package com.brisaren.khotabafdalmiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brisaren.khotabafdalmiya.Playlist.PlaylistFileHandler.ReaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. Results go out as broadcasts, and each status is also written to shared preferences so
 * other components can read it through the static helpers.
 */
public class Audio93498_PlaylistManager extends IntentService
{
	// Actions that this IntentService can perform
	private static final String ACTION_LOAD = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.action.CANCEL";
	
	// Extra information used with the intent actions
	private static final String EXTRA_FILENAME = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS";
	
	// Intents for broadcasts that this service sends
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.ERROR";
	
	private static final String SHARED_PREF_AUDIO = "com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	// Member variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistFileHandler fileHandler;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static so it outlives each service instance and can be read by activities without reloading
	 * the file.
	 */
	private static Playlist currentPlaylist; // persist the most recently loaded or expanded playlist object
	
	/**
	 * @return
	 * The most recently loaded or expanded Playlist, to save reloading from a file
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * @param ctx
	 * @return
	 * the status of the most recent request made to the service, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREF_AUDIO, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains(SHARED_PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	/**
	 * Sets the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * @param ctx
	 * @return
	 * true if the most recent request made to the service is currently in the expanding state
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param ctx
	 * @return
	 * true if the most recent request made to the service is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param ctx
	 * @return
	 * true if the most recent request made to the service is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an IntentService.  Invoked by the Android OS.
	 */
	public Audio93498_PlaylistManager()
	{
		super("Audio93498_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish so the file is not cut short; any other read or
		// write is flagged cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isReading() || fileHandler.isWriting()))
			fileHandler.state = ReaderState.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the onStartCommand service command.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here, not in onHandleIntent, because queued intents run one by one
			// on the worker thread, so a queued cancel would only arrive after the job it targets.
			// These flags are volatile so the running job sees them.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileHandler != null)
					fileHandler.state = ReaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still handed to super and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param intent
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// If there is an action associated with the Intent to start the service, handle it here
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 h × 60 min × 60 s × 1000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day by default
				
				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// file system.
				if (filename != null && !"".equals(filename))
				{
					Playlist newPlaylist = loadPlaylistFile(filename, maxAge);
					// A cancel from any of the three sources wins over a loaded result, so a
					// cancelled load is never published.
					if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (builder == null || !builder.isCancelled()))
					{
						if (newPlaylist != null)
						{
							// store the playlist and send a broadcast intent to notify other activities that it has loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
						else
						{
							// send a broadcast intent to notify other activities that the playlist could not be loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylistFile left, so receivers can tell a
							// stale file from a missing or unreadable one.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist previous = currentPlaylist;
				if (previous != null)
				{
					// get all the parameters required to do the playlist expansion
					String playlistId = previous.id;
					// All four IDs must be supplied; a missing extra gives 0, which is not a valid
					// resource ID, so getStringArray would throw.
					int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previous.id);
					}
					else
					{
						// get the resources object so that we can get at the string arrays
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// it runs.
							builder = new Playlist.PlaylistBuilder(previous.id, previous.name);
							// expand the playlist that is in memory, rather than reloading it from file
							String[] fileList = resources.getStringArray(fileListId);
							String[] titleList = resources.getStringArray(titleListId);
							String[] descriptionList = resources.getStringArray(descriptionListId);
							String[] trackTypeList = resources.getStringArray(trackTypeListId);
							// Metadata is carried over from the previous playlist, so only the
							// track list changes.
							builder.description = previous.description;
							builder.imageUrl = previous.imageUrl;
							builder.author = previous.author;
							builder.websiteUrl = previous.websiteUrl;
							newPlaylist = builder.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
						}
					}
					
					// A cancelled builder takes precedence over any result, so a cancelled
					// expansion is never published.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// store the playlist and send a broadcast intent to notify other activities that it has expanded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
							// Runs on the same worker thread after the EXPANDED broadcast, so the
							// status moves on to SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(newPlaylist, filename);
						}
						else if (!cancelled)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// Expansion works only on a playlist already in memory; none is loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do here, onStartCommand handles requests to cancel the service
			}
		}
	}

	/**
	 * Loads the specified playlist file and returns the playlist
	 * @param filename
	 * @param maxAge
	 * @return
	 * the playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge)
	{
		// read the new playlist file using the file handler, which will also tell us when the file was last modified
		// and whether the playlist file is still fresh
		Playlist newPlaylist = null;
		// Stored in a field so a cancel request can reach the handler during the read.
		fileHandler = new Playlist.PlaylistFileHandler();
		try
		{
			// Taken before reading, so the time spent reading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
				
			// read the playlist file and get the playlist
			fileHandler.open(this, filename);
			if (fileHandler.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// Returns null; a cancel leaves the status unchanged, so it stays LOADING.
			if (fileHandler.isCancelled() || fileHandler.hasFailed())
				newPlaylist = null;
			else
			{
				boolean stale = false;
				// Example: a file modified 25 h ago gives age 90,000,000 ms, which exceeds the
				// default 86,400,000, so it is STALE. A negative age (modified in the future)
				// is also treated as stale.
				long age = now - fileHandler.lastModified;
				// a maxAge of 0 or less means the file never goes stale
				if (maxAge > 0 && (age < 0L || age > maxAge))
					stale = true; // the file is too old, so it is not returned
				if (stale)
					setStatus(PlaylistStatus.STALE);
				else
				{
					newPlaylist = fileHandler.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			// there was a problem when loading the file
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}
	
	/**
	 * Saves a playlist to filename
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
			if (playlist != null && filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// Stored in the field while status is SAVING, which onDestroy checks so it does
				// not cancel this write.
				fileHandler = new Playlist.PlaylistFileHandler(playlist);
				try
				{
					fileHandler.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					// send a broadcast intent to notify other activities that the playlist has saved, including the filename
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		// Every failure path, including a null playlist or a bad filename, ends here with
		// ERROR_SAVING and an error broadcast.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Stores the status of requests made to load, expand or save a playlist
	 * via this service in the shared preferences
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is what broadcastError reports and what onDestroy checks.
		this.status = newStatus;	// also store it locally so it can also be accessed by the service itself
		SharedPreferences settings = getSharedPreferences(SHARED_PREF_AUDIO, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREF_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current status and a filename or playlist ID when an error occurs
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the status so receivers can tell which operation failed and how.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
}
