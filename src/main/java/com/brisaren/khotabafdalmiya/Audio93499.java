/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and a seek bar that follows playback in a bound AudioService. The playlist is built
 * directly from resource arrays, or, when expandable, loaded or expanded by the
 * Audio93499_PlaylistManager service, which answers through broadcasts. onStart binds the service
 * and registers three receivers, and onStop unbinds and unregisters them. On connection the
 * activity hands its playlist to the service, and service broadcasts then drive the buttons,
 * title, time labels and a blinking time display while paused. Shuffle and repeat modes persist in
 * shared preferences and are copied into both the activity's and the service's playlists. Context
 * menu items set a track as a system sound after permission steps, share it, show a track-info
 * dialog, or drive the audio cache service.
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
 * The adapter reports row taps to onItemClick and asks populateContextMenu to fill each row's
 * context menu, so this activity is passed to it as both listeners.
 */
public class Audio93499 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.ItemClickListener,
				TrackListAdapter.ContextMenuCreator {

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored across recreation; the Stopped handling compares it with the no_track
	 * string.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Flipped on every blink tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	int appNameId = -1;
	/**
	 * ARGB white with alpha 0xDF (223 of 255); applyToolbarTheme replaces it with the toolbar
	 * theme or swatch colour, and active indicators and the transport icons are drawn in it.
	 */
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Dimmer colour for inactive shuffle and repeat indicators; derived from iconColor in
	 * applyToolbarTheme.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * onStart binds only when both flags are false; onStop unbinds when either is true and clears
	 * both.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and left true after connection until onStop, so a second bind
	 * is not issued while the first is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * These five flags gate the matching context menu entries and the share action; all start true
	 * and nothing shown here changes them.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the previous one.
	 */
	private Toast toast = null;

	/**
	 * Saved scroll offset of the track-info description; restored after recreation and applied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill track-info dialog 2; onSaveInstanceState stores them so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Null until the menu is created, or when the refresh action was removed; showRefreshProgress
	 * checks it before swapping in the progress view.
	 */
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * Records that refresh progress was requested before the menu item existed, so
	 * onCreateOptionsMenu can show it once the item is available.
	 */
	private boolean progressActive;

	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh entry stays; it is true when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; cleared by its OK button or cancel, saved across recreation,
	 * and it makes onCreate load the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * When true, onServiceConnected and refreshList start playback at track 0 and then clear it;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Item whose details dialog 3 is fetching; saved as a Parcelable so the fetch can be restarted
	 * after recreation, and cleared by showTrackInfo or cancellation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream URL equal to this one is not fetched again; volatile makes a write from any
	 * thread visible to the UI thread that reads it.
	 */
	volatile String lastBadUrl;
	/**
	 * Each tick toggles the current-time label; started when playback pauses, stopped on Playing,
	 * Stopped, Preparing and in onDestroy, where the label is made visible again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives the AudioService binding requested in onStart or playTrackAt.
	 */
	private ServiceConnection playerConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder carries a reference to the service instance, so the activity calls it
			// directly instead of through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			Playlist servicePlaylist;
			// Runs before the playlist handoff, so the seek bar is enabled here only when the
			// service already plays this playlist.
			updateSeekBar();
			// A service that was already paused when the activity returns starts the blinking time
			// label at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			// Handoff rules: an empty service playlist receives ours; a service holding the same
			// playlist lends us its instance so index and state match; a service playing some
			// other list is left untouched.
			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Each handoff in this class resets the service's trackIndex to 0 and turns
					// autoplay off, so handing a list over does not itself start playback.
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's instance keeps the current index and playback state
					// shared between the list shown and the list played.
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter =
							((TrackListAdapter) recyclerView.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A refresh deferred until the service existed now starts the first track.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// The indicators reflect the stored modes, read through getShuffleMode and
			// getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			cacheService =
					(AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's own cache file.
			cacheService.selectCache("Audio93499_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			cacheServiceBound = false;
			// The loader holder is dropped together with the cache connection.
			playlistLoader = null;
		}
	};

	/**
	 * Polls the service once a second while it is playing, and stops reposting itself as soon as
	 * isPlaying reports false.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the callback to that view's message queue.
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Created with the activity on the UI thread, so runnables posted to it (track info, errors)
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means no pending request; otherwise 1, 2 or 3 for ringtone, notification or alarm,
	 * carried across permission and settings round trips.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track waiting for a sound assignment, or -1.
	 */
	private int pendingItemId = -1;
	private PlaylistHolder playlistLoader;

	/**
	 * Builds the share text for one item: for title "Song", album "A", no artist, year "2001" it
	 * produces "Song (A, 2001)", plus " " and the URL for a remote item, wrapped in the
	 * listening_to format string; a null item formats an empty string.
	 */
	private String buildListeningText(AudioItem item) {
		String albumText;
		String artistText;
		String yearText;
		String uriText;
		String titlePart;
		String consolidatedTitle;
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;

		if (item != null) {
			titlePart = item.title;
			if (titlePart != null && titlePart.length() > 0) {
				albumText = item.album;
				artistText = item.artist;
				yearText = item.year;
				hasAlbum = (albumText != null && albumText.length() > 0);
				hasArtist = (artistText != null && artistText.length() > 0);
				hasYear = (yearText != null && yearText.length() > 0);
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty, and the present parts are joined with ", ".
				if (hasAlbum || hasArtist || hasYear) {
					consolidatedTitle = titlePart;
					consolidatedTitle += " (";
					if (hasAlbum) {
						consolidatedTitle += albumText;
						if (hasArtist) {
							consolidatedTitle += ", " + artistText;
						}
						if (hasYear) {
							consolidatedTitle += ", " + yearText;
						}
					} else if (hasArtist) {
						consolidatedTitle += artistText;
						if (hasYear) {
							consolidatedTitle += ", " + yearText;
						}
					} else if (hasYear) {
						consolidatedTitle += yearText;
					}
					consolidatedTitle += ")";
				} else {
					consolidatedTitle = titlePart;
				}
				titlePart = consolidatedTitle;

				// Remote items also carry their URL so the recipient can open the stream.
				if (item.isRemote()) {
					if (titlePart.length() > 0) {
						titlePart += " ";
					}
					titlePart += item.url;
				}
			} else {
				// An item without a title falls back to its URL, or to an empty string when that
				// is missing too.
				uriText = item.url;
				if (uriText != null && uriText.length() > 0) {
					titlePart = item.url;
				} else {
					titlePart = "";
				}
			}
		} else {
			titlePart = "";
		}

		return getString(R.string.listening_to, titlePart);
	}

	/**
	 * requestCode 1-3 names the sound (not a RingtoneManager constant). It doubles as the
	 * permission request code so onRequestPermissionsResult can tell which sound to set. The
	 * pending fields carry the track index across the asynchronous grant.
	 */
	private void handleStoragePermission(int requestCode, int index) {
		int permissionStatus;

		pendingRequestCode = requestCode;
		pendingItemId = index;
		permissionStatus =
				ContextCompat.checkSelfPermission(
						this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the permission, a rationale dialog is shown first if the system asks for one;
		// otherwise the permission is requested directly, and the answer arrives in
		// onRequestPermissionsResult under the same code.
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int which) {
								// showConfirmDialog attaches this listener to both OK and Cancel,
								// so which tells them apart; any non-positive answer drops the
								// pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio93499.this,
												new String[]
														{Manifest
																 .permission
																 .WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
												  new String[]
														  {Manifest.permission
																   .WRITE_EXTERNAL_STORAGE},
												  requestCode);
			}
		} else {
			// request codes 1-3 map to the ringtone, notification and alarm sound types
			switch (requestCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request finished synchronously, so nothing stays pending.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
	 * milliseconds; the reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMillisecs) {
		Intent intent =
				new Intent("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.action.LOAD",
						   null,
						   this,
						   Audio93499_PlaylistManager.class);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME",
						"Audio93499_playlist.json");
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeInMillisecs);
		startService(intent);
	}

	/**
	 * True for a non-null URI that differs from lastBadUrl.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	private void requestSettingsPermission(int requestCode, int index) {
		// Remembers the sound type and track so onActivityResult can continue once the settings
		// screen returns.
		pendingRequestCode = requestCode;
		pendingItemId = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this package's write-settings
								// access; code 50 routes the result back to onActivityResult.
								Intent writeSettingsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(
										Uri.parse("package:com.brisaren.khotabafdalmiya"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	/**
	 * A colour of -1 means "no swatch": iconColor then comes from the toolbar theme's primary
	 * colour, and keeps its previous value when no toolbar theme is set.
	 */
	private void applyToolbarTheme(int color) {
		int toolbarTheme;

		if (color == -1) {
			toolbarTheme = ThemeUtils.getAttrResourceId(this,
												  R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor =
						ThemeUtils.getPrimaryColor(
								ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			iconColor = color;
		}
		// tintColor equals iconColor unless a toolbar theme supplies a secondary colour derived
		// from it.
		tintColor = iconColor;
		toolbarTheme = ThemeUtils.getAttrResourceId(this,
											  R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor =
					ThemeUtils.getSecondaryColor(
							ThemeUtils.getThemedContext(this, toolbarTheme),
							iconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(iconColor);
		}
		TextView currentTimeText =
				(TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(iconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Shuffle and repeat get the dim colour here; updateShuffleIndicator and
			// updateRepeatIndicator later switch the active ones to iconColor.
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(iconColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a phone with voice service; any failure shows a toast, otherwise
	 * SetRingtoneService receives the item, folder and sound type.
	 */
	private void setAsSound(int index, int ringtoneType) {
		String mediaState;
		AudioItem selectedItem;
		Intent intent;
		boolean isLive;

		mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				} else {
					selectedItem = null;
				}
				if (selectedItem != null) {
					// Live streams have no fixed file, so they cannot become a system sound.
					isLive = selectedItem.source.isLive();
					if (isLive) {
							Toast.makeText(this,
										   getString(R.string.unable_to_set_live_stream,
													 getSoundTypeName(ringtoneType)),
										   Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularVoice() &&
							  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
									   R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					} else {
						intent = new Intent(this,
											SetRingtoneService.class);
						intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_ITEM",
										selectedItem);
						intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_TYPE",
										ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getSoundTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and caches it; a missing view makes the call a no-op.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Marks the index current, takes the item from the adapter, hands the playlist to the service
	 * and starts it with the play action and TRACK_INDEX; without a bound service only the index
	 * changes.
	 */
	private void playTrackAt(int index) {
		TrackListAdapter adapter;
		AudioItem audioItem;
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// recyclerView is set in onCreate and is dereferenced here without a null check.
		adapter = (TrackListAdapter) recyclerView.getAdapter();
		audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());
				intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes updateSeekBar refill the title from the
				// service's now-playing text.
				titleView = null;
				// If not yet bound, the same intent binds the service, and onServiceConnected
				// updates the seek bar when the binding arrives.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws, and the
	 * callers here pass only the three sound types.
	 */
	private String getSoundTypeName(int type) {
		String rc;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				rc = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rc = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				rc = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return rc;
	}

	/**
	 * Registers a template playlist (name, modes, class) as the manager's current playlist, then
	 * asks the manager to expand it from the resource arrays and save the result; the reply is
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and refresh progress shows until then.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.action.EXPAND",
						   null,
						   getApplicationContext(),
						   Audio93499_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio93499/playlist_525308_550641_93499";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The intent carries only resource ids and the file name, so the template is passed
		// through the manager's static slot before the service starts.
		Audio93499_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio93499_track_files);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio93499_track_titles);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio93499_track_descriptions);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio93499_track_types);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME",
						"Audio93499_playlist.json");
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);
		showRefreshProgress();
	}

	private void setTrackTitle(String status) {
		// statusText is stored before the view lookup so the text survives recreation even when
		// the view is missing.
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row position saved by savePreferences.
	 */
	void refreshList() {
		RecyclerView.Adapter adapter;
		int pos;
		SharedPreferences prefs;

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new TrackListAdapter(this,
											 this,
											 this,
											 playlist,
											 R.layout.audio_list_row_audio93499));
			} else {
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((TrackListAdapter) adapter).setPlaylist(playlist);
				}
			}
			// "listIndex" is written in savePreferences from the first fully visible row; 0 when
			// nothing was saved.
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				pos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			// Deferred playback starts only if the service is stopped or is paused on a
			// different list. The flag is cleared either way.
			if (pendingRefresh && playlist != null && audioService != null) {
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
						 !playlist.isSamePlaylist(audioService.getPlaylist()))) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as the default; Enum.valueOf throws for an unknown name and
	 * never returns null, so the fallbacks below run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rc;
		SharedPreferences prefs;
		String storedMode;

		// Shuffle and repeat modes live in this shared preferences file, separate from the
		// per-activity preferences used for scroll position.
		prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		rc = null;
		if (prefs != null) {
			storedMode = prefs.getString("REPEAT_MODE",
										 Playlist.RepeatMode.OFF.name());
			rc = Playlist.RepeatMode.valueOf(storedMode);
		}

		if (rc == null) {
			if (playlist != null) {
				rc = playlist.repeatMode;
			} else if (audioService != null) {
				rc = audioService.getRepeatMode();
			} else {
				rc = Playlist.RepeatMode.OFF;
			}
		}

		return(rc);
	}

	/**
	 * Same pattern as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode rc;
		SharedPreferences prefs;
		String storedMode;

		prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		rc = null;
		if (prefs != null) {
			storedMode = prefs.getString("PLAYLIST_MODE",
										 Playlist.ShuffleMode.SEQUENTIAL.name());
			rc = Playlist.ShuffleMode.valueOf(storedMode);
		}

		if (rc == null) {
			if (playlist != null) {
				rc = playlist.shuffleMode;
			} else if (audioService != null) {
				rc = audioService.getShuffleMode();
			} else {
				rc = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (rc);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, together with the playlist's playback
	 * state and current index; commit writes synchronously before returning.
	 */
	private void savePreferences() {
		int position;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState",
										 playlist.playbackState.name());
						editor.putInt("currentTrack",
									  playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate used by the receivers, seek bar and prev/next buttons: true only when a service
	 * exists and plays the same playlist as the one shown here.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return(audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * From API 23 writing system settings needs a runtime grant checked with
	 * Settings.System.canWrite; earlier versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean rc;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rc = Settings.System.canWrite(this);
		} else {
			rc = true;
		}
		return (rc);
	}

	/**
	 * Devices without a telephony radio report PHONE_TYPE_NONE and cannot use a ringtone; a
	 * missing TelephonyManager is treated as having voice.
	 */
	private boolean hasCellularVoice() {
		boolean rc;
		TelephonyManager man;

		man = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		rc = (man == null || man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return rc;
	}

	/**
	 * With the menu item present the progress view is shown and the pending flag cleared;
	 * otherwise the flag records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
				R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Restores the refresh item's normal icon and clears any pending request; onStop calls it so
	 * progress is not left spinning.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressActive = false;
	}

	/**
	 * SHUFFLE keeps the current drawable and colours it with iconColor; every other mode resets
	 * the plain shuffle icon in the dim tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle;

		shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SHUFFLE:
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffle.setImageDrawable(
							getResources().
									getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(
							getResources().
									getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK are drawn in iconColor, OFF
	 * and unknown modes in tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat;

		repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(
							getResources().
									getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(
							getResources().
									getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(
							getResources().
									getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(
							getResources().
									getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Looks the seek bar up again each call, since onStop drops it; it is enabled only while the
	 * service plays this playlist, with max set to the track duration in the units getPosition
	 * uses.
	 */
	private void updateSeekBar() {
		int position;
		int duration;

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Without a loaded track the bar stays enabled but resets to 0.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					// -1 position or duration means unknown and is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// The periodic updater starts only while playing; it stops itself once
					// playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(
							SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser is false for setProgress calls from the updater and broadcasts,
						// so only drags by the user seek the service.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible when both views exist: pause while the service is
	 * playing this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingCurrent;

		playingCurrent = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the shown playlist (shuffling and redrawing it for SHUFFLE) and to the
	 * service's list, persists it as "PLAYLIST_MODE", and shows msg when it is non-empty; menu
	 * callers pass null, so they stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		Playlist servicePlaylist;

		servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				refreshList();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when hasSameTracks does not
				// report it as matching the list shuffled just above.
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
								 mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the shown playlist, updates the indicator,
	 * persists "REPEAT_MODE", and toasts msg when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The same listener serves OK and Cancel, so callers switch on which; back or outside-touch
	 * dismissal goes to cancelListener.
	 */
	private void showConfirmDialog(
			String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Empty or null messages are ignored; the shared Toast's text is replaced and shown again.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The manager's static current playlist is set before the SAVE intent, which carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.action.SAVE",
						   null,
						   this,
						   Audio93499_PlaylistManager.class);
		intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93499_playlist.json");
		Audio93499_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void attachPlaylistToService(Playlist newPlaylist) {
		Playlist currentPlaylist;
		AudioItem currentAudioItem;
		int index;

		// With no service playlist the new list is handed over directly, without repositioning or
		// copying the playback state.
		if (audioService != null && newPlaylist != null) {
			currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the one shown, it is adopted only if it
				// is the same playlist as the new one; another playlist makes the method return
				// and leave the service alone.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					index = currentPlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in the new list by identity,
					// then by URL, e.g. a miss by item but a URL hit at row 5 selects 5.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
														  audioService.getCurrentItem())) {
						currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							index = newPlaylist.indexOf(currentAudioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentAudioItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, from no current item or no match, leaves the new list's
					// selection unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carrying the state over keeps the new list's playback state equal to the
				// service's.
				newPlaylist.playbackState =
						audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	void showTrackInfo(
			final AudioItem item,
			final ShoutcastInfo info) {
		// May be called from a background callback; the fields are cleared at once and the UI work
		// is posted to the UI thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String lineSeparator;

					// Closes progress dialog 3 before opening info dialog 2.
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference, so only that very object
					// counts as "no stream info".
					if (info != null && info != ShoutcastInfo.empty()) {
						lineSeparator = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, a blank line,
						// and the song, e.g. "Radio" + two separators + "Artist - Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle =
									item.title +
											lineSeparator + lineSeparator +
											info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// status 0 reads as offline, any other value as online, followed by
						// listener counts and bitrate, one per line.
						trackInfoShoutcast =
								((info.status != 0) ?
										 getString(R.string.metadata_status_online)
										 :
										 getString(R.string.metadata_status_offline)) +
										lineSeparator +
										getString(R.string.metadata_current_listeners,
												  info.currentListeners, info.uniqueListeners) +
										lineSeparator +
										getString(R.string.metadata_peak_listeners,
												  info.peakListeners) +
										lineSeparator +
										getString(R.string.metadata_max_listeners,
												  info.maxListeners) +
										lineSeparator +
										getString(R.string.metadata_bitrate,
												  info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// This path never fills artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
				}
			});
		}
	}

	/**
	 * Called by the track-info callbacks Audio93499_TrackInfoLoadCallback and
	 * Audio93499_ShowTrackInfoRunnable once the fields are set, before the dialog opens.
	 */
	void refreshTrackInfoViews() {
		// Resetting the scroll makes onPrepareDialog show the description from the top for the new
		// item.
		trackInfoScrollY = 0;
	}

	/**
	 * Runs off the UI thread to reconcile cache entries for every playlist row with files on disk
	 * and with the player's state, returning whether anything changed; the activity field must be
	 * set before execute, since doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio93499 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			int count;
			int i;
			AudioItem audioItem;
			AudioItem serviceItem;
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;
			String url;
			boolean storageAvailable;
			boolean isAutoDownload;
			boolean isCacheChanged = false;
			boolean isPlaylistMatch;
			boolean isItemMatch;
			boolean isPlaying;
			boolean isFileExists;

			if (activity.playlist != null && activity.cacheService != null) {
				storageAvailable = CachePrefs.isStorageAvailable();
				isAutoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, isPlaylistMatch is false, so no row
					// gets the current-item status updates below.
					isPlaylistMatch =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					serviceItem = (isPlaylistMatch ?
								   activity.audioService.getCurrentItem() : AudioItem.empty());
					count = activity.playlist.size();
					// The loop checks isCancelled on each row so onStop's cancel ends it early.
					for (i = 0; i < count && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.url;
							isItemMatch = audioItem.isSameAs(serviceItem);
							if (activity.cacheService.contains(url)) {
								cacheItem =
										activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									// An entry marked cached loses that mark when storage is
									// unavailable, the URL is empty, or the file at its cache path
									// is gone.
									if (!storageAvailable ||
											activity.cacheService == null ||
											url == null ||
											url.length() == 0 ||
											!(new File(activity.cacheService.getPath(url)).exists())) {
										isFileExists = false;
									} else {
										isFileExists = true;
									}
									if (!isFileExists) {
										activity.cacheService.setCached(url,false);
										isCacheChanged = true;
									}
								}
								cacheState = cacheItem.state;
								// With auto-download on, queued entries for cacheable, non-live
								// items are downloaded.
								if (isAutoDownload &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() &&
											!audioItem.source.isLive()) {
										activity.cacheService.download(audioItem.url,
																		false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										!(isPlaylistMatch && isItemMatch)) {
									// A PLAYING or STREAMING status on any row other than the
									// service's current item is stale and is reset to STOPPED.
									activity.cacheService.setStatus(url,
																		CacheItem.CacheState.STOPPED);
									isCacheChanged = true;
								}
							}
							// The current item's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaylistMatch && isItemMatch) {
								isPlaying = activity.audioService.isPlaying();
								if (isPlaying) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										isCacheChanged = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										isCacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									isCacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file-existence check runs.
					count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.url;
							if (activity.cacheService.contains(url)) {
								cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (!storageAvailable ||
											activity.cacheService == null ||
											url == null ||
											url.length() == 0 ||
											!(new File(activity.cacheService
															   .getPath(url)).exists())) {
										isFileExists = false;
									} else {
										isFileExists = true;
									}
									if (!isFileExists) {
										activity.cacheService.setCached(url, false);
										isCacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(isCacheChanged);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isChanged = (Boolean) result;

			// onPostExecute runs on the UI thread; a cancelled task or no change skips the adapter
			// refresh.
			if (!isCancelled() && isChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			boolean isPlaylistReplaced;
			Playlist managerPlaylist;
			Playlist.RepeatMode mode;
			Playlist.ShuffleMode shufflingMode;
			Playlist currentPlaylist;

			String action = intent.getAction();

			// Replacement is decided against the old playlist, before the field is overwritten,
			// and is true only with a service whose list is empty or the same playlist.
			isPlaylistReplaced = false;
			if ("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
						isPlaylistReplaced = true;
					}
				}
				// Modes come from preferences, overriding whatever the loaded file carried.
				mode = getRepeatMode();
				shufflingMode = getShuffleMode();
				managerPlaylist = Audio93499_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shufflingMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written back through the manager.
					savePlaylist();
					// isPlaylistReplaced is true only when audioService was non-null above, so the
					// calls below have a service.
					if (isPlaylistReplaced) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					// A service still paused on this playlist resumes the blinking time label.
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt by expansion from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handoff as after loading, but without savePlaylist, since the expand
				// request already asked the manager to save.
				if (audioService != null) {
					currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null ||
							currentPlaylist.isSamePlaylist(playlist)) {
						isPlaylistReplaced = true;
					}
				}
				mode = getRepeatMode();
				shufflingMode = getShuffleMode();
				managerPlaylist = Audio93499_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shufflingMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaylistReplaced) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws if the status name is not a constant; only
				// ERROR_EXPANDING has handling, which stops the refresh progress.
				String stringStatus =
						intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(stringStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
	 * plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			int position;
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED".equals(action)) {
					String stringStatus =
							intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.STATE");
					// The sender must include a valid STATE name, since valueOf throws on null or
					// an unknown value.
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(stringStatus);
					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							// Playing stops the blink and leaves the time label visible.
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								blinkController.start();
							}
							break;
						case Stopped:
							// The seek bar may have been dropped in onStop, so it is looked up
							// again before resetting to 0.
							if (seekBar == null) {
								seekBar =
										(SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared on stop unless it already shows the no-track
							// text.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Preparing shows the new title and the pause button at once, before audio
						// starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}
					// Every state change redraws the list so rows can reflect the playing track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED".equals(action)) {
					// Broadcast positions are applied directly; progressUpdater handles the steady
					// ticks.
					if (seekBar != null) {
						position = intent.getIntExtra("com.brisaren.khotabafdalmiya.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track; a non-empty text arriving while
					// stopped blanks the title instead, unless it already reads no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText
									.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
					setTrackTitle(title);
				} else if ("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.brisaren.khotabafdalmiya.broadcast.ERROR".equals(action)) {
					// Playback errors replace the title text; a missing message leaves it
					// unchanged.
					String error = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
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
			} else if ("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable() {
		return(parentResolver.isReachable(this, "material"));
	}

	@Override
	protected void setContentView() {
		// audio_main supplies the recycler, the music_controls stub and the ad layout used in
		// onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 is the write-settings screen opened by requestSettingsPermission; if access
			// was granted the pending sound request continues into the storage-permission step,
			// otherwise it is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemId != -1) {
						handleStoragePermission(pendingRequestCode, pendingItemId);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id;
		Intent intent;

		if (view != null) {
			id = view.getId();
			// Play hands the shown playlist to the service and starts at its current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					intent = new Intent(audioService.getPlayAction(),
										null,
										this,
										audioService.getClass());
					intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX",
									playlist != null ?
											playlist.getCurrentIndex() : 0);
					// Player type 0 is the value passed on every start intent in this class.
					intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE",
									0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go to it; otherwise only the
				// selection in the shown list moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
										null,
										this,
										audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
										null,
										this,
										audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									  getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									  getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
									  getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, final int position) {
		AudioItem item;
		// The group id names the action and the item id carries the row position, which
		// onContextItemSelected reads back; an invalid position leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,
						 position,
						 0,
						 R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with voice service, matching the check in
			// setAsSound.
			if (showRingtoneMenu && hasCellularVoice()) {
				menu.add(1,
						 position,
						 0,
						 R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2,
						 position,
						 0,
						 R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3,
						 position,
						 0,
						 R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4,
						 position,
						 0,
						 R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rc;
		int requestCode;
		int index;
		int groupId;
		AudioItem audioItem;
		Intent intent;
		boolean updated;

		// The item id is the row position; -1 means no position and goes to the superclass.
		index = item.getItemId();
		rc = (index != -1);
		if (rc) {
			groupId = item.getGroupId();
			// the group id selects the action, the item id is the track index
			switch (groupId) {
				case 1:
					if (showRingtoneMenu) {
						requestCode = 1;
						// Sound assignments need write-settings access first and storage
						// permission second; each step may leave the activity and return through a
						// callback.
						if (canWriteSettings()) {
							handleStoragePermission(requestCode, index);
						} else {
							requestSettingsPermission(requestCode, index);
						}
					}
					break;
				case 2:
					if (showNotificationMenu) {
						requestCode = 2;
						if (canWriteSettings()) {
							handleStoragePermission(requestCode, index);
						} else {
							requestSettingsPermission(requestCode, index);
						}
					}
					break;
				case 3:
					if (showAlarmMenu) {
						requestCode = 3;
						if (canWriteSettings()) {
							handleStoragePermission(requestCode, index);
						} else {
							requestSettingsPermission(requestCode, index);
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
					playTrackAt(index);
					break;
				case 15:
					playTrackAt(index);
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case 16:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					updated = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							// Restart rewinds the service for the current track, or only clears
							// the cached resume offset for any other row; the list is redrawn when
							// anything changed.
							audioService.seekTo(0);
							updated = true;
							if (cacheService != null) {
								cacheService.setOffset(playlist.getUrl(index), 0);
							}
						} else {
							if (cacheService != null) {
								cacheService.setOffset(playlist.getUrl(index), 0);
								updated = true;
							}
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Track info opens progress dialog 3, whose onPrepareDialog starts the fetch for
				// pendingTrackInfoItem.
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 4:
					if (showShareMenu) {
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String title = buildListeningText(audioItem);
								// If the built text is empty, the share falls back to "listening
								// to" plus the app name.
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
													  AppStrings.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								intent = null;
								Toast.makeText(this,
											   R.string.error_could_not_get_selected_item,
											   Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this,
										   R.string.error_no_playlist,
										   Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						// Downloads apply only to cacheable, non-live items; with no bound cache
						// service an intent to AudioCacheService carries the URL and the autoplay
						// choice instead.
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							} else {
								intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
								intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							} else {
								intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
								intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deleting uses the bound cache service when present, otherwise an
							// intent with the URL.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DELETE",
													null,
													getApplicationContext(),
													AudioCacheService.class);
								intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					rc = super.onContextItemSelected(item);
					break;
			}
		} else {
			rc = super.onContextItemSelected(item);
		}
		return(rc);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved state, then chooses how the playlist is
		// obtained; playback hookup waits for onStart.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio93499_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each control is wired to onClick only if the inflated layout contains it.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton =
				(ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton =
				(ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =
				(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list view is required; later code dereferences recyclerView without null checks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppStrings.getDefault(this);
		}
		boolean isProgressDisplayed = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means dialog 3 was fetching when the activity was destroyed.
			isProgressDisplayed = (pendingTrackInfoItem != null);
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// When the manager is not already busy, an expandable playlist is loaded from its saved
		// file, and a plain one is built straight from the resource arrays.
		if (!Audio93499_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
										  R.array.Audio93499_track_types,
										  R.array.Audio93499_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; an open or pending track-info dialog passes 0 instead.
				loadPlaylist(showingTrackInfo || isProgressDisplayed ? 0L: 86400000L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio93499/playlist_525308_550641_93499";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
										  R.array.Audio93499_track_files,
										  R.array.Audio93499_track_titles,
										  R.array.Audio93499_track_descriptions,
										  R.array.Audio93499_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// With saved state the restored expandable and refresh flags are kept; a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
											  R.array.Audio93499_track_types,
											  R.array.Audio93499_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows refresh progress, replayed by onCreateOptionsMenu if the
			// menu is not built yet.
			if (Audio93499_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)
				findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)
				getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Theme colours apply until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rc;
		AlertDialog.Builder builder;
		ProgressDialog progress;

		// 2 is the track info dialog, 3 the progress shown while track info is fetched
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				builder =
						new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog, int whichButton) {
						// Closing the dialog either way clears showingTrackInfo, so it is not
						// reopened after recreation.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				rc = builder.create();
				break;
			case 3:
				progress = new ProgressDialog(this);
				rc = progress;
				progress.setMessage(
						getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog so the
				// next request builds it anew.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				rc = super.onCreateDialog(id);
				break;
		}
		return(rc);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean rc;
		MenuInflater inflater;
		MenuItem shareMenuItem;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With showShareAction, share is always shown in the toolbar; otherwise it is removed.
		if (showShareAction) {
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a progress request made
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		rc = super.onCreateOptionsMenu(inflater, menu, false);
		return rc;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding and receiver removal happen in onStop; here the blink timer and any fetch stop
		// and the service reference is dropped.
		blinkController.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		int id;
		String title;
		Intent intent;
		AudioItem audioItem;

		rc = false;
		id = item.getItemId();
		// Share prefers the service's now-playing text; with no track in the service it describes
		// the selected playlist item, and with nothing usable it names the app.
		if (id == R.id.share) {
			rc = true;
			title = "";
			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getNowPlayingText();
				if (title == null || title.length() == 0 ||
						title.equals(getString(R.string.no_track))) {
					title = "";
				} else {
					title = getString(R.string.listening_to, title);
				}
				audioItem = audioService.getCurrentItem();
				// Remote items append their URL after a space, as buildListeningText does.
				if (audioItem != null && audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.url;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioItem = playlist.getCurrentItem();
					title = buildListeningText(audioItem);
				}
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to,
								  AppStrings.getAppName(this, appNameId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
		} else if (id == R.id.stop) {
			rc = true;
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.refresh) {
			rc = true;
			// The scroll position is saved before the playlist is rebuilt, so refreshList can
			// restore it.
			savePreferences();
			expandPlaylist();
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			// Repeat entries are handled here only when a playlist exists; otherwise rc stays
			// false and the superclass gets the item.
			if (playlist != null) {
				rc = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				rc = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				rc = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (id == R.id.goto_current_track) {
			rc = true;
			// Scrolls to the current track, or toasts when there is none.
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this,
							   R.string.no_current_track,
							   Toast.LENGTH_LONG).show();
			}
		}
		if (!rc) {
			rc = super.onOptionsItemSelected(item);
		}
		return(rc);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playlist state are committed whenever the activity leaves the
		// foreground.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView title;
		View heading;
		View line;
		TextView text;
		ScrollView scrollView;
		AudioItem item;

		// Dialog 2 shows the stored title, or track_has_no_title when it is empty; each of artist,
		// album, year, stream info and description is shown with its heading and divider only when
		// non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				title = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (title != null) {
					if (!(trackInfoTitle == null || trackInfoTitle.length() == 0)) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling before layout would use the old content height.
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch. Live streams read HTML info, assets read their file
			// descriptor, and other files go through RemoteTrackInfoTask. Each path ends in
			// one of the track-info callbacks Audio93499_HtmlLoadCallback to Audio93499_TrackInfoErrorRunnable.
			item = pendingTrackInfoItem;
			// Without a pending item, an error runnable is posted instead of starting a fetch.
			if (item != null) {
				if (item.source.isLive()) {
					// A URI equal to lastBadUrl is not fetched again, and empty info is shown
					// instead.
					if (isNewBadUrl(item.url)) {
						// The task is kept in trackInfoTask so cancelling dialog 3 or onDestroy
						// can stop it.
						HtmlInfoLoader htmlLoader =
								new HtmlInfoLoader(new Audio93499_HtmlLoadCallback(this, item));
						trackInfoTask = htmlLoader;
						htmlLoader.execute(new String[]{item.url});
					} else {
						// A known bad URL skips the network and shows only the item's own fields.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Non-live items share one callback, whether they come from assets or from a
					// URL.
					TrackInfoCallback fileInfoCallback = new Audio93499_TrackInfoLoadCallback(this, item);
					if (item.isAsset()) {
						AssetDescriptorTask assetTask = new AssetDescriptorTask(fileInfoCallback);
						trackInfoTask = assetTask;
						try {
							String uri = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened under the playlist folder when one is set, e.g.
							// folder "audio" and url "a.mp3" give "audio/a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ioEx) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// basic info is shown through a posted runnable.
							ioEx.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio93499_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileInfoCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio93499_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rc;
		MenuItem menuItem;
		SubMenu submenu;

		// Checks the submenu entry matching the stored shuffle mode each time the menu is shown.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				menuItem = submenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int itemId;
				// The repeat submenu checks the entry for the stored mode, with OFF for anything
				// unexpected.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		rc = super.onPrepareOptionsMenu(menu);
		return rc;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from handleStoragePermission; the track index comes from
		// pendingItemId, and an empty result (dialog dismissed) does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after any result, granted or not.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status re-expands, a
		// SAVED one reloads with the 24-hour limit.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status =
					Audio93499_PlaylistManager
							.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being recreated for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		View scrollView;
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved only while a fetch is running, which makes onCreate treat the
		// dialog as pending.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
											 pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset is captured only while the info dialog is shown.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent;

		// The player type preference is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind uses a START action with player type 0; onServiceConnected completes the hookup
		// asynchronously.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent("com.brisaren.khotabafdalmiya.audio.action.START",
								null,
								this,
								AudioService.class);
			intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start, guarded by null, and onStop unregisters it
		// and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter fltr = new IntentFilter("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED");
			fltr.addAction("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			fltr.addAction("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED");
			fltr.addAction("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED");
			fltr.addAction("com.brisaren.khotabafdalmiya.broadcast.ERROR");
			fltr.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, fltr);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter fltr = new IntentFilter("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET");
			fltr.addAction("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR");
			fltr.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, fltr);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter fltr = new IntentFilter("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_LOADED");
			fltr.addAction("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			fltr.addAction("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_SAVED");
			fltr.addAction("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			fltr.addAction("com.brisaren.khotabafdalmiya.Audio93499.PlaylistManager.broadcast.ERROR");
			fltr.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, fltr);
			}
		}

		// If the service is not connected yet the seek bar is disabled here, and
		// onServiceConnected updates it again once it is.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio93499_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Cancelling the sync task makes its loop stop and skips its UI update.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in progress, so a connection requested in onStart is
		// always released here.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int blendFrom, int blendTo) {
		// blendFrom of -1 means no swatch colour for the controls bar; blendTo goes to
		// applyToolbarTheme, where -1 falls back to the theme colours.
		if (blendFrom != -1) {
			toolbarColor = blendFrom;
			LinearLayout layout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(blendTo);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
