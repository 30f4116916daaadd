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

public class Audio93500 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator {
    /**
     * When true, refreshPlaylistView and the service connection restart playback at index 0 and
     * then clear it; onCreate resets it to false.
     */
    private boolean refreshOnResume;
    /**
     * List shown in the RecyclerView; it is replaced by the receiver's loaded or expanded list,
     * and by the service's own list object when onServiceConnected finds they are the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use outside the connection
     * callback null-checks it first, because broadcasts and clicks can arrive before binding
     * completes.
     */
    private AudioService audioService;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    private Toast toast = null;
    /**
     * Refresh action item, kept only when needRefreshAction is true; null means no menu yet or no
     * refresh action, and showRefreshProgress then defers the spinner through progressVisible.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means the refresh spinner is wanted but the menu item does not exist yet;
     * onCreateOptionsMenu shows it once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource arrays require the playlist manager to expand the list; it decides
     * load, save and re-expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; together they stop onStart or playTrackAt from binding twice before
     * the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Cancelled and cleared in onStop so a pending background pass does not outlive the visible
     * activity.
     */
    private CacheRefreshTask cacheRefreshTask;
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int themeColor;
    /**
     * Created with the looper of the thread that builds the activity, so runnables posted from
     * track-info callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * These four flags gate both the items that populateContextMenu adds and the actions
     * onContextItemSelected performs for groups 1 to 4.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share item is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; blinkTask flips it on every tick.
     */
    private boolean blinkVisible = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Screen rotation read in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    private PlaylistHolder playlistLoader;

    /**
     * Item whose info is being fetched for dialog 3; it is saved as a parcelable so a fetch in
     * progress survives recreation, and it is cleared once the result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL compared by isNewBadUrl to skip a repeat fetch for a live item; it is saved under
     * "LastBad7Html", and volatile makes a write on any thread visible to UI-thread reads.
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog (id 2) is meant to be visible; OK, cancel and onCreate's
     * restore keep it in step.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog; it is read on save and reapplied by
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo fields hold the text of dialog 2; an empty or null field hides its
     * heading, divider and text, and all six are saved and restored by name.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int appNameId = -1; // will be initialized in onCreate

    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and row index waiting for a permission
     * result; -1 in either means nothing is pending, and both are cleared after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle; it is saved and restored so the bar title survives
     * recreation, and it is compared with the no_track string to decide whether the title may be
     * blanked.
     */
    private String statusText;


