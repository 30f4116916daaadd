/*
 * Keeps an in-memory map of audio items keyed by source URI and hands downloads, deletions, cache
 * saves and cache loads to other services or tasks. Each outcome comes back and is reported as one
 * of this service's broadcasts. A request arrives either through onStartCommand or from a bound
 * client calling the public methods. The downloader, saver and loader report back through three
 * receivers, which update item status and rebroadcast under this service's own actions. Switching
 * cache files saves the current file first, remembers the next name in pendingFileName, and loads
 * it once the save ends. The receivers are registered in onCreate, and onDestroy removes them,
 * saves the loaded cache and drops the map, after which every delegating method returns its empty
 * default.
 */
package com.brisaren.khotabafdalmiya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.brisaren.khotabafdalmiya.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Also implements CacheBinding itself, so a bound client can read and edit items through the
 * service. Each of those methods forwards to the current map, or returns an empty default when the
 * map is null.
 */
public class AudioCacheService extends Service implements CacheBinding
{	
	/**
	 * Replaced outright when a loaded cache arrives and set to null in onDestroy, so every reader
	 * checks for null first.
	 */
	private CacheBinding cache = new AudioCacheMap();
	/**
	 * Single client listener; calling setListener again replaces it, and null stops forwarding.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();

	/**
	 * Actions accepted by onStartCommand.
	 */
	public static final String ACTION_DOWNLOAD = "com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.brisaren.khotabafdalmiya.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = 
			"com.brisaren.khotabafdalmiya.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = 
			"com.brisaren.khotabafdalmiya.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.brisaren.khotabafdalmiya.AudioCache.action.SET_ITEM";
	public static final String ACTION_START = "com.brisaren.khotabafdalmiya.AudioCache.action.START";

	/**
	 * Actions this service broadcasts to report results, each sent with the default category.
	 */
	public static final String BROADCAST_DOWNLOADING = 
			"com.brisaren.khotabafdalmiya.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
			"com.brisaren.khotabafdalmiya.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = 
			"com.brisaren.khotabafdalmiya.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED =
			"com.brisaren.khotabafdalmiya.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_SAVED =
			"com.brisaren.khotabafdalmiya.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = 
			"com.brisaren.khotabafdalmiya.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED =
			"com.brisaren.khotabafdalmiya.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
			"com.brisaren.khotabafdalmiya.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE =
			"com.brisaren.khotabafdalmiya.AudioCache.broadcast.STATUS_CHANGE";
	
	/**
	 * Extra keys shared with the helper services and with receivers of this service's broadcasts.
	 */
	public static final String EXTRA_AUDIO_CACHE = "com.brisaren.khotabafdalmiya.extra.AUDIO_CACHE";
	private static final String EXTRA_ACCEPT_HEADER =
            "com.brisaren.khotabafdalmiya.extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE = "com.brisaren.khotabafdalmiya.extra.OVERWRITE";
	public static final String EXTRA_FROM_URI = "com.brisaren.khotabafdalmiya.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.brisaren.khotabafdalmiya.extra.TO_PATH";
	public static final String EXTRA_FILE = "com.brisaren.khotabafdalmiya.extra.FILE";
	public static final String EXTRA_FILENAME = "com.brisaren.khotabafdalmiya.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = 
			"com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.brisaren.khotabafdalmiya.extra.STATUS";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = 
			"com.brisaren.khotabafdalmiya.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_AUTOPLAY = 
			"com.brisaren.khotabafdalmiya.extra.AUTOPLAY";

	/**
	 * Used by onStartCommand when a save or load request carries no file name.
	 */
	private static final String DEFAULT_CACHE_FILE_NAME = "com.brisaren.khotabafdalmiya_cache.dat";

	/**
	 * Actions exchanged with the helper services: DOWNLOADER_ACTION_CANCEL is sent to the
	 * downloader, and the broadcasts below are what onCreate's three receivers listen for.
	 */
	private static final String DOWNLOADER_ACTION_CANCEL =
			"com.brisaren.khotabafdalmiya.FileDownloader.action.CANCEL";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
			"com.brisaren.khotabafdalmiya.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
			"com.brisaren.khotabafdalmiya.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_CANCELLED =
			"com.brisaren.khotabafdalmiya.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR =
			"com.brisaren.khotabafdalmiya.FileDownloader.broadcast.ERROR";

	private static final String SAVER_BROADCAST_SAVED =
			"com.brisaren.khotabafdalmiya.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED =
			"com.brisaren.khotabafdalmiya.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR =
			"com.brisaren.khotabafdalmiya.AudioCacheSaver.broadcast.ERROR";

