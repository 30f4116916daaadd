/*
 * Runs an audio list screen: it loads or builds a playlist, shows it in a RecyclerView, and sends
 * play, pause, seek, shuffle and repeat actions to a bound AudioService, while AudioCacheService
 * handles downloads and cached files. Loading and expansion run in Audio93496_PlaylistManager,
 * which gets the playlist through a static setter and replies with broadcasts that
 * PlaylistManagerReceiver copies back into the playlist field and passes on to the service.
 * Playback changes reach the controls through AudioServiceReceiver broadcasts and a one-second
 * progressUpdater loop on the seek bar. onStart binds the audio service and registers the
 * receivers, and onStop undoes both, so service callbacks and broadcasts only arrive between those
 * calls. Shuffle and repeat modes persist in the APP_PREFS preferences, and the list scroll
 * position in the activity's own preferences.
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

public class Audio93496 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator {

  // ** Our constants and enums
  final static String APP_PREFS = "com.brisaren.khotabafdalmiya.AudioActivity";

  /**
   * Static, so every instance shares it; isParentReachable asks it whether a parent activity can
   * be reached for the "material" key.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  /**
   * Background task that reconciles cache flags with files and the player; onStop cancels it and
   * clears the field so it does not run past the visible life of the screen.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The activity's own playlist. It stays null until onCreate builds it or a manager broadcast
   * delivers it, which is why most methods test it first. onServiceConnected may swap it for the
   * service's equivalent instance, so both sides then share one object.
   */
  private Playlist playlist;

  /**
   * Context-menu group (RINGTONE, NOTIFICATION or ALARM) and track position kept while the user
   * passes through the write-settings screen and the storage permission prompt. -1 in either field
   * means nothing is pending; every outcome of those prompts resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;

  /**
   * Refreshed from PodcastPreferences at the start of each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * True when showProgressIndicator ran before the options menu created refreshItem;
   * onCreateOptionsMenu then shows the spinner. It is saved in instance state so the spinner
   * survives rotation.
   */
  private boolean progressPending;

  /**
   * Whether the track resources need expansion by the playlist manager. onCreate uses it to choose
   * between loading a saved list and building one from resources; onStop and onRestart use it to
   * decide whether to save or reload.
   */
  private boolean playlistExpandable;
  private PlaylistHolder pendingLoader;

  // ** Miscellaneous stuff that's used to determine expected behavior
  private boolean serviceBinding = false;
  /**
   * When true, the next service connection or track list refresh starts track 0; onCreate sets it
   * false and both consumers clear it once they act on it.
   */
  private boolean needsReload;
  /**
   * Follows the cache service binding: set on connection, cleared on disconnection.
   */
  private boolean cacheBound;
  /**
   * Keeps the refresh menu entry; set only for expandable playlists and restored from saved state.
   */
  private boolean needRefreshAction;

  // ** Default UI resource items for "Listening to" songs
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Set to null in playTrackAt and onStop so the next lookup finds the view again; updateSeekBar
   * only writes the service's now-playing text while it is null.
   */
  private TextView trackTitleText;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in
   * instance state, and compared with the no_track string to decide whether a stop or new
   * now-playing text should blank the title.
   */
  private String statusText;
  private TextView currentTimeText;
  private SeekBar seekBar;
  private TextView totalTimeText;

  // ** AlertDialog
  private View trackInfoView;
  /**
   * True from showTrackInfo until the info dialog is dismissed or cancelled; onPrepareDialog fills
   * the dialog's views only while it is set, and it is restored after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Text for the track info dialog, written by showTrackInfo and kept in saved state so the dialog
   * reappears with the same content after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the dialog's scroll view; captured in onSaveInstanceState and re-applied by
   * onPrepareDialog after the description is set.
   */
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched; non-null means the progress dialog's fetch is in flight. It
   * is parcelled into saved state, so after recreation onPrepareDialog starts the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * Declared volatile, so a write from any thread is seen by isNewBadUrl on the main thread; a
   * live item whose uri equals it gets empty info instead of a new fetch.
   */
  volatile String lastBadUrl;
  /**
   * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo.
   */
  TrackInfoTask trackInfoTask;

  // ** MenuItem
  private MenuItem refreshItem;

  // Main activity UI elements
  protected RecyclerView recyclerView;
  /**
   * Used to restore and save the first visible row and to jump to the current track.
   */
  protected LinearLayoutManager layoutManager;

  // App name string id
  int appNameId = -1;

  /**
   * Background for the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Tint for the active controls and for the shuffle and repeat indicators in their on state;
   * applyThemeColors replaces it.
   */
  private int primaryColor = 0xDFFFFFFF;
  /**
   * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
   * from primaryColor through ThemeUtils when a toolbar theme exists, otherwise it equals
   * primaryColor.
   */
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * Set true in onRetainCustomNonConfigurationInstance and false in each onPause.
   */
  private boolean retainingConfig;

  // ** Our receivers
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
   * null field means not registered, which keeps onStart from registering twice.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  // ** Our ContextMenu groups
  private static final int RINGTONE = 1;
  /**
   * These ids are stored as the group id of each context menu entry, with the track position as
   * its item id. RINGTONE, NOTIFICATION and ALARM are also passed as permission request codes, so
   * onRequestPermissionsResult can tell which sound type was asked for.
   */
  private static final int NOTIFICATION = 2;
  private static final int ALARM = 3;
  private static final int SHARE = 4;
  private static final int TRACK_INFO = 6;
  private static final int CACHE_AND_PLAY = 11;
  private static final int CACHE_ONLY = 12;
  private static final int CANCEL_CACHE = 13;
  private static final int PLAY_CACHED = 14;
  private static final int PLAY_NEXT = 15;
  private static final int PAUSE_TRACK = 16;
  private static final int STOP_TRACK = 17;
  private static final int START_NOW = 18;
  private static final int DELETE_CACHED = 19;

  /**
   * Display rotation read at the end of onCreate.
   */
  private int lastRotation = -1;
  /**
   * Phase of the paused-time blink: each tick applies the current phase and then flips it, so the
   * time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so its posts run on the UI
   * thread; track-info results and errors are moved onto it.
   */
  private final Handler handler = new Handler();

  /**
   * Each run toggles the current time text. The timer starts when playback pauses and stops on
   * preparing, playing or stop, where the text is also forced visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        if (blinkVisible) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });


  // ** IBinder Service connectors/helpers

  private boolean serviceConnected = false;
  /**
   * Set from the binder on connection and cleared only in onDestroy, so it keeps its value after
   * serviceConnected goes false; callers guard it with null checks.
   */
  private AudioService audioService;
  /**
   * On connection the service is stored, the seek bar refreshed, and the two playlists reconciled:
   * a service without tracks receives ours, and a service holding an equivalent list has its
   * instance adopted here so both sides share one object. A pending reload then starts track 0,
   * and the indicators are redrawn from the saved modes.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder)iBinder;
      audioService = (AudioService)binder.serviceReference.get();
      serviceConnected = true;
      // Runs before the playlist checks so the bar reflects what the service already plays;
      // updateSeekBar only enables the bar when the service plays our list.
      updateSeekBar();

      // A paused service gets the blinking time text back after a rebind.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        if (blinkTimer != null)
          blinkTimer.start();

      // Check if the service already has a playlist
      if ((playlist != null) && (audioService != null)) {
        // This local shadows the field: from here on, playlist is the service's list and
        // Audio93496.this.playlist is ours.
        Playlist playlist = audioService.getPlaylist();
        if ((playlist == null) || (playlist.size() == 0)) {
          // The service has no playlist, send it ours
          audioService.setPlaylist(Audio93496.this.playlist);
          // As in playTrackAt, the handover resets trackIndex to 0 and turns autoplay off; which
          // track plays is chosen by the TRACK_INDEX extra of a later play intent.
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (Audio93496.this.playlist.isSamePlaylist(playlist)) {
          // The service has an equivalent playlist
          Audio93496.this.playlist = playlist;
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);

          // Make sure our track list is up-to-date
          TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(playlist);
        }

        // needsReload is only acted on here when both the activity and the service have a
        // playlist; otherwise it stays pending for refreshTrackList.
        if (needsReload) {
          // Start playing the first track if a reload is pending
          playTrackAt(0);
          needsReload = false;
        }
      }

      // The indicators read the saved preferences rather than the service, so they show the user's
      // last choice after a rebind.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceConnected = false;
    }
  };

  private AudioCacheService cacheService;

  /**
   * On connection it stores the cache service and selects this screen's cache file, so downloads
   * and lookups go to Audio93496_cache.dat; on disconnection the bound flag and the pending loader
   * are cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder)iBinder;
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;

      cacheService.selectCache("Audio93496_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingLoader = null;
    }
  };


  // ** Periodic update of the seek bar while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself every 1000 ms only while the service reports playing, so the loop ends
      // by itself after pause or stop; updateSeekBar starts it again.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          // A position of -1 means the service has none; the bar still receives it, and the time
          // text reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Back from the system write-settings screen. If permission is now granted, the saved menu
    // request goes on to the storage permission step; otherwise it is dropped. resultCode is not
    // consulted because canWriteSettings asks the system directly.
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
          requestWriteStoragePermission(pendingRequestCode, pendingRequestArg);
      }
      else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Tints the shuffle button with primaryColor in SHUFFLE and with secondaryColor otherwise; the
   * SHUFFLE case keeps whatever drawable is already set.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to our list and to the service's list, persists it under PLAYLIST_MODE
   * and shows msg if given. Choosing SHUFFLE reshuffles our list and redraws the track list at
   * once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    Playlist playlist = null;

    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
        refreshTrackList();
      }
    }

    if (audioService != null)
      playlist = audioService.getPlaylist();

    // The service's list is reshuffled only when it lacks our tracks; when it has the same tracks,
    // as with the shared instance adopted in onServiceConnected, it was just shuffled above.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        if ((this.playlist == null) || (!playlist.hasSameTracks(this.playlist)))
          playlist.shuffle();
    }

    updateShuffleIndicator(mode);

    // Update preferences
    SharedPreferences prefs = this.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    // commit writes before returning, so a getShuffleMode call right after this sees the new
    // value.
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
   * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Unlike shuffle, repeat goes to the service through its setter and to our list as a field, even
   * when they are the same object; it is persisted under REPEAT_MODE so getRepeatMode and the menu
   * checkmarks pick it up.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);

    // Update preferences
    SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * Looks the view up on first use or after it was cleared, and does nothing when the layout has
   * no time_current view.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeText == null) {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  /**
   * Same lazy lookup as setCurrentTimeText, for the total duration view.
   */
  private void setTotalTimeText(String text){
    if (totalTimeText == null)
      totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(text);
  }


  /**
   * Records the text in statusText before touching the view, so it can be saved and restored even
   * when no title view exists.
   */
  private void setTrackTitle(String track) {
    statusText = track;
    if (trackTitleText == null)
      trackTitleText = (TextView)findViewById(R.id.track_title);
    if (trackTitleText != null)
      trackTitleText.setText(track);
  }

  /**
   * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type. A
   * toast refuses the request when external storage is not mounted, there is no playlist or item,
   * the item is a live stream, or a ringtone is asked for on a device without a phone type.
   */
  private void setAsSound(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem selectedItem = null;

      if (playlist != null) {
        if (playlist.isValidIndex(position))
          selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
          // getSoundTypeName throws for any type other than the three RingtoneManager constants;
          // callers here only pass those three.
          if (selectedItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
          }
          else if (!isCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_ITEM", selectedItem);
            setRingtoneIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Reuses one Toast so quick mode changes replace the message instead of queuing several; a null
   * or empty message shows nothing, which lets callers pass null to stay silent.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The playlist is handed over through the manager's static setter before the service starts. The
   * name and className must match the builder in onCreate. The result arrives as
   * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the indicator shown below.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.action.EXPAND", null, getApplicationContext(),
      Audio93496_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio93496/playlist_525308_550641_93496";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio93496_PlaylistManager.setCurrentPlaylist(builder.build());

    // The manager reads the same four track arrays that onCreate's non-expandable path passes to
    // fromResources, and saves the expanded result to the same JSON file used by startPlaylistLoad
    // and savePlaylist.
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93496_track_files);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93496_track_titles);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93496_track_descriptions);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93496_track_types);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93496_playlist.json");
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // If the options menu does not exist yet, this only sets progressPending.
    showProgressIndicator();
  }

  private Toast toast = null;

  /**
   * An activeColor of -1 means no swatch: primaryColor then comes from the toolbar theme's primary
   * color, and keeps its current value if the theme attribute is missing. secondaryColor starts
   * equal to primaryColor and is replaced by the theme's secondary variant when a toolbar theme
   * exists. Shuffle and repeat get secondaryColor here; the indicator updates recolor them by mode
   * later.
   */
  private void applyThemeColors(int activeColor) {
    if (activeColor == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    }
    else
    {
      primaryColor = activeColor;
    }

    secondaryColor = primaryColor;

    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (themeId != 0)
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

    ImageView playIcon, pauseIcon;
    playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleText, timeText;
    titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(primaryColor);
    }

    timeText = (TextView)findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(primaryColor);
    }

    ImageView prevTrackIcon = (ImageView)findViewById(R.id.prev);
    if (prevTrackIcon != null) {
      prevTrackIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextTrackIcon = (ImageView)findViewById(R.id.next);
    if (nextTrackIcon != null) {
      nextTrackIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  // Track list
  void refreshTrackList() {
   // Creates the adapter on first call and otherwise swaps in the current playlist, then scrolls
   // to the row saved by savePlaylistState, or row 0 if none was saved.
   if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        // The activity serves as context, click listener and context-menu creator for the adapter.
        TrackListAdapter adapter = new TrackListAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio93496);
        recyclerView.setAdapter(adapter);
      }
      else {
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // getPreferences gives the same private per-activity file that savePlaylistState writes
      // "listIndex" to.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // With a reload pending, track 0 starts when the service is stopped, or paused on a
      // different list; a service paused on our list is left alone so resuming keeps its place.
      if (needsReload && (playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean serviceIsSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist))
          playTrackAt(0);

        needsReload = false;
      }
    }
  }

  /**
   * Marks position as current in our list. If the adapter has an item there and the service
   * exists, our list goes to the service and a play intent carries the position as TRACK_INDEX;
   * when not yet connected it also binds, otherwise it refreshes the seek bar. With audioService
   * null only the current index moves.
   */
  private void playTrackAt(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);

    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    AudioItem audioItem = null;

    if (adapter != null)
      audioItem = (AudioItem)adapter.getItem(position);

    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);

        // Start service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", position);
        startService(intent);
        // Makes updateSeekBar and setTrackTitle look up the title view again, and lets
        // updateSeekBar write the service's now-playing text into it.
        trackTitleText = null;

        if (!serviceConnected) {
          serviceBinding = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          // This forces update of seek bar and current time
          updateSeekBar();
        }
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  // ** Context Menu
  private boolean ringtoneMenuEnabled = true;
  /**
   * Each flag starts true and gates both the menu entry in populateContextMenu and its handler in
   * onContextItemSelected.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;

  @Override
  public final void populateContextMenu(ContextMenu menu, int position){
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null) {
        // Context menu header
        menu.setHeaderTitle(audioItem.title);

        // Context child to show track info
        menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtones are only offered on devices with a phone
      if (ringtoneMenuEnabled && isCellularNetwork())
        menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
        menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
        menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled) {
        menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
      }

    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int position;
    boolean succeeded = false;

    // The item id carries the track position set in populateContextMenu; -1, or an unknown group,
    // goes to the superclass.
    position = menuItem.getItemId();
    if (position != -1) {
      succeeded = true;

      // The three sound groups share one path: write-settings permission first (a system screen on
      // Android M and later), then external-storage permission, then setAsSound.
      switch (menuItem.getGroupId()) {
        case RINGTONE:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestWriteStoragePermission(RINGTONE, position);
            } else
              requestWriteSettingsPermission(RINGTONE, position);
          }
          break;
        case NOTIFICATION:
          if (notificationMenuEnabled) {
            if (canWriteSettings())
              requestWriteStoragePermission(NOTIFICATION, position);
            else
              requestWriteSettingsPermission(NOTIFICATION, position);
          }
          break;
        case ALARM:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestWriteStoragePermission(ALARM, position);
            } else
              requestWriteSettingsPermission(ALARM, position);
          }
          break;

        // Sends a plain-text label for the chosen track through ACTION_SEND; a missing playlist or
        // item shows an error toast and sends nothing.
        case SHARE:
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String subject = buildTrackLabel(audioItem);

                if (subject.length() == 0) {
                  subject = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
            }

            if (intent != null)
              startActivity(intent);
          }
          break;
        case TRACK_INFO:
          // Show track info..
          if (playlist != null) {
            AudioItem current = playlist.getItem(position);
            if (current != null) {
              pendingTrackItem = current;
              // onPrepareDialog for this dialog starts the fetch for pendingTrackItem.
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          break;
        case CACHE_AND_PLAY:
          if (playlist != null) {
            AudioItem current = playlist.getItem(position);
            if (current != null) {
              final String uri = current.url;
              // Only cacheable, non-live items are downloaded. A bound cache service is called
              // directly, with the third argument true here and false for CACHE_ONLY; otherwise a
              // DOWNLOAD intent starts it with the uri and a matching AUTOPLAY flag.
              if (current.isCacheable() && !current.source.isLive()) {
                if (cacheService != null) {
                  cacheService.download(uri, false, true);
                }
                else {
                  Intent intent;
                  intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", uri);
                  intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", true);
                  startService(intent);
                }
              }
            }
          }
          break;
        // Same as CACHE_AND_PLAY, but the track is not played after download.
        case CACHE_ONLY:
          if (playlist != null) {
            AudioItem current = playlist.getItem(position);
            if (current != null) {
              final String uri = current.url;
              if (current.isCacheable() && !current.source.isLive()) {
                if (cacheService != null) {
                  cacheService.download(uri, false, false);
                }
                else {
                  Intent intent;
                  intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", uri);
                  intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        case PLAY_CACHED:
        case PLAY_NEXT:
          playTrackAt(position);
          break;
        // Needs a bound cache service; unlike the download and delete cases there is no intent
        // fallback.
        case CANCEL_CACHE:
          if ((playlist != null) && (cacheService != null)) {
            AudioItem current = playlist.getItem(position);
            if (current != null)
              cacheService.cancelDownload(current.url);
          }
          break;
        case PAUSE_TRACK:
          if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.trackIndex = 0;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case STOP_TRACK:
          if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.trackIndex = 0;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case START_NOW:
          if ((audioService != null) && (playlist != null)) {
            boolean added;
            // Pause, stop and start-now act on the service only when it plays our list and the
            // position is its current track. Start-now still resets the cached offset when another
            // list is playing, as long as the cache service is bound.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.trackIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                String uri = playlist.getUrl(position);
                // Offset 0 starts the cached track from the beginning.
                cacheService.setOffset(uri, 0);
              }
              added = true;
            }
            else if (cacheService != null) {
              cacheService.setOffset(playlist.getUrl(position), 0);
              added = true;
            }
            else {
              added = false;
            }

            // Rows are redrawn so they show the reset state.
            if (added) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        // Mirrors the download cases: a direct call when the cache service is bound, otherwise a
        // DELETE intent with the uri.
        case DELETE_CACHED:
          if (playlist != null) {
            AudioItem current = playlist.getItem(position);
            if (current != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(current.url);
              }
              else {
                Intent intent;
                intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DELETE", null, getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", current.url);
                startService(intent);
              }
            }
          }
          break;
        default:
          succeeded = super.onContextItemSelected(menuItem);
          break;
      }
    }
    else
      succeeded = super.onContextItemSelected(menuItem);

    return succeeded;
  }


  /**
   * Activity request code for the system write-settings screen, matched in onActivityResult.
   */
  private final static int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Before Android M there is no runtime grant for writing system settings, so it reports true.
   */
  private boolean canWriteSettings() {
    boolean canDo = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canDo = Settings.System.canWrite(this);

    return canDo;
  }

  /**
   * True when the device reports a phone type other than PHONE_TYPE_NONE, regardless of the
   * current connection; a missing TelephonyManager also counts as true.
   */
  private boolean isCellularNetwork() {
    boolean isCellular = false;
    TelephonyManager tm;

    tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null)
      isCellular = true;
    else
      isCellular = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    return isCellular;
  }

  /**
   * Records the request and asks the user to confirm; OK opens the system write-settings page for
   * this package, whose answer returns in onActivityResult under WRITE_SETTINGS_REQUEST. Cancel,
   * back or any other button clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingRequestCode = type;
    pendingRequestArg = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.brisaren.khotabafdalmiya"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              }
            });
  }

  /**
   * Last step before setAsSound. When storage permission is already granted, the sound is set at
   * once and the pending request cleared. Otherwise the system prompt is shown, preceded by an
   * explanation dialog when Android says a rationale is due; the sound type constant is the
   * request code.
   */
  private void requestWriteStoragePermission(int type, int position) {
    pendingRequestCode = type;
    pendingRequestArg = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio93496.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                  }
                });
      }
      else {
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    }
    else {
      switch (type) {
        case RINGTONE:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The position comes from pendingRequestArg, saved before the prompt. An empty grantResults
    // array, as when the request is interrupted, counts as denial. Both pending fields are cleared
    // on every outcome, including codes passed to the superclass.
    switch (requestCode) {
      case RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String name = null;

    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  // ** onCreateDialog
  private static final int TRACK_INFO_DIALOG = 2;
  /**
   * Managed dialog ids: GETTING_TRACK_INFO_DIALOG shows a spinner while the info loads,
   * TRACK_INFO_DIALOG shows the result.
   */
  private static final int GETTING_TRACK_INFO_DIALOG = 3;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // Managed dialogs are built once and reused, so their content is set in onPrepareDialog. The
    // info dialog keeps its inflated view in trackInfoView, and both OK and cancel clear
    // showingTrackInfo so it is not reopened after recreation. Cancelling the spinner cancels the
    // fetch and removes the dialog.
    switch (id) {
      case TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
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
      case GETTING_TRACK_INFO_DIALOG:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface trackInfoDialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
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

  /**
   * False for null and for the uri stored in lastBadUrl, which is restored from saved state.
   */
  private boolean isNewBadUrl(String url) {
    return (url != null) && (!url.equals(lastBadUrl));
  }

  // ** DialogInterfaces
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Clears the fetch state at once, then on the main thread closes the spinner, fills the fields
    // and opens the info dialog. With station info the title gains the current song after a blank
    // line, plus lines for status, listeners, peak, maximum and bitrate; otherwise only the item
    // title shows. Artist, album and year are set empty, so those sections stay hidden.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          // The != compares references, so only the exact instance returned by
          // ShoutcastInfo.empty() is treated as empty.
          if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newLine = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
              trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            else trackInfoTitle = item.title;

            // A status of 0 shows offline and any other value online.
            trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
        }
      });
    }
  }

  /**
   * Called by the track-info callbacks TrackInfoLoadCallback and ShowTrackInfoRunnable once the fields are set,
   * before the dialog opens.
   */
  void refreshTrackInfoViews() {
    // Starts a refreshed dialog at the top.
    trackInfoScrollY = 0;
  }

  /**
   * One listener handles both OK and Cancel, so callers switch on the button id; back or an
   * outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener) {

    new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Builds the share text. For example, title "Song", album "A", artist "B" and an empty year give
   * "Song (A, B)". With isRemote, a space and the uri are appended. An untitled item uses its uri
   * alone. The result is always wrapped in the "listening to" string.
   */
  private String buildTrackLabel(AudioItem audioItem) {
    String subject = "";

    if (audioItem != null) {
      subject = audioItem.title;

      if ((subject != null) && (subject.length() > 0)) {
        String album, artist, year;
        boolean hasAlbum, hasArtist, hasYear;

        album = audioItem.album;
        artist = audioItem.artist;
        year = audioItem.year;
        hasAlbum = (album != null) && (album.length() > 0);
        hasArtist = (artist != null) && (artist.length() > 0);
        hasYear = (year != null) && (year.length() > 0);
        // Album, artist and year are joined by ", " in that order, skipping empty ones; with only
        // artist "B" the title "Song" becomes "Song (B)", and with none of them no parentheses are
        // added.
        if (hasAlbum || hasArtist || hasYear) {
          subject = subject + " (";

          if (hasAlbum) {
            subject = subject + album;
            if (hasArtist)
              subject = subject + ", " + artist;
            if (hasYear)
              subject = subject + ", " + year;
          }
          else
          if (hasArtist) {
            subject = subject + artist;
            if (hasYear)
              subject = subject + ", " + year;
          }
          else
          if (hasYear)
            subject = subject + year;
          subject = subject + ")";
        }

        if (audioItem.isRemote()) {
          if (subject.length() > 0)
            subject = subject + " ";
          subject = subject + audioItem.url;
        }
      }
      else {
        String uri = audioItem.url;
        if ((uri != null) && (uri.length() > 0))
          subject = audioItem.url;
        else
          subject = "";
      }
    }

    return getString(R.string.listening_to, subject);
  }

  /**
   * False when the cache service is unbound or the uri is empty; otherwise checks for the file at
   * the path the cache service gives for the uri.
   */
  private boolean isCachedFileAvailable(String uri) {
    return (cacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(cacheService.getPath(uri)).exists();
  }

  // Hands a newly loaded playlist to the service, keeping the current track where possible
  private void updateServicePlaylist(Playlist newPlaylist) {
    // With a service that has no playlist, newPlaylist is handed over as is. Callers here assign
    // the field before calling, so playlist is newPlaylist. When the service's list does not match
    // it and is not the same playlist either, nothing changes.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist playing = audioService.getPlaylist();

      if (playing != null) {
        Playlist.prepare();
        // Only when the service's list does not match ours is the service's current track carried
        // over into newPlaylist's current index.
        if (!playing.matches(playlist)) {
          if (!playing.isSamePlaylist(newPlaylist))
            return;

          // Try to use track indexing
          int position = playing.getCurrentIndex();
          // Example: if the service list's current index is 3 and item 3 is still the service's
          // current item, newPlaylist gets index 3; otherwise the item is searched for in
          // newPlaylist, then its url, and a double miss yields -1. Only an index isValidIndex
          // accepts is set.
          if ((position == -1) || (!AudioItem.areSame(playing.getItem(position), audioService.getCurrentItem()))) {
            AudioItem trackItem = audioService.getCurrentItem();

            if (trackItem != null) {
              // See if the current track is the same in both sets
              position = newPlaylist.indexOf(trackItem);
              if (position == -1) {
                // If not, try to get the URI instead
                position = newPlaylist.indexOfUrl(trackItem.url);
              }
            }
            else {
              position = -1;
            }
          }

          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }

        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Updates the controls from the audio service's broadcasts, but only while the service plays our
   * list, so another screen's playback leaves these controls alone. STATE_CHANGED sets buttons,
   * blink, title and seek bar per state and redraws the rows; POSITION_CHANGED moves the bar;
   * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only if this is our playlist
      if (isPlayingOurPlaylist()) {
        if ("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED".equals(action)) {
          AudioService.PlaybackState state;
          String stateText = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.STATE");
          // valueOf throws when the extra is missing or not a PlaybackState name, so the sender
          // must use the enum's names.
          state = AudioService.PlaybackState.valueOf(stateText);

          switch (state) {
            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseButtons(true);

              // The time text is forced visible because the blink may have left it hidden.
              if ((blinkTimer != null) && (currentTimeText != null)) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              // seekBar may be null after onStop cleared it, so it is looked up again.
              if (seekBar == null)
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);

              if ((blinkTimer != null) && (currentTimeText != null)) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              // The title is blanked only when it is not already the no_track text, so a "no
              // track" message stays.
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);

              if ((blinkTimer != null) && (currentTimeText != null)) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              break;
            default:
              break;
          }

          // Make sure we refresh the cache state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.brisaren.khotabafdalmiya.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT");

          // Empty text shows no_track. While the service is stopped, new text blanks the title
          // instead, unless the title is unset or already reads no_track, in which case the text
          // is shown.
          if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
            nowPlaying = getString(R.string.no_track);
          }
          else if (audioService != null) {
            if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    (!statusText.equals(getString(R.string.no_track)))) {
              nowPlaying = "";
            }
          }

          setTrackTitle(nowPlaying);
        }
        else if ("com.brisaren.khotabafdalmiya.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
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

  /**
   * Handles the manager's replies. LOADED and EXPANDED fetch the result through the manager's
   * static getter, reapply the saved repeat and shuffle modes, hand it to the service and redraw;
   * LOADED also saves it and restarts the blink for a paused service. NOT_LOADED falls back to
   * expansion, and ERROR only hides the spinner when expansion failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean serviceIsSamePlaylist;
      String action = intent.getAction();
      if ("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        serviceIsSamePlaylist = true;
        // Computed before the field is replaced, so it compares the service's list with the
        // previous one; no service counts as different, while a service with no playlist counts as
        // the same.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(Audio93496.this.playlist)))
          serviceIsSamePlaylist = false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio93496_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          Audio93496.this.playlist = playlist;
          Audio93496.this.playlist.repeatMode = repeatMode;
          Audio93496.this.playlist.shuffleMode = shuffleMode;

          // Update playlist
          updateServicePlaylist(Audio93496.this.playlist);

          // Update track list view
          refreshTrackList();

          // Update indication of shuffle and repeat
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();

          // A service that held the previous list, or none, is also given the new list directly; a
          // false value here also rules out a null audioService.
          if (serviceIsSamePlaylist) {
            audioService.setPlaylist(Audio93496.this.playlist);
            audioService.trackIndex = 0;
          }

          updateSeekBar();

          if ((audioService != null) && isPlayingOurPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      } else if ("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist is available, so one is built from resources by expansion.
        expandPlaylist();
      } else if ("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        serviceIsSamePlaylist = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(Audio93496.this.playlist)))
          serviceIsSamePlaylist = false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio93496_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          Audio93496.this.playlist = playlist;
          Audio93496.this.playlist.repeatMode = repeatMode;
          Audio93496.this.playlist.shuffleMode = shuffleMode;

          // Update playlist
          updateServicePlaylist(Audio93496.this.playlist);

          // Update track list view
          refreshTrackList();

          // Update indication of shuffle and repeat
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (serviceIsSamePlaylist) {
            audioService.setPlaylist(Audio93496.this.playlist);
            audioService.trackIndex = 0;
          }
        }

        hideProgressIndicator();
      } else if ("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.ERROR".equals(action)) {
        PlaylistStatus status;
        String statusString;
        statusString = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status string that is not a PlaylistStatus name.
          status = PlaylistStatus.valueOf(statusString);
          switch (status) {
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
   * Asks the manager to load the saved JSON playlist, passing maxAge as MAX_AGE_MILLISECS; the
   * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.action.LOAD", null, this,
      Audio93496_PlaylistManager.class);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93496_playlist.json");
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Publishes the current list through the static setter before starting the SAVE action, the same
   * order expandPlaylist uses.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.action.SAVE", null,
            this, Audio93496_PlaylistManager.class);
    intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93496_playlist.json");
    Audio93496_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * False without a service or playlist; otherwise isSamePlaylist decides.
   */
  private boolean isPlayingOurPlaylist() {
    boolean isOurs = false;

    if ((audioService != null) && (playlist != null))
      isOurs = playlist.isSamePlaylist(audioService.getPlaylist());

    return isOurs;
  }

  /**
   * Looks the bar up again on every call. When the service plays our list it enables the bar, sets
   * max and times from the service, installs a listener that seeks only for user drags on our
   * list, syncs the play and pause buttons, and starts the one-second loop if playing. Otherwise
   * the bar is disabled and keeps its progress.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingOurPlaylist()) {
        // Our playlist
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleText == null)
            setTrackTitle(audioService.getNowPlayingText());

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        } else
          seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar,
                                        int progress, boolean fromUser) {
            // Drags always update the time text, but only seek while the service plays our list.
            if (fromUser && (audioService != null)) {
              if (isPlayingOurPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Exactly one of the two buttons ends up visible: pause while the service plays our list, play
   * otherwise.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = false;

    // Show pause button if we're already playing this trackList
    if (isPlaying && isPlayingOurPlaylist())
      showPause = true;

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Replaces the refresh item with a spinner; before the menu exists it only sets progressPending,
   * which onCreateOptionsMenu acts on.
   */
  private void showProgressIndicator() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  /**
   * Also clears progressPending, so a later menu creation shows no stale spinner.
   */
  void hideProgressIndicator() {
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, (View)null);
    progressPending = false;
  }

  // ** Playlist related
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs;
    Playlist.RepeatMode mode = null;

    // REPEAT_MODE defaults to OFF when unset; valueOf throws on a stored value that is not a
    // RepeatMode name.
    prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString(
        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  /**
   * PLAYLIST_MODE defaults to SEQUENTIAL when unset; valueOf throws on a stored value that is not
   * a ShuffleMode name.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs;
    Playlist.ShuffleMode mode = null;

    prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString(
        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Saves the first fully visible row to the activity's own preferences and, with a playlist, its
   * playback state name and current index. Nothing is saved without a layout manager.
   */
  private void savePlaylistState() {
    int index;

    if (layoutManager != null) {
      // NO_POSITION, when no row is fully visible, is stored as row 0.
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
        index = 0;

      SharedPreferences prefs;
      prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // ** Actionbar related
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is pinned to the action bar. The refresh entry stays only when needRefreshAction is
    // set; it is then remembered in refreshItem, and a spinner requested earlier is shown on it.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share option
    if (shareOptionEnabled) {
      MenuItem item;

      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
        showProgressIndicator();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean callSuper = false;
    return super.onCreateOptionsMenu(inflater, menu, callSuper);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Share prefers the service's now-playing text plus the remote uri; without a service track it
    // uses our list's current item, and finally "listening to" with the app name.
    boolean succeeded = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String subject = "";
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
            subject = getString(R.string.listening_to, title);

          AudioItem current = audioService.getCurrentItem();
          if ((current != null) && current.isRemote()) {
            if (subject.length() > 0)
              subject = subject + " ";
            subject = subject + current.url;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          subject = buildTrackLabel(playlist.getCurrentItem());
        }

        if (subject.length() == 0)
          subject = getString(R.string.listening_to,
                  AppStrings.getAppName(this, appNameId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        startActivity(intent);
        succeeded = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        succeeded = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expansion, so refreshTrackList restores it when the
        // expanded list arrives.
        savePlaylistState();
        expandPlaylist();
        succeeded = true;
        break;
      // succeeded stays false for the shuffle entries, so they are also passed to
      // super.onOptionsItemSelected.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          succeeded = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          succeeded = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          succeeded = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      case R.id.goto_current_track:
        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        succeeded = true;
        break;
    }

    return succeeded || super.onOptionsItemSelected(item);
  }


  // ** Prepare and retrieve dialogs

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    TextView tv;
    ScrollView sv;

    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        // Each section (artist, album, year, station, description) shows its heading, line and
        // text only when its text is non-empty, and hides all three otherwise; an empty title
        // shows track_has_no_title.
        if ((showingTrackInfo) && (trackInfoView != null)) {
          tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
              tv.setText(trackInfoTitle);
            else
              tv.setText(getString(R.string.track_has_no_title));
          }

          View heading, separator;
          heading = trackInfoView.findViewById(R.id.artist_heading);
          separator = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (separator != null)
              separator.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (separator != null)
              separator.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          separator = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (separator != null)
              separator.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (separator != null)
              separator.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          separator = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (separator != null)
              separator.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (separator != null)
              separator.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          separator = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (separator != null)
              separator.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (separator != null)
              separator.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          separator = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (separator != null)
              separator.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                // Posted so the scroll runs after the view has handled the new text.
                sv.post(new Runnable() {
                  @Override
                  public void run() {
                    sv.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (separator != null)
              separator.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }
        }
        break;
      case GETTING_TRACK_INFO_DIALOG:
        // Starts the background fetch whenever the progress dialog is shown. Live items are only
        // fetched when their uri differs from lastBadUrl; otherwise empty info is shown right
        // away. Local assets go through an asset descriptor, and anything else through the remote
        // task. Every path ends in showTrackInfo or in removal of the dialog.
        if (pendingTrackItem != null) {
          final AudioItem item = pendingTrackItem;

          if (item.source.isLive()) {
            if (isNewBadUrl(item.url)) {
              HtmlInfoLoader.LoadCallback callback = new HtmlLoadCallback(this, item);
              HtmlInfoLoader htmlLoader = new HtmlInfoLoader(callback);
              trackInfoTask = htmlLoader;
              htmlLoader.execute(new String[] {item.url});
            }
            else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else {
            TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);

            if (item.isAsset()) {
              AssetDescriptorTask descriptorTask = new AssetDescriptorTask(callback);
              trackInfoTask = descriptorTask;
              try {
                String path;

                path = item.url;
                // Assets sit under the playlist folder when one is set: folder "audio" and url
                // "a.mp3" open "audio/a.mp3".
                String folder = playlist.folder;
                if ((folder != null) && !"".equals(folder))
                  path = folder + "/" + path;
                descriptorTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
              } catch (IOException e) {
                // If the asset cannot be opened, the fetch state is cleared and a
                // ShowTrackInfoRunnable for the item is posted instead.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new ShowTrackInfoRunnable(this, item));
                }
              }
            } else {
              RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
              trackInfoTask = infoTask;
              infoTask.execute(new String[] {item.url});
            }
          }
        }
        else {
          // Without a pending item, as when the dialog is restored with nothing to fetch, an error
          // runnable is posted.
          if (handler != null) {
            handler.post(new TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  }

  @Override
  public void onClick(View view) {
    // Play hands our list to the service and plays our current index, or 0 without a list; pause
    // and stop go to the service whatever it plays. Previous and next reach the service only for
    // our list; otherwise they move our current index and redraw the rows without playing.
    if (view != null) {
      Intent serviceIntent;
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;

            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;
        case R.id.prev:
            // If we're currently playing the playlist, we can send a previous track intent
            if (isPlayingOurPlaylist()) {
              // isPlayingOurPlaylist returns true only with a non-null audioService.
              serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
            else {
              if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
            }
          break;
        case R.id.next:
            // If we're currently playing the playlist, we can send a next track intent
            if (isPlayingOurPlaylist()) {
              serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
            else {
              if (playlist != null) {
                // Moving the index is what the next play press or service handover will start
                // from.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
            }
          break;
        case R.id.indicator_shuffle:
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode mode;
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
          mode = getRepeatMode();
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
          break;
      }
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the controls, wires the click listeners, sets up the list, restores the track-info
    // and title state, then gets the playlist. If the manager is idle, an expandable list is
    // loaded from its saved file and a plain one is built from resources right away; if it is
    // busy, only the menu flags and spinner are set, and the result comes through
    // PlaylistManagerReceiver.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio93496_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The stub is hidden if inflation yields no view.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
      // one from the stub.
      stub.setInflatedId(View.NO_ID);
      // Inflation
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton imageButton;
    imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Tells RecyclerView that content changes do not change its own size, so it need not
    // re-measure itself on each change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; used for the share text fallback.
    if (appNameId == -1)
      appNameId = AppStrings.getDefault(this);

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A dialog open or in progress at save time makes the load below use a max age of 0.
      restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    needsReload = false;

    if (!Audio93496_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio93496_track_types,
              R.array.Audio93496_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 when track info is being restored.
        startPlaylistLoad((showingTrackInfo || restoringTrackInfo) ? 0 : 24l * 60l * 60l * 1000l);
      }
      else
      {
        Playlist.PlaylistBuilder builder;

        builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio93496/playlist_525308_550641_93496";
        builder = builder.fromResources(this, R.array.Audio93496_track_files,
          R.array.Audio93496_track_titles, R.array.Audio93496_track_descriptions, R.array.Audio93496_track_types);
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();

        // Update track list
        refreshTrackList();
      }
    }
    else {
      // Only on a fresh start; after recreation these flags came from saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio93496_track_types,
          R.array.Audio93496_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio93496_PlaylistManager.isExpanding(this))
        showProgressIndicator();
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentAdLayout);

    Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null)
      lastRotation = d.getRotation();

    // -1 means no swatch yet; onToolbarSwatchReady calls applyThemeColors again with the real
    // color.
    applyThemeColors(-1);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPause() {
    // Saves scroll position and playback info each time the screen leaves the foreground.
    super.onPause();

    savePlaylistState();
    retainingConfig = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    // Saves an expandable list unless the manager is already saving, cancels the cache sync,
    // unbinds the audio service, unregisters the receivers, drops cached views so they are found
    // again, and hides the spinner.
    super.onStop();

    if (playlistExpandable && !Audio93496_PlaylistManager.isSaving(this))
      savePlaylist();

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceBinding covers a bind that was requested but has not connected yet, so that bind is
    // released too.
    if (serviceConnected || serviceBinding) {
      unbindService(audioConnection);
      serviceConnected = false;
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

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleText = null;
    seekBar = null;

    hideProgressIndicator();
  }

  @Override
  protected void onDestroy() {
    // Stops the blink, cancels any info fetch and drops the service reference.
    super.onDestroy();
    blinkTimer.stop();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Keys must match those read in onCreate.
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is saved only while the dialog shows; otherwise onCreate reads the default
    // of 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    // Binds the audio service with a START action unless a bind is active or pending, registers
    // the three receivers when not already registered, and refreshes the seek bar;
    // onServiceConnected refreshes it again once the bind completes.
    super.onStart();

    // Get the Player Type preference setting
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceConnected && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.brisaren.khotabafdalmiya.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      registerReceiver(playlistReceiver, intentFilter);
    }

    updateSeekBar();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable lists, an EXPANDED status runs expansion again and a SAVED status reloads the
    // file with a one-day max age; other statuses do nothing.
    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status;
      status = Audio93496_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(24l * 60l * 60l * 1000l);
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu sub;


    // Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
    // opens.
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      sub = item.getSubMenu();
      if (sub != null) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          item = sub.findItem(R.id.shuffle_mode_off);
        else
          item = sub.findItem(R.id.shuffle_mode_on);
        if (item != null)
          item.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode mode;
        mode = getRepeatMode();

        switch (mode) {
          case OFF:
            item = sub.findItem(R.id.repeat_mode_off);
            break;
          case ALL_TRACKS:
            item = sub.findItem(R.id.repeat_mode_all);
            break;
          case ONE_TRACK:
            item = sub.findItem(R.id.repeat_mode_single);
            break;
          default:
            item = sub.findItem(R.id.repeat_mode_off);
            break;
        }

        if (item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // ** Lifecycle
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * toolbarColor -1 leaves the controls background unchanged. primaryColor is passed on even when
   * -1, and applyThemeColors then falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
    // Received when a new swatch for a toolbar is available
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.toolbarColor);
    }

    applyThemeColors(primaryColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  // Brings the cache state of the playlist's items in line with the files and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Assigned before execute; doInBackground reads the activity's playlist and services through
     * it at once.
     */
    Audio93496 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // For each item, a cached flag is cleared when storage is unavailable or the file is gone;
      // queued items download when auto-download is on; PLAYING or STREAMING is reset to STOPPED
      // unless the item is the service's current track on our list; that current item gets
      // STREAMING, PLAYING or PAUSED. Without a service only the file check runs. The loop stops
      // when cancelled.
      boolean changed;
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        boolean storageAvailable = CachePrefs.isStorageAvailable();
        boolean canDownload = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isOurs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is used, and isCurrent is later
          // combined with isOurs anyway.
          AudioItem currentItem = isOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              boolean isCurrent = item.isSameAs(currentItem);
              // Only items the cache service already knows get their flags and states reconciled;
              // the current-item state below is set for any item.
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                  activity.cacheService.setCached(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download off, a queued item skips the state check below, since this is
                // an else-if chain.
                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    activity.cacheService.download(item.url, false, false);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isOurs || !isCurrent)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED when paused, unchanged otherwise.
              if (isOurs && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only missing or unusable cached files are unflagged.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                      && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                activity.cacheService.setCached(uri, false);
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
      Boolean changed = (Boolean)result;
      // Rows are redrawn only when an uncancelled run changed something.
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
