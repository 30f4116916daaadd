/*
 * Lists the tracks of one playlist and lets the user play them through a bound AudioService,
 * keeping the seek bar, time labels, play/pause buttons and shuffle/repeat indicators in step
 * through broadcasts from that service. The playlist is built directly from string-array resources
 * when it is static. When it is expandable, a playlist manager service loads, expands and saves it
 * as a JSON file and reports back through broadcasts that PlaylistManagerReceiver handles. Each
 * track's context menu offers track info, sharing, cache actions and ringtone actions; the
 * ringtone actions pass through a write-settings and storage-permission chain that remembers the
 * request in pendingRequestCode and pendingTrackIndex. onStart binds the service and registers
 * receivers and onStop undoes both, so code that needs the service first checks audioService for
 * null.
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
import android.support.v4.content.ContextCompat;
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
 * Implements the adapter's click and context-menu interfaces so that TrackListAdapter, built in
 * refreshPlaylistView with this passed for three constructor arguments, can route row taps to
 * onItemClick and long-press menus to populateContextMenu.
 */
public class Audio93495 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator {

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static sharedHelper, passing the key "material", so the reachability
		// answer comes from the shared helper.
		return sharedHelper.isReachable(this,"material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	private int toolbarColor;
	/**
	 * Stays -1 until onCreate reads the default display's rotation; -1 means it has not been read
	 * yet.
	 */
	private int displayRotation = -1;

	/**
	 * True when the track resources describe an expandable playlist. It decides whether onCreate
	 * asks the playlist manager to load or builds a static playlist, whether onStop saves, and
	 * whether onRestart reloads. It is kept in the instance state bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * onServiceConnected and refreshPlaylistView start track 0 while this is true and then clear
	 * it; onCreate resets it to false before any loading begins.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested while refreshMenuItem did not exist yet, so
	 * onCreateOptionsMenu can show the spinner once the item appears. It survives recreation
	 * through the saved state.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private PlaylistHolder playlistLoader;

	/**
	 * Holds -1 until onCreate resolves it through AppStrings.getDefault; the share actions use it
	 * to name the app when no track text is available.
	 */
	int appNameId = -1;

	/**
	 * Together with pendingTrackIndex, this remembers which ringtone action and track are waiting
	 * on a permission answer. Both return to -1 on cancel, on denial, after the action runs, and
	 * after any permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private String statusText;

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * The trackInfo fields hold the text shown by DIALOG_TRACK_INFO. showTrackInfo fills them,
	 * onSaveInstanceState stores them, onCreate restores them, and onPrepareDialog copies them
	 * into the dialog's views.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * When a live item's URL equals this value, onPrepareDialog skips the HTML lookup and shows
	 * basic info. The field is volatile, so a write on any thread is visible to the UI thread that
	 * reads it.
	 */
	volatile String lastBadUrl;

	/**
	 * All four flags start true. They are checked both when populateContextMenu adds items and
	 * again in onContextItemSelected before acting.
	 */
	private boolean alarmMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * These starting values are replaced by applyToolbarTheme, which onCreate calls at its end and
	 * onToolbarSwatchReady calls again later.
	 */
	private int toolbarActiveColor = 0xDFFFFFFF;
	private int toolbarInactiveColor = 0xDFFFFFFF;

	/**
	 * A single Toast is kept so that showToast can reuse it for every message.
	 */
	private Toast toast = null;

	/**
	 * Each blinkTimer tick applies the current value and then flips it. Starting from false, the
	 * first tick hides timeCurrentView and the second shows it again, which makes the elapsed time
	 * blink. The timer runs while the service is paused and is stopped by the Preparing, Stopped
	 * and Playing states and by onDestroy.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handler() binds to the looper of the thread that constructs the activity, so runnables
	 * posted through it run on that thread.
	 */
	private final Handler handler = new Handler();

	private boolean shareActionVisible = true;

	/**
	 * Called once bindService succeeds. It stores the service, refreshes the controls, and
	 * reconciles the two playlists: it pushes ours into an empty service, or switches to the
	 * service's object when both describe the same playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Only now is audioService set, so updateSeekBar can read position and duration and
			// attach the seek listener.
			updateSeekBar();
			
			// A service that was already paused before binding gets the blinking time display
			// right away, matching what the Paused broadcast does later.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// Service has no playlist or it's empty, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// Use the playlist from the service if it's the same as ours.
					if (playlist.isSamePlaylist(svcPlaylist)) {
						// From here on the activity and the service share one Playlist object, so
						// index changes the service makes show up in the adapter once it is given
						// the same object.
						playlist = svcPlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(svcPlaylist);
					}
				}

				// A refresh that was waiting for the service starts track 0 now that commands can
				// be sent.
				if (pendingPlaylistRefresh) {
					playPlaylistTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			// Indicators are redrawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared, so onStart will bind again; the audioService field
			// stays set until onDestroy clears it.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, selects the cache file "Audio93495_cache.dat" in the cache service. On
	 * disconnect, clears cacheServiceBound and drops playlistLoader. The context-menu cache
	 * actions use cacheService when it is set and otherwise start the service with an intent.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectCache("Audio93495_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Builds share text from an item's metadata. With title "T", artist "B" and year "1999" the
	 * inner text is "T (B, 1999)"; with only an album "A" it is "T (A)". A remote item then gets a
	 * space and its URL appended. With no title, the URL alone is used, or an empty string when
	 * the URL is empty too.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				description = title; // Always have a title.
				if (hasAlbum || hasArtist || hasYear) { // Possible to have an album, artist, year, or any combination thereof.
					description += " (";
					if (hasAlbum) { // Highest precedence is album.
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasArtist) { // Second highest precedence is artist.
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					}
					else { // Not an album or artist, so must be a year by itself.
						description += year;
					}
					description += ")";
				}
				if (audioItem.isRemote()) {
					if (description.length() > 0) description += " ";
					description += audioItem.url;
				}
			}
			else {
				String streamUri = audioItem.url;
				if (streamUri != null && streamUri.length() > 0) {
					description = audioItem.url;
				}
			}
		}
		// The result always passes through the listening_to format string, even when the
		// description is empty.
		return getString(R.string.listening_to, description);
	}

	@Override
	public void onItemClick(int which) {
		if (which >= 0) {
			playPlaylistTrack(which);
		}
	}

	/**
	 * Maps a RingtoneManager type to the user-facing name used in error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound); break;
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * position is the track index. It becomes every item's id, so onContextItemSelected can read
	 * it back. An invalid index shows no menu. A null item still gets a header and the other
	 * actions.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		}
		else {
			return;
		}
		// The ringtone item is offered only on devices with a phone radio, the same test
		// setRingtoneFromTrack repeats before acting.
		if (ringtoneMenuEnabled && isCellularDevice()) {
			menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A missing TelephonyManager counts as cellular; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean isCellularDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API 23 there is no runtime check, so the method returns true; from API 23 it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Second stage of a ringtone action. It stores the request, then either asks for storage
	 * permission (with a confirm dialog first when Android says a rationale should be shown) or,
	 * if permission is already held, calls setRingtoneFromTrack at once with the type that matches
	 * requestCode.
	 */
	private void requestWriteStorageForRingtone(final int requestCode, final int trackIndex) {
		// Set pending request code and track index.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Check if we have write permission.
		int permissionState = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			// We do not have the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide additional rationale to the user.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog passes the same listener for both buttons, so which tells
						// them apart. Only the positive button goes on to the system permission
						// request, and it reuses pendingRequestCode so onRequestPermissionsResult
						// can map the answer back to a ringtone type.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// User canceled permission request.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// User acknowledged permission request.
							ActivityCompat.requestPermissions(Audio93495.this,
									new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						default:
							// User canceled permission request.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				// Dismissing the dialog without a button runs the cancel listener, which clears
				// the pending request just as the negative button does.
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User canceled permission request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// Request the permission.
				ActivityCompat.requestPermissions(this,
						new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Already have permission, so proceed to set ringtone.
			switch (requestCode) {
			case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// No permission callback will arrive on this path, so the pending request is cleared
			// here.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First stage when the app may not write system settings. After confirmation it opens the
	 * system write-settings screen for this package. onActivityResult then receives
	 * REQUEST_WRITE_SETTINGS_FOR_RINGTONE and, if writing is now allowed, re-enters
	 * requestWriteStorageForRingtone with the saved code and index.
	 */
	private void requestSettingsPermissionForRingtone(final int requestCode, final int trackIndex) {
		// Set pending request code and track index.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Show rationale and request permission.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					// User canceled permission request.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// User acknowledged permission request.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:com.brisaren.khotabafdalmiya"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
					break;
				default:
					// User canceled permission request.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// User canceled permission request.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The item id is the track index set in populateContextMenu, and the group id picks the
	 * action. The enabled flags are checked again here, so a disabled action does nothing even if
	 * its item exists.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = true;
		// populateContextMenu uses the track index as each item's id, so -1 means the item does
		// not belong to a track and is passed to super.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			// Each sound type first checks write-settings access. Without it, the settings stage
			// runs first; with it, the flow goes straight to the storage-permission stage. Both
			// carry the same request code.
			case GROUP_SET_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteStorageForRingtone(REQUEST_WRITE_STORAGE_FOR_RINGTONE, trackIndex);
					}
					else {
						requestSettingsPermissionForRingtone(REQUEST_WRITE_STORAGE_FOR_RINGTONE, trackIndex);
					}
				}
				break;
			case GROUP_SET_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteStorageForRingtone(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
					}
					else {
						requestSettingsPermissionForRingtone(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case GROUP_SET_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteStorageForRingtone(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, trackIndex);
					}
					else {
						requestSettingsPermissionForRingtone(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, trackIndex);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackDescription = describeTrack(audioItem);
							// Falls back to naming the app when no track text could be built.
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) startActivity(intent);
				}
				break;
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Start the loading dialog.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case GROUP_SAVE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Only cacheable, non-live items can be downloaded; any other item leaves this
					// group without doing anything.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						// The download flag sent here matches the AUTOPLAY extra: true for
						// GROUP_SAVE and false for GROUP_CACHE_ONLY. Without a bound cache service, the
						// service is started with an intent carrying the same URI and flag.
						if (cacheService != null) {
							// Start the download.
							cacheService.download(audioItem.url, false, true);
						}
						else {
							// Start the cache service and download.
							intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case GROUP_CACHE_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							// Start the download.
							cacheService.download(audioItem.url, false, false);
						}
						else {
							// Download once the cache service starts.
							intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case GROUP_CANCEL_DOWNLOAD:
				// Cancel download.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Both play groups go through playPlaylistTrack, which updates the current index and
			// sends the play intent.
			case GROUP_PLAY_TEMP:
				playPlaylistTrack(trackIndex);
				break;
			case GROUP_PLAY_TRACK:
				playPlaylistTrack(trackIndex);
				break;
			case GROUP_PAUSE:
				// Pause acts only when the service is playing this playlist and the chosen row is
				// its current track, so pausing from another row does nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case GROUP_CANCEL:
				// Cancel playback in service.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case GROUP_REWIND:
				// Rewind the track to the start.
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setOffset(playlist.getUrl(trackIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setOffset(playlist.getUrl(trackIndex), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_DELETE:
				// Delete the file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						}
						else {
							intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		else {
			// Playlist item not available.
			handled = false;
		}
		// handled short-circuits the call, so super sees only items this switch did not consume.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and list, restores track-info and progress state from the bundle,
		// then either waits for a running playlist manager job, asks the manager to load, or
		// builds a static playlist from resources.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio93495_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflates the music controls into the stub; if inflation gives no view, the stub is
			// hidden.
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility; the other buttons are only wired to onClick.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// which lets it skip a re-layout of itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name id is resolved once, and -1 means it has not been resolved yet.
		if (appNameId == -1) {
			appNameId = AppStrings.getDefault(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// True when a track-info lookup was in progress or its dialog was open at save time;
			// this keeps the load below from using the 24-hour age.
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// Restores the status line right away, before the service is bound.
			if (statusText != null) setTrackTitle(statusText);

			progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}

		// Load the playlist.
		pendingPlaylistRefresh = false;
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. Progress is shown only for expansion.
		if (Audio93495_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist is being loaded or expanded. Show progress.
			if (savedInstanceState == null) {
				// On a fresh start with a running job, both flags get the expandability result, so
				// the refresh item is offered when the playlist can be expanded.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio93495_track_types,
						R.array.Audio93495_track_files);
			}
			if (Audio93495_PlaylistManager.isExpanding(this)) {
				// Show progress for expansion.
				showRefreshProgress();
			}
		}
		else {
			// Attempt to load the playlist.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio93495_track_types,
					R.array.Audio93495_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Don't force a hard refresh if we have track info up.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// Static playlist.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The name and className here are the same as the ones expandPlaylist builds, so
				// both paths produce matching playlists.
				playlistBuilder.name = "Audio93495/playlist_525308_550641_93495";
				// The static path reads files, titles, descriptions and types from four parallel
				// string arrays and builds the playlist at once, so no manager broadcast is
				// involved.
				Playlist.PlaylistBuilder filledBuilder = playlistBuilder.fromResources(this,
						R.array.Audio93495_track_files,
						R.array.Audio93495_track_titles,
						R.array.Audio93495_track_descriptions,
						R.array.Audio93495_track_types);
				filledBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				filledBuilder.shuffleMode = getShuffleMode();
				filledBuilder.repeatMode = getRepeatMode();
				filledBuilder.className = getClass().getName();
				playlist = filledBuilder.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to take the colours from the toolbar theme until
		// onToolbarSwatchReady supplies a contrast colour.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
						// after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner stops the lookup task and drops the pending item.
			// removeDialog makes the next showDialog build a fresh dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing shown, the share item is forced into the action bar with a share icon;
		// otherwise it is removed.
		if (shareActionVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Shows the spinner that showRefreshProgress could not show earlier because the menu
			// item did not exist yet.
			if (progressActive) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Stops the blink timer and cancels any track-info task so neither touches views after
		// destruction.
		super.onDestroy();
		blinkTimer.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;
        switch (item.getItemId()) {
		case R.id.share:
			// The share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the URL of a remote current item. Without a service track it
			// describes the playlist's current item. If both give nothing, it names the app.
			String trackDescription = "";
			if (audioService != null && audioService.hasTrack()) {
				String svcTitle = audioService.getNowPlayingText();
				if (svcTitle != null && svcTitle.length() > 0 && !svcTitle.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, svcTitle);
				}
				// Append the URI of the current track if it can be shared.
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (trackDescription.length() > 0) trackDescription += " ";
					trackDescription += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackDescription = describeTrack(playlist.getCurrentItem());
			}
			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			startActivity(intent);
            break;
        case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,this, audioService.getClass());
				startService(intent);
			}
            break;
        case R.id.refresh:
			// The list position is saved first so refreshPlaylistView can scroll back to it once
			// the expanded playlist arrives.
			savePlaylistPosition();
			expandPlaylist();
            break;
        case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// handled stays false after setting the mode, so super.onOptionsItemSelected also
			// receives the shuffle items.
			handled = false;
            break;
        case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
            break;
        case R.id.repeat_mode_off:
			// The repeat items need a local playlist; without one they fall through to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
            break;
        case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
            break;
        case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
            break;
        case R.id.goto_current_track:
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// Scrolls to the current index, or shows a toast when no track is current (-1).
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
            break;
        default:
			handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
	@Override
	protected void onPause() {
		// Saves the scroll position and current track each time the activity pauses, and resets
		// retainingInstance.
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each metadata section (artist, album, year, Shoutcast, description) follows the same
			// rule: heading, divider and text are shown together when the field is non-empty and
			// hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// ARTIST
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				// ALBUM
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}

				// YEAR
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				// SHOUTCAST
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}

				// DESCRIPTION
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out its
							// content; a scroll made before layout would have no content height to
							// scroll into.
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Preparing the spinner dialog starts the lookup. Live sources use an HTML loader,
			// assets read a file descriptor, and other items fetch remote metadata. The running
			// task is kept in trackInfoTask so cancel and onDestroy can stop it.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live sources get an HTML page lookup, unless this URI equals lastBadUrl, in
				// which case basic info is shown at once. Other sources read stream metadata from
				// the packaged asset or from the remote URI.
				if (audioItem.source.isLive()) {
					if (isNewBadUrl(audioItem.url)) {
						HtmlInfoLoader.LoadCallback callback = new Audio93495_HtmlLoadCallback(this, audioItem);
						HtmlInfoLoader htmlInfoLoader = new HtmlInfoLoader(callback);
						trackInfoTask = htmlInfoLoader;
						htmlInfoLoader.execute(audioItem.url);
					}
					else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else {
					TrackInfoCallback callback = new Audio93495_TrackInfoLoadCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetDescriptorTask assetDescriptorTask = new AssetDescriptorTask(callback);
						trackInfoTask = assetDescriptorTask;
						try {
							// Assets inside a playlist folder get the folder as a prefix. For
							// example, folder "audio" and URL "a.mp3" open "audio/a.mp3".
							String fileName = audioItem.url;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetDescriptorTask.execute(getAssets().openFd(fileName));
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio93495_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(audioItem.url);
					}
				}
			}
			else {
				// With no pending item, for example after it was cleared by a cancel, an error
				// runnable is posted instead of a lookup.
				if (handler != null) {
					handler.post(new Audio93495_TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		// Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatModeMenu = menuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					// Any other repeat mode is shown as off.
					resId = R.id.repeat_mode_off;
					break;
				}
				menuItem = repeatModeMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override // FragmentActivity
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each ringtone request code maps back to its RingtoneManager type. The track comes from
		// pendingTrackIndex, because the permission callback carries only the request code.
		switch (requestCode) {
		case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, so proceed to set the ringtone.
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, so proceed to set the ringtone.
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, so proceed to set the ringtone.
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes passed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override // FragmentActivity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on return from the system write-settings screen. If writing is now allowed, the
		// saved request moves on to the storage stage; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestWriteStorageForRingtone(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read only while the info dialog is showing; otherwise no scroll key
		// is written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			// The pending item is saved only when set, so a restore sees null when no lookup was
			// in progress.
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent = null;
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands our playlist to the service and asks it to play the playlist's
				// current index, or 0 with no playlist. PLAYER_TYPE 0 matches the value onStart
				// sends.
				if (audioService != null) {
					// Hand our playlist to the service and play the current track.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is not playing this playlist, prev and next only move the local
				// cursor and redraw the list, without starting playback.
				if (isServicePlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and shows a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Toggle shuffle mode and save it in preferences.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Turn shuffle on.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Turn shuffle off.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Toggle repeat mode and save it in preferences.
				switch (repeatMode) {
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

	/**
	 * Finishes a track-info lookup. It clears the task and pending item, then posts to the handler
	 * so the spinner is removed and the info dialog is filled and shown on the handler's thread.
	 * Artist, album and year are always cleared; only Shoutcast data and the item's own title and
	 * description are used.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The check compares by reference against the ShoutcastInfo.empty() instance,
					// so only a result other than that instance is treated as stream data.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String trackTitle = shoutcastInfo.getSongTitle();
						// With station title "Radio X" and song "Song", the dialog title becomes
						// "Radio X", two line separators, then "Song". An empty song title leaves
						// just "Radio X".
						if (trackTitle.length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status reads as online. The listener counts and bitrate
						// follow, one per line.
						trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(
								R.string.metadata_status_offline))
								+ lineSeparator + getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else { // Not a shoutcast stream
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Called by the track-info callbacks Audio93495_TrackInfoLoadCallback and
	 * Audio93495_ShowTrackInfoRunnable once the fields are set, before the dialog opens.
	 */
	void refreshTrackInfoViews() {
		// Resets the saved scroll so the next info dialog opens at the top; onPrepareDialog posts
		// a scroll to this value.
		trackInfoScrollY = 0;
	}

	@SuppressWarnings("deprecation")
	private void applyToolbarTheme(int activeColor) {
		if (activeColor == -1) {
			// Revert to theme color.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarActiveColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			toolbarActiveColor = activeColor;
		}
		toolbarInactiveColor = toolbarActiveColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarInactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarActiveColor);
		}

		// Apply theme to views.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarActiveColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarActiveColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarActiveColor);
		}
	}

	private void playPlaylistTrack(int trackIndex) {
		// Update the current track index.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;

			// Bind to the audio service if not bound yet.
			if (!serviceBound) {
				serviceBindRequested = true;
				// If no binding exists yet, the play intent itself is used for bindService, and
				// serviceBindRequested blocks a second bind from onStart.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onStart() {
		// Binds the audio service once, registers the three receivers if they are not registered
		// yet, then refreshes the seek bar. onStop reverses each step.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested covers the time between bindService and onServiceConnected, so a
		// quick restart does not bind twice.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.brisaren.khotabafdalmiya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Register the AudioService broadcast receiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED");
			filter.addAction("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED");
			filter.addAction("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED");
			filter.addAction("com.brisaren.khotabafdalmiya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// An expandable playlist is saved unless the manager is already saving or expanding. The
		// cache sync task is cancelled, then the service is unbound and the receivers are
		// unregistered.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio93495_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The connection is unbound even when only requested, because bindService registered it as
		// soon as it was called.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister the AudioService broadcast receiver.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these view references makes setTrackTitle and updateSeekBar look them up again
		// after restart, and lets progressUpdater stop, since it needs seekBar.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
		// A swatch of -1 leaves the controls' background as it is; the contrast colour still goes
		// to applyToolbarTheme, where -1 means the theme colour.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			// Tint the music controls.
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Set active and inactive theme colors.
		applyToolbarTheme(contrastColor);
	}

	private void savePlaylistPosition() {
		// Stores the first fully visible row (0 when none is fully visible) under "listIndex",
		// plus the playback state name and current index when a playlist exists, in this
		// activity's private preferences.
		if (layoutManager != null) {
			// Returns NO_POSITION if no items are completely visible.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	void refreshPlaylistView() {
		// Creates the adapter on first use and only swaps its playlist later, then scrolls to the
		// saved "listIndex".
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93495);
				recyclerView.setAdapter(adapter);
			}
			else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start the first track if the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
					playPlaylistTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Reads "REPEAT_MODE" with OFF as the default. valueOf throws IllegalArgumentException for
		// a stored name that is not in the enum. The fallbacks below run only when the preferences
		// object is null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup for "PLAYLIST_MODE" with SEQUENTIAL as the default, falling back to the
		// playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, stores it
	 * under "REPEAT_MODE", and shows the toast only for non-empty text. The menu path passes null,
	 * so it shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save it in preferences.
		SharedPreferences settings = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Notify user.
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// The local playlist is reshuffled and redrawn on SHUFFLE. When the activity already
		// shares the service's object, hasSameTracks is true, so that object is not shuffled a
		// second time.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				refreshPlaylistView();
			}
		}

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			// Only reshuffle if UI and service playlists don't match!
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (!(playlist != null && svcPlaylist.hasSameTracks(playlist))) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save it in preferences.
		SharedPreferences settings = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Notify user.
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * A null URL returns false, so a live item without a URL skips the HTML lookup and shows basic
	 * info.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	private void setTrackTitle(String trackTitle) {
		// The text is kept in statusText so onSaveInstanceState can restore it even when the view
		// is not there yet.
		statusText = trackTitle;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private void setTimeCurrent(String time) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	private void setTimeTotal(String time) {
		if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(time);
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on each call. It is enabled only while the service plays
		// this playlist. Max is set to the duration, and -1 positions or durations show "0:00".
		// While the service plays, progressUpdater is posted one second ahead. The listener seeks
		// only on user drags.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set from the service only when the view reference was cleared,
					// as playPlaylistTrack and onStop do.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					}
					else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Notify the audioService to update the player.
							if (isServicePlayingPlaylist()) {	
	                        	audioService.seekTo(progress);
	                        }
							setTimeCurrent(TimeFormatter.format(progress)); // Update UI.
                        }
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms while the service
	 * plays. It ends once playback stops or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
	
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
					else {
						// setProgress clamps -1 to the bar's minimum, so the bar shows 0.
						seekBar.setProgress(seekPosition);
						setTimeCurrent("0:00"); // Update UI.
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while the service plays this playlist; otherwise play shows. Exactly
		// one of the two is visible whenever both views exist.
		isPlaying = isPlaying && isServicePlayingPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	// Return true if this is the audio service's playlist.
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * One listener serves both buttons, and it tells them apart by the which value; a dismissal
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager to load "Audio93495_playlist.json". maxAge goes in the
		// MAX_AGE_MILLISECS extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.action.LOAD", null, this, Audio93495_PlaylistManager.class);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93495_playlist.json");
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.action.SAVE", null, this, Audio93495_PlaylistManager.class);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93495_playlist.json");
		// The playlist is handed over through the manager's static setCurrentPlaylist before the
		// SAVE intent starts, since the intent carries only the file name.
		Audio93495_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Load and expand.
		Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.action.EXPAND", null,getApplicationContext(), Audio93495_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio93495/playlist_525308_550641_93495";
		playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio93495_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93495_track_files);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93495_track_titles);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93495_track_descriptions);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93495_track_types);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93495_playlist.json");
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone radio. Only then does it start SetRingtoneService with
		// the item, the playlist folder and the type. Each failed check shows its own toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void showToast(String text) {
		// Empty or null text shows nothing; otherwise the single stored Toast gets the new text
		// and is shown again.
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
					toast.setText(text);
					toast.show();
			}
		}
	}

	private void showRefreshProgress() {
		// Without the menu item, progressActive remembers the request so onCreateOptionsMenu can
		// apply it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		}
		else {
			progressActive = true;
		}
	}

	/**
	 * Clears the spinner and the remembered request, so a later menu creation does not bring it
	 * back.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressActive = false;
	}

	// Brings the service's playlist in line with a newly loaded one.
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Copy service playing track index if it is the same track.
					int playingTrackIndex = svcPlaylist.getCurrentIndex();
					// The service's own index is kept only when its item is the one actually
					// playing; otherwise the playing item is searched in the new list, first by
					// item and then by URL, giving -1 when absent.
					if (playingTrackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist, by item and then by URI.
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							playingTrackIndex = newPlaylist.indexOf(nowPlaying);
							if (playingTrackIndex == -1) {
								playingTrackIndex = newPlaylist.indexOfUrl(nowPlaying.url);
							}
						}
						else {
							playingTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingTrackIndex)) {
						newPlaylist.setCurrentIndex(playingTrackIndex);
					}
				}
				// The service's playback state is copied so the list shows the right play/pause
				// state for the new playlist object.
				newPlaylist.playbackState = audioService.getPlaybackState(); // Copy service player state.
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast while the service plays a different playlist. State changes
		 * update the title, buttons, blink timer and seek bar, then redraw the list so row
		 * indicators follow.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isServicePlayingPlaylist()) {
				if ("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.STATE");
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED".equals(action)) {
					// Only change if the UI exists!
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.brisaren.khotabafdalmiya.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition)); // Update UI.
					}
				} else if ("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						setTrackTitle(getString(R.string.no_track));
					} else {
						// While stopped, new now-playing text is blanked unless the title already
						// shows no_track, which keeps a stopped player from showing a stale title.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
						setTrackTitle(nowPlayingText);
					}
				} else if ("com.brisaren.khotabafdalmiya.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE");
					if (msg != null) setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to playlist manager results. For LOADED and EXPANDED, serviceIsSamePlaylist is
		 * computed before playlist is replaced, so it compares against the old playlist. The
		 * loaded playlist then takes the stored modes, is reconciled with the service, and is
		 * shown. NOT_LOADED starts an expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceIsSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio93495_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service playlist.
					updateServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save it.
					savePlaylist();

					// Update the service.
					if (serviceIsSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt from resources through
				// expansion, which also shows progress.
				expandPlaylist();
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio93495_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service playlist.
					updateServicePlaylist(playlist);

					refreshPlaylistView();
	
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	
					// Update the service.
					if (serviceIsSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// Progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93495.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus; only ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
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

	/**
	 * A single static helper is shared by every instance; isParentReachable calls it.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	@Override protected void onRestart() {
		// On return from the background, an expandable playlist is expanded again when the
		// manager's stored status is EXPANDED, or reloaded with the 24-hour (86,400,000 ms) age
		// when it is SAVED.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			// Expand or reload playlist as needed.
			PlaylistStatus status = Audio93495_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist(); // Refresh expansion.
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist on a background thread through the owner
	 * reference. For each track it clears a cached flag whose file is not kept on disk, resumes
	 * queued downloads when auto-download is on, stops stale PLAYING or STREAMING states, and
	 * marks the service's current item as streaming, playing or paused. It returns whether any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio93495 owner;

		@Override protected final Object doInBackground(Object[] params) {
			boolean itemChanged;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean keepTemp = CachePrefs.isStorageAvailable();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playlistsMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for its
					// item, so isSameAs matches no track.
					AudioItem serviceItem = playlistsMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					itemChanged = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.url;
							boolean itemsMatch = audioItem.isSameAs(serviceItem);
							if (owner.cacheService.contains(fileName)) {
								CacheItem cacheItem = owner.cacheService.getItem(fileName);
								// Purge a temp file unless it is kept and still on disk.
								if (cacheItem.cached && !(keepTemp && owner.cacheService != null && fileName != null
										&& fileName.length() > 0 && new File(owner.cacheService.getPath(fileName)).exists())) {
									owner.cacheService.setCached(fileName, false);
									itemChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) { // Resume download.
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										owner.cacheService.download(audioItem.url, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !itemsMatch)) {
									owner.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}
							if (playlistsMatch && itemsMatch) {
								if (owner.audioService.isPlaying()) { // Active.
									if (owner.audioService.isStreaming()) { // Streaming.
										owner.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
										itemChanged = true;
									}
									else { // Playing cached file.
										owner.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
										itemChanged = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the purge check runs.
					int trackCount = owner.playlist.size();
					itemChanged = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.url;
							if (owner.cacheService.contains(fileName) && owner.cacheService.getItem(fileName).cached
									&& !(keepTemp && owner.cacheService != null && fileName != null
									&& fileName.length() > 0 && new File(owner.cacheService.getPath(fileName)).exists())) {
								owner.cacheService.setCached(fileName, false); // Purge.
								itemChanged = true;
							}
						}
					}
				}
			}
			else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
				itemChanged = false;
			}
			return Boolean.valueOf(itemChanged);
		}

		@Override protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when a record changed and the task was not cancelled, for
		 * example by onStop.
		 */
		@Override protected final void onPostExecute(Object result) {
			boolean itemChanged = (Boolean)result;
			if (!isCancelled() && itemChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. onContextItemSelected dispatches on the group, while the item id
	 * carries the track index.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	private static final int GROUP_SAVE = 11;
	private static final int GROUP_CACHE_ONLY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_TEMP = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_CANCEL = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Codes 1 to 3 serve as permission request codes and as the pending ringtone request; 50
	 * identifies the return from the write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;
}