	private static final String LOADER_BROADCAST_LOADED =
			"com.brisaren.khotabafdalmiya.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_CANCELLED =
			"com.brisaren.khotabafdalmiya.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR =
			"com.brisaren.khotabafdalmiya.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Name of the cache file whose map is in use; empty until a load succeeds, and onDestroy saves
	 * back to it.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the current save ends; set by selectCache and cleared when that load is
	 * started.
	 */
	private String pendingFileName = "";
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Name of the load in flight; loader broadcasts carrying any other name are ignored.
	 */
	private boolean isLoading;
	private String loadingFileName;
	
	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra under the given name. A repeat
	 * request for the name already being saved is dropped. A save under another name starts anyway
	 * and replaces savingFileName, so the older save's reply is then ignored by the saver
	 * receiver.
	 */
	private void saveCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
			if (cache != null)
			{
				if (!fileName.equals(savingFileName))
				{
					Intent intent = new Intent(this, AudioCacheSaver.class);
					// The cast needs the map to be an AudioCacheMap, which each assignment to
					// cache in this class provides.
					intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
					intent.putExtra(EXTRA_FILENAME, fileName);
					isSaving = true;
					savingFileName = fileName;
					startService(intent);
				}
			}
	}
	
	@Override
	public final CacheItem getItem(String fromUri)
	{
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCachePath()
	{
		return cache != null ? cache.getCachePath() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setOffset(String fromUri, int offset)
	{
		if (cache != null)
			cache.setOffset(fromUri, offset);
	}

	@Override
	public final void setOffset(String fromUri, int offset, CacheState status)
	{
		if (cache != null)
			cache.setOffset(fromUri, offset, status);
	}

	@Override
	public final void setStatus(String fromUri, CacheState status)
	{
		if (cache != null)
			cache.setStatus(fromUri, status);
	}

	@Override
	public final void setFileName(String fromUri, String fileName)
	{
		if (cache != null)
			cache.setFileName(fromUri, fileName);
	}

	@Override
	public final void setCached(String fromUri, boolean cached)
	{
		if (cache != null)
			cache.setCached(fromUri, cached);
	}

	@Override
	public final boolean contains(String fromUri)
	{
		return cache != null && cache.contains(fromUri);
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		return cache != null && cache.isCached(fromUri);
	}

	@Override
	public final CacheState getStatus(String fromUri)
	{
		return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
	}

	@Override
	public final String getPath(String fromUri)
	{
		return cache != null ? cache.getPath(fromUri) : "";
	}
	
	@Override
	public final String findUriByPath(String path)
	{
		return cache != null ? cache.findUriByPath(path) : "";
	}
	
	@Override
	public final String createFileName(String fromUri)
	{
		return cache != null ? cache.createFileName(fromUri) : "";
	}
	
	/**
	 * The status travels as its enum name, so a receiver can rebuild it with CacheState.valueOf.
	 */
	final void broadcastStatusChange(final String fromUri, final CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fromUri);
		sendBroadcast(intent);
	}
	
	/**
	 * Name of the save in flight; only saver broadcasts carrying this name are acted on.
	 */
	private boolean isSaving;
	private String savingFileName;
	
	/**
	 * Only an item whose status is DOWNLOADING is cancelled; a QUEUED or unknown item is left
	 * alone. The downloader answers with its CANCELLED broadcast, and FileDownloaderReceiver then
	 * sets the CANCELLED status.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache != null)
			if (fromUri != null && fromUri.length() > 0)
			{
				CacheState status = cache.getStatus(fromUri);
				if (status == CacheState.DOWNLOADING)
				{
					Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, 
							getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					startService(intent);
				}
			}
	}
	
	/**
	 * Returns true whenever the item is marked cached, even if its path is empty or the deletion
	 * later fails; the real outcome arrives as a DELETED or ERROR broadcast. False means there is
	 * no map, an empty URI, no storage, or an item not marked cached.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		if (cache != null)
			if (fromUri != null && fromUri.length() > 0)
				if (CachePrefs.isStorageAvailable())
					if (cache.isCached(fromUri))
					{
						String path = cache.getPath(fromUri);
						if (path != null && path.length() > 0)
						{
							File file = new File(path);
							if (file.exists())
							{
								// Deletion finishes in FileDeleter's callback, so the status
								// change and broadcast happen after this method has returned.
								FileDeleter deleter = new FileDeleter(new FileDeleter.Callback()
								{
									@Override
									public final void onComplete(boolean success)
									{
										if (success)
										{
											// onDestroy may have dropped the cache meanwhile.
											if (cache != null)
											{
												cache.setCached(fromUri, false);
												cache.setStatus(fromUri, CacheState.READY);
											}
											broadcastDeleted(fromUri, path);
										}
										else
											broadcastError(fromUri, 
													getString(R.string.unable_to_delete_file, path));
									}
								});
								
								deleter.execute(new String[] {path});
							}
							else
							{
								// A cached item whose file has vanished is only marked uncached
								// and READY, with no DELETED broadcast.
								cache.setCached(fromUri, false);
								cache.setStatus(fromUri, CacheState.READY);
							}
						}

						return true;
					}
					else
						return false;
				else
					return false;
			else
				return false;
		else
			return false;
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath, 
			final boolean autoPlay)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}
	
	/**
	 * Starts a fetch when overwrite is asked, when the item is not marked cached, or when its file
	 * is gone. For example, a cached item whose file exists, with overwrite false, takes the else
	 * branch: it gets READY and an ALREADY_IN_CACHE broadcast and still returns true. False means
	 * there is no map, an empty URI, or no storage, and then no status is changed.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay)
	{
		if (cache != null)
			if (fromUri != null && fromUri.length() > 0)
				if (overwrite || !cache.isCached(fromUri) || !new File(cache.getPath(fromUri)).exists())
					if (CachePrefs.isStorageAvailable())
					{
						// QUEUED is set before the downloader starts; the downloader's DOWNLOADING
						// broadcast moves it on.
						cache.setStatus(fromUri, CacheState.QUEUED);
						
						// The result of mkdirs is ignored, since it is also false when the
						// directory already exists.
						File dir = new File(cache.getCachePath());
						dir.mkdirs();
						
						// setFileName comes before the getPath call below, so the downloader is
						// handed the path read after the new name is stored.
						String filename = cache.createFileName(fromUri);
						cache.setFileName(fromUri, filename);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra(EXTRA_FROM_URI, fromUri);
						intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
						intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
						intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
						// The downloader always gets overwrite false; the overwrite argument only
						// decides above whether to fetch at all.
						intent.putExtra(EXTRA_OVERWRITE, false);
						
						ArrayList<String> unacceptableTypes = new ArrayList<String>();
						unacceptableTypes.add("text/html");
						
						intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
						startService(intent);
						return true;
					}
					else
						return false;
				else
				{
					cache.setStatus(fromUri, CacheState.READY);
					broadcastAlreadyInCache(fromUri, cache.getPath(fromUri), autoPlay);
					return true;
				}
			else
				return false;
		else
			return false;
	}
	
	private void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	/**
	 * Used for cancelled loads and saves, identified by cache file name rather than by URI.
	 */
	final void broadcastCancelled(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	/**
	 * Error naming the item or file in EXTRA_FILE, with a readable message.
	 */
	final void broadcastError(final String name, final String message)
	{		
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, name);
		sendBroadcast(intent);
	}

	/**
	 * Bare error with an empty EXTRA_FILE and no message, used when the source gave no details.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance, through which a client reaches
	 * the public methods.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		// The field initializer already made a map; this only replaces a null or the shared EMPTY
		// map.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		// Every status change inside the map goes out as a STATUS_CHANGE broadcast and then to the
		// bound listener, if there is one.
		cache.setListener(new CacheBinding.CacheListener()
		{
			@Override
			public final void onStatusChanged(String fromUri, CacheState status)
			{
				broadcastStatusChange(fromUri, status);
				if (listener != null)
					listener.onStatusChanged(fromUri, status);
			}
		});
		
		// The null checks keep each receiver registered once; onDestroy unregisters them and nulls
		// the fields.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					DOWNLOADER_BROADCAST_DOWNLOADED);
			intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver(downloaderReceiver, intentFilter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					SAVER_BROADCAST_SAVED);
			intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
			intentFilter.addAction(SAVER_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver(saverReceiver, intentFilter);
			// Resets save tracking so that a stale name does not block the first save.
			isSaving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
			intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
			intentFilter.addAction(LOADER_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(loaderReceiver, intentFilter);
			isLoading = false;
			loadingFileName = "";
		}
	}
	
	/**
	 * From Android 13 a dynamically registered receiver must state whether it is exported; not
	 * exported keeps broadcasts from other apps out.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * The receivers go first. savingFileName is cleared before saveCache, so the final save is not
	 * dropped as a repeat. saveCache also runs before cache is nulled, since it does nothing
	 * without a map. With no loaded file name, nothing is saved.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFileName = "";
		}
		
		saveCache(loadedFileName);
		
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}
	
	/**
	 * Turns the downloader's replies into status changes and this service's own broadcasts;
	 * replies for URIs not in the map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// This test stands apart from the chain below, but an action matches at most one of
			// them, so the split changes no outcome.
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
					if (cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(fromUri, CacheState.DOWNLOADING);
						broadcastDownloading(fromUri, toPath);
					}
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
					if (cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// Marked cached before DOWNLOADED is set, so a status listener already
						// sees the item as cached.
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheState.DOWNLOADED);
						
						// The autoplay flag given to download comes back through the downloader
						// and is passed on with DOWNLOADED.
						boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, 
								false);
						
						broadcastDownloaded(fromUri, toPath, autoPlay);
					}
			}
			else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
					if (cache.contains(fromUri))
					{
						// Only the status changes here; BROADCAST_CANCELLED is kept for cancelled
						// loads and saves.
						cache.setStatus(fromUri, CacheState.CANCELLED);
					}
			}
			else if (DOWNLOADER_BROADCAST_ERROR.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
					if (cache.contains(fromUri))
					{
						cache.setStatus(fromUri, CacheState.ERROR);

						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// Without a message, the bare error broadcast goes out instead.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							// The item in the file extra, the message in its own
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_FILE, fromUri);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							sendBroadcast(errorIntent);
						}
						else
							broadcastError();
					}
			}
		}
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String fromUri, String toPath)
	{		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	/**
	 * Acts only on replies whose file name equals loadingFileName, so a reply for a superseded
	 * load is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null)
					if (filename.equals(loadingFileName))
					{
						loadedFileName = filename;

						// The loaded map replaces the current one outright, so edits made to the
						// old map since its last save are not carried over.
						cache = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
						if (filename.equals(pendingFileName))
							pendingFileName = "";
						
						// The map taken from the intent is a new object, so the status listener is
						// attached to it again.
						cache.setListener(new CacheBinding.CacheListener()
						{
							@Override
							public final void onStatusChanged(String fromUri, CacheState status)
							{
								broadcastStatusChange(fromUri, status);
								if (listener != null)
									listener.onStatusChanged(fromUri, status);
							}
						});
						
						broadcastLoaded(filename);
						isLoading = false;
						loadingFileName = "";
					}
			}
			else if (LOADER_BROADCAST_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null)
				{					
					if (filename.equals(loadingFileName))
					{
						broadcastCancelled(filename);
						isLoading = false;
						loadingFileName = "";
					}
				}
			}
			else if (LOADER_BROADCAST_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null)
					if (filename.equals(loadingFileName))
					{
						broadcastError();
						isLoading = false;
						loadingFileName = "";
					}
			}
		}
	}
	
	/**
	 * With nothing loaded yet, the file is loaded at once. Otherwise the current file is saved
	 * first and the new name waits in pendingFileName, which the saver receiver loads however the
	 * save ends. For example, with a.dat loaded, selectCache("b.dat") saves a.dat, then loads
	 * b.dat, and loadedFileName becomes b.dat when the loader replies. Selecting the loaded file
	 * again only clears any pending switch.
	 */
	public final void selectCache(String fileName)
	{
		if (fileName.length() > 0)
			if (loadedFileName == null || loadedFileName.length() == 0)
				loadCache(fileName);
			else
				if (!fileName.equals(loadedFileName))
				{
					pendingFileName = fileName;
					saveCache(loadedFileName);
				}
				else
					pendingFileName = "";
	}
	
	/**
	 * A repeat request for the load already in flight is dropped, and nothing happens without a
	 * live map. Clearing pendingFileName here keeps the saver receiver from starting the same load
	 * again.
	 */
	final void loadCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
			if (cache != null)
				if (!fileName.equals(loadingFileName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, fileName);
					isLoading = true;
					loadingFileName = fileName;
					startService(intent);
					
					if (fileName.equals(pendingFileName))
						pendingFileName = "";
				}
	}
	
	/**
	 * Saved, cancelled and error replies all end a save the same way: report it, clear save
	 * tracking, then start any pending load. A failed save therefore still lets selectCache switch
	 * files.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null)
					if (filename.equals(savingFileName))
					{
						broadcastSaved(filename);
						isSaving = false;
						savingFileName = "";
						if (pendingFileName != null)
							if (pendingFileName.length() > 0)
							{
								loadCache(pendingFileName);
								pendingFileName = "";
							}
					}
			}
			else if (SAVER_BROADCAST_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null)
				{
					if (filename.equals(savingFileName))
					{
						broadcastCancelled(filename);
						isSaving = false;
						savingFileName = "";
						if (pendingFileName != null)
							if (pendingFileName.length() > 0)
							{
								loadCache(pendingFileName);
								pendingFileName = "";
							}
					}
				}
			}
			else if (SAVER_BROADCAST_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null)
					if (filename.equals(savingFileName))
					{
						broadcastError();
						isSaving = false;
						savingFileName = "";
						if (pendingFileName != null)
							if (pendingFileName.length() > 0)
							{
								loadCache(pendingFileName);
								pendingFileName = "";
							}
					}
			}
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Dispatches on the intent's action; save and load fall back to DEFAULT_CACHE_FILE_NAME when
	 * no name is given. START_NOT_STICKY means the system does not restart the service after
	 * killing it unless intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = DEFAULT_CACHE_FILE_NAME;
			saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = DEFAULT_CACHE_FILE_NAME;
			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(fromUri, overwrite, autoPlay);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}

		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Returning true asks the system to call onRebind when a client binds again after all clients
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{

		return true;
	}
}
