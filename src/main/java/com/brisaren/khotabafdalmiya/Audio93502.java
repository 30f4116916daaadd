/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with play, pause, previous, next,
 * seek, shuffle and repeat controls, and drives the bound AudioService by sending it start-service
 * intents while its broadcasts update the screen. When the track arrays are expandable,
 * Audio93502_PlaylistManager loads, expands and saves the playlist in the background, and
 * PlaylistManagerReceiver swaps in each result and syncs it with the service's playlist; otherwise
 * the playlist is built from the arrays straight away. Shuffle and repeat modes are kept in a
 * shared preferences file and are pushed onto both the activity's and the service's playlist. A
 * per-track context menu sets ringtone, notification or alarm sounds after a write-settings then
 * storage permission chain, shares text, opens a track info dialog and drives cache downloads. The
 * service binding and the receivers are set up in onStart and released in onStop.
 */
package com.brisaren.khotabafdalmiya;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio93502 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator
{
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the "material" parent
	 * can be reached from this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private boolean playlistExpandable;							// True if can expand an albums playlist
	private boolean refreshActionNeeded;						// True if we have a refresh action
	private boolean startProgressWhenReady;						// True if progress indefinite should start when actionbar action ready
	/**
	 * Rotation of the default display, read once in onCreate; -1 means it has not been read yet.
	 */
	private int lastRotation = -1;
	/**
	 * When true, the next refreshList or service connection starts track 0 and then clears the
	 * flag; onCreate resets it to false on every creation.
	 */
	private boolean pendingRefresh;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private int toolbarColor;									// Substituted color for toolbar
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Overwritten from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;			// Audio player type

	// Playlist, player, and download management
	private Playlist playlist;												// Playlist and player state
	/**
	 * Dropped to null when the cache service connection is lost.
	 */
	private PlaylistHolder playlistLoader;

	/**
	 * A single toast is reused so that rapid mode changes replace the shown text instead of
	 * queueing a new toast per click.
	 */
	private Toast statusToast = null;
	/**
	 * Last text given to setTrackTitle; it is saved in instance state and compared with the
	 * no_track string to decide when the title should be blanked.
	 */
	private String statusText;
	/**
	 * Both colors stay at this value until applyThemeColors derives them from the toolbar theme or
	 * the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;						// Active color
	private int inactiveColor = 0xDFFFFFFF;						// Inactive color
	/**
	 * -1 marks the id as unset; onCreate fills it from AppStrings.getDefault, and share text falls
	 * back to that app name.
	 */
	int appNameId = -1;

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as pendingRequestCode
	 * values; onRequestPermissionsResult and setSoundWithPermission map them to RingtoneManager
	 * ringtone, notification and alarm types.
	 */
	private static final int PERMISSION_WRITE_RINGTONES = 1;
	private static final int PERMISSION_WRITE_NOTIFICATIONS = 2;
	private static final int PERMISSION_WRITE_ALARMS = 3;
	/**
	 * Request code for the system write-settings screen; it differs from 1 to 3 so
	 * onActivityResult can tell that return apart from sound requests.
	 */
	private static final int PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Chosen sound action and track position kept across the permission dialogs and screens; -1 in
	 * either means nothing is pending, and every grant, denial or cancel resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	// Audio service and cache service connection
	private boolean serviceBound = false;					// Audio service bound?
	/**
	 * Stops onStart from binding a second time while a bind is still in flight; onStop unbinds
	 * when either this or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;			// Audio service bind requested?
	private boolean cacheServiceBound;
	/**
	 * Filled in by audioConnection once the binder arrives and cleared only in onDestroy, so it
	 * may point at a service whose connection was lost.
	 */
	private AudioService audioService;						// Audio service connection
	private AudioCacheService cacheService;					// Audio cache service connection

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;		// Audio service broadcast receiver
	/**
	 * A non-null receiver means it is registered; onStop unregisters each one and sets it back to
	 * null so onStart registers a fresh one.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Context menu and action bar options
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each flag gates both adding the matching context menu entry and acting on it when chosen.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share item is pinned to the action bar; when false it is removed from the
	 * menu.
	 */
	private boolean shareActionVisible = true;

	// Time display and progress handling
	private boolean timeBlinkOn = false;					// Is the current position text on or off?
	/**
	 * Flashes the current-time text while playback is paused by toggling its visibility on each
	 * tick; the Preparing, Playing and Stopped states stop it and force the text visible again.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(		// Timer for current position
		new Runnable()
		{
			@Override
			public void run()
			{
				// The time view is looked up lazily by setCurrentTimeText, so it can still be null
				// if no time text has been set yet.
				if (currentTimeView != null)
				{
					if (timeBlinkOn)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					// Flipping after each tick alternates the state: a tick with the flag false
					// hides the text and the next tick shows it.
					timeBlinkOn = !timeBlinkOn;
				}
			}
		});

	// Handler for service connection and UI results 
	private final Handler handler = new Handler();
	/**
	 * View references are found lazily; seekBar and titleView are set to null in onStop so they
	 * are looked up again after the activity returns.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	// Playback controls
	private ImageButton playButton;
	/**
	 * Only one of play and pause is visible at a time; updatePlayPauseButtons swaps them.
	 */
	private ImageButton pauseButton;

	// Track info 
	int trackInfoScrollY;

	/**
	 * Texts shown by the track info dialog; a null or empty value hides that section together with
	 * its heading and divider line.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched while the progress dialog is open; if it survives in saved
	 * instance state, onCreate reloads the playlist file with no age allowance.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose URL equals this value skips the HTML metadata fetch and shows empty
	 * Shoutcast info; it is kept across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadUrl;
	/**
	 * Inflated in onCreateDialog for dialog 2 and searched by onPrepareDialog and
	 * onSaveInstanceState for its text and scroll views.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is open; its OK button and cancel clear it, and a restored
	 * true value makes onCreate reload the playlist file with no age allowance.
	 */
	boolean showingTrackInfo;
	/**
	 * Cancelled and set to null in onStop.
	 */
	private CacheStateTask cacheStateTask;

	// Shuffle/repeat mode updates after the playlist manager loads or expands the playlist
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the manager's broadcast action: loaded and expanded results replace the
		 * playlist, a failed load starts an expansion, and an expansion error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced, since the test compares against the old
				// playlist: false when no service is bound or when the service holds a different
				// playlist, true when the service holds this playlist or none. A true value
				// therefore also guarantees audioService is non-null below.
				boolean useCurrentPlaylist = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					useCurrentPlaylist = false;
				}
				
				// Get modes before maybe replacing the current playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	
				Playlist newPlaylist = Audio93502_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The loaded object takes the modes the user last chose, which come from
					// preferences, so the screen and the service keep them after the swap.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Moves the service's current track position onto the new playlist object
					// before the list and indicators are redrawn.
					syncToCurrentPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is saved back right away; the expanded branch
					// below does not save, because expandPlaylist asks the manager to save after
					// expanding.
					savePlaylist();
					// Only a service that was already on this playlist or had none is given the
					// new object, so playback of another playlist is left alone.
					if (useCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					// Restart the progress display if needed
					updateSeekBar();
					// Restarts the paused-position blink, which stops when the list is rebuilt
					// around a paused track of this playlist.
					if (audioService != null
						&& isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (timeBlinker != null) timeBlinker.start();
					}
				}

			}
			else if ("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to a fresh expansion from the resource arrays, which
				// also shows the refresh spinner.
				expandPlaylist();
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean useCurrentPlaylist = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					useCurrentPlaylist = false;
				}
				
				// Get modes before maybe replacing the current playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	
				Playlist newPlaylist = Audio93502_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncToCurrentPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (useCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist, so it never
				// stays on after an expansion ends.
				hideRefreshProgress();
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus name; valueOf throws for any other text,
				// and only ERROR_EXPANDING changes the screen.
				String status = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * playback of another playlist does not touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.STATE");
					// The state extra must be a PlaybackState name; valueOf throws on a null or
					// unknown value.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState)
					{
						// A new track is starting: show its title, show the pause button, and
						// reset the position display to 0:00 with the blink stopped.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (timeBlinker != null && currentTimeView != null)
							{
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (timeBlinker != null && currentTimeView != null)
							{
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused keeps the position but starts the blink so the time text flashes.
						case Paused:
							updatePlayPauseButtons(false);
							if (timeBlinker != null) timeBlinker.start();
							break;

						// The seek bar reference is cleared in onStop, so it is looked up again
						// before being reset to zero.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (timeBlinker != null && currentTimeView != null)
							{
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked after a stop unless it already shows the
							// no_track text, which stays visible.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						default:
							break;
					}

					// Refresh the list to show the new player state
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position extra is in the same unit as the seek bar maximum set from the
					// service duration, and TimeFormatter turns it into the time text.
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.brisaren.khotabafdalmiya.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; non-empty text is blanked while the
					// service is stopped and the title is not no_track. For example, a title
					// arriving after a stop while the screen shows a track name ends as an empty
					// title.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.brisaren.khotabafdalmiya.broadcast.ERROR".equals(action))
				{
					// A service error message replaces the track title; a missing message leaves
					// the title as it is.
					String errorMessage = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone result actions are matched, and neither branch changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Syncs the cache state of the playlist tracks with the cache service in the background
	final class CacheStateTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * The task reads the playlist and both services through this activity reference and writes
		 * cache state back through the cache service.
		 */
		Audio93502 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true as soon as any cache entry is changed, so that onPostExecute knows the
			// list rows need to be redrawn.
			boolean result;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both cache preferences are read once per run and used for every track in the
				// loop.
				boolean storageAvailable = CachePrefs.isStorageAvailable();
				boolean download = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays a different playlist the comparison item is
					// AudioItem.empty(); isCurrent is then only read together with
					// isPlayingThisPlaylist being false, so no track counts as current.
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					result = false;
					int count = activity.playlist.size();
					String cacheUrl;
					int i;
					AudioItem audioItem;
					for (i = 0; i < count; ++i)
					{
						// Checked for each track so that onStop's cancel(true) ends the walk
						// early; onPostExecute then skips the redraw.
						if (isCancelled())
						{
							break;
						}

						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							cacheUrl = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(current);
							if (activity.cacheService.contains(cacheUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(cacheUrl);
								if (cacheItem.cached)
								{
									// Check whether the cached file is still there
									boolean cachedFileExists = false;
									// cachedFileExists is true only when caching is enabled and the file
									// exists. With caching off, every completed entry is marked
									// incomplete.
									if (storageAvailable && activity.cacheService != null
										&& cacheUrl != null && cacheUrl.length() > 0)
									{
										File file = new File(activity.cacheService.getPath(cacheUrl));
										cachedFileExists = file.exists();
									}

									// Mark track as not cached if its file is missing or caching is off
									if (!cachedFileExists)
									{
										activity.cacheService.setCached(cacheUrl, false);
										result = true;
									}
								}

								// Resume queued downloads
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart only when auto-download is on and the
								// item is cacheable and not a live stream; the download flags
								// match the context menu's plain download action.
								if (download && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.source.isLive())
									{
										activity.cacheService.download(audioItem.url, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
								{
									// Mark item as stopped if we stopped playing it
									if (!isPlayingThisPlaylist || !isCurrent)
									{
										activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// Mark track as playing
							if (isPlayingThisPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the cached-file check runs; no playback
					// states are changed.
					result = false;
					int count = activity.playlist.size();
					String cacheUrl;
					boolean cachedFileExists;
					int i;
					AudioItem audioItem;
					for (i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							cacheUrl = audioItem.url;
							if (activity.cacheService.contains(cacheUrl) && activity.cacheService.getItem(cacheUrl).cached)
							{
								// Check whether the cached file is still there
								cachedFileExists = false;
								if (storageAvailable && activity.cacheService != null
									&& cacheUrl != null && cacheUrl.length() > 0)
								{
									File file = new File(activity.cacheService.getPath(cacheUrl));
									cachedFileExists = file.exists();
								}

								// Mark track as not cached if its file is missing or caching is off
								if (!cachedFileExists)
								{
									activity.cacheService.setCached(cacheUrl, false);
									result = true;
								}
							}
						}
					}
				}
			}
			else
			{
				result = false;
			}

			return Boolean.valueOf(result);
		}

		/**
		 * Runs on the main thread after doInBackground; nothing is redrawn when the task was
		 * cancelled or no entry changed.
		 */
		@Override
		protected final void onPostExecute(Object resultObject)
		{
			Boolean result = (Boolean) resultObject;

			if (!isCancelled())
			{
				if (result && activity.recyclerView != null)
				{
					// Refresh list for state updates
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		// Handle clicks for app controls
		int vid = v.getId();
		// Play hands this playlist to the service, resets its trackIndex to 0 and sends the play
		// action; without a bound service the click does nothing.
		if (vid == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction());
				intent.setClass(this, audioService.getClass());
				// The track index sent is the playlist's current position, for example 3 when the
				// fourth track is selected, or 0 when there is no playlist.
				intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (vid == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction());
				intent.setClass(this, audioService.getClass());
				startService(intent);
			}
		}
		else if (vid == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction());
				intent.setClass(this, audioService.getClass());
				startService(intent);
			}
		}
		else if (vid == R.id.prev)
		{
			// While the service plays this playlist, previous is sent to the service; otherwise
			// only the playlist's cursor moves and the list redraws, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction());
				intent.setClass(this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (vid == R.id.next)
		{
			// Same split as previous: the service skips forward, or the playlist advances with a
			// MANUAL reason and only the highlight moves.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction());
				intent.setClass(this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (vid == R.id.indicator_shuffle)
		{
			// Shuffle toggles between the two modes and shows a toast with the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (vid == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
			// mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Installs an empty playlist carrying the current name and modes in the manager, then asks the
	 * manager service to fill it from four resource arrays and save it to the JSON file; results
	 * arrive through PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent refreshIntent = new Intent("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.action.EXPAND");
		refreshIntent.setClass(getApplicationContext(), Audio93502_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same name as the static playlist built in onCreate, so both describe this activity's
		// playlist.
		builder.name = "Audio93502/playlist_525308_550641_93502";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// Installed in the manager's static slot before the EXPAND intent is sent.
		Audio93502_PlaylistManager.setCurrentPlaylist(builder.build());

		refreshIntent.putExtra(
			"com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93502_track_files);
		refreshIntent.putExtra(
			"com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93502_track_titles);
		refreshIntent.putExtra(
			"com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93502_track_descriptions);
		refreshIntent.putExtra(
			"com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93502_track_types);
		refreshIntent.putExtra(
			"com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93502_playlist.json");
		refreshIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(refreshIntent);

		// Shows the action bar spinner now, or defers it until the options menu exists.
		showRefreshProgress();
	}

	/**
	 * Handle onClick() for each item in the recycler view
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
		}
	}

	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only when the device reports telephony.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		// Item ids are track positions; -1 is skipped and left to the superclass.
		int position = menuItem.getItemId();
		if (position != -1)
		{
			switch (menuItem.getGroupId())
			{
				case 1:
					if (ringtoneMenuEnabled)
					{
						// Setting a sound first needs the write-settings permission; without it
						// the system screen is requested and the choice is kept pending, and
						// setSoundWithPermission then handles the storage permission.
						if (canWriteSettings())
						{
							setSoundWithPermission(PERMISSION_WRITE_RINGTONES, position);
						}
						else
						{
							requestSettingsPermission(PERMISSION_WRITE_RINGTONES, position);
						}
					}
					// Each known group is marked handled even when its feature is disabled, so the
					// superclass never sees it.
					handled = true;
					break;

				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(PERMISSION_WRITE_NOTIFICATIONS, position);
						}
						else
						{
							requestSettingsPermission(PERMISSION_WRITE_NOTIFICATIONS, position);
						}
					}
					handled = true;
					break;

				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(PERMISSION_WRITE_ALARMS, position);
						}
						else
						{
							requestSettingsPermission(PERMISSION_WRITE_ALARMS, position);
						}
					}
					handled = true;
					break;

				case 4:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// Share text describes the selected track rather than the one
								// playing; the app name line is used when the text comes back
								// empty.
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// The track is remembered before showDialog(3), because
							// onPrepareDialog for that dialog starts the fetch from pendingTrack.
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;

				// Groups 11 to 19 are also handled here, though populateContextMenu adds only 1,
				// 2, 3, 4 and 6.
				case 11:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(item.url, false, true);
							}
							else
							{
								Intent downloadCacheIntent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD");
								downloadCacheIntent.setClass(getApplicationContext(), AudioCacheService.class);
								downloadCacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", item.url);
								downloadCacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", true);
								startService(downloadCacheIntent);
							}
						}
					}
					handled = true;
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.source.isLive())
						{
							if (cacheService != null)
							{
								// Plain download: the same two paths with autoplay false.
								cacheService.download(item.url, false, false);
							}
							else
							{
								Intent downloadCacheIntent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD");
								downloadCacheIntent.setClass(getApplicationContext(), AudioCacheService.class);
								downloadCacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", item.url);
								downloadCacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", false);
								startService(downloadCacheIntent);
							}
						}
					}
					handled = true;
					break;

				case 13:
					// Cancelling a download needs a bound cache service; without one the choice
					// has no effect.
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							cacheService.cancelDownload(item.url);
						}
					}
					handled = true;
					break;

				case 14:
					// Groups 14 and 15 both play the chosen track.
					playTrackAt(position);
					handled = true;
					break;

				case 15:
					playTrackAt(position);
					handled = true;
					break;

				case 16:
					// Pause and stop act only when the chosen position is the current track of the
					// playlist the service holds.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean refreshUI = false;
						// Rewind: the current track is sought to 0 and its cache offset reset; any
						// other track only has its stored cache offset set to 0, which needs a
						// bound cache service.
						if (isPlayingThisPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setOffset(playlist.getUrl(position), 0);
							}
							refreshUI = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setOffset(playlist.getUrl(position), 0);
								refreshUI = true;
							}
						}

						// Refresh UI to show results
						if (refreshUI)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							if (cacheService != null)
							{
								// Deleting the cached file calls the bound cache service directly,
								// or else starts the service with a DELETE intent for the URL.
								cacheService.deleteCachedFile(item.url);
							}
							else
							{
								Intent deleteCacheIntent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DELETE");
								deleteCacheIntent.setClass(getApplicationContext(), AudioCacheService.class);
								deleteCacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", item.url);
								startService(deleteCacheIntent);
							}
						}
					}
					handled = true;
					break;

				default:
					break;
			}
		}

		// Unhandled groups and the -1 id fall through to the superclass.
		if (!handled)
		{
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with a share icon, or removed when the action
		// is hidden.
		if (shareActionVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// A spinner requested before the menu existed is shown now that the refresh item can be
		// found.
		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflated menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle activity-specific actions and let superclass deal with the rest
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved first so refreshList can scroll back to it once the
				// expansion finishes.
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// Share prefers the service's now-playing text plus the URL of a remote item; for
				// example title text "Song" with a remote URL gives the listening_to text followed
				// by a space and the URL. Without a track it describes the playlist's current
				// item, and failing both it names the app.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					// Add the URL if the item has one to share
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			// The shuffle cases leave handled false, so the superclass also receives the item
			// after the mode changes.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Scrolls the list so the current track's row is shown; without a current
					// track a toast says so.
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 apply the sound to pendingItemId when the first result is a grant; other
		// codes go to the superclass, and both pending values are cleared in every case, including
		// a denial.
		switch (requestCode)
		{
			case PERMISSION_WRITE_RINGTONES:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_WRITE_NOTIFICATIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_WRITE_ALARMS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The system write-settings screen gives no usable result code, so the permission is
		// checked again; when granted, the pending choice moves on to the storage permission step.
		if (requestCode == PERMISSION_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 fills its sections from the trackInfo fields; dialog 3 starts the fetch that
		// will later show dialog 2.
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				// Track info title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A missing or empty title shows the track_has_no_title text instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Track info artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, Shoutcast and description follow the same rule: non-empty
				// text shows the heading, divider and value, empty text hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Track info album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				// Track info year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// Track info shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Track info description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// content, when the saved offset can be reached.
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null)
			{
				// Live streams load HTML metadata unless the URL equals lastBadUrl, in which case
				// empty Shoutcast info is shown at once.
				if (audioItem.source.isLive())		// Live stream
				{
					// Get the stream metadata only if the stream URL changed
					if (isNewBadUrl(audioItem.url))
					{
						HtmlInfoLoader htmlInfoLoader = new HtmlInfoLoader(new Audio93502_HtmlLoadCallback(this, audioItem));
						trackInfoTask = htmlInfoLoader;
						htmlInfoLoader.execute(new String[]{audioItem.url});
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					TrackInfoCallback trackInfoTaskListener = new Audio93502_TrackInfoLoadCallback(this, audioItem);
					// Assets are opened as file descriptors and read by AssetDescriptorTask; any
					// other track is read from its URL by RemoteTrackInfoTask.
					if (audioItem.isAsset())		// Internal asset
					{
						AssetDescriptorTask assetDescriptorTask = new AssetDescriptorTask(trackInfoTaskListener);
						trackInfoTask = assetDescriptorTask;
						try
						{
							String assetPath = audioItem.url;
							String folder = playlist.folder;
							// A playlist folder is prefixed to the asset path, for example folder
							// "audio" and URL "a.mp3" give "audio/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								assetPath = folder + "/" + assetPath;
							}
							assetDescriptorTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Audio93502_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoTaskListener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[]{audioItem.url});
					}
				}
			}
			else
			{
				// With no pending track, an error runnable is posted instead of starting a fetch.
				if (handler != null)
				{
					handler.post(new Audio93502_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				// The OK button and cancel both clear showingTrackInfo, so a closed dialog is not
				// reopened after recreation.
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so its track is not shown or restored.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							Audio93502.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private void savePosition()
	{
		if (layoutManager != null) 
		{
			// Stores the first fully visible row; NO_POSITION, such as when no row is fully
			// visible, is stored as 0.
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) firstVisibleItemPosition = 0;
			// getPreferences is this activity's private file, and refreshList reads "listIndex"
			// from the same file.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) 
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) 
					{
						// The playback state and current track are saved in the same file; commit
						// writes before returning.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and list, restores dialog and title state, then picks the playlist
		// source: the manager when the arrays are expandable, or the arrays directly.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio93502_activity_title);

		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated control layout keep its own id instead of taking one from
			// the stub.
			musicControlStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlStub.inflate();
			if (musicControls == null)
			{
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// Wire playback controls to this
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The list view is assumed to exist in audio_main; its rows do not change the view's size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appNameId as unset.
		if (appNameId == -1)
		{
			appNameId = AppStrings.getDefault(this);
		}

		boolean needAsyncTask = false;
		// A saved pendingTrack means a track info fetch was interrupted and dialog 3 will start it
		// again.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				needAsyncTask = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// A new load starts only when the manager is not already loading or expanding; otherwise
		// its results arrive through the receiver registered in onStart.
		if (!Audio93502_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Load saved static playlist
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio93502_track_types,
				R.array.Audio93502_track_files);
			if (playlistExpandable)
			{
				refreshActionNeeded = true;
				long maxAgeMilliSecs;

				// Reload the playlist file right away if track info is being restored,
				// otherwise accept a playlist file up to one day old
				if (showingTrackInfo || needAsyncTask)
				{
					maxAgeMilliSecs = 0;
				}
				else
				{
					// Set max age to 1 day
					maxAgeMilliSecs = 86400000L;
				}
				loadPlaylistService(maxAgeMilliSecs);
			}
			else
			{
				// Create static playlist from array
				Playlist.PlaylistBuilder refreshBuilder = new Playlist.PlaylistBuilder(this);
				refreshBuilder.name = "Audio93502/playlist_525308_550641_93502";
				Playlist.PlaylistBuilder resourceBuilder = refreshBuilder.fromResources(
					this,
					R.array.Audio93502_track_files,
					R.array.Audio93502_track_titles,
					R.array.Audio93502_track_descriptions,
					R.array.Audio93502_track_types);

				// New playlist should get all settings from shared preferences
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();

				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// Handle loading and expanding
			if (savedInstanceState == null)
			{
				// Set expandable for refresh button
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio93502_track_types,
					R.array.Audio93502_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// The spinner is shown only while an expansion, not a plain load, is under way.
			if (Audio93502_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, 
		(LinearLayout) findViewById(R.id.contentAdLayout));
		// Keep orientation for rotation handler
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}	// End of onCreate()

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On returning to an expandable playlist, an EXPANDED status triggers a new expansion and
		// a SAVED status reloads a file up to one day old.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio93502_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// not written and onCreate restores 0.
		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.brisaren.khotabafdalmiya.audio.action.START");
			intent.setClass(this, AudioService.class);
			intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once per start, with the default category on every
		// filter.
		if (audioServiceReceiver == null)
		{
			// Create and attach the receiver to listen for playback changes
			final IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED");
			filter.addAction("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED");
			filter.addAction("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED");
			filter.addAction("com.brisaren.khotabafdalmiya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, filter);
		}

		// Create and attach the receiver to listen for ringtone results
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, filter);
		}

		// Create and attach the receiver to listen for status changes
		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}

		// Update the seek bar and time display
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio93502_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cache state task
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBindRequested)
		{
			// Unbinds even when only a bind was requested, so a connection still in flight is
			// released.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Set the receivers to null again
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Set the UI elements to null where possible
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the blink and any info fetch; the service reference is dropped last.
		timeBlinker.stop();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved every time the activity leaves the foreground.
		savePosition();

		retainingConfig = false;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE, as on a
		// device without phone support, counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Connection to the audio service
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service instance, which becomes available to
			// every control handler from here on.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// After service is bound to activity we must update the SeekBar too
			// for case where something is already playing
			updateSeekBar();

			// Blink the current position while the player is paused
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			// A service already paused when the connection is made starts the position blink
			// straight away.
			if (playbackState == AudioService.PlaybackState.Paused)
			{
				if (timeBlinker != null) timeBlinker.start();
			}

			// Share the playlist with the service
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service receives this playlist; a service on the same playlist has its
				// object adopted by the activity and the adapter so both share one state; a
				// service on another playlist is left alone.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;

						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
						if (trackListAdapter != null)
						{
							trackListAdapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// Start playback if a refresh is pending
				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// Each connection selects this activity's own cache file in the cache service.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			cacheService.selectCache("Audio93502_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms while the service is playing and stops once it is
			// not.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// A position of -1 is shown as 0:00, and the seek bar clamps the -1
						// progress to its minimum.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Update again in one second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Start audio player for the selected item in the list
	 * @param position in list of selected item
	 */
	private void playTrackAt(int position)
	{
		// Moves the playlist cursor, then plays the adapter's item at that position; nothing is
		// played without both an item and a bound service.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Start the player
		TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = trackListAdapter != null ? (AudioItem) trackListAdapter.getItem(position) : null;
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction());
			intent.setClass(this, audioService.getClass());
			// The position itself is sent as the track index, for example 2 for the third row.
			intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar set the title again.
			titleView = null;

			if (!serviceBound)
			{
				// The play intent doubles as the bind intent when no binding exists yet.
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update the SeekBar
				updateSeekBar();
			}
		}
	}

	/**
	 * Show the playlist in the list view and restore the saved list position
	 */
	void refreshList()
	{
		if (recyclerView != null)
		{
			// The first call creates the adapter with this activity as click listener and menu
			// creator; later calls only swap the playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio93502));
			}
			else
			{
				TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
				if (trackListAdapter != null)
				{
					trackListAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				// Scrolls back to the row stored by savePosition, or to row 0 when none was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Read as stopped, or paused on a different playlist; in either case track 0 of
				// the refreshed playlist starts.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Sync the seek bar and time display with the audio service
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is live only while the service is on this playlist; otherwise it stays
			// disabled.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The bar's maximum is the duration, so progress values from the service map
					// straight onto it.
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// The one-second updater is started only while playing; the Playing broadcast
					// calls this again after a resume.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Handle user interaction
				seekBar.setOnSeekBarChangeListener((new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only seek if the user caused this
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				}));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void syncToCurrentPlaylist(Playlist currentPlaylist)
	{
		// Carries the service's current track over to a replacement playlist and hands the new
		// object to the service, so both stay on the same track.
		if (audioService != null && currentPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepare();

				// Carry the service's current track over to the new playlist
				if (!audioServicePlaylist.matches(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(currentPlaylist))
					{
						return;
					}

					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// A stale or missing index is found again in the new playlist, first by item
					// and then by URL; for example a track playing at index 5 that moved to index
					// 2 is found at 2.
					if (currentIndex == -1
						|| !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = currentPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = currentPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// Ensure current index, new or unchanged, is valid index
					if (currentPlaylist.isValidIndex(currentIndex))
					{
						currentPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Always reset playback state
				currentPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Always update in service
			audioService.setPlaylist(currentPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Get text for share UI
	 * @param audioItem item to describe
	 * @return "listening to" text with title, album, artist and year, and the URL if it can be shared
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Builds "title (album, artist, year)" with only the present parts, adds the URL for
		// remote items, and wraps the result in the listening_to text; for example title "T",
		// album "A" and year "Y" give "T (A, Y)".
		String nowPlaying = "";
		if (audioItem != null)
		{
			nowPlaying = audioItem.title;
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", " + artist;
						}

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if (audioItem.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += audioItem.url;
				}
			}
			else
			{
				// Without a title the URL stands in, and an empty or null URL becomes an empty
				// string.
				nowPlaying = audioItem.url;
				if (nowPlaying == null || nowPlaying.length() <= 0)
				{
					nowPlaying = "";
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Show pause while this playlist is playing, otherwise show play
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playback of another playlist still shows the play button here.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show the current playback position
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows no toast.
		if (text != null && text.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText)
	{
		// Always set this
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				refreshList();
			}
		}

		// Also set it on the service playlist
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;

			// Shuffle the service playlist unless it already has the activity playlist's order
			boolean doShuffle;
			if (playlist != null)
			{
				// The service playlist is shuffled only when it does not already hold the activity
				// playlist's tracks, or when there is no activity playlist.
				doShuffle = !audioServicePlaylist.hasSameTracks(playlist);
			}
			else
			{
				doShuffle = true;
			}

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && doShuffle)
			{
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// The controls pass a message and show a toast; the options menu passes null and shows
		// none.
		if (messageText != null && messageText.length() > 0)
		{
			showToast(messageText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// Shuffle on only changes the tint and keeps the current icon.
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// One-track repeat switches to the repeat-one icon; the other modes use the
					// plain repeat icon.
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, 
					R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
	{
		if (audioService != null)
		{
			// The mode is set on the service, the playlist and preferences, so each of them
			// reports the same mode later.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0)
		{
			showToast(messageText);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True if the audio service is playing this activity's playlist
		return audioService != null	&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Preferences are the main source, with OFF when the key is missing; a stored name
			// that is not a RepeatMode makes valueOf throw. The playlist and service fallbacks
			// below are reached only when the preferences object is null.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Same scheme as getRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE
			// key.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Request permission to set the ringtone, notification, or alarm sound
	 */
	private void requestSettingsPermission(int requestCode, int itemId)
	{
		// The pending values let onActivityResult resume the sound action after the system screen
		// returns.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		String permissionText = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
			permissionText,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Open the system screen for granting the write settings permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings screen for this package with code 50, which
							// onActivityResult watches for.
							intent.setData(Uri.parse("package:com.brisaren.khotabafdalmiya"));
							startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
							break;

						// Any button other than OK, and cancelling the dialog, drops the pending
						// action.
						default:
						case DialogInterface.BUTTON_NEUTRAL:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			});
	}

	private boolean canWriteSettings()
	{
		boolean haveAndroid6 = false;
		// Before Android 6.0 the write-settings permission is granted at install time, so only API
		// 23 and later ask the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			haveAndroid6 = true;
		}

		boolean canWriteSettings = true;
		if (haveAndroid6)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Display a permission request or a rationale for getting permission
	 * @param permissionText message text to put into dialog
	 * @param positiveListener for when user clicks a button
	 * @param permissionCancelListener for when user cancels
	 */
	private void showPermissionDialog(
		String permissionText,
		DialogInterface.OnClickListener positiveListener,
		DialogInterface.OnCancelListener permissionCancelListener)
	{
		// One listener serves both OK and Cancel and tells them apart by the button code it
		// receives.
		new AlertDialog.Builder(this)
				.setMessage(permissionText)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(permissionCancelListener)
				.create()
				.show();
	}

	private void setItemAsSound(int itemId, final int soundType)
	{
		// Setting a sound needs mounted external storage; without it a toast names the sound type
		// that could not be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Get item from playlist and hand it to the ringtone service
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (audioItem != null)
				{
					// Live streams cannot become a sound, and a ringtone is refused on a device
					// without telephony.
					if (audioItem.source.isLive())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The ringtone service gets the item, the playlist folder and the
						// RingtoneManager type, and it reports back through the actions
						// SetRingtoneReceiver listens for.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

						setRingtoneIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra(
							"com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_TYPE", soundType);
						
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		String soundTypeName;
		// Only the three RingtoneManager types used here have names; any other type throws.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}
	
	private void setSoundWithPermission(final int requestCode, int itemId)
	{
		// Both pending values are set first, so a later permission result can still find the
		// action and track.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If we need to show rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String permissionText = getString(R.string.file_save_permission_request);
				showPermissionDialog(
					permissionText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio93502.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								default:
								case DialogInterface.BUTTON_NEUTRAL:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// With storage already granted the sound is set at once and the pending values are
			// cleared.
			switch (requestCode)
			{
				case PERMISSION_WRITE_RINGTONES:
					setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_WRITE_NOTIFICATIONS:
					setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_WRITE_ALARMS:
					setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	private void applyThemeColors(int baseColor)
	{
		// Initialize active color
		if (baseColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			activeColor = baseColor;
		}
		inactiveColor = activeColor;

		// Adjust color by blending if there is a toolbar theme
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			// With a toolbar theme, the inactive color is that theme's secondary color for the
			// active color; without one both colors are equal.
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView imageView;
		// Playback buttons and time texts take the active color, while the shuffle and repeat
		// indicators start with the inactive one.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when no title view is found, so it is still saved with instance
		// state.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private boolean isNewBadUrl(String url)
	{
		// A null URL never counts as new, so the live-stream branch then shows empty Shoutcast
		// info.
		return url != null && !url.equals(lastBadUrl);
	}

	void showTrackInfo(final AudioItem fromAudioItem, final ShoutcastInfo shoutcastInfo)
	{
		// The fetch has finished, so the task and pending track are cleared before the dialog work
		// is posted to the handler.
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog before the info dialog is shown.
					removeDialog(3);

					// Show metadata from Shoutcast if there is any
					String systemNewline = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by reference; a song title is appended
					// after a blank line, for example "Radio", two newlines, then "Song".
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						if (shoutcastInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = fromAudioItem.title + systemNewline + systemNewline +
								shoutcastInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = fromAudioItem.title;
						}

						// A status of 0 shows offline and any other value online, followed by
						// listener, peak, maximum and bitrate lines.
						trackInfoShoutcast = (shoutcastInfo.status != 0
							? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + systemNewline +
							getString(
								R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + systemNewline +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + systemNewline +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + systemNewline +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = fromAudioItem.title;
						trackInfoShoutcast = "";
					}
					// Live streams and items without fetched metadata show no year, album or
					// artist sections.
					trackInfoYear = "";
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoDescription = fromAudioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Called by the track-info callbacks Audio93502_TrackInfoLoadCallback and
	 * Audio93502_ShowTrackInfoRunnable once the fields are set, before the dialog opens.
	 */
	void refreshTrackInfoViews()
	{
		// A newly filled dialog starts with its description scrolled to the top.
		trackInfoScrollY = 0;
	}

	private void loadPlaylistService(long proposedMaxAgeMilliSecs) {
		Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.action.LOAD");
		intent.setClass(this, Audio93502_PlaylistManager.class);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93502_playlist.json");

		// Set playlist file to be no older than the specified time
		intent.putExtra(
			"com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", proposedMaxAgeMilliSecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93502.PlaylistManager.action.SAVE");
		intent.setClass(this, Audio93502_PlaylistManager.class);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93502_playlist.json");
		// The activity's playlist is installed in the manager before the SAVE intent is sent.
		Audio93502_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshProgress()
	{
		// Before the options menu exists the request is remembered, and onCreateOptionsMenu starts
		// the spinner once the refresh item exists.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Clears the deferred request too, so a later menu creation does not start the spinner.
		startProgressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor)
	{
		// Use the toolbar swatch for the music controls
		if (mainColor != -1)
		{
			toolbarColor = mainColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

}