    /**
     * Receiver for broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Each branch below runs only when the service is playing this activity's playlist, so
         * broadcasts about another playlist leave this screen untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.STATE");
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException for a missing extra.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: take its text from the service, show Pause,
                        // stop any paused-blink and force the time visible because the blink may
                        // have left it hidden, then reset progress to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                        	// onStop nulls seekBar, so a Stopped broadcast that arrives later
                        	// looks the view up again before resetting it.
                        	if (seekBar == null) {
                        		seekBar = (SeekBar) findViewById(R.id.seekbar);
                        	}
                        	if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // clear status text unless it already shows "no track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar re-reads duration and position and schedules
                        // progressUpdater while the service reports playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows Play and starts blinking the elapsed time; Playing,
                            // Preparing and Stopped all stop the blink and leave the time visible.
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // refresh rows to show the new state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar max is the service duration set in updateSeekBar, so the
                    // position extra is in the same unit and is formatted with the same
                    // TimeFormatter.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.brisaren.khotabafdalmiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string; otherwise, when the service is stopped
                    // and the title is not already no_track, the text is blanked. For example,
                    // text "Talk 2" with state Stopped and statusText "" gives "", while the same
                    // text with state Playing is shown as is.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // blank line unless playing or error display
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brisaren.khotabafdalmiya.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title in place; any other message replaces
                    // it until the next title update.
                    String errorMessage = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts from SetRingtoneService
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
     * Receiver for broadcasts from playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Manager results replace the shown playlist; the service follows it only when it was idle
         * or already on the same playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // its playlist isSamePlaylist as the old one, so a service playing an unrelated
                // list is not switched.
                boolean playing = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the swap and copied onto the new list, so
                // a reload keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio93500_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already holds newPlaylist here, so transferPlaybackState compares
                    // the service's list with the new one and may move its current index.
                    transferPlaybackState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the manager so the saved file
                    // stays current.
                    savePlaylistToFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // After the swap, the seek bar, times and title reflect the service's track if
                    // it plays this list.
                    updateSeekBar();
                    // start blinking if paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built by expansion, which also
                // shows the refresh spinner.
                startPlaylistExpand();
            } else if ("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without an explicit save, since
                // startPlaylistExpand asks the manager to save after expanding; the spinner is
                // hidden even when no new list is available.
                boolean playing = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio93500_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with enum valueOf, so an unknown name throws; only
                // ERROR_EXPANDING hides the spinner, and other statuses are ignored here.
                String status = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
     * Handle a click on a context menu item.
     *
     * @param item Item that was clicked
     * @return true if the item has been handled, false if not
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // return true to consume, false to pass on
        boolean result = false;
        // Context menu items carry the row position as their item id and the action as their group
        // id; populateContextMenu builds them that way. -1 means no position and goes to the
        // superclass.
        int position = item.getItemId(); // pass index as menu ID
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // On API 23 and later, writing ringtone settings needs the user's grant
                        // from a system screen; requestSettingsPermission opens it and
                        // onActivityResult with code 50 resumes with the saved action and row.
                        if (canWriteSettings()) {
                            ensureStorageWritePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageWritePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageWritePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                // The row's own title, album, artist and year, plus its url for
                                // remote items, become the shared text; the app-name sentence is
                                // used only when that comes back empty.
                                String action = buildNowPlayingText(trackItem);
                                if (action.length() == 0) {
                                    action = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        action);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            // Dialog 3 is the progress dialog; onPrepareDialog for id 3 starts the
                            // info fetch for pendingTrackItem, and the result later replaces it
                            // with dialog 2.
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        // Only cacheable, non-live items download; a bound cache service is called
                        // directly with true as the third argument, matching the AUTOPLAY extra
                        // used when the service has to be started by intent instead.
                        if (trackItem != null && trackItem.isCacheable()
                                && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        // Same as group 11 but without autoplay: the third argument and the
                        // AUTOPLAY extra are both false.
                        if (trackItem != null && trackItem.isCacheable()
                                && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                case 14: // play all
                    // Groups 14 and 15 both start playback at the row through playTrackAt.
                    playTrackAt(position);
                    break;
                case 15: // play local
                    playTrackAt(position);
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service is playing; otherwise nothing happens, though the item still counts
                    // as handled.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // reset position
                    // If the row is the playing track, the player seeks to 0 and the cached offset
                    // is zeroed; for any other row only the cached offset is zeroed, which needs
                    // the cache service. Rows are redrawn only when one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // reset player?
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setOffset(playlist.getUrl(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setOffset(playlist.getUrl(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                // Deletes the cached copy through the bound service, or starts
                                // AudioCacheService with the DELETE action when it is not bound.
                                cacheService.deleteCachedFile(trackItem.url);
                            } else {
                                Intent intent = new Intent("com.brisaren.khotabafdalmiya.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly and skip setting result
                    // to true.
                    return super.onContextItemSelected(item);
            }
            // Every known group reports handled, even when its guards made it do nothing.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Each item uses the action code as its group id and the row position as its item id, which is
     * the pair onContextItemSelected decodes. Only groups 6, 1, 2, 3 and 4 are added here. An
     * invalid index yields an empty menu, a null item keeps a generic header with no info entry,
     * and the ringtone entry also requires telephony.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Return a name for this activity for use in analytics tracking.
     *
     * @return Activity type string
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Return whether custom window color handling is needed for this activity.
     *
     * @return false if no custom handling needed, true if custom handling needed
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return a list of parent activity class names
     *
     * @return Array with list of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return whether this is a detail activity
     *
     * @return true if detail activity, false if not
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Return whether parent is reachable
     *
     * @return Whether the next parent up can be reached
     */
    @Override
    protected boolean isParentReachable() {
        // Delegated to the shared static helper, keyed by the "material" string.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Return whether toolbar is enabled
     *
     * @return whether toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle results from subactivities launched with startActivityForResult.
     *
     * @param requestCode Request code sent to subactivity
     * @param resultCode Result code received from subactivity
     * @param data Intent for returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the grant is now present and an
        // action is pending, the flow continues with the storage permission check; a still-missing
        // grant drops the pending action. Other codes, and every code afterwards, go to the
        // superclass.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStorageWritePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle view clicks.
     */
    @Override
    public void onClick(View view) {
        // Play hands the service this playlist and starts it at the playlist's current index (0
        // with no playlist), always with PLAYER_TYPE 0. Prev and Next drive the service only when
        // it plays this list; otherwise they just move the playlist's current index and redraw
        // rows without starting playback. Shuffle toggles between its two modes, and Repeat cycles
        // OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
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
            } else if (viewID == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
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
            } else if (viewID == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Initialize the activity and set up listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are wired first, then saved state is restored, then the playlist is loaded, built
        // or left to a running manager job, and finally the ad, rotation and default tint are set
        // up.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93500_activity_title);
        // add persistent controls
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            // With an inflated id of NO_ID, the inflated controls keep the id from their own
            // layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and Pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are only wired for clicks.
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
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since it is used without a null check here and
        // throughout the class.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppStrings.getDefault(this);
        }
        // Despite its name, this only records that a track-info fetch or dialog was active before
        // recreation; it then makes the saved-playlist load accept any age.
        boolean playing = false;
        // restore state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null || showingTrackInfo) {
                playing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshOnResume = false;
        // If the manager is idle, decide from the resource arrays whether expansion is needed. For
        // expandable lists the saved file is loaded with a maximum age of 86400000 ms (24 hours),
        // or 0 when track info is pending or shown. Otherwise the list is built straight from the
        // four arrays under the same name that startPlaylistExpand uses.
        if (!Audio93500_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93500_track_types, R.array.Audio93500_track_files);
            if (playlistExpandable) {
                // refresh action is needed
                needRefreshAction = true;
                // load saved playlist, accepting any age if track info is being shown or fetched
                loadPlaylistService((!showingTrackInfo && !playing) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio93500/playlist_525308_550641_93500";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio93500_track_files, R.array.Audio93500_track_titles, R.array.Audio93500_track_descriptions, R.array.Audio93500_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A manager job is already running: on a fresh start the flags are derived from the
            // arrays, since no bundle supplies them, and the spinner is requested if expansion is
            // under way. It shows once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio93500_track_types, R.array.Audio93500_track_files);
            }
            if (Audio93500_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // set stream volume so it matches other media sounds
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // The ad loads into contentAdLayout, and the music stream is set so the volume keys
        // control playback volume on this screen.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // get screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may give null here, in which case displayRotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // use default colors until cover image loaded and used to set color scheme
        applyToolbarTint(-1);
    }

    /**
     * Create a dialog box.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog can
        // fill it and onSaveInstanceState can read its scroll position. Id 3 is the indeterminate
        // progress dialog shown while info is fetched.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes dialog 3,
                // so the next showDialog(3) builds a fresh dialog and onPrepareDialog starts a new
                // fetch. Nothing happens when no task is pending.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Initialize the contents of the Activity's options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned with an icon or removed. The refresh item is kept only when a refresh
        // action is needed, and then a spinner deferred through progressVisible is shown now that
        // the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // show share action if supported
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // remove share from menu if not enabled
            menu.removeItem(R.id.share);
        }
        // find and save refresh item if spinner needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            // clear unused item reference
            refreshMenuItem = null;
            // remove unwanted menu items
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Perform any final cleanup before the Activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Stops the blink timer and cancels any info fetch so neither keeps working for a
        // destroyed activity; dropping audioService makes later null checks skip the service.
        super.onDestroy();
        blinkTask.stop();
		// cancel any pending track info task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handle selections from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share prefers the service's now playing text whenever it has a track, even one from
        // another playlist; it adds the item url for remote items, then falls back to the shown
        // playlist's current item and finally to the app name. For example, text "Talk 3" for a
        // remote item gives the listening_to sentence for "Talk 3", a space and the item url.
        boolean handled = false;
        int itemId = item.getItemId();
		// handle share action menu click
        switch (itemId) {
            case R.id.share:
                String action = "";
                if (audioService != null && audioService.hasTrack()) {
                    action = audioService.getNowPlayingText();
                    if (action == null || action.length() == 0 || action.equals(getString(R.string.no_track))) {
                        action = "";
                    } else {
                        action = getString(R.string.listening_to, action);
                    }
                    // get URL
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (action.length() > 0) {
                            action += " ";
                        }
                        action += trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    action = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (action.length() == 0) {
                    action = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");

                i.putExtra(Intent.EXTRA_TEXT, action);
                startActivity(i);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before re-expanding so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                savePlaylistState();
                // repopulate playlist
                startPlaylistExpand();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass is also asked about them;
            // the repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
			case R.id.goto_current_track:
                // Scrolls only; the current track and playback are unchanged.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
				handled = true;
				break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Handle pause event.
     */
    @Override
    protected void onPause() {
        // Every pause writes the list position and the playlist's playback state and current index
        // to this activity's preferences.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Handle changes to dialogs before they are displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 each optional section hides its heading, divider and text together when its
        // field is null or empty, and shows all three with the text otherwise. Nothing is filled
        // unless showingTrackInfo is set and the dialog view exists.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // set title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                final ScrollView scrollView;
                // set info fields
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View art = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (art != null) {
                        art.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (art != null) {
                        art.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                art = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (art != null) {
                        art.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (art != null) {
                        art.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                art = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (art != null) {
                        art.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (art != null) {
                        art.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                art = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (art != null) {
                        art.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (art != null) {
                        art.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                art = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (art != null) {
                        art.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the scroll position
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling before layout would have no content height to move into.
                        if (scrollView != null) {
                            final Runnable scrollAction = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scrollAction);
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (art != null) {
                        art.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch is kept in pendingTask so cancelling the progress dialog can stop it. Live
            // items use HtmlInfoLoader, assets use AssetDescriptorTask and everything else uses
            // RemoteTrackInfoTask.
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    // A live item whose URL equals lastBadUrl skips the fetch and shows its own
                    // info with empty server data.
                    if (isNewBadUrl(trackItem.url)) {
                        Audio93500_HtmlLoadCallback callback = new Audio93500_HtmlLoadCallback(this, trackItem);
                        HtmlInfoLoader htmlTask = new HtmlInfoLoader(callback);
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{trackItem.url});
                    } else {
                        showStreamInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    Audio93500_TrackInfoLoadCallback callback = new Audio93500_TrackInfoLoadCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);
                        pendingTask = assetTask;
                        try {
                            String url = trackItem.url;
                            // Asset paths are joined with the playlist folder when it is
                            // non-empty: folder "audio" and url "a.mp3" open "audio/a.mp3". When
                            // openFd fails, the fetch is abandoned and the info runnable is posted
                            // to show what the item itself holds.
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio93500_ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    }
                }
            } else if (handler != null) {
                // Dialog 3 was prepared with no pending item, for example after a cancelled fetch,
                // so the error runnable is posted instead.
                handler.post(new Audio93500_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Handle changes to options menu before it is displayed.
     *
     * @param  menu    The options menu as last shown or first initialized by
     *                 onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the current shuffle and repeat modes read from
        // preferences; unmatched values check the off entries.
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null) {
            SubMenu shuffleModeMenu = submenu.getSubMenu();
            if (shuffleModeMenu != null) {
                int idToCheck;
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        idToCheck = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                    default:
                        idToCheck = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem item = shuffleModeMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            SubMenu repeatModeMenu = submenu.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int idToCheck;
                switch (mode) {
                    case OFF:
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle results of permission requests.
     *
     * @param requestCode Request code sent with the permission request
     * @param permissions Strings describing permissions that were set
     * @param grantResults Results, indicating whether permissions were granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the action codes that ensureStorageWritePermission passes as the
        // request code, so the saved pendingTrackIndex selects the row. A denial or an empty
        // result does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // ringtone
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // notification
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // alarm
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handle restart event.
     */
    @Override
    protected void onRestart() {
        // Only expandable lists react: an EXPANDED status from the manager triggers a new
        // expansion, and a SAVED status reloads the saved file with the 24-hour age limit.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio93500_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * Restore state when an activity is brought back to the foreground after being shut down.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handle resume event.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Note that the configuration is being retained.
     */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is recreated for a configuration change; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ask the Activity to save its current dynamic state, so it can later be reconstructed in
     * a new instance of its process if it is restarted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match the keys onCreate reads. The scroll position is captured
        // only when the info dialog is showing, so otherwise the earlier trackInfoScrollY is not
        // rewritten.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // get scrollview position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // save current track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // save whether spinner is supposed to be visible
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        // save whether spinner menu item is needed
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // save whether playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    /**
     * Handle startup event.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to AudioService
        if (!serviceBound && !bindRequested) {
            // The START intent is used only to bind; BIND_AUTO_CREATE creates the service if
            // needed, and audioService stays null until onServiceConnected runs.
            bindRequested = true;
            Intent service = new Intent("com.brisaren.khotabafdalmiya.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // register AudioPlayer state broadcast receiver

        if (audioStateReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls the field, so registrations stay paired across repeated start and stop
            // cycles.
            IntentFilter intentFilter = new IntentFilter("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brisaren.khotabafdalmiya.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, intentFilter);
            }
        }
        // register SetRingtoneService result broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // register playlist loaded broadcast receiver
        if (playlistReceiver == null) {
            // After registration, updateSeekBar runs; on a first start the service is usually not
            // connected yet, so the bar stays disabled until the connection callback calls
            // updateSeekBar again.
            IntentFilter intentFilter = new IntentFilter("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // set up UI if playing an item in this playlist
        updateSeekBar();
    }

    /**
     * Handle stop event.
     */
    @Override
    protected void onStop() {
        super.onStop();
		// save expanded playlist to app storage in background if needed
        if (playlistExpandable) {
            // save playlist to app storage
			if (!Audio93500_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // unbind from AudioService
        if (serviceBound || bindRequested) {
            // Unbinding happens even when only a bind request is outstanding, which undoes the
            // bindService call made in onStart or playTrackAt.
            unbindService(playerConnection);
            serviceBound = false;
			bindRequested = false;
        }

        // unregister AudioPlayer state broadcast receiver
        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        // unregister SetRingtoneService result broadcast receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // unregister playlist loaded broadcast receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        // Nulling the cached title and seek bar views makes the next update look them up again.
        seekBar = null;

		// if spinner is showing, hide it
        hideRefreshProgress();
    }

    /**
     * Handle toolbar color.
     *
     * @param bgColor Palette-derived color
     * @param fgColor Palette-derived complementary foreground color
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // apply toolbar color
        if (bgColor != -1) {
            // -1 means no palette background color, so the controls keep their current background;
            // the foreground color is passed on, where -1 means the theme default.
            themeColor = bgColor;
            LinearLayout llPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (llPlayer != null) {
                llPlayer.setBackgroundColor(themeColor);
            }
        }

        applyToolbarTint(fgColor);
    }

    /**
     * Handle user-leave-hint event.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set shuffle icon based on current mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only changes the tint and keeps whatever drawable is current; the other modes
        // reset the shuffle icon and use the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set repeat icons based on current mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK get the active tint,
        // OFF the inactive one.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    button.setColorFilter(tint);
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Convenience method to ask user for confirmation.
     *
     * @param question Question to ask user
     * @param yesNoListener Listener for Yes/No result
     * @param cancelListener Listener in case dialog is cancelled
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons and tells them apart by the which argument;
        // cancelListener covers back-press or outside-touch dismissal.
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Set current position text.
     */
    private void setCurrentTimeText(String s) {
        // The time views are looked up lazily, and a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Set total time text.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Apply specified tint to ImageViews in toolbar.
     *
     * @param fgColor Palette-derived complementary foreground color for toolbar
     */
    private void applyToolbarTint(int fgColor) {
        // A foreground of -1 takes the primary color of the toolbar theme, if the theme attribute
        // resolves; any other value is used as the active tint directly.
        if (fgColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context style = ThemeUtils.getThemedContext(this, theme);
                activeTint = ThemeUtils.getPrimaryColor(style);
            }
        } else {
            activeTint = fgColor;
        }
		inactiveTint = activeTint;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// The inactive tint is a secondary color blended from the toolbar theme and the active
		// tint, or equals the active tint when no toolbar theme is set.
		if (theme != 0) {
			Context style = ThemeUtils.getThemedContext(this, theme);
			// blend the toolbar theme style with the active tint
            inactiveTint = ThemeUtils.getSecondaryColor(style, activeTint);
        }
        // Transport buttons and times get the active tint, while the shuffle and repeat indicators
        // start inactive; updateShuffleIndicator and updateRepeatIndicator later retint them by
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
		TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
		textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Asks the manager to load the saved JSON file no older than maxAge; the outcome reaches
     * PlaylistManagerReceiver's PLAYLIST_LOADED or PLAYLIST_NOT_LOADED branch.
     */
    private void loadPlaylistService(long maxAge) {
		Intent playlistIntent = new Intent("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.action.LOAD",
				null, this, Audio93500_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME",
				"Audio93500_playlist.json");
		playlistIntent.putExtra(
				"com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
		startService(playlistIntent);
    }

    /**
     * Check to see whether Marshmallow or higher needs permission to change settings.
     *
     * @return true if access is OK, false if it needs to ask for permission.
     */
    private boolean canWriteSettings() {
        boolean result;
        // Below API 23 the permission is granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns whether the device has telephony.
     *
     * @return whether the device has telephony
     */
    private boolean hasTelephony() {
        boolean hasPhone;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as a phone, which keeps the ringtone
        // option available.
        if (tm == null) {
            hasPhone = true;
        } else {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * True only for a non-null value that differs from lastBadUrl; null is never new.
     */
    private boolean isNewBadUrl(String url) {
        boolean result;
        if (url != null) {
            if (url.equals(lastBadUrl)) {
                // duplicate
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Clear the pending task and show the stream info dialog.
     */
    void showStreamInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        // Pending state is cleared at once, but the dialog swap is posted to the UI handler, so
        // the caller may run on any thread.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog, fills the fields, resets the scroll, marks
                    // the info dialog showing and then shows dialog 2; onPrepareDialog reads the
                    // fields in that order.
                    removeDialog(3);
                    fillStreamInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fill the track info fields from a stream item and its server info.
     */
    private void fillStreamInfo(AudioItem trackItem, ShoutcastInfo info) {
        // Info is compared by identity with the ShoutcastInfo.empty() instance, which marks a
        // stream with no server data.
        if (info != null && info != ShoutcastInfo.empty()) {
            // A song title from the server follows the item title after two line separators:
            // "Radio" and "News" give "Radio", two line breaks, "News". The shoutcast text then
            // lists status, current and unique listeners, peak, maximum and bitrate, one per line.
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // status 0 shows as offline; any other value shows as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        // Streams have no artist, album or year, so those sections are blanked and hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Called by the track-info callbacks Audio93500_TrackInfoLoadCallback and
     * Audio93500_ShowTrackInfoRunnable once the fields are set, before the dialog opens.
     */
    void refreshTrackInfoViews() {
        // Resets the scroll position so newly loaded info opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Returns whether the cached file for a url exists.
     */
    private boolean isCachedFileAvailable(String url) {
        // True only when the cache service is bound, the url is non-empty and the file at the
        // service's path for that url exists.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    private void requestSettingsPermission(int callingCode, int index) {
        // The action and row are stored before the dialog so the settings-screen result in
        // onActivityResult can resume them.
        pendingRequestCode = callingCode;
        pendingTrackIndex = index;
        String question = getString(R.string.write_settings_permission_request);
        showConfirmDialog(question, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
					// ask for permission and pass back to this activity in the results
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens this package's write-settings page; the result comes back as
                        // request code 50.
                        intent.setData(Uri.parse("package:com.brisaren.khotabafdalmiya"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // A refusal, any other button or a cancel drops the pending action.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
    			pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
        });
    }

    /**
     * Display refresh progress animation.
     */
    private void showRefreshProgress() {
        // With the menu item present, its action view becomes the indeterminate progress layout
        // and the deferred flag is cleared; otherwise the flag asks onCreateOptionsMenu to show it
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            // set flag to show progress when menu action is ready to be used
            progressVisible = true;
        }
    }

    /**
     * Hide refresh progress animation.
     */
    void hideRefreshProgress() {
        // Restores the normal refresh icon by removing the action view, and clears any deferred
        // request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressVisible = false;
    }

    /**
     * Start playlist expand service
     */
    private void startPlaylistExpand() {
		// start a service to create playlist
        Intent expandIntent = new Intent("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio93500_PlaylistManager.class);
        // save playlist as current so service can access it
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The current playlist is set to a builder-made list with the shared name and modes but no
        // tracks; the manager receives the track data as the resource ids below.
        builder.name = "Audio93500/playlist_525308_550641_93500";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio93500_PlaylistManager.setCurrentPlaylist(builder.build());
        // fill arrays with audio files
        expandIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93500_track_files);
        // The four array ids must stay aligned index by index: file, title, description and track
        // type of each track.
        expandIntent.putExtra(
                "com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93500_track_titles);
        expandIntent.putExtra(
                "com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93500_track_descriptions);
        expandIntent.putExtra(
                "com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93500_track_types);
        // save playlist on disk
        expandIntent.putExtra(
                "com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME",
                "Audio93500_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save.
        expandIntent
                .putExtra(
                        "com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
		// The spinner is shown right after starting; the EXPANDED and ERROR_EXPANDING broadcasts
		// hide it, and so does onStop.
		startService(expandIntent);
        // show progress indicator
        showRefreshProgress();
    }

    /**
     * Return a media-type name for a track, to be used in a menu item.
     *
     * @param type Ringtone type
     * @return Ringtone name
     */
    private String getRingtoneTypeName(int type) {
        String name;
        // Only the three RingtoneManager types map to names; any other value throws, and every
        // caller passes one of the three.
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

	/**
     * Save playlist state changes.
     */
    private void savePlaylistState() {
		// save list position and anything else that might have changed
        int pos = 0;
        // Nothing is saved when layoutManager is null.
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example in an empty list; position 0 is
            // stored instead.
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // playerState and currentTrack are written only when a playlist exists; commit
                    // writes synchronously on the calling thread.
                    if (playlist != null) {
                        // save player state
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
     * Build and return the "now playing" text for an item.
     * This is used for the share intent.
     */
    private String buildNowPlayingText(AudioItem trackItem) {

        // Builds the share sentence. Title "Talk", album "Series", year "1999" gives "Talk
        // (Series, 1999)"; artist alone gives "Talk (Artist)"; a remote item appends a space and
        // its url. With no title the url alone is used, and a null item gives the sentence with an
        // empty string.
        String trackTitle = "";
        if (trackItem != null) {
            trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean albumFound = album != null && album.length() > 0;
                boolean artistFound = artist != null && artist.length() > 0;
                boolean yearFound = year != null && year.length() > 0;
                if (albumFound || artistFound || yearFound) {
                    trackTitle += " (";
                    if (albumFound) {
                        trackTitle += album;
                        if (artistFound) {
                            trackTitle += ", " + artist;
                        }
                        if (yearFound) {
                            trackTitle += ", " + year;
                        }
                    } else if (artistFound) {
                        trackTitle += artist;
                        if (yearFound) {
                            trackTitle += ", " + year;
                        }
                    } else if (yearFound) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (trackItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.url;
                }
            } else {
                trackTitle = trackItem.url;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }
        // The result is always the listening_to sentence around the built text.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Set the ringtone if storage can be written, otherwise ask for permission first.
     *
     * @param callingCode Permission request code
     * @param index Index of the track
     */
    private void ensureStorageWritePermission(int callingCode, int index) {
        pendingRequestCode = callingCode;
        pendingTrackIndex = index;
        // Three outcomes: permission granted sets the ringtone now; a needed explanation shows a
        // dialog whose OK requests the permission; otherwise the permission is requested at once.
        // Requests use the action code as the request code, so onRequestPermissionsResult picks
        // the type from it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String question = getString(R.string.file_save_permission_request);
                showConfirmDialog(question, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                // show dialog and pass back to this activity in the results
                                ActivityCompat.requestPermissions(Audio93500.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
    				    pendingRequestCode = -1;
					    pendingTrackIndex = -1;
				    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        callingCode);
            }
        } else {
            // set ringtone for track
            switch (callingCode) {
                // Action codes map to types as 1 ringtone, 2 notification, 3 alarm, matching
                // onRequestPermissionsResult.
                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Show a toast containing the specified message (if not empty).
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it; null or empty text shows nothing.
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
     * Refresh the player display.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop nulls it. It is enabled only while
        // the service plays this playlist and disabled otherwise.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            // get current track title, position, and duration
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Max is the track duration; a position or duration of -1 shows "0:00". The title
                // is set only when titleView has not been looked up since onStop or playTrackAt
                // cleared it.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is posted once per second; it reposts itself
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        // schedule position updates
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // stopped
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only user drags seek, and only when this
                // playlist is playing, though the elapsed time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // set elapsed time if this is the current audioItem and not just a change to the bar
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Called with the service's playing flag, so Pause shows only while this playlist
                // plays.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Save the playlist to app storage in the background.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.action.SAVE", null, this,
                Audio93500_PlaylistManager.class);
        saveIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME",
                "Audio93500_playlist.json");
        // The playlist is published to the manager before the SAVE intent starts, the same order
        // startPlaylistExpand uses.
        Audio93500_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Set title text based on executing status.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // and compared later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Play track at position in list when clicked.
     *
     * @param	position		Position in list of items
     */
    @Override
    public void onItemClick(int position) {
        // play selected audioItem
        if (position >= 0) {
            // Negative positions are ignored.
            playTrackAt(position);
        }
    }

    /**
     * Get the current repeat mode.
     * Try loading from preferences first, then use playlist value.
     * If the playlist is not loaded yet, use the service value.
     * If that's also not set, default to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = null;
        // Both modes live in the "AudioActivity" preferences file shared by this class's readers
        // and writers; a stored name that is not a RepeatMode constant makes valueOf throw, and an
        // absent value gives OFF.
        SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Get the current shuffle mode.
     * Try loading from preferences first, then use playlist value.
     * If the playlist is not loaded yet, use the service value.
     * If that's also not set, default to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = null;
        // The shuffle mode is stored under "PLAYLIST_MODE" in the same file; an absent value gives
        // SEQUENTIAL.
        SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Set current shuffle mode and display indicator.
     * The value is applied to this playlist and the service's playlist and saved in preferences.
     *
     * @param shuffleMode New shuffle mode to apply
     * @param toastText Text to display, or null if none
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders this playlist and redraws the rows; switching to
                // SEQUENTIAL only changes the mode field.
                playlist.shuffle();
                refreshPlaylistView();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list gets the new mode, but it is reshuffled only when it does not
            // have the same tracks as the playlist just shuffled, so those tracks are not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Set current repeat mode and display indicator.
     * If playlist is loaded, store the value there and save in preferences.
     * If audio service is up, store the value there.
     *
     * @param repeatMode New repeat mode to apply
     * @param toastText Text to display, or null if none
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode goes to the service, the playlist, the indicator and preferences; each step is
        // skipped only for a missing target.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Set ringtone for item.
     */
    private void setRingtoneForItem(final int index, final int type) {
        // see whether external storage is writable
        String storageState = Environment.getExternalStorageState();
        // Requires mounted external storage, a playlist, a valid row and a non-live item. The
        // ringtone type also needs telephony, while notification and alarm sounds do not. Each
        // failure gets its own toast.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            // no
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // phone or playback device?
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // phone
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder for resolving
                            // asset paths and the ringtone type; its results are broadcast to
                            // SetRingtoneReceiver.
                            ringtoneIntent.putExtra(
                                    "com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_ITEM", trackItem);
                            ringtoneIntent.putExtra(
                                    "com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            // not a phone
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Show the playlist in the list view.
     */
    void refreshPlaylistView() {
        // The adapter is created once and afterwards only given the new playlist; the row saved by
        // savePlaylistState is then scrolled to, or row 0 when nothing was saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio93500));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (refreshOnResume && playlist != null && audioService != null) {
                // start the player to reflect any changes in the playlist
                boolean playerMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // A restart at row 0 happens when the player is stopped, or paused on a different
                // playlist.
                boolean playerStopped = audioService.isStopped();
                if (playerStopped || (audioService.isPaused() && !playerMatches)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Carry the service's current track and state over to a newly loaded playlist
     * and hand it to the service.
     *
     * @param newPlaylist Playlist that was loaded or expanded
     */
    private void transferPlaybackState(Playlist newPlaylist) {
        // Both callers have already set playlist to newPlaylist, so matches compares the service's
        // list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // The index only needs recovering when the service is not playing the list shown
                // so far. If the service's list is not even isSamePlaylist with the new one, the
                // method returns and leaves the service untouched.
                if (!currentPlaylist.matches(playlist)) {
                    // Example: the service's list has index 4 but its current item is the item now
                    // at index 6 of the new list; indexOf finds 6, or, if identity lookup fails,
                    // indexOfUrl finds it by url. An index of -1 or an out-of-range index leaves
                    // the new list's current index unchanged.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The service's playback state is copied onto the new list, and the list is then
                // handed to the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Start playback at the item whose index is specified.
     *
     * @param index Index of track to start playing
     */
    private void playTrackAt(int index) {
        // The adapter wraps the same playlist through refreshPlaylistView, so the item at index
        // matches the current index just set.
        if (playlist != null) {
            // set current track
            playlist.setCurrentIndex(index);
        }
        // get item to play
        TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (listAdapter != null) {
            trackItem = (AudioItem) listAdapter.getItem(index);
        }
        if (trackItem != null) {
            // start playback
            if (audioService != null) {
                // set player to use current track position
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                // The play intent carries the index. If the service is not bound yet, the same
                // intent is used to bind; otherwise the bar updates at once.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", index);
                startService(playIntent);
                // update display
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns true if AudioPlayer is playing current playlist.
     *
     * @return	true if playlist is the one being played, otherwise false
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing; otherwise isSamePlaylist decides.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Update image view for play/pause action.
     *
     * @param playing If true, playing so show Pause
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of Play and Pause is visible: Pause only when playing and this playlist is
        // the one in the service.
        boolean pauseVisible = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Service connection to AudioService. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the bar updates
            // immediately, and a paused service starts the time blink.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // update display
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // show blinking position indicator
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts that object and the adapter is pointed at it; if the service's list
            // is null or empty, it receives this one. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshOnResume) {
                    // start player to reflect any changes in playlist
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
            // set shuffle and repeat modes to current values
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Service connection to AudioCacheService. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("Audio93500_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /** Blinks the current time display while paused. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // blinkVisible starts false, so the first tick hides the time and each later tick reverses
        // the state.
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
     * Periodically updates the seek bar position while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the service is no longer playing; updateSeekBar posts it
            // again when playback resumes.
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // keep updating while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates cache states of the playlist items in the background.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it on a background
         * thread.
         */
        Audio93500 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With the service bound, each cached item's flag is cleared if storage is unavailable
            // or its file is missing. QUEUED items are downloaded when auto-download is on, and
            // PLAYING or STREAMING marks on items that are not playing reset to STOPPED. The
            // playing item gets STREAMING, PLAYING or PAUSED from the service. Without the service
            // only the cached flags are checked.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            boolean isPlayingItem = trackItem.isSameAs(playingItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.source.isLive()) {
                                        activity.cacheService.download(trackItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!current || !isPlayingItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (current && isPlayingItem) {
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
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached
                                    && !(storageAvailable && activity.isCachedFileAvailable(url))) {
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
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; rows are redrawn only when the pass changed something and was
            // not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
