/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, next/previous, shuffle and repeat choices to a bound AudioService.
 * The service reports back through broadcasts, which AudioServiceReceiver turns into seek bar,
 * time, title and button updates. PlaylistManagerReceiver swaps in playlists that the playlist
 * manager service loads from its saved JSON file or expands from resource arrays. The playlist
 * field is the shared state, and isPlayingCurrentPlaylist gates most UI updates so that playback
 * of some other playlist leaves this screen alone. Shuffle and repeat modes are kept in shared
 * preferences and reapplied whenever a playlist is replaced, while context menu entries set tracks
 * as system sounds, share text, open a track info dialog or drive the cache service.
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

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu source. The adapter built in refreshPlaylistView therefore routes row taps to
 * onItemClick and long presses to populateContextMenu.
 */
public class Audio93498 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator
{
	//region Inner classes
	/**
	 * Handles receiving broadcasted intents from the {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the bound service is playing this activity's
			// playlist, so state, position and title changes from another playlist leave this
			// screen unchanged. TRACK_CHANGED is registered in onStart but has no branch below, so
			// it stops at this check.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.STATE");

					// valueOf throws when the state extra is missing or holds a name that is not a
					// PlaybackState, so the service must always put a valid state name in this
					// broadcast.
					switch (AudioService.PlaybackState.valueOf(stateString))
					{
						// Preparing already shows the pause button and resets position and time to
						// zero before audio starts. The blinker is stopped and the time view
						// forced visible, because a previous pause may have left it hidden
						// mid-blink.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// On stop the title is blanked, except when it already shows the
							// no-track message, so that message stays on screen.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitleText("");
							break;

						case Playing:
							// updateSeekBar re-reads duration and position from the service and,
							// while playing, restarts the once-a-second progressUpdater chain.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// Paused blinks the current time instead of hiding it. The Preparing,
						// Stopped and Playing branches stop the blinker and set the view visible,
						// since stopping the timer alone can leave it invisible.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;

						default:
							break;
					}

					// Rows are redrawn after each state change so the adapter can mark the playing
					// or paused row. recyclerView is used without a null check and relies on
					// onCreate having set it.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else if ("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position goes straight into the seek bar, whose maximum
						// updateSeekBar set from getDuration, so position and duration must be in
						// the same unit.
						int position = intent.getIntExtra("com.brisaren.khotabafdalmiya.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}

				else if ("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String statusString = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT");
					// Missing or empty text falls back to the no-track message. While the service
					// is stopped, new non-empty text is shown only if the screen currently shows
					// the no-track message; otherwise the title is cleared, matching the Stopped
					// branch.
					if (statusString == null || statusString.length() == 0)
					{
						statusString = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								statusString = "";
						}
					}
					setTrackTitleText(statusString);
				}

				else if ("com.brisaren.khotabafdalmiya.broadcast.ERROR".equals(action))
				{
					// A broadcast without a message leaves the current title in place.
					String errorMessage = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles receiving broadcasted intents from the {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the two result actions of
	 * SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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

	/**
	 * Handles the playlist manager service's replies. A loaded or expanded playlist replaces the
	 * playlist field, a playlist that could not be loaded triggers expansion from resources, and
	 * an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist. A service with no playlist counts as playing this one,
				// which lets the new playlist be handed to it below.
				boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the current repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist and update its playback position.
				Playlist loadedPlaylist = Audio93498_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Use the loaded playlist and its repeat and shuffle modes.
					playlist = loadedPlaylist;
					// The modes come from preferences through getRepeatMode and getShuffleMode, so
					// the modes stored in the loaded file are overridden by the user's latest
					// choice.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the cached playlist to match the audio service's playback status.
					updatePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the updated playlist back through the manager service. The expanded
					// branch below skips this step because expandPlaylist already asks the manager
					// to save after expanding.
					savePlaylist();

					if (isPlayingThisPlaylist)
					{
						// Update the audio service's playlist to match the locally cached playlist.
						audioService.setPlaylist(playlist);
						// trackIndex is reset to 0 here, as after each setPlaylist call in this
						// class.
						audioService.trackIndex = 0;
					}

					// updateSeekBar also runs when the service plays another playlist; in that
					// case it only disables the bar.
					updateSeekBar();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
			}

			else if ("com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the saved playlist cannot be used, the list is rebuilt from the resource
				// arrays. expandPlaylist also turns on the refresh progress indicator.
				expandPlaylist();
			}

			else if ("com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the current repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist and update its playback position.
				Playlist loadedPlaylist = Audio93498_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Use the loaded playlist and its repeat and shuffle modes.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the cached playlist to match the audio service's playback status.
					updatePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingThisPlaylist)
					{
						// Update the audio service's playlist to match the locally cached playlist.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The progress started by expandPlaylist is cleared here, on the ERROR_EXPANDING
				// status below and in onStop.
				hideProgressIndicator();
			}

			else if ("com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for an unknown status name. Of all statuses, only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the {@link #cacheService} asynchronously in the background.
	 * */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Audio93498 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Walks every playlist item and reconciles the cache service's records with the disk
			// and with playback. Stale cached flags are cleared, QUEUED items are downloaded when
			// auto download is on, and stray PLAYING or STREAMING states are reset to STOPPED. The
			// result is true when any record was written, which onPostExecute uses to redraw the
			// rows.
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable = CachePrefs.isStorageAvailable();
				boolean autoCache = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// isCurrentTrack only takes effect together with isPlayingPlaylist, so the
					// empty item used when another playlist plays never changes the outcome.
					AudioItem playingTrack = (isPlayingPlaylist) ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						// Cancellation is checked once per track, so the cancel(true) in onStop
						// ends the loop after the item being processed.
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String trackUrl = audioItem.url;
							boolean isCurrentTrack = audioItem.isSameAs(playingTrack);

