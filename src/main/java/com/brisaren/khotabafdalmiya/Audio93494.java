/*
 * Shows a track list with transport, shuffle, repeat and seek controls, kept in step with a bound
 * AudioService that does the playback. The playlist is built from resource arrays, or for
 * expandable lists requested from Audio93494_PlaylistManager by LOAD, EXPAND and SAVE intents,
 * handing playlists over through the manager's static playlist and answering with broadcasts to
 * PlaylistManagerReceiver. AudioService broadcasts drive the seek bar, time labels, title and
 * play/pause buttons. onStart binds the service and registers every receiver and onStop undoes
 * both, so service-driven UI updates arrive only between the two.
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

public class Audio93494 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Nested Classes
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every action is ignored unless
     * isPlaylistActive() holds, so a service busy with another screen's playlist cannot change
     * this screen's controls or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.STATE");
                    // The STATE extra must hold the exact name of a PlaybackState constant:
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is starting: show its title, show the pause button, stop any
                        // blinking of the time label left from a pause, and reset progress and
                        // time to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The seek bar field is cleared in onStop, so it is looked up again here
                        // before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already holds the "no track"
                            // text, which is left showing.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();	// this also calls updatePlayPauseButtons()
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused makes the current-time label blink until a Preparing, Stopped or
                        // Playing state stops the blinker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change repaints the list so row indicators follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when missing, which shows 0:00.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.brisaren.khotabafdalmiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The local statusText shadows the field; Audio93494.this.statusText is the
                    // title currently on screen.
                    String statusText = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the "no track" string. A non-empty text is
                    // dropped to "" when the service is stopped and the screen does not already
                    // show "no track", matching the Stopped branch above.
                    if (statusText != null && statusText.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                Audio93494.this.statusText != null &&
                                !Audio93494.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    } else {
                        statusText = getString(R.string.no_track);
                    }
                    setTrackTitle(statusText);
                } else if ("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.brisaren.khotabafdalmiya.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Listens for the result of SetRingtoneService, started from setTrackAsSound.
     */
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
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio93494_PlaylistManager. The new playlist is read from the manager's static slot, not
     * from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatePlayer is decided before the playlist field is replaced: it stays true
                // only when a service is bound and either holds no playlist or holds the same one
                // as this screen. A null service always yields false, so the later audioService
                // calls run only with a bound service.
                boolean updatePlayer = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatePlayer = false;
                }
                // The stored shuffle and repeat settings override whatever the loaded file
                // carried, so the user's last choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio93494_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // A loaded playlist is saved straight back through the manager; the expanded
                    // branch below skips this because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // When the service is already paused on this playlist, the blinking time label
                    // is resumed so the paused look survives a reload.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays,
                // which ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist expandedPlaylist = Audio93494_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The refresh spinner shown by expandPlaylist is hidden whether or not the manager
                // returned a playlist.
                hideRefreshProgress();
            } else if ("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant exactly or valueOf
                    // throws; only ERROR_EXPANDING needs handling, to stop the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Background pass that reconciles cache-service entries with the playlist and the player.
     * doInBackground returns Boolean.TRUE when any entry changed, and onPostExecute then repaints
     * the list on the UI thread. The activity field must be set before execute, since both methods
     * read it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93494 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            // With no playlist or no cache service there is nothing to reconcile and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingAllowed = CachePrefs.isStorageAvailable();
                boolean autocacheAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item so no row counts as the current track.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled() is checked each pass so cancel(true) in onStop ends the loop
                    // early.
                    for (int k = 0; k < count && !isCancelled(); ++k) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String url = item.url;
                            boolean sameTrack = item.isSameAs(playingItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry marked cached is cleared when caching storage is
                                // unavailable or its file is gone from disk, so the row stops
                                // claiming a local copy.
                                if (cacheItem.cached && !(cachingAllowed && activity.cachedFileExists(url))) {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cachedState = cacheItem.state;
                                // With auto-download on, QUEUED entries start downloading, but
                                // only cacheable, non-live items; live streams are never queued
                                // for download.
                                if (autocacheAllowed && cachedState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !sameTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is then set from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. The steps
                            // run in this order, so this overrides the STOPPED reset for the
                            // current track.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only stale cached flags can be corrected; no playback
                    // states are touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int k = 0; k < count && !isCancelled(); ++k) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached
                                    && !(cachingAllowed && activity.cachedFileExists(url))) {
                                activity.cacheService.setCached(url, false);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The list is repainted only when the pass was not cancelled, reported a change, and
            // the list view still exists.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String PREFS_NAME      = "com.brisaren.khotabafdalmiya.AudioActivity";
    private static final String PLAYLIST_FILENAME = "Audio93494_playlist.json";
    private static final String PLAYLIST_NAME = "Audio93494/playlist_525308_550641_93494";

    /**
     * Ids for the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO     = 2;
    private static final int DLG_PROGRESS       = 3;
    /**
     * Keys for the instance-state Bundle and preferences; SHOWING_TRACK_INFO through
     * NEED_REFRESH_ACTION are written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LIST_INDEX      = "listIndex";
    private static final String PLAYER_STATE    = "playerState";
    private static final String CURRENT_TRACK   = "currentTrack";
    private static final String REPEAT_MODE     = "REPEAT_MODE";
    private static final String PLAYLIST_MODE   = "PLAYLIST_MODE";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML  = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT     = "StatusText";
    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed with a LOAD request; it fits
     * in an int before widening.
     */
    private static final long EXPIRATION_MILLISECS = 1 * 24 * 60 * 60 * 1000;	// 1 day
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * These values serve as context-menu group ids and, for the first three, as the
     * runtime-permission request codes matched in onRequestPermissionsResult.
     */
    private static final int SET_AS_RINGTONE = 1;
	private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;

    /**
     * Sound-type codes passed to SetRingtoneService and to getSoundTypeName, which throws for any
     * other value.
     */
    private static final int RINGTONE_SOUND = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;

    /**
     * Further context-menu group ids handled by onContextItemSelected.
     */
    private static final int DOWNLOAD_AND_PLAY      = 11;
    private static final int DOWNLOAD_CACHE_FILE    = 12;
    private static final int CANCEL_DOWNLOAD        = 13;
    private static final int STREAM                 = 14;
    private static final int PLAY                   = 15;
    private static final int PAUSE                  = 16;
    private static final int STOP                   = 17;
    private static final int RESTART                = 18;
    private static final int DELETE_CACHE_FILE      = 19;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private int toolbarColor;
	/**
	 * Last title set through setTrackTitle; saved across recreation and compared with the "no
	 * track" string by the broadcast handlers.
	 */
	private String statusText;
    /**
     * The pending pair records which sound action and which row wait on a permission; -1 in either
     * means nothing is pending, and every exit path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
	/**
	 * -1 means the app name id has not been resolved; onCreate fills it in.
	 */
	int appNameId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Active tints controls and text; inactive tints shuffle and repeat when off. applyThemeColors
     * replaces both from the theme.
     */
    private int    activeColor = 0xdfffffff;
    private int    inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice
	 * before onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound = false, serviceBinding = false, cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink tick applies; it flips each tick, so the time label alternates
     * shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Polls the service position once per second while it plays and reschedules itself on the seek
     * bar; the chain ends on the first tick after playback stops. A position of -1 means none is
     * known and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()   {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private PlaylistHolder itemLoader;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private TextView titleView;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
	private String getListeningText(AudioItem item) {
        String status;
        if (item != null) {
            status = item.title;
            if (status != null && status.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;
                String artist = item.artist, album = item.album, year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    status += " (";
                    if (hasArtist) {
                        status += artist;
                        if (hasAlbum) {
                            status += ", " + album;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasAlbum) {
                        status += album;
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasYear) {
                        status += year;
                    }
                    status += ")";
                }
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    status = item.url;
                } else {
                    status = "";
                }
            }
        } else {
            status = "";
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Remembers the action and row, then obtains WRITE_EXTERNAL_STORAGE. If already granted the
     * sound is set at once and the pending pair cleared. Otherwise the request code is the
     * context-menu id itself, so onRequestPermissionsResult can tell which sound to set; when a
     * rationale is due, the user confirms first and declining clears the pending pair.
     */
    private void requestStoragePermission(int contextItem, final int position) {
        pendingPermissionCode = contextItem;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio93494.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextItem);
            }
        } else {
            switch (contextItem) {
                case SET_AS_RINGTONE:
                    setTrackAsSound(position, RINGTONE_SOUND);
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    setTrackAsSound(position, NOTIFICATION_SOUND);
                    break;
                case SET_AS_ALARM_SOUND:
                    setTrackAsSound(position, ALARM_SOUND);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiration_millisecs) {
        Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.action.LOAD", null, this, Audio93494_PlaylistManager.class);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration_millisecs);
        startService(intent);
    }

    /**
     * Called when track info is ready, possibly off the UI thread, so the work is posted to the
     * handler. It clears the loader fields, closes the progress dialog, fills the track-info
     * fields and opens the dialog, whose views onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_PROGRESS);
                    // ShoutcastInfo.empty() counts as no info, giving just the title and no
                    // Shoutcast section. A song title is placed two line breaks below the item
                    // title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                ((info.status != 0) ?
                                        getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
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
                    showDialog(DLG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Called by the track-info callbacks Audio93494_TrackInfoLoadCallback and
     * Audio93494_ShowTrackInfoRunnable once the fields are set, before the dialog opens.
     */
    void refreshTrackInfoViews() {
        // A zero offset makes onPrepareDialog scroll the description back to the top when the
        // dialog opens.
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and unknown modes use the shuffle drawable with the inactive tint; SHUFFLE only
     * changes the tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, updates the icon and
     * persists the mode under PLAYLIST_MODE, where getShuffleModeSetting reads it back. Only
     * SHUFFLE reorders anything; switching to SEQUENTIAL just records the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                updateTrackList();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when there is no local
                // playlist or hasSameTracks says it differs from the local one.
                if (playlist == null || !audioPlaylist.hasSameTracks(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit() writes synchronously, so a settings read right after sees the new mode.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(colorPrimary);
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon and stores
     * the mode under REPEAT_MODE for getRepeatModeSetting.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to cancelListener, so callers must reset pending state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when playback is on and the service holds this screen's playlist; otherwise
     * play shows. Buttons are looked up on first use because the controls come from an inflated
     * stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pauseVisible = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the URL is null or empty; otherwise checks the cache
     * path the service gives for the URL on disk.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * onPrepareDialog fetches HTML info for a live item only when this is true; otherwise it shows
     * the dialog with empty Shoutcast info.
     */
    private boolean isNewBadUrl(String url) {
        // A null lastBadUrl counts as different, so any non-null url is new until one is
        // recorded.
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Shows a confirmation before opening the system screen that lets this package write settings.
     * The result arrives in onActivityResult under WRITE_SETTINGS_REQUEST, which continues into
     * requestStoragePermission with the pending pair kept here.
     */
    private void requestWriteSettingsPermission(int contextItem, final int position) {
        pendingPermissionCode = contextItem;
        pendingTrackIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.brisaren.khotabafdalmiya");
                            intent.setData(uri);
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service keeps its own playlist object; if it differs from the one being shown and
        // isSamePlaylist says it is another list altogether, the method returns without handing
        // over anything.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index is carried across: if the service's index is unset or no
                    // longer points at the playing item, the playing item is looked up in the new
                    // list by identity and then by URL. For example a track at row 3 that moved to
                    // row 5 after a reload is found by URL and row 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so rows show the right
                // indicator after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is created and reused, so rapid taps replace its text rather than queueing several
     * messages. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A tint of -1 means take the primary color of the toolbar theme; if no toolbar theme is set,
     * activeColor keeps its previous value. The inactive color is the theme's secondary color
     * derived from the active one, or the active color itself without a toolbar theme.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = tintColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(activeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are reset to the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon set their mode-specific tint.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for ringtones, telephony; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(final int position, final int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RINGTONE_SOUND) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current and starts playback of it through the service. The item comes from the
     * adapter, so nothing plays if the list has no adapter yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            // Auto-play is switched off and trackIndex reset each time the screen hands the
            // service a playlist; the play intent carries the row as TRACK_INDEX.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the now-playing text again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent is reused to bind when not yet bound; onServiceConnected then
                // refreshes the seek bar.
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();	// this also calls updatePlayPauseButtons()
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps 1, 2 and 4 to their localized names; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RINGTONE_SOUND:
                result = getString(R.string.ringtone);
                break;
            case NOTIFICATION_SOUND:
                result = getString(R.string.notification_sound);
                break;
            case ALARM_SOUND:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. An empty playlist
     * carrying the name, modes and class name is placed in the manager's static slot first for the
     * manager to fill; the reply is PLAYLIST_EXPANDED or ERROR, and both hide the spinner started
     * at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93494_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = PLAYLIST_NAME;
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeSetting();	// get shuffle mode before the playlist is expanded
        playlistBuilder.repeatMode = getRepeatModeSetting();
        playlistBuilder.className = getClass().getName();
        Audio93494_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93494_track_files);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93494_track_titles);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93494_track_descriptions);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93494_track_types);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

	/**
	 * Records the title in statusText as well as showing it, so it survives recreation and the
	 * broadcast handlers can compare against it.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Creates the adapter on first call and later just swaps its playlist, then scrolls to the row
     * saved under LIST_INDEX (0 if none).
     */
    void updateTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93494);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // When needsRefresh is set, track 0 starts if the service is stopped, or paused on
            // another playlist; the flag is cleared so this happens once.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a RepeatMode constant makes
     * valueOf throw. The playlist, service and OFF fallbacks apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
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
     * Same lookup for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks again
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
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
     * Stores the first fully visible row, the playback state and the current index in the
     * activity's private preferences; nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list; 0 is stored instead.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and holds the same playlist as this screen; most playback
     * UI updates depend on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 apps write system settings without asking, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio93494.this);
        }
        return result;
    }

    /**
     * Reports telephony unless the device says PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (phone != null) {
            result = phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Before the options menu exists there is no refresh item, so the request is kept in
     * progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner from the refresh item if present and drops any pending request.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up afresh because onStop clears the field. With an active playlist it
     * sets the range to the track duration, shows position and total time (0:00 when -1), starts
     * the per-second updater while playing and lets drags seek; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also reaches this listener
                        // and is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Called after the listener is set, so the play/pause buttons match the service
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.action.SAVE", null, this, Audio93494_PlaylistManager.class);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio93494_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // View.OnClickListener Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the screen's playlist to the service and starts the current row, or row 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to it;
                // otherwise only the local selection moves and the list repaints, with nothing
                // played.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the stored
                // setting as the current mode.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode mode = getRepeatModeSetting();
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

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // TrackListAdapter.ItemClickListener Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // TrackListAdapter.ContextMenuCreator Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as group id and the row as item id, which
        // onContextItemSelected decodes. The ringtone entry needs telephony; track info needs a
        // non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AndromoActivity Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id carries the row; -1 marks an entry not built by populateContextMenu and goes
        // to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound actions need write-settings permission first; once granted,
                        // onActivityResult continues into the storage-permission step.
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(SET_AS_ALARM_SOUND, position);
                        }
                    }
                    break;
                case SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String status = getListeningText(selectedItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The item waits in pendingItem; showing DLG_PROGRESS runs
                            // onPrepareDialog, which starts the matching info loader.
                            pendingItem = selectedItem;
                            showDialog(DLG_PROGRESS);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        // Downloads apply only to cacheable, non-live items. A bound cache service
                        // is called directly; otherwise an intent starts AudioCacheService with
                        // the URL and auto-play flag.
                        if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(clickedItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", clickedItem.url);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case DOWNLOAD_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(clickedItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", clickedItem.url);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            cacheService.cancelDownload(clickedItem.url);
                        }
                    }
                    break;
                case STREAM:
                    playTrack(position);
                    break;
                case PLAY:
                    playTrack(position);
                    break;
                case PAUSE:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service holds; other rows are left alone.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Restarting the playing row seeks to 0 and clears its cached offset; any
                        // other row only has its offset cleared, which needs the cache service.
                        // The list repaints after either change.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setOffset(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setOffset(playlist.getUrl(position), 0);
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
                case DELETE_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(clickedItem.url);
                            } else {
                                Intent intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", clickedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly, skipping result = true
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The layout is set in the superclass, so the controls stub and buttons can be looked up
		// right after.
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93494_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's id on the inflated layout, so onToolbarSwatchReady can find
            // R.id.music_controls.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }
        ImageButton buttonRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // Recycler View
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppStrings.getDefault(this);
        }
        boolean trackInfoPending;
        // Restores the track-info dialog state, the title and the menu flags. trackInfoPending is
        // true when a loader was running or the dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoPending = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        needsRefresh = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved file; a non-expandable one is built from the resource arrays here and
        // shown at once.
        if (!Audio93494_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93494_track_types, R.array.Audio93494_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long expirationMilliseconds =
                        (!showingTrackInfo && !trackInfoPending) ? EXPIRATION_MILLISECS : 0L;
                loadPlaylist(expirationMilliseconds);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio93494_track_files, R.array.Audio93494_track_titles, R.array.Audio93494_track_descriptions, R.array.Audio93494_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                updateTrackList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags that a recreated
            // screen restored above, and an ongoing expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93494_track_types, R.array.Audio93494_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio93494_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
	}

    /**
     * Dialogs are created once and then refilled in onPrepareDialog each time they open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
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
            case DLG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running info loader and
                        // forgets the pending item, so showTrackInfo is not reached for it.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu); // populates menu from XML file

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        // The loader is cancelled so its callback does not fire into a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share:
				{
					// Shares the service's now-playing text when it has a track, plus the URL for
					// remote items; otherwise the screen's current item; and when both give
					// nothing, a line naming the app.
					String status =  "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            status = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (status.length() > 0) {
                                status += " ";
                            }
                            status += currentItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        status = getListeningText(playlist.getCurrentItem());
                    }
					if (status.length() == 0) {
						status = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, status);
					startActivity(intent);
				}
				break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The list position is saved before rebuilding so updateTrackList scrolls back to
                // it afterwards.
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle entries return false so the superclass still sees the selection.
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one the selection falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
		return result;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause saves the list position and state; retainedConfig is set again by
        // onRetainCustomNonConfigurationInstance.
        savePlaylistState();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each info section (artist, album, year, Shoutcast, description) shows its heading,
        // divider and text only when its string is non-empty; the title falls back to the
        // track_has_no_title text.
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading, artistLine;
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View albumHeading, albumLine;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View yearHeading, yearLine;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading, shoutcastLine;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading, descriptionLine;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling right away would be lost on an unmeasured view.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_PROGRESS) {
            // Chooses a loader by item kind; each stores itself in loadTask so cancel and
            // onDestroy can stop it. A null pendingItem posts the error runnable.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch HTML status info unless their URL is the recorded bad one,
                // which goes straight to an empty info dialog.
                if (item.source.isLive()) {
                    if (isNewBadUrl(item.url)) {
                        pendingItem = item;
                        HtmlInfoLoader.LoadCallback htmlCallback = new Audio93494_HtmlLoadCallback(this, item);
                        HtmlInfoLoader htmlLoader = new HtmlInfoLoader(htmlCallback);
                        loadTask = htmlLoader;
                        htmlLoader.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio93494_TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetDescriptorTask assetLoader = new AssetDescriptorTask(callback);
                        loadTask = assetLoader;
                        try {
                            String filename = item.url;
                            String folder = playlist.folder;
                            // Asset items sit under the playlist folder when one is set, for
                            // example folder "audio" and file "a.mp3" gives "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // If the asset cannot be opened, the dialog shows the item's own
                                // title and description instead.
                                handler.post(new Audio93494_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteLoader = new RemoteTrackInfoTask(callback);
                        loadTask = remoteLoader;
                        remoteLoader.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio93494_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored settings each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = getRepeatModeSetting();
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
     * On connect the service is taken from the binder's reference and the UI synced. A service
     * already holding the same playlist becomes the shared object, so list and player use one
     * instance; a service with an empty or missing playlist receives this screen's.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the screen binds starts the blinking time label.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Item whose info is being loaded; set before DLG_PROGRESS opens and cleared by showTrackInfo
     * or cancellation.
     */
    AudioItem pendingItem;

    /**
     * Running info loader, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask loadTask;

    private View trackInfoView;

    /**
     * volatile makes a write from any thread visible to the read in isNewBadUrl; restored from
     * saved state in onCreate.
     */
    volatile String lastBadUrl;

    /**
     * Track-info dialog content, filled by showTrackInfo and the callbacks and saved across
     * recreation.
     */
    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Saved scroll offset of the description, captured in onSaveInstanceState and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True while the track-info dialog is open; cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * True when the playlist comes from the manager rather than straight from resources; it
     * controls saving in onStop and re-sync in onRestart.
     */
    private boolean playlistExpandable;

    private boolean needsRefresh;

    private boolean retainedConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, null until onCreateOptionsMenu runs or when no refresh action is shown.
     */
    private MenuItem refreshItem;

    private boolean progressPending;

    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * View fields are filled lazily and the seek bar and title are cleared in onStop, so each use
     * looks them up again when null.
     */
    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is told which cache file this screen uses.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("Audio93494_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The item loader is dropped along with the cache connection.
            itemLoader = null;
        }
    };

    /**
     * Display rotation captured in onCreate; -1 until read.
     */
    private int rotation = -1;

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
        // Marks that a configuration change is retaining state; onPause clears it.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A loader still running is recorded as its pending item so onCreate knows track info was
        // in progress.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is open.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_PENDING, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues into the storage-permission step only
        // if permission was granted and an action is still pending; otherwise the pending pair is
        // cleared.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context-menu ids from requestStoragePermission; a grant sets the
        // pending row as the matching sound.
        switch (requestCode) {
            case SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_SOUND);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, NOTIFICATION_SOUND);
                }
                break;
            case SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including unrelated
        // codes.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, its manager status decides the re-sync: EXPANDED
        // rebuilds from resources, SAVED reloads the file with the one-day limit.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio93494_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is started once; serviceBinding blocks a second bind before the first connects.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brisaren.khotabafdalmiya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields, so
        // they are never registered twice.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED");
            filter.addAction("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisaren.khotabafdalmiya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            registerReceiver(serviceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();	// this also calls updatePlayPauseButtons()
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio93494_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even while the bind is only pending, then clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are cleared so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionBarIconColor) {
        // -1 means no toolbar color; the icon color still goes to applyThemeColors, where -1 means
        // use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(actionBarIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
