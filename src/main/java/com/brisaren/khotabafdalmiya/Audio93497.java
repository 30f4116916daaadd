/*
 * Drives a screen that plays an audio playlist. It shows the tracks in a RecyclerView above a
 * control bar with a seek bar, and it sends play, pause, stop, previous and next requests to a
 * bound AudioService as startService intents. The playlist is built directly from resource arrays,
 * or, when it is expandable, it is loaded, expanded and saved by Audio93497_PlaylistManager, whose
 * results come back as broadcasts to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them. Service
 * broadcasts update the controls only while the service holds this screen's playlist. Context-menu
 * entries set a track as a system sound after permission checks, share it, show its info through
 * dialogs 3 and 2, or drive the cache service. Shuffle and repeat modes persist in the
 * "AudioActivity" shared preferences.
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
 * Acts as both the row-click listener and the context-menu builder for TrackListAdapter, and
 * passes itself for both roles when showPlaylist creates the adapter.
 */
public class Audio93497 extends AndromoActivity implements View.OnClickListener,
                                    TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator {

  /**
   * One helper shared by all instances of this activity. It is used here only by isParentReachable
   * to check the "material" parent.
   */
  private static AndromoActivity.ActivityHelper sThemeHelper = new AndromoActivity.ActivityHelper();

  /**
   * Background color of the control bar. It is taken from onToolbarSwatchReady only when that
   * callback passes a color other than -1.
   */
  private int musicControlsColor;
  /**
   * Last text written by setStatusText. It is saved under "StatusText" and put back in onCreate,
   * and it is compared with the no_track string when playback stops.
   */
  private String statusText;
  /**
   * Set by audioServiceConnection once binding completes and cleared in onDestroy. Binding is
   * asynchronous, so almost every use first checks for null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Filled by cacheServiceConnection. While it is null, the download and delete actions in
   * onContextItemSelected fall back to sending intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cache-state sync task. onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog. It is saved across recreation and applied
   * after layout in onPrepareDialog, and it is reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo text fields feed dialog 2. A null or empty field hides its heading, divider line
   * and text view in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. Preparing dialog 3 reads it to start the fetch, and it is
   * saved as a parcelable so a recreated activity can fetch again.
   */
  AudioItem pendingItem;
  /**
   * Fetch task currently running for pendingItem. It is cancelled when dialog 3 is cancelled and
   * in onDestroy.
   */
  TrackInfoTask pendingTask;
  /**
   * Stream URL for which isNewStreamUrl returns false, so stream metadata is not fetched for it.
   * It is declared volatile, so any thread reads the latest write.
   */
  volatile String lastBadUrl;
  /**
   * True when the resource arrays describe an expandable playlist. It enables load and save
   * through the playlist manager, and it is kept across recreation.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next showPlaylist or service connection that finds a playlist plays track 0 and
   * then clears the flag.
   */
  private boolean pendingRefresh;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu. It is null before the menu exists or when the menu drops
   * the action, and in that case showRefreshProgress defers through startProgressWhenActionReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before refreshMenuItem existed, so that onCreateOptionsMenu can
   * start the spinner later. It is kept across recreation.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible. Its OK button and cancel clear it, and it is saved
   * so the dialog contents can be rebuilt after recreation.
   */
  boolean showingTrackInfo;
  /**
   * This screen's own playlist. It can be a different instance from the service's playlist, and
   * isSamePlaylist is used to compare the two.
   */
  private Playlist playlist;
  private PlaylistHolder pendingCallback;

  /**
   * These views are looked up lazily by the helpers that use them. onStop clears titleView and
   * seekBar so they are looked up again next time.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Stays -1 until onCreate fills in AppStrings.getDefault. It names the app in the share fallback
   * text.
   */
  int appNameId = -1;
  /**
   * The pair pendingRequestCode and pendingItemPosition carries a sound request across permission
   * dialogs and the write-settings screen. The codes are 1 for ringtone, 2 for notification and 3
   * for alarm, and -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemPosition = -1;

  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * Created on first use and then reused, so each message updates the same Toast instance.
   */
  private Toast toast = null;

  /**
   * Both colors start as the same translucent white until applyControlColors replaces them with
   * theme or swatch colors.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * serviceBindRequested stops a second bindService between the call and onServiceConnected.
   * onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags gate both the context-menu entries and their handlers. All of them start true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean contextShareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Current blink phase of the time label. blinkTask flips it on each tick.
   */
  private boolean indicatorVisible = false;
  /**
   * Created when the activity is constructed, so posted runnables run on the main thread.
   * Track-info results are handed back through it.
   */
  private final Handler handler = new Handler();

  /**
   * Screen rotation captured in onCreate, or -1 if no display was returned.
   */
  private int displayRotation = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder must be a ServiceBinder whose serviceReference holds the AudioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      // update UI to reflect current playlist
      refreshSeekBar();

      // A service that is already paused makes the time label start blinking right away.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Reconciles the screen's playlist with the service's: it adopts the service instance when
      // both describe the same playlist, and it hands ours over when the service has none.
      if (playlist != null && audioService != null) {
        Playlist sourcePlaylist = audioService.getPlaylist();
        if (sourcePlaylist != null && sourcePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(sourcePlaylist)) {
            // The service already holds this playlist; adopt its instance.
            playlist = sourcePlaylist;
            // Each hand-off to the service in this class resets trackIndex to 0, and most of them
            // also turn off autoplay.
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(sourcePlaylist);
          }
        } else {
          // The service has no playlist yet, hand it ours.
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A refresh left waiting for the connection starts the first track now.
        if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }

      // Redraws the shuffle and repeat icons from the stored modes.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // Points the cache service at this screen's cache file as soon as it connects.
      audioCacheService.selectCache("Audio93497_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      // Drops the callback waiting on the cache service, because that service is gone.
      pendingCallback = null;
    }
  };

  // toggles the current time label while playback is paused
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // The runnable does nothing until the time label has been looked up. Each tick either shows
      // or hides the label and then flips the phase.
      if (currentTimeView != null) {
        if (indicatorVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        indicatorVisible = !indicatorVisible;
      }
    }
  });

  /**
   * Keeps the seek bar and time label following playback. It reposts itself every 1000 ms only
   * while the service reports isPlaying, and refreshSeekBar starts the chain.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int msec = audioService.getPosition();
          // A position of -1 shows "0:00" instead of a formatted time.
          if (msec != -1) {
            seekBar.setProgress(msec);
            setCurrentTimeText(TimeFormatter.format(msec));
          } else {
            seekBar.setProgress(msec);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share sentence for one item. For example, title "Song", artist "Ann", no album and
   * year "1999" give "Song (Ann, 1999)", and a remote item then gets a space and its URL appended.
   * With no title, the URL alone is used, and a null item gives "". The result is always wrapped
   * in the listening_to string.
   */
  private String buildShareText(AudioItem item) {
    String text;
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.isRemote()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.url;
        }
      } else {
        String url = item.url;
        if (url != null && url.length() > 0) {
          text = item.url;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the request first so that the permission callbacks can finish it. If storage write is
   * already granted, it sets the sound at once and clears the pending pair. Otherwise it asks for
   * the permission, showing an explanation dialog first when the platform says one is due.
   */
  private void requestStorageAndSetSound(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingItemPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request uses the stored code, so onRequestPermissionsResult knows which
                // sound type to set.
                ActivityCompat.requestPermissions(Audio93497.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining or cancelling the explanation drops the pending request.
                pendingRequestCode = -1;
                pendingItemPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemPosition = -1;
          }
        });
      } else {
        // The answer arrives in onRequestPermissionsResult under the same request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Maps the request code to the RingtoneManager type. Any code other than 1, 2 or 3 does
      // nothing.
      switch (requestCode) {
        case 1:
          setSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingItemPosition = -1;
    }
  }

  /**
   * Asks Audio93497_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as the
   * age limit. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * PLAYLIST_NOT_LOADED leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.action.LOAD", null,
            this, Audio93497_PlaylistManager.class);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93497_playlist.json");
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Prepares dialog 2's fields for a live stream. With metadata whose song title is "X", the title
   * becomes the item title, two line separators and then "X". The Shoutcast block lists online or
   * offline status (offline when status is 0), listeners, peak, maximum and bitrate, one per line.
   */
  private void fillStreamInfo(AudioItem item, ShoutcastInfo metadata) {
    // Compared by reference, so only the exact instance returned by ShoutcastInfo.empty() counts
    // as no metadata.
    if (metadata != null && metadata != ShoutcastInfo.empty()) {
      String separator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
              .append(metadata.status != 0
                      ? getString(R.string.metadata_status_online)
                      : getString(R.string.metadata_status_offline))
              .append(separator)
              .append(getString(R.string.metadata_current_listeners,
                      metadata.currentListeners, metadata.uniqueListeners))
              .append(separator)
              .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
              .append(separator)
              .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
              .append(separator)
              .append(getString(R.string.metadata_bitrate, metadata.bitrate))
              .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared so that values from an earlier track do not show for a
    // stream.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the pending fetch and then posts the UI work to the main thread. On that thread it
   * removes the progress dialog 3, fills the fields and opens dialog 2 scrolled to the top.
   */
  void showStreamInfo(final AudioItem item, final ShoutcastInfo metadata) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          fillStreamInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * Called by the track-info callbacks Audio93497_TrackInfoLoadCallback and
   * Audio93497_ShowTrackInfoRunnable once the fields are set, before the dialog opens.
   */
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * The SHUFFLE case only applies the active tint and keeps whatever drawable is current. Every
   * other mode resets the shuffle drawable and applies the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist, which is reshuffled and redrawn when the mode is
   * SHUFFLE. It then applies the mode to the service's playlist, which is shuffled only when there
   * is no local playlist or the two hold different tracks. Last, it stores the mode name under
   * PLAYLIST_MODE and shows the message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        showPlaylist();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable. The other modes use the plain repeat drawable,
   * tinted active for ALL_TRACKS and inactive for OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the repeat mode on the service and the local playlist when each exists, redraws the icon,
   * and stores the mode name under REPEAT_MODE. A null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument. The
   * cancel listener covers back-press and outside touches.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
            .create().show();
  }

  /**
   * The pause button shows, and the play button hides, only when playback is running and the
   * service holds this screen's playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingOurPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is connected, the URL is non-empty, and the file at the cache
   * path exists on disk.
   */
  private boolean isCachedFileAvailable(String url) {
    return audioCacheService != null && url != null && url.length() > 0
            && new File(audioCacheService.getPath(url)).exists();
  }

  /**
   * False for a null url or one equal to lastBadUrl. In that case onPrepareDialog skips the
   * stream metadata fetch.
   */
  private boolean isNewStreamUrl(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * Stores the request and then offers the system write-settings screen for this package, using
   * request code 50. onActivityResult resumes the request from there.
   */
  private void requestWriteSettings(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingItemPosition = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.brisaren.khotabafdalmiya"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingItemPosition = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingItemPosition = -1;
      }
    });
  }

  /**
   * Hands newPlaylist to the service, carrying over the track being played. When the service's
   * playlist differs from the field playlist and is not the same playlist as newPlaylist, it
   * returns and nothing is handed over. Otherwise the service's current index is kept if it still
   * points at the current item. If not, the item is searched in newPlaylist by item and then by
   * URL. For example, if the item sits at index 2, newPlaylist's current index becomes 2.
   */
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // carry the current track over to the new playlist
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(item.url);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one out of range, leaves newPlaylist's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's play state into the new playlist so the rows can show it.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  /**
   * Ignores null or empty messages.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means the active color comes from the toolbar theme's primary color. The
   * inactive color is the theme's secondary color derived from the active one, or the active color
   * itself when there is no toolbar theme. Play, pause, previous, next, the title and the times
   * get the active color, and shuffle and repeat get the inactive color until updateModeIndicators
   * retints them.
   */
  private void applyControlColors(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }

  /**
   * Checks that external storage is mounted, that a playlist exists, that the position is valid
   * and that the item is not a live stream. A ringtone also needs telephony. When all checks pass,
   * SetRingtoneService receives the item, the playlist folder and the sound type. Each failed
   * check shows its own toast.
   */
  private void setSound(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Moves the local cursor and then, only if the adapter has an item at that index and the service
   * is known, hands the playlist to the service and sends a play intent with the index. If the
   * service is not bound yet, it binds with the same intent. Otherwise it refreshes the seek bar
   * at once.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", index);
      startService(intent);
      // forces the title to be taken from the service again
      titleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshSeekBar();
      }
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
   * Only the three RingtoneManager types used by setSound are accepted. Any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Registers an empty playlist description, with the stored modes, as the manager's current
   * playlist. It then asks the manager to expand it from the track resource arrays and save it to
   * the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and until then the refresh
   * spinner runs.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio93497_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio93497/playlist_525308_550641_93497";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio93497_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio93497_track_files);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93497_track_titles);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93497_track_descriptions);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93497_track_types);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93497_playlist.json");
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Records the text even when the title view cannot be found, so it is still saved and restored.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Creates the adapter the first time and otherwise swaps its playlist. It then scrolls to the
   * row stored under "listIndex". A pending refresh plays track 0 when the service is stopped, or
   * when it is paused on a different playlist, and the refresh is then cleared.
   */
  void showPlaylist() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio93497));
      } else {
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads as stopped, or paused on another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
  }

  /**
   * The stored preference wins, and it defaults to OFF when nothing is stored. Enum valueOf throws
   * IllegalArgumentException for an unknown stored name. The playlist and service fallbacks apply
   * only when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, for the shuffle mode under PLAYLIST_MODE with SEQUENTIAL as the
   * default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row for showPlaylist to restore. When a playlist exists, it
   * also stores the play state name and the current index.
   */
  private void saveListState() {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible, for example an empty list. It is stored as 0 so the
      // scroll restore in showPlaylist gets a valid position.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service's playlist is the same playlist as this screen's. Controls and
   * broadcasts act on the service only in this case.
   */
  private boolean isPlayingOurPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 (M) there is no runtime write-settings permission, so writing is assumed to be
   * allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a device
   * without it, which hides the ringtone entry and blocks that action.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Replaces the refresh icon with an indeterminate progress view. If the menu is not built yet,
   * it sets a flag that onCreateOptionsMenu checks.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenActionReady = false;
    } else {
      startProgressWhenActionReady = true;
    }
  }

  /**
   * Makes the label visible again so that stopping mid-blink does not leave the time hidden.
   */
  private void stopBlinking() {
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Also clears the deferred request, so a menu built later does not start a spinner.
   */
  void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Looks up the seek bar again on each call. The bar is enabled only while the service plays this
   * playlist, and then it takes its range from the track duration, its progress from the position,
   * and both time labels. Updates repeat each second while playing. User drags seek the service
   * only when the service plays this playlist.
   */
  private void refreshSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingOurPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // playTrackAt and onStop null titleView, and that makes the title get reloaded from the
          // service here.
          if (titleView == null) {
            setStatusText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingOurPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        // Play and pause visibility follows the service state whenever the bar is refreshed.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Used when playback stops, so the bar and label go back to zero.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Publishes the playlist to the manager and asks it to write the JSON file. A PLAYLIST_SAVED
   * broadcast follows.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.action.SAVE", null,
            this, Audio93497_PlaylistManager.class);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93497_playlist.json");
    Audio93497_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * Both icons reflect the stored modes rather than the playlist fields.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), and
   * the item id carries the row position that onContextItemSelected reads back. Nothing is added
   * for an invalid position, and the ringtone entry also needs telephony.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (contextShareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Whether the parent is reachable is decided by the shared helper for the "material" theme.
    return sThemeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes back from the write-settings screen. If writing is now allowed, the
   * stored sound request continues to the storage check. Otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemPosition != -1) {
          requestStorageAndSetSound(pendingRequestCode, pendingItemPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control-bar buttons. Play gives the service this playlist and its current index, or
   * 0 without a playlist. Previous and next go through the service only while it plays this
   * playlist. Otherwise they move just the local cursor and redraw the rows. Shuffle toggles, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingOurPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingOurPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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
   * Decodes the action from the group id and the row from the item id. For sounds, writable system
   * settings go straight to the storage check, and otherwise the user is first sent to the
   * write-settings screen. The break inside each if skips that second call. An item id of -1, or
   * an unknown group, goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(1, itemId);
              break;
            }
            requestWriteSettings(1, itemId);
          }
          break;
        case 2:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(2, itemId);
              break;
            }
            requestWriteSettings(2, itemId);
          }
          break;
        case 3:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(3, itemId);
              break;
            }
            requestWriteSettings(3, itemId);
          }
          break;
        case 4:
          if (contextShareEnabled) {
            Intent intent;
            if (playlist != null) {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null) {
                String text = buildShareText(selected);
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppStrings.getAppName(this, appNameId)) : text;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                intent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Stores the item and opens the progress dialog. Preparing dialog 3 starts the actual
        // fetch.
        case 6:
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              pendingItem = selected;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            // If the cache service is bound, the download is queued directly. Otherwise a DOWNLOAD
            // intent starts AudioCacheService. Group 11 requests autoplay and group 12 does not,
            // and the third download argument mirrors that flag.
            if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(selected.url, false, true);
                break;
              }
              Intent intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", selected.url);
              intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", true);
              startService(intent);
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(selected.url, false, false);
                break;
              }
              Intent intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", selected.url);
              intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;
        // Cancelling a download needs a connected cache service. There is no intent fallback for
        // it.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              audioCacheService.cancelDownload(selected.url);
            }
          }
          break;
        case 14:
          playTrackAt(itemId);
          break;
        case 15:
          playTrackAt(itemId);
          break;
        // Pause and stop (16, 17) act only on the row that is current in the playlist the service
        // is playing.
        case 16:
          if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        // Restart: for the row being played, it seeks the service to 0 and also zeroes the cached
        // offset. For any other row, it only zeroes the offset when the cache service is present.
        // The rows redraw only if something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.trackIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setOffset(playlist.getUrl(itemId), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setOffset(playlist.getUrl(itemId), 0);
              changed = true;
            } else {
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
        // Deletes the cached file directly when the cache service is connected. Otherwise it sends
        // a DELETE intent to AudioCacheService.
        case 19:
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(selected.url);
                break;
              }
              Intent intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", selected.url);
              startService(intent);
            }
          }
          break;
        default:
          // Returns directly, so handled stays unset for unknown groups.
          return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds the screen in this order: controls, listeners, list, saved state, playlist source,
   * volume stream, ad, rotation, colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio93497_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated layout keep its own root id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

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

    ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
    if (previousButton != null) {
      previousButton.setOnClickListener(this);
    }

    ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
    if (forwardButton != null) {
      forwardButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler, because it is used without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppStrings.getDefault(this);
    }

    boolean trackInfoPending;
    // Restores the track-info and menu state saved by onSaveInstanceState. A saved pending item or
    // an open dialog marks track info as pending.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoPending = pendingItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    pendingRefresh = false;
    // If the manager is idle, an expandable playlist is requested through loadPlaylist, and a
    // fixed playlist is built from the resource arrays and shown at once. If the manager is busy,
    // its broadcast will deliver the playlist later.
    if (!Audio93497_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio93497_track_types,
              R.array.Audio93497_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // accept a saved playlist up to one day old
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio93497/playlist_525308_550641_93497";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio93497_track_files,
                R.array.Audio93497_track_titles,
                R.array.Audio93497_track_descriptions,
                R.array.Audio93497_track_types);
        resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();
        showPlaylist();
      }
    } else {
      // On a fresh start with the manager busy, expandability is computed here, because nothing
      // was restored.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio93497_track_types,
                R.array.Audio93497_track_files);
      }
      // An expansion already running keeps the refresh spinner visible.
      if (Audio93497_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // Theme colors are applied until onToolbarSwatchReady supplies swatch colors.
    applyControlColors(-1);
  }

  /**
   * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while info
   * loads. Each is created once and filled on every show by onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the fetch and removes the dialog, so its next show builds a new one.
        // Cancel does nothing if no task is running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Pins the share action when sharing is enabled. The refresh item is kept only when
   * needRefreshAction is set, and a spinner that was requested earlier starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Stops the blinking and any info fetch so that none of them touch this activity after it is
   * destroyed.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    blinkTask.stop();
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  /**
   * Share uses the service's now-playing text (unless it equals no_track) plus the URL for remote
   * items. Without a service track, it uses the playlist's current item, falling back to the app
   * name. The shuffle items return false, so the superclass also sees them. The repeat items are
   * handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.share: {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
                  && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + current.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildShareText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, AppStrings.getAppName(this, appNameId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.refresh:
        // Saves the list position before expanding, so showPlaylist can scroll back after the new
        // list arrives.
        saveListState();
        expandPlaylist();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.goto_current_track:
        // The scroll needs a playlist with a current index. Otherwise a toast says there is no
        // current track.
        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the row position and play state each time the screen leaves the foreground.
    saveListState();
    retainingInstance = false;
  }

  /**
   * For dialog 2 it fills each section from its field. The title falls back to track_has_no_title,
   * and the artist, album, year, Shoutcast and description sections hide entirely when empty. For
   * dialog 3 it starts the fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the scroll position once the layout is done
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Starts a fetch each time the progress dialog is prepared. Streams fetch Shoutcast metadata
      // unless the url equals lastBadUrl; in that case empty info is shown at once. Assets read
      // tags from the packaged file and everything else reads tags from its url.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.source.isLive()) {
          if (isNewStreamUrl(item.url)) {
            HtmlInfoLoader.LoadCallback listener = new Audio93497_HtmlLoadCallback(this, item);
            HtmlInfoLoader task = new HtmlInfoLoader(listener);
            pendingTask = task;
            task.execute(new String[]{item.url});
          } else {
            showStreamInfo(item, ShoutcastInfo.empty());
          }
        } else {
          TrackInfoCallback listener = new Audio93497_TrackInfoLoadCallback(this, item);
          if (item.isAsset()) {
            AssetDescriptorTask task = new AssetDescriptorTask(listener);
            pendingTask = task;
            try {
              String url = item.url;
              String folder = playlist.folder;
              // Joins the folder and the asset name, for example folder "music" and url "a.mp3"
              // give "music/a.mp3". A null or empty folder uses the url alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio93497_ShowTrackInfoRunnable(this, item));
              }
            }
          } else {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            pendingTask = task;
            task.execute(new String[]{item.url});
          }
        }
      } else if (handler != null) {
        // Without a pending item, for example after a cancel, an error runnable is posted instead
        // of a fetch.
        handler.post(new Audio93497_TrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored modes. An unknown repeat mode checks OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId;
        switch (mode) {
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
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code carries only the sound type, so the row comes from pendingItemPosition. The
   * pending pair is cleared after every result, granted or denied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemPosition = -1;
  }

  /**
   * Only expandable playlists reload here. Status EXPANDED triggers a new expansion, and SAVED
   * reloads the file with the one-day limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio93497_PlaylistManager.getStatus(this);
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
    // Marks that the activity is being recreated rather than left.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Reads the dialog's live scroll offset only while it is showing. Otherwise the last known
   * offset is not written. All track-info text fields are saved even when empty.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service once and registers each receiver only if it is not already registered.
   * onStop undoes both.
   */
  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.brisaren.khotabafdalmiya.audio.action.START", null, this,
              AudioService.class);
      // The extras are sent with the bind intent.
      intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      registerReceiver(setRingtoneReceiver, intentFilter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      registerReceiver(playlistManagerReceiver, intentFilter);
    }
    // If audioService is still null here, the bar stays disabled until onServiceConnected
    // refreshes it.
    refreshSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves the playlist unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio93497_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || serviceBindRequested) {
      // Unbinds even when only the request is pending, because bindService has already been
      // called.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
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
    // Views are looked up again on the next start, and the spinner stops.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * A swatch color of -1 leaves the control bar's background unchanged. The text color goes to
   * applyControlColors, where -1 means theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      musicControlsColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(musicControlsColor);
      }
    }
    applyControlColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and unregistered
   * in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Adopts a loaded or expanded playlist from the manager: it applies the stored modes, syncs it
   * with the service, shows it and redraws the icons. A loaded playlist is also saved again and
   * may resume the paused blink. NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Becomes false when there is no service, or when the service holds a different non-null
      // playlist, so that a list the service is playing is not replaced.
      boolean handToService = true;
      String action = intent.getAction();
      if ("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          handToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio93497_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          showPlaylist();
          updateModeIndicators();
          // Loaded playlists are written back immediately through the manager.
          savePlaylist();
          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          refreshSeekBar();
          if (audioService != null && isPlayingOurPlaylist()
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        expandPlaylist();
      } else if ("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          handToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio93497_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          showPlaylist();
          updateModeIndicators();
          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        // The spinner stops even if the manager returned no playlist.
        hideRefreshProgress();
      } else if ("com.brisaren.khotabafdalmiya.Audio93497.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name this enum does not define.
          PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
          switch (managerStatus) {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this screen's playlist. State changes
   * adjust the buttons, the blinking, the seek bar and the title, and then redraw the rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingOurPlaylist()) {
        if ("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.STATE");
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the new title, shows the pause button and sets the time back to zero
            // before any position arrives.
            case Preparing:
              if (audioService != null) {
                setStatusText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              // A stop clears the title, unless it shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setStatusText("");
              }
              break;
            case Playing:
              refreshSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            default:
              break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.brisaren.khotabafdalmiya.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT");
          if (nowPlaying != null && nowPlaying.length() != 0) {
            // While stopped, incoming now-playing text is blanked unless the title shows no_track.
            // Empty text is replaced by no_track.
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          } else {
            nowPlaying = getString(R.string.no_track);
          }
          setStatusText(nowPlaying);
        } else if ("com.brisaren.khotabafdalmiya.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setStatusText(errorMessage);
          }
        }
      }
    }
  }

  // brings the cache states of the playlist items in line with the files and the player
  final class CacheSyncTask extends AsyncTask {
    Audio93497 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean storageMounted = CachePrefs.isStorageAvailable();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean ownPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // A placeholder from AudioItem.empty() stands in for the current item when the service
          // is playing some other playlist.
          AudioItem currentItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop stops early once the task is cancelled.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.contains(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A cached entry whose file is missing, or whose storage is unmounted, is marked
                // incomplete.
                if (cacheItem.cached && !(storageMounted && activity.isCachedFileAvailable(url))) {
                  activity.audioCacheService.setCached(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are resubmitted only while auto-download is enabled. Live streams and
                // non-cacheable items are never queued.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    activity.audioCacheService.download(item.url, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && (!ownPlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The item being played gets STREAMING or PLAYING, depending on the service, or
              // PAUSED. A stopped player leaves its state alone.
              if (ownPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service, only cached flags whose files are gone are corrected.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).cached
                      && !(storageMounted && activity.isCachedFileAvailable(url))) {
                activity.audioCacheService.setCached(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws only when something changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