							if (activity.cacheService.contains(trackUrl))
							{
								// cacheItem is used without a null check and relies on contains
								// having just matched this URL.
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								boolean cached = cacheItem.cached;
								if (cached)
								{
									// A cached flag stays set only when storage is available and the
									// cached file still exists on disk; in every other case it is
									// cleared, so the row no longer shows as cached.
									boolean cachedFileFound = storageAvailable &&
											activity.cacheService != null &&
											trackUrl != null &&
											trackUrl.length() > 0 &&
											new File(activity.cacheService.getPath(trackUrl)).exists();
									if (!cachedFileFound)
									{
										activity.cacheService.setCached(trackUrl, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Auto download only starts downloads for items already marked
								// QUEUED, and skips items that are not cacheable or are live
								// streams. The third argument is false here, as in the plain
								// Download menu entry, and true only for Download and play.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.source.isLive())
									{
										activity.cacheService.download(audioItem.url, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										 cacheState == CacheItem.CacheState.STREAMING)
								{
									// Ensure that every cached item that is marked as playing or
									// streaming corresponds to the item currently being played
									boolean canBeUpdated = !isPlayingPlaylist || !isCurrentTrack;
									// Example: track 3 is marked PLAYING but the service is
									// playing track 5 of this playlist, so track 3 is reset to
									// STOPPED. Track 5 is skipped here and gets its state written
									// in the block below.
									if (canBeUpdated)
									{
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's state is written from the service's live state
							// on every pass, so changed becomes true whenever this playlist is
							// playing or paused, even when the stored state was already the same.
							if (isPlayingPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no bound service, only cached flags are reconciled; playback states
					// are not touched because there is nothing to compare them against.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String trackUrl = audioItem.url;
							if (activity.cacheService.contains(trackUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								boolean cached = cacheItem.cached;
								if (cached)
								{
									boolean cachedFileFound = storageAvailable &&
											activity.cacheService != null &&
											trackUrl != null &&
											trackUrl.length() > 0 &&
											new File(activity.cacheService.getPath(trackUrl)).exists();
									if (!cachedFileFound)
									{
										activity.cacheService.setCached(trackUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The cast relies on doInBackground returning a Boolean. A cancelled task skips the
			// redraw even if records changed.
			Boolean updated = (Boolean)result;
			if (!isCancelled())
			{
				if (updated)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	//endregion

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	//region Fields
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, applied by
	 * onPrepareDialog after a restore, and reset to 0 for each newly shown track.
	 */
	int trackInfoScrollY;
	/**
	 * Text blocks shown by dialog 2. A null or empty block hides its heading, divider line and
	 * text in onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info progress dialog 3 is loading. It is saved as a parcelable so that onCreate
	 * can tell a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info lookup. It is cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of a stream whose track info is not retrieved again.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the resource arrays describe a playlist that needs expansion. It selects loading
	 * through the manager service in onCreate, and enables the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first of refreshPlaylistView or onServiceConnected to see both a playlist and
	 * a service decides whether to start track 0, then clears it. onCreate resets it to false.
	 */
	private boolean resumePending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that refresh progress should show once the refresh menu item exists, because
	 * expansion can start before onCreateOptionsMenu has run.
	 */
	private boolean progressAnimating;
	/**
	 * Keeps the refresh menu item. onCreateOptionsMenu removes the item when this is false.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	boolean showingTrackInfo;
	private int swatchColor;
	/**
	 * Last text given to the title view. It survives rotation through the saved state and lets
	 * broadcasts compare the current title with the no-track message.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	int appNameId = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
	 * answer. A value of -1 in both means nothing is pending, and every exit path of the
	 * permission flow resets them.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	private PlaylistHolder playlistLoader;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are recomputed by applyThemeColors from the toolbar color or theme before the
	 * controls are tinted.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * True once the audio service has been bound.
	 * */
	private boolean audioBound = false;
	/**
	 * True after a request to bind the audio service has been made.
	 */
	private boolean bindRequested = false;
	/**
	 * These switches decide which context menu entries populateContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	//endregion

	private boolean blinkVisible = false;

	/**
	 * Created during field initialization on the main thread, so runnables posted to it update
	 * views on the UI thread. The track info steps use it to open and close dialogs.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	//region ServiceConnection
	/**
	 * Used to access the {@link AudioService}.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Casting the binder to ServiceBinder gives the service object directly, so the
			// service must run in this app's process.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds this playlist, the activity adopts the service's
				// instance so both share one object and the adapter shows the service's current
				// track. An empty or missing service playlist receives the activity's playlist
				// with autoplay off. A non-empty, different service playlist is left in place.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Use the service's copy of this playlist.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}
			// The icons are redrawn from the stored modes once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// audioService keeps its reference after a disconnect; only onDestroy clears it.
			audioBound = false;
		}
	};

	/**
	 * Used to access the {@link AudioCacheService}.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			// Selects the cache data file for this screen as soon as the cache service connects,
			// before any lookups through it.
			cacheService.selectCache("Audio93498_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	//endregion

	/**
	 * Makes the current time text blink while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time view between visible and invisible. Stopping the timer does
			// not restore visibility, so callers also set VISIBLE themselves.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds share text from an item: the title, then artist, album and year in parentheses,
	 * joined by commas, then the URL for remote items. Example: title T, artist A, no album, year
	 * Y gives T (A, Y). With no title, only the URL is used. The result is always inserted into
	 * the listening_to string.
	 */
	private String formatNowPlaying(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			text = audioItem.title;

			// Make sure the track title is non-empty.
			if (text != null && text.length() > 0)
			{
				// Add other information to the now playing text.
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean displayArtist, displayAlbum, displayYear;
				displayArtist = (artist != null && artist.length() > 0);
				displayAlbum = (album != null && album.length() > 0);
				displayYear = (year != null && year.length() > 0);
				if (displayArtist || displayAlbum || displayYear)
				{
					text += " (";
					if (displayArtist)
					{
						text += artist;
						if (displayAlbum)
						{
							text += ", " + album;
						}
						if (displayYear)
						{
							text += ", " + year;
						}
					}
					else if (displayAlbum)
					{
						text += album;
						if (displayYear)
						{
							text += ", " + year;
						}
					}
					else if (displayYear)
					{
						text += year;
					}
					text += ")";
				}

				// Add the URL for a network stream.
				if (audioItem.isRemote())
				{
					// A space separates the URL from the title part. The title is non-empty in
					// this branch, so the space is always added.
					if (text.length() > 0) text += " ";
					text += audioItem.url;
				}
			}

			// Use the URL if there's no track title.
			else
			{
				String urlString = audioItem.url;
				text = (urlString != null && urlString.length() > 0) ?
						audioItem.url :
						"";
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request so a permission answer can resume it. If storage writing is granted,
	 * setAsSound runs at once; otherwise permission is requested, with a rationale dialog first
	 * when the platform says one is due. Request codes 1, 2 and 3 map to ringtone, notification
	 * and alarm here and in onRequestPermissionsResult.
	 */
	private void saveWithStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The stored pending code is used rather than the
										// parameter, because this callback runs after the dialog
										// closes.
										ActivityCompat.requestPermissions(
												Audio93498.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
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
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Any other request code does nothing except clear the pending request below.
			switch (requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. Its answer arrives at
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent loadIntent = new Intent(
				"com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.action.LOAD",
				null,
				Audio93498.this,
				Audio93498_PlaylistManager.class);
		loadIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93498_playlist.json");
		loadIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the dialog text fields from an item and optional Shoutcast data, then opens dialog 2
	 * on the UI thread after removing progress dialog 3. Clearing trackInfoTask and
	 * pendingTrackItem first marks the lookup as finished, so a later cancel of dialog 3 does
	 * nothing.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							// An info object that is the ShoutcastInfo.empty() instance counts as
							// no data. The title then stays the item title, and the empty
							// Shoutcast block is hidden by onPrepareDialog.
							if (info != null && info != ShoutcastInfo.empty())
							{
								String lineSeparator = System.getProperty("line.separator");
								if (info.getSongTitle().length() > 0)
								{
									// A song title from the stream goes under the item title after
									// a blank line. Example: item title R and song S give R, two
									// line separators, then S.
									trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
								}
								else
								{
									trackInfoTitle = item.title;
								}

								// A status of 0 is shown as offline and any other value as online.
								// The listener, peak, max and bitrate lines follow, each ending in
								// a line separator except the last.
								trackInfoShoutcast = (info.status != 0) ?
										getString(R.string.metadata_status_online) + lineSeparator :
										getString(R.string.metadata_status_offline) + lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
							}
							else
							{
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							// Artist, album and year are cleared so values from an earlier track
							// are not shown again; onPrepareDialog then hides those sections.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);

							isDifferentFromLastFailure(item.url);
						}
					});
		}
	}

	/**
	 * Called by the track-info callbacks Audio93498_TrackInfoLoadCallback and
	 * Audio93498_ShowTrackInfoRunnable once the fields are set, before the dialog opens.
	 */
	void refreshTrackInfoViews()
	{
		// Only the scroll offset is reset here. onPrepareDialog reads the text fields and scrolls
		// to this offset when the dialog opens.
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE keeps whatever drawable the button has and only tints it active. SEQUENTIAL and any
	 * other mode reset the shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE, and shows the message as a toast when one is given. Switching to SEQUENTIAL
	 * only sets the mode and does not reshuffle or reorder either list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				refreshPlaylistView();
			}
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled separately only when there is no local
				// playlist or hasSameTracks reports a difference. When both fields hold one
				// object, the local shuffle above has already reordered it.
				boolean playlistsOutOfSync = playlist == null || !audioPlaylist.hasSameTracks(playlist);
				if (playlistsOutOfSync)
					audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// getShuffleMode rereads this key each time, so preferences, not the playlist,
				// decide the mode that the icons, menu and toggles use.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat drawable inactive, ONE_TRACK switches to the
	 * repeat-one drawable, and ALL_TRACKS shows the plain drawable active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This primary-color filter is replaced at once by the activeColor filter on
					// the next line, so only activeColor shows.
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by its which argument. cancelListener
	 * handles dismissal by cancel, so each way out clears or continues the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playingTrack)
	{
		// The pause button shows only when a track is playing and the service is on this playlist.
		// Example: while another screen's playlist plays, this screen still shows play.
		boolean playing = playingTrack && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns true for a non-null URL that differs from the last stream URL whose info failed; a
	 * null URL gives false.
	 */
	private boolean isDifferentFromLastFailure(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Stores the request, then, after the user confirms, opens the system screen for changing
	 * settings for this package with request code 50. onActivityResult continues with
	 * saveWithStoragePermission only if the right was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.brisaren.khotabafdalmiya"));
								startActivityForResult(permissionIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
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
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Makes the service's playlist match the given playlist and hands it to the audio service.
	 */
	private void updatePlaylist(Playlist newPlaylist)
	{
		// Carries the service's position and state onto a freshly loaded playlist before handing
		// it over. Example: the service plays index 4 of an old copy. If index 4 still holds the
		// playing item, the new copy gets index 4; otherwise it gets the item's index in the new
		// list, or the index of its URL.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Nothing is copied when the service's playlist matches the local one. An
				// unrelated service playlist ends the method without any handover. Callers pass
				// the playlist field, so both comparisons look at the same object.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the positions already matched.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist yet; trackIndex is reset so the
			// handover does not resume partway through a track.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of creating several
	 * toasts. Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Applies the player control colors; -1 takes the color from the toolbar theme.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		// With -1 and no toolbar theme, activeColor keeps its previous value. inactiveColor is a
		// secondary color derived from activeColor. The shuffle and repeat indicators are tinted
		// inactive here until their update methods retint them.
		if (toolbarColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = toolbarColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context theme = ThemeUtils.getThemedContext(this, themeId);
			inactiveColor = ThemeUtils.getSecondaryColor(theme, activeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Final step for ringtone, notification and alarm. It checks external storage, the track
	 * index, live streams and, for ringtones, telephony, then passes the item, the playlist folder
	 * and the sound type to SetRingtoneService. Each failed check shows a long toast instead.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Ensure external storage is available.
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageAvailable)
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// Ringtones are refused when hasTelephony is false; notification and alarm
						// sounds still go ahead.
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(Audio93498.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						ringtoneIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Marks the track as current, hands the playlist to the service and sends its play action with
	 * TRACK_INDEX. The same intent starts the service and, if it is not bound yet, binds it; a
	 * started service keeps running after onStop unbinds.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		// The item is looked up through the adapter, so nothing plays before refreshPlaylistView
		// has attached one, although setCurrentIndex above has already run.
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent audioServiceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			audioServiceIntent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", trackIndex);
			startService(audioServiceIntent);

			// Dropping the cached title view makes updateSeekBar fill the title again from the
			// service's now playing text.
			trackTitleView = null;
			if (!audioBound)
			{
				bindRequested = true;
				bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns the name of a system sound type, given its constant value.
	 * */
	private String getSoundTypeName(int ringtoneType)
	{
		// Any type other than the three RingtoneManager sound types throws, so callers must pass
		// one of them.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Registers a playlist built without tracks with the manager, then sends EXPAND with the four
	 * resource arrays. The manager fills it, saves it to the JSON file and replies with
	 * PLAYLIST_EXPANDED or ERROR. The current shuffle and repeat modes are set on the new
	 * playlist.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.action.EXPAND",
				null,
				Audio93498.this.getApplicationContext(),
				Audio93498_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio93498.this);
		builder.name = "Audio93498/playlist_525308_550641_93498";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio93498_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93498_track_files);
		expandIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93498_track_titles);
		expandIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93498_track_descriptions);
		expandIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93498_track_types);
		expandIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93498_playlist.json");
		expandIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// If the menu does not exist yet, this only sets progressAnimating, and
		// onCreateOptionsMenu shows the progress later.
		showProgressIndicator();
	}

	private void setTrackTitleText(String text)
	{
		// statusText is set before the view lookup, so the text is kept for rotation even when the
		// view is missing.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row saved by savePlaylistPosition.
	 */
	void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				TrackListAdapter adapter = new TrackListAdapter(Audio93498.this, Audio93498.this, Audio93498.this, playlist, R.layout.audio_list_row_audio93498);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			// A pending resume restarts from track 0 when the service is stopped, or when it is
			// paused on a different playlist. While playing, or paused on this playlist, nothing
			// new starts.
			if (resumePending && playlist != null && audioService != null)
			{
				boolean playingFromBeginning = false;
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isOutOfSync = !playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped())
				{
					playingFromBeginning = true;
				}
				else if (audioService.isPaused())
				{
					if (isOutOfSync)
						playingFromBeginning = true;
				}

				if (playingFromBeginning)
				{
					playTrack(0);
				}
				resumePending = false;
			}
		}
	}

	//region Playlist state saving and loading
	private Playlist.RepeatMode getRepeatMode()
	{
		// Preferences decide: the stored name, or OFF when nothing is stored. The fallbacks below
		// run only if getSharedPreferences returns null. valueOf throws on an unknown stored name.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences(
				"com.brisaren.khotabafdalmiya.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat mode, the stored name or SEQUENTIAL is used. The playlist and service
		// fallbacks run only without a preferences object.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences(
				"com.brisaren.khotabafdalmiya.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state name and current index, in this activity's own preferences.
	 * refreshPlaylistView reads listIndex back.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Determines whether the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API level M, the write-settings right needs no runtime check, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(Audio93498.this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showProgressIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressAnimating = false;
		}
		else
		{
			progressAnimating = true;
		}
	}

	void hideProgressIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		progressAnimating = false;
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.action.SAVE",
				null,
				Audio93498.this,
				Audio93498_PlaylistManager.class);
		saveIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93498_playlist.json");
		// The manager reads the playlist from its static current-playlist slot, so the slot is set
		// before the SAVE intent is sent.
		Audio93498_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Polls the position once a second and reposts itself while the service is playing. Once
	 * playback stops it is not reposted, and updateSeekBar starts a new chain later.
	 */
	private Runnable progressUpdater
			= new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means none is known. The bar receives -1, which SeekBar
					// raises to its minimum, and the time shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// Repost the update runnable after a small delay if the audio service
					// indicates that it is still playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Finds the seek bar again on each call. Only when the service plays this playlist does it
	 * enable the bar, set max to the duration, show position and total time, start progressUpdater
	 * while playing, and attach a listener that seeks on drags. Otherwise the bar is disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total time.
					if (dur != -1)
					{
						setTotalTimeText(TimeFormatter.format(dur));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek the service. setProgress calls from broadcasts and
						// progressUpdater also reach this listener, but with fromUser false.
						// Dragging while another playlist plays only updates the time text.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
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
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	//endregion

	//region Activity lifecycle
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		// A swatch of -1 keeps the controls' background. The toolbar color still goes to
		// applyThemeColors, where -1 means the theme color.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(toolbarColor);
	}

	/**
	 * Inflates the player controls, wires the buttons and sets up the list, then restores the
	 * track info state. After that it either waits for a playlist manager that is already working,
	 * asks the manager to load the saved playlist, or builds the playlist directly from resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio93498_activity_title);

		ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerStub != null)
		{
			playerStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout instead of being given a new one.
			playerStub.setInflatedId(View.NO_ID);
			if (playerStub.inflate() == null)
				playerStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means unset and is replaced by the app name's string id.
		if (appNameId == -1)
			appNameId = AppStrings.getDefault(this);

		boolean stateRestored = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// The restored state counts when a lookup was pending or the dialog was open; the
			// playlist load below then passes a max age of 0.
			stateRestored = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		resumePending = false;
		// If the manager is already loading or expanding, no new request is sent; its reply
		// reaches the receiver registered in onStart. On a fresh start expandability is computed
		// here, while after a restore the saved value is kept.
		if (Audio93498_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio93498_track_types,
						R.array.Audio93498_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio93498_PlaylistManager.isExpanding(this))
			{
				showProgressIndicator();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio93498_track_types,
					R.array.Audio93498_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours. A restore with track info state passes 0 instead.
				requestPlaylistLoad(
						(!showingTrackInfo && !stateRestored) ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays, so
				// the list appears without a round trip through the manager service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio93498.this);
				builder.name = "Audio93498/playlist_525308_550641_93498";
				builder = builder.fromResources(
						this,
						R.array.Audio93498_track_files,
						R.array.Audio93498_track_titles,
						R.array.Audio93498_track_descriptions,
						R.array.Audio93498_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Applies theme colors now; onToolbarSwatchReady may repaint the controls later.
		applyThemeColors(-1);
	}

	/**
	 * Binds the audio service once, with bindRequested blocking repeats until onStop clears it. It
	 * also registers the three receivers, each guarded by a null check so they are not registered
	 * twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindRequested)
		{
			bindRequested = true;
			Intent audioServiceIntent = new Intent(
					"com.brisaren.khotabafdalmiya.audio.action.START",
					null,
					Audio93498.this,
					AudioService.class);
			audioServiceIntent.putExtra(
					"com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE",
					0);
			this.bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93498.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}

		// Before onServiceConnected has run, audioService is still null, so this only disables the
		// bar; the connection callback calls it again.
		updateSeekBar();
	}

	/**
	 * On return to an expandable playlist, the manager's last status decides: EXPANDED runs
	 * expansion again, and SAVED reloads the saved file with a 24-hour max age. Other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio93498_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is left out, and onCreate restores 0.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved on every pause so refreshPlaylistView can restore it later.
		savePlaylistPosition();

		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Save the playlist unless the manager is already saving or expanding.
			boolean needToSave = !Audio93498_PlaylistManager.isSavingOrExpanding(this);
			if (needToSave)
				savePlaylist();
		}

		// cancel(true) makes isCancelled return true, so doInBackground's loop ends and
		// onPostExecute is not called.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that was requested but has not completed is unbound too, so the connection does
		// not leak. Clearing bindRequested lets onStart bind again.
		if (audioBound || bindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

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

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideProgressIndicator();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancels a running info lookup. audioService is cleared here rather than on unbind, so it
	 * stays usable between onStop and onDestroy.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinker.stop();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	//endregion

	//region Callback methods
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 come from saveWithStoragePermission. A grant resumes setAsSound with the
		// stored track index, while a denial or an empty result just clears the request below.
		// Other codes go to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the settings screen opened by requestWriteSettingsPermission. The result code is
	 * not used; canWriteSettings is checked again, and a grant continues with the storage
	 * permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex)
	{
		if (trackIndex >= 0)
			playTrack(trackIndex);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	//endregion

	@Override
	public void onClick(View v)
	{
		// Routes player button taps to the service as startService intents. Prev and next step
		// only the local playlist when the service is playing something else.
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist over first, so pressing play here switches the
					// service away from any other playlist and starts at this playlist's current
					// index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent audioServiceIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					audioServiceIntent.putExtra(
							"com.brisaren.khotabafdalmiya.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					audioServiceIntent.putExtra(
							"com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE",
							0);
					startService(audioServiceIntent);
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent audioServiceIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(audioServiceIntent);
				}
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent audioServiceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(audioServiceIntent);
				}
			}

			else if (id == R.id.prev)
			{
				// Only advance the service if it's playing the current playlist.
				if (isPlayingCurrentPlaylist())
				{
					Intent audioServiceIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(audioServiceIntent);
				}
				// However, if the service is playing a different playlist, move to
				// the previous track in the current playlist.
				else if (playlist != null)
				{
					// Stepping locally only moves the marked row; nothing plays until the next
					// play tap.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next)
			{
				// Only advance the service if it's playing the current playlist.
				if (isPlayingCurrentPlaylist())
				{
					Intent audioServiceIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(audioServiceIntent);
				}
				// However, if the service is playing a different playlist, move to
				// the next track in the current playlist.
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
				// then OFF again.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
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
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The group id picks the action and the item id carries the track index, which
	 * onContextItemSelected reads back. Group 6 is track info, and groups 1 to 4 are ringtone,
	 * notification, alarm and share; ringtone is added only when hasTelephony is true.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled)
				if (hasTelephony())
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialog 2 is track info: artist, album, year, Shoutcast and description each show their
	 * heading, line and text only when non-empty. Dialog 3 is the progress dialog, and preparing
	 * it starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after the dialog has laid out the
								// new text.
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
				break;

			case 3:
				// Live streams are read as HTML stream info unless this URL failed before. Assets
				// are read through a file descriptor, and other items are fetched by a remote
				// task. Each loader gets a callback that holds this activity and the item.
				final AudioItem currentItem = pendingTrackItem;
				if (currentItem != null)
				{
					// Load HTML media stream metadata if that's what current track is.
					if (currentItem.source.isLive())
					{
						// If track info loading failed for this track before, don't try to load it again.
						if (isDifferentFromLastFailure(currentItem.url))
						{
							HtmlInfoLoader.LoadCallback infoLoadedListener = new Audio93498_HtmlLoadCallback(this, currentItem);
							HtmlInfoLoader infoLoader = new HtmlInfoLoader(infoLoadedListener);
							trackInfoTask = infoLoader;
							infoLoader.execute(new String[]{currentItem.url});
						}
						else
						{
							showTrackInfoDialog(currentItem, ShoutcastInfo.empty());
						}
					}
					// Or retrieve track info for the current track and display it.
					else
					{
						TrackInfoCallback infoLoadedListener = new Audio93498_TrackInfoLoadCallback(this, currentItem);
						if (currentItem.isAsset())
						{
							AssetDescriptorTask task = new AssetDescriptorTask(infoLoadedListener);
							trackInfoTask = task;
							try
							{
								String assetFileName = currentItem.url;
								String audioFolder = playlist.folder;
								// Assets are opened under the playlist folder when one is set.
								// Example: folder audio and file a.mp3 open audio/a.mp3.
								if (audioFolder != null && !"".equals(audioFolder))
								{
									assetFileName = audioFolder + "/" + assetFileName;
								}
								AssetFileDescriptor assetDescriptor = getAssets().openFd(assetFileName);
								task.execute(new AssetFileDescriptor[]{assetDescriptor});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the lookup is dropped and a
								// runnable built from the item is posted in its place.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									// Just display the track title.
									handler.post(new Audio93498_ShowTrackInfoRunnable(this, currentItem));
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoLoadedListener);
							trackInfoTask = task;
							task.execute(new String[]{currentItem.url});
						}
					}
				}
				// Close the progress dialog when there is no pending track.
				else
				{
					// With no pending track, the progress dialog is closed with a toast.
					if (handler != null)
					{
						handler.post(new Audio93498_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Creates the activity's application menu.
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The refresh item is kept only when needRefreshAction is set, and refreshItem lets the
		// progress methods swap its action view. A progress request made before the menu existed
		// is replayed here.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressAnimating)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entries that match the stored shuffle and repeat
		// modes are checked.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem = subMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = -1;
				switch (mode)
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
				MenuItem subMenuItem = subMenu.findItem(checkedId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Share prefers the service's now playing text when it has a track, then the playlist's
		// current item, and falls back to the app name.
		int itemId = item.getItemId();
		if (itemId == R.id.share)
		{
			String nowPlayingString = "";

			if (audioService != null && audioService.hasTrack())
			{
				String statusString = audioService.getNowPlayingText();
				if (statusString != null &&
						statusString.length() > 0 &&
						!statusString.equals(getString(R.string.no_track)))
				{
					nowPlayingString = getString(R.string.listening_to, statusString);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					// For remote items the URL is appended after a space, as formatNowPlaying
					// does.
					if (nowPlayingString.length() > 0) nowPlayingString += " ";
					nowPlayingString += audioItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlayingString = formatNowPlaying(playlist.getCurrentItem());
			}

			// Falls back to the app name when no track text is available.
			if (nowPlayingString.length() == 0)
			{
				nowPlayingString = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
			}

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
			startActivity(i);

			handled = true;
		}

		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent audioServiceIntent = new Intent(
						audioService.getStopAction(),
						null,
						Audio93498.this,
						audioService.getClass());
				startService(audioServiceIntent);
			}
			handled = true;
		}
		else if (itemId == R.id.refresh)
		{
			// Refresh saves the scroll position first, so the rebuilt list can return to it, then
			// expands the playlist again through the manager.
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			// The shuffle picks leave handled false, so the superclass also receives them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (itemId == R.id.goto_current_track)
		{
			if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Besides the groups from populateContextMenu, this handles cache and playback groups 11 to
	 * 19. The item id is the track index, so -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;

		// Ensure item isn't the "out of range" index.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			// System sounds go through the write-settings step, then the storage permission step.
			// Cache groups 11, 12 and 19 use the bound cache service, or send an intent to it when
			// unbound. Groups 14 to 18 control playback of the row.
			switch (item.getGroupId())
			{
				// Ringtone
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							saveWithStoragePermission(1, trackIndex);
						else
							requestWriteSettingsPermission(1, trackIndex);
					}
					break;

				// Notification sound
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							saveWithStoragePermission(2, trackIndex);
						else
							requestWriteSettingsPermission(2, trackIndex);
					}
					break;

				// Alarm sound
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							saveWithStoragePermission(3, trackIndex);
						else
							requestWriteSettingsPermission(3, trackIndex);
					}
					break;

				// Share
				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String nowPlayingString = formatNowPlaying(audioItem);

								if (nowPlayingString.length() == 0)
								{
									nowPlayingString = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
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
							startActivity(shareIntent);
					}
					break;

				// Track info
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Download and play
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, true);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Download
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, false);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Cancel download
				case 13:
					// Cancel download acts only while the cache service is bound; otherwise it
					// does nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case 14:
					playTrack(trackIndex);
					break;

				case 15:
					playTrack(trackIndex);
					break;

				// Pause
				case 16:
					// Pause and stop act only when the row is the service's current track on this
					// playlist.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				// Stop
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// Rewind to the start
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean needNotify;
						// Rewind seeks the service to 0 when this row is playing. The cached
						// offset is reset whenever the cache service is bound, and the rows are
						// redrawn only if something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setOffset(playlist.getUrl(trackIndex), 0);
							}
							needNotify = true;
						}
						else if (cacheService != null)
						{
							cacheService.setOffset(playlist.getUrl(trackIndex), 0);
							needNotify = true;
						}
						else
						{
							needNotify = false;
						}
						if (needNotify)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				// Delete
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.url);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"com.brisaren.khotabafdalmiya.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", audioItem.url);
								startService(cacheIntent);
							}
						}
					}
					break;
				}

				// Unknown groups return the superclass result directly.
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Dialog 2 is created once and refilled by onPrepareDialog. trackInfoView is kept for that
		// and for saving the scroll offset. Closing it either way clears showingTrackInfo, so a
		// later restore does not treat it as open.
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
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
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup only while one is running. removeDialog
						// discards this dialog, so the next track info request builds a new one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
}
