/*
 * Drives a screen that lists one audio playlist and controls playback of it through a bound
 * AudioService. The playlist is either built here from resource arrays or loaded, expanded and
 * saved by Audio93493_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver
 * turns into a new playlist for the list and, where suitable, for the service. Buttons, the seek
 * bar and the context menu send intents or direct calls to the service, and AudioServiceReceiver
 * turns playback broadcasts back into seek bar, time, title and button updates. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Shuffle and repeat modes are kept in shared preferences, and these override the modes
 * stored in a playlist.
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
 * Acts as its own item-click listener and context-menu creator, so refreshPlaylistView passes this
 * activity to TrackListAdapter in three roles. The context menu ties the list to a chain of
 * permission steps that ends in setTrackAsSound, and to a track info flow made of dialog 3
 * (progress), a background task, and dialog 2 (results).
 */
public class Audio93493
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator {
    /**
     * Cache for the is-parent-Activity-reachable check.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Toolbar background colour last received in onToolbarSwatchReady; it is also painted behind
     * the music controls so both share one colour.
     */
    private int toolbarColor;
    /**
     * The text last shown in the track title view.
     */
    private String statusText;
    /**
     * A reference to the {@link AudioService} object, if we are currently bound to it.
     */
    private AudioService audioService;
    /**
     * Receiver for playback broadcasts; it is non-null only between onStart and onStop, and the
     * null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared when it disconnects; cacheService itself is
     * not set to null on disconnect, and the code here tests cacheService rather than this flag.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service. While it is null, the download and delete menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Receiver for SetRingtoneService results, registered in onStart and unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receiver for playlist manager results (loaded, not loaded, saved, expanded, error),
     * registered in onStart and unregistered in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass that reconciles cache state with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The view of the "Track Info" dialog.
     */
    private View trackInfoView;
    /**
     * The vertical scrolling position of the "Track Info" dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog's sections. onPrepareDialog hides any section whose text is
     * null or empty, and onSaveInstanceState and onCreate carry all of them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item we are currently getting track info for, or null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The task used to retrieve data for the "Track Info" option.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live stream URL whose track info is not fetched again: isNewBadUrl compares against it, and
     * a match shows the dialog with empty stream info at once. Being volatile, a write from
     * another thread is visible to the main thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the playlist manager rather than being built directly in
     * onCreate; it enables the load, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service exist;
     * onServiceConnected and refreshPlaylistView each consume it and reset it.
     */
    private boolean restorePending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Assigned in onCreate; several handlers call getAdapter on it without a null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The "Refresh" menu item; used to show the indeterminate progress animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * If true, will start the refresh progress animation as soon as the
     * "Refresh" menu item is ready.
     */
    private boolean startProgressWhenReady;
    /**
     * If true, keeps the refresh action in the options menu.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's instance, changes
     * made here to its current index or modes land in the same object the player uses.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder playlistLoader;
    /**
     * Looked up again on every updateSeekBar call and cleared in onStop, so it does not outlive
     * the view hierarchy it came from.
     */
    private SeekBar seekBar;
    /**
     * The TextView for the playback time of the current track.
     */
    private TextView currentTimeView;
    /**
     * The TextView for the total playback time of the current track.
     */
    private TextView totalTimeView;
    /**
     * The TextView for the track title or status messages.
     */
    private TextView trackTitleView;
    /**
     * Play and pause buttons are found lazily and cached, in onCreate and in
     * updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This stays -1 until onCreate resolves the app name id.
     */
    int appNameId = -1;
    /**
     * The ringtone type a permission request is pending for.
     */
    private int pendingRingtoneType = -1;
    /**
     * The list position a permission request is pending for.
     */
    private int pendingItemIndex = -1;
    /**
     * Player type read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A toast that we reuse by changing its message.
     */
    private Toast toast = null;
    /**
     * Tint for active controls as an ARGB colour int: white with alpha 0xDF. applyThemeColors
     * replaces it.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
     * it from the toolbar theme's secondary colour when that theme exists, and otherwise makes it
     * equal tintColor.
     */
    private int inactiveTintColor = 0xDFFFFFFF;
    /**
     * True only while playerConnection is connected.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop unbinds. Together with serviceBound it keeps
     * onStart and playTrackAt from binding twice, and it lets onStop unbind a connection that has
     * been requested but has not connected yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu entries. populateContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting. The ringtone
     * entry also requires phone service.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share item in the options menu is shown as an always-visible action or
     * removed.
     */
    private boolean shareOptionEnabled = true;
    /**
     * The blink state of {@link #currentTimeView}.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService. On connect it stores the service, refreshes the seek bar and the
     * blink state, and then reconciles playlists. If the service's playlist is the same as ours,
     * the service's instance replaces ours. If the service has no tracks, ours is handed over. A
     * different non-empty playlist in the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service means the elapsed time should blink until playback resumes or
            // stops.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Make the track time view blink
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((Audio93493.this.playlist != null) && (audioService != null)) {
                Playlist svcPlaylist;

                svcPlaylist = audioService.getPlaylist();

                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    // Adopting the service's instance means later index or mode changes in this
                    // screen apply to the object the player already holds.
                    if (Audio93493.this.playlist.isSamePlaylist(svcPlaylist)) {
                        // The service runs our playlist; take over its instance.
                        Audio93493.this.playlist = svcPlaylist;
                        // trackIndex is reset to 0 and auto-play is turned off whenever this
                        // screen hands over or adopts a playlist, as in playTrackAt and several
                        // context-menu actions.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter;

                        adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so pass our playlist to it.
                    audioService.setPlaylist(Audio93493.this.playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending restore plays the first track only now, once both the playlist and the
                // service exist.
                if (restorePending) {
                    playTrackAt(0);
                    restorePending = false;
                }
            }

            // The indicators are read from the preferences, not from the service, so they show the
            // saved modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects this screen's own cache data file, so
     * later cache lookups refer to this playlist's downloads.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Audio93493.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio93493.this.cacheServiceBound = true;
            Audio93493.this.cacheService.selectCache("Audio93493_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio93493.this.cacheServiceBound = false;
            Audio93493.this.playlistLoader = null;
        }
    };
    /**
     * Controls the blink effect on the elapsed time view.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each run flips visibility. blinkVisible starts false, so the first run hides
                    // the time view, the second shows it, and so on.
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        // Toggle the blink flag for the next call.
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Updates the seek bar and elapsed time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // While the service is playing, this re-posts itself every 1000 ms. Once isPlaying is
            // false it stops re-posting, so a pause or stop ends the loop until updateSeekBar
            // posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's "no position" value; in that case the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio93493.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns a "listening to" text for the given track.
     * @param item The audio item to describe.
     * @return the formatted text.
     */
    private String formatTrackLabel(AudioItem item) {
        // Builds the title, then a parenthesised list of the non-empty artist, album and year
        // joined by ", ", then the URL for remote items, and wraps the result in the listening_to
        // string. Example: title "Song", artist "A", no album, year "1999", local item gives
        // listening_to("Song (A, 1999)"). Callers test the returned length for zero, so the
        // listening_to resource decides whether an empty argument gives an empty result.
        String message;

        message = "";

        if (item != null) {
            message = item.title;

            if ((message != null) && (message.length() > 0)) {
                String artist;
                String album;
                String year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";

                    if (hasArtist) {
                        message += artist;

                        if (hasAlbum) {
                            message += ", " + album;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                // Remote items also get their URL after a space, for example "Song (A) " followed
                // by the URL.
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.url;
                }
            } else {
                // Without a title the URL takes its place; a null or empty URL leaves the argument
                // empty.
                message = item.url;

                if ((message == null) || (message.length() == 0)) {
                    message = "";
                }
            }
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Asks for the external storage permission, then sets the track as sound.
     *
     * @param ringtoneType the requested sound type (1 ringtone, 2 notification, 3 alarm).
     * @param index the index within the current list of items.
     */
    private void requestSoundPermission(int ringtoneType, int index) {
        // ringtoneType doubles as the permission request code, so onRequestPermissionsResult can
        // map 1, 2 and 3 back to the sound types. pendingItemIndex carries the chosen track across
        // the asynchronous request.
        int permissionStatus;

        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            String explanation;

            // When the system asks for a rationale, a confirm dialog comes before the request. Any
            // answer other than OK, or cancelling the dialog, clears both pending values, so a
            // later result has nothing to act on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                explanation = getString(R.string.file_save_permission_request);
                showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRingtoneType because the dialog answers
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio93493.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // The permission is already granted, so the menu code is mapped to a RingtoneManager
            // type and the sound is set at once. Codes other than 1 to 3 do nothing.
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // No permission callback will follow on this path, so the pending request is cleared
            // here.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio93493_PlaylistManager to load the saved playlist file. maxPlaylistAge is in
     * milliseconds; 86400000 is 24 × 60 × 60 × 1000, one day. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent;

        intent = new Intent("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.action.LOAD",
                null,
                Audio93493.this,
                Audio93493_PlaylistManager.class);

        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93493_playlist.json");
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Shows the track information dialog once the track info has been retrieved.
     * @param item The {@link AudioItem} that we got track info for.
     * @param result The track information result.
     */
    void showTrackInfoDialog(
            final AudioItem item,
            final ShoutcastInfo result) {
        // Clearing the task and the pending item first marks the fetch as finished. After that,
        // cancelling the progress dialog no longer cancels a task, and onSaveInstanceState no
        // longer stores the item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Interact with the user interface on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the "getting track info" progress dialog.
                    removeDialog(3);

                    // A null result, or the object returned by ShoutcastInfo.empty() (compared by
                    // identity with !=), gives a dialog with only the item's own title and
                    // description.
                    if ((result != null) && (result != ShoutcastInfo.empty())) {
                        String sep;

                        sep = System.getProperty("line.separator");

                        // A non-empty song title goes two line separators below the item title,
                        // for example "Radio", a blank line, then "Now Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines, each separated by the platform line separator: online
                        // or offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate. Any non-zero status counts as online.
                        trackInfoShoutcast = new StringBuilder()
                                .append(result.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(sep)
                                .append(getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_peak_listeners,
                                        result.peakListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_max_listeners,
                                        result.maxListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_bitrate,
                                        result.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so on this path onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The dialog opens at the top; onPrepareDialog scrolls the description to this
                    // value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Called by the track-info callbacks Audio93493_TrackInfoLoadCallback and
     * Audio93493_ShowTrackInfoRunnable once the fields are set, before the dialog opens.
     */
    void refreshTrackInfoViews() {
        // Only the scroll position is reset, so the next onPrepareDialog scrolls the description
        // back to the top. The texts themselves are read from the trackInfo fields when the dialog
        // is prepared.
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button with tintColor while shuffling and with inactiveTintColor
     * otherwise. The SHUFFLE case changes only the tint and keeps whatever drawable the button
     * already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
        ImageButton control;

        control = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (control != null) {
            switch (value) {
                case SEQUENTIAL:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    control.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    control.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    control.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the view's playlist, the service's playlist and the PLAYLIST_MODE
     * preference, then updates the indicator. message may be null or empty, in which case no toast
     * appears; the options-menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String message) {
        // Set the shuffle mode in the view's playlist, the service's
        // playlist and the preferences.
        if (playlist != null) {
            playlist.shuffleMode = value;

            // Switching to SHUFFLE reorders the view's playlist at once and redraws the list.
            // Switching back to SEQUENTIAL only sets the mode and leaves the order as it is.
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshPlaylistView();
            }
        }

        Playlist p;

        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }

        if (p != null) {
            p.shuffleMode = value;

            // The service's playlist is shuffled on its own only when the view has no playlist or
            // the two hold different tracks. When they hold the same tracks it is not shuffled a
            // second time.
            if ((value == Playlist.ShuffleMode.SHUFFLE)
                    && (playlist == null || !p.hasSameTracks(playlist))) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(value);

        SharedPreferences preferences;

        preferences = getSharedPreferences(
                "com.brisaren.khotabafdalmiya.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor;

            editor = preferences.edit();

            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        value.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * Shows the repeat or repeat-one icon. OFF and unknown values use the inactive tint; ONE_TRACK
     * and ALL_TRACKS end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView control;

        control = (ImageView) findViewById(R.id.indicator_repeat);

        if (control != null) {
            switch (value) {
                case OFF:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    control.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    control.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    control.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    control.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    control.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than by
     * writing a field of the service's playlist. It is then stored in the view's playlist and in
     * the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        SharedPreferences preferences;

        preferences = getSharedPreferences(
                "com.brisaren.khotabafdalmiya.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor;

            editor = preferences.edit();

            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        value.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * Returns true if the given URL differs from the last known bad one.
     * @param url The resource URL to check.
     * @return true if the URL is not null and not the last bad URL.
     */
    private boolean isNewBadUrl(String url) {
        // Examples: lastBadUrl null and url "a" gives true; a url equal to lastBadUrl gives false;
        // a null url is never treated as new.
        boolean result;

        if (url != null) {
            result = !url.equals(lastBadUrl);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument. The
     * cancel listener covers back presses and outside touches, which trigger neither button.
     */
    private void showConfirmDialog(
            String message,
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
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's playlist, so while another playlist is playing, this screen
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pauseVisible;

        pauseVisible = (playing && isPlaylistPlaying());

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
     * Stores the request and, after OK, opens the system write-settings screen for this package
     * with request code 50. onActivityResult then continues with requestSoundPermission if the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(
            int ringtoneType,
            int index) {
        String explanation;

        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

        explanation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.brisaren.khotabafdalmiya"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected where the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens, not even setPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist;

            svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist does not match the current one, it must be the same
                // playlist as the new one to continue. A service running some other playlist is
                // left untouched by the early return.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index;

                    index = svcPlaylist.getCurrentIndex();

                    // The service's own current index is used only when it points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // playlist, first as an item and then by its URL.
                    if ((index == -1)
                            || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item;

                        item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one that is out of range, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so the list can show the
                // playing or paused track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached both when the service had no playlist and after the current index was
            // carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so rapid messages replace the previous text instead of queueing several
     * toasts.
     */
    private void showMessage(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means the tint is derived from the toolbar theme's primary colour; if that theme
     * attribute is absent, the current tintColor is kept. Opaque white is also -1 as an int, so it
     * cannot be passed as an explicit colour.
     */
    private void applyThemeColors(int tintColor) {
        ImageView view;
        TextView textView;
        int toolbarTheme;

        if (tintColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.tintColor = tintColor;
        }

        // The inactive tint starts equal to the active one and becomes the theme's secondary
        // colour only when the toolbar theme exists.
        inactiveTintColor = this.tintColor;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.tintColor);
        }

        // Play, pause, previous, next and both time views get the active tint.
        view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // These are initialized inactive until activated.
        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * typeFlags must be a RingtoneManager type, because getRingtoneTypeName throws
     * IllegalArgumentException for anything else. The checks run in order: storage, playlist,
     * item, live stream, phone service. Each failure shows a toast and returns.
     */
    private void setTrackAsSound(int index, int typeFlags) {
        String state;

        state = Environment.getExternalStorageState();

        // Only set the sound if external storage is mounted
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeFlags)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        // An out-of-range index, such as a cleared pendingItemIndex of -1, gives the
        // could-not-get-item toast rather than an exception.
        if (!playlist.isValidIndex(index)) {
            item = null;
        } else {
            item = playlist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be used as sounds.
        if (item.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeFlags)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without phone service cannot have a ringtone.
        if (!hasPhoneService() && (typeFlags == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds reach this point even without phone service.
        // SetRingtoneService receives the item, the playlist folder and the type, and it reports
        // back with a broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_ITEM",
                item);
        intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_TYPE",
                typeFlags);

        startService(intent);
    }

    /**
     * Finds the view lazily and ignores the call if the layout has no time_total view.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Marks index as current, hands the whole playlist to the service, and asks it with an intent
     * to play that index. Without a bound service or an adapter item no intent is sent, but the
     * playlist's current index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            // A null item from the adapter stops the play request here.
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar set the title from the service's
            // now-playing text on its next run.
            trackTitleView = null;

            // If not yet bound, binding with the same play intent lets onServiceConnected refresh
            // the seek bar later; if already bound, it is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int typeFlags) {
        String name;

        switch (typeFlags) {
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
                throw new IllegalArgumentException("Invalid type: " + typeFlags);
        }

        return name;
    }

    /**
     * Gives the manager a playlist built from a builder that carries only this screen's name,
     * modes, expansion mode and class. It then asks the manager to expand it from the four
     * resource arrays and save the result. The refresh spinner runs until a PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent(
                "com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio93493_PlaylistManager.class);

        Playlist.PlaylistBuilder expander;

        expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio93493/playlist_525308_550641_93493";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Set before startService, so the playlist is in place by the time the intent is sent.
        Audio93493_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93493_track_files);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93493_track_titles);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93493_track_descriptions);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93493_track_types);
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME",
                "Audio93493_playlist.json");
        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * statusText mirrors the last title, so onSaveInstanceState can save it and the receivers can
     * compare it with no_track.
     */
    private void setTrackTitle(String value) {
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it. It then scrolls
     * to the saved listIndex (0 if none), so the list reopens where savePlaybackState left it.
     */
    void refreshPlaylistView() {
        int value;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio93493));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                value = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(value);
                }
            }

            // restorePending is consumed only when both the playlist and the service exist;
            // otherwise it stays set for onServiceConnected.
            if (restorePending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist;

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // The track restarts only if the service is stopped, or is paused on some
                // other playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                restorePending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, which defaults to OFF when unset. The playlist, service and OFF fallbacks
     * apply only if getSharedPreferences returns null. valueOf throws IllegalArgumentException for
     * a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences preferences;

        repeatMode = null;
        preferences = getSharedPreferences(
                "com.brisaren.khotabafdalmiya.AudioActivity",
                MODE_PRIVATE);

        // The saved preference takes precedence.
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, which defaults to SEQUENTIAL when unset. The playlist, service and
     * SEQUENTIAL fallbacks apply only if getSharedPreferences returns null. valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences preferences;

        shuffleMode = null;
        preferences = getSharedPreferences(
                "com.brisaren.khotabafdalmiya.AudioActivity",
                MODE_PRIVATE);

        // The saved preference takes precedence.
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and the playlist state to the preferences.
     */
    private void savePlaybackState() {
        // Everything is skipped while layoutManager is null, so before onCreate nothing is
        // written, not even the playlist state.
        int firstPosition;

        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no
            // row is fully visible, for example in an empty list. 0 is stored instead.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor;

                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    // Stores the playback state name and the current index; -1 is written as is
                    // when no track is current.
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches with this screen's,
     * whether it is playing, paused or stopped. It decides which broadcasts and controls act on
     * this screen.
     */
    private boolean isPlaylistPlaying() {
        boolean playing;

        if ((audioService == null) || (playlist == null)) {
            playing = false;
        } else {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Below API 23 (M), WRITE_SETTINGS needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Checks if the current device has phone service.
     * @return false only if the device reports no phone type.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
        // false.
        boolean result;
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            result = true;
        } else {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout. If the options menu
     * does not exist yet, the request is kept in startProgressWhenReady and onCreateOptionsMenu
     * replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // Start it as soon as the menu item is ready.
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred start, so a menu created later does
     * not show progress.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Seeking is enabled only while the service holds this playlist. In that case the bar's max
     * becomes the track duration, the elapsed and total times are filled (0:00 for -1), the
     * one-second progressUpdater starts if playing, and a listener is installed that seeks on user
     * drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set from the service only when the cached title view was
                    // dropped, as playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int value;

                    value = audioService.getPosition();

                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    value = audioService.getDuration();

                    if (value != -1) {
                        setTotalTimeText(TimeFormatter.format(value));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Each call that finds the service playing posts progressUpdater again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek. setProgress calls from the updater and the
                                // receivers also trigger this callback, with fromUser false, and
                                // are ignored.
                                if (fromUser && (audioService != null)) {
                                    // isPlaylistPlaying is checked again when the drag happens,
                                    // since the service may have switched playlists after the
                                    // listener was installed. The time text follows the thumb in
                                    // either case.
                                    if (isPlaylistPlaying()) {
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

                // The play and pause buttons are updated only in this enabled branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a player running our playlist, seeking is not possible.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Makes this screen's playlist the manager's current one and asks it to write that playlist to
     * the same file loadPlaylist reads. onStop calls it when the manager is neither saving nor
     * expanding.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.action.SAVE",
                null,
                Audio93493.this,
                Audio93493_PlaylistManager.class);

        intent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", "Audio93493_playlist.json");
        Audio93493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Each entry uses the operation code as its group id and the list index as its item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * An invalid index adds no entries at all.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // The group ID of each item identifies the requested operation.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist returns an item for the index;
                // otherwise the header shows a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent resultData) {
        // 50 is the request code of the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The sound request resumes only when both pending values are still set. The next
                // step is the storage permission, whose result comes back in
                // onRequestPermissionsResult.
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    requestSoundPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                // If write settings were not granted, the request is abandoned.
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control buttons by view id. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only while it holds this playlist, and otherwise just
     * move the list's current track. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id;

            id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first, then asks it
                    // to play the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio93493.this,
                            audioService.getClass());

                    int value;

                    if (playlist != null) {
                        value = playlist.getCurrentIndex();
                    } else {
                        value = 0;
                    }

                    intent.putExtra("com.brisaren.khotabafdalmiya.extra.TRACK_INDEX",
                            value);
                    // The same player type 0 that onStart sends when binding.
                    intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio93493.this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio93493.this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio93493.this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // Move to the previous track in the list only.
                    playlist.previous();
                    // The adapter redraws so the rows reflect the new current index.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio93493.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio93493.this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // Move to the next track in the list only.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio93493.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle, so the toggle turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatMode();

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
     * Decodes the group id as the operation and the item id as the list index. The sound entries
     * check canWriteSettings first: with it granted, the storage step follows at once; without it,
     * the write-settings screen is requested and onActivityResult continues. Cases that reach the
     * end of the switch return true; unknown group ids go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        boolean consumed;

        // The item id carries the list index set in populateContextMenu. -1 means no index, and
        // such items go to super.
        index = item.getItemId();

        if (index != -1) {
            AudioItem selectedItem;

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The inner break leaves the switch, so requestWriteSettingsPermission
                        // runs only when settings cannot be written.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                            break;
                        }
                        requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                            break;
                        }
                        requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                            break;
                        }
                        requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent;

                        if (playlist != null) {
                            selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String message;

                                // The label is built from the chosen row's item, not from what the
                                // service is playing.
                                message = formatTrackLabel(selectedItem);

                                // Only an empty label falls back to the app name.
                                if (message.length() == 0) {
                                    message = getString(
                                            R.string.listening_to,
                                            AppStrings.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // showDialog(3) opens the progress dialog, and its onPrepareDialog
                            // starts the fetch for this pending item.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        // Only cacheable, non-live items are downloaded. With a bound cache
                        // service it is called directly; otherwise an intent starts
                        // AudioCacheService with the URL. This case and case 12 differ only in the
                        // last download flag and the AUTOPLAY extra.
                        if ((selectedItem != null)
                                && selectedItem.isCacheable()
                                && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true);
                                break;
                            }

                            Intent i = new Intent(
                                    "com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            i.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", selectedItem.url);
                            i.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", true);
                            startService(i);
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if ((selectedItem != null)
                                && selectedItem.isCacheable()
                                && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, false);
                                break;
                            }

                            Intent i = new Intent(
                                    "com.brisaren.khotabafdalmiya.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            i.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", selectedItem.url);
                            i.putExtra("com.brisaren.khotabafdalmiya.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // Cancelling needs the bound cache service; unlike download and
                            // delete, it has no intent fallback.
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                // Cases 14 and 15 both play the selected track.
                case 14:
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                case 16:
                    // Pause
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        // Pause and stop act only on the row that is current in the playlist the
                        // service holds; any other row does nothing.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio93493.this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio93493.this,
                                audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart from the beginning, in the player and in the cache
                    if ((audioService != null) && (playlist != null)) {
                        // modified decides whether the list is redrawn. It is false only when the
                        // row is not the service's current track and no cache service is bound.
                        boolean modified;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            // The current track restarts from 0, and so does its offset in the
                            // cache.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setOffset(playlist.getUrl(index), 0);
                            }

                            modified = true;
                        } else if (cacheService != null) {
                            // A row that is not the playing track only has its cached offset reset
                            // to 0.
                            cacheService.setOffset(playlist.getUrl(index), 0);
                            modified = true;
                        } else {
                            modified = false;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // Delete uses the bound cache service when there is one, and otherwise
                            // sends a DELETE intent carrying the URL.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                                break;
                            }

                            Intent i = new Intent(
                                    "com.brisaren.khotabafdalmiya.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            i.putExtra("com.brisaren.khotabafdalmiya.extra.FROM_URI", selectedItem.url);
                            startService(i);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Sets up the controls and the list, restores saved state, and then gets a playlist in one of
     * three ways: it asks the manager to load one, builds one directly from resources, or waits
     * for a manager that is already busy. Finally it sets the volume stream, loads the ad, records
     * the rotation and applies theme tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93493_activity_title);

        // The music controls are inflated from a stub, and if inflate returns null the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead
            // of taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Controls missing from the layout are skipped; every control that is present routes to
        // onClick.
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is expected to be in the layout. setHasFixedSize tells RecyclerView that
        // adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppStrings.getDefault(this);
        }

        // True if track info was being shown or retrieved before a restart.
        boolean trackInfoPending;

        // A non-null pending item or an open dialog marks track info as pending, which makes the
        // load request below ask for a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title through setTrackTitle also sets statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // restorePending always starts false here, whatever was saved.
        restorePending = false;

        // While the manager is idle, the playlist is either loaded (expandable) or built directly.
        // While it is busy, its later broadcast delivers the playlist, and this screen only sets
        // flags and shows progress.
        if (!Audio93493_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio93493_track_types,
                    R.array.Audio93493_track_files);

            // needRefreshAction keeps the refresh item in the options menu for an expandable
            // playlist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder;

                builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio93493/playlist_525308_550641_93493";

                Playlist.PlaylistBuilder trackBuilder;

                // The playlist is built from the four resource arrays. Its modes come from the
                // preferences, so a rebuilt playlist keeps the user's shuffle and repeat choice.
                trackBuilder = builder.fromResources(
                        this,
                        R.array.Audio93493_track_files,
                        R.array.Audio93493_track_titles,
                        R.array.Audio93493_track_descriptions,
                        R.array.Audio93493_track_types);

                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the flags were restored above, so they are computed only on a fresh
            // start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio93493_track_types,
                        R.array.Audio93493_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress while a background expansion is running.
            if (Audio93493_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here and kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 requests theme-derived tints; onToolbarSwatchReady may apply explicit colours later.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info view and 3 the indeterminate progress
     * shown while fetching. Their content is filled in onPrepareDialog, which runs on every
     * showDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog as open.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                // "Getting track info" progress dialog
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch task and forgets the item. When
                // no task is set, as after an asset that failed to open, nothing is cleared.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog discards the managed dialog, so it is created fresh the
                            // next time it is shown.
                            Audio93493.this.removeDialog(3);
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
     * Shows or removes the share and refresh items according to the flags. refreshMenuItem is kept
     * only when refresh is needed, and a deferred progress request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;

        menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item;

            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Keep the refresh item for the progress animation.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blink timer, cancels any track info task, and drops the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Items that leave handled false, including both shuffle items, are
     * passed to super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                Intent shareIntent;
                String message;

                message = "";

                // The share text is chosen in order: the service's now-playing text (unless it is
                // the no_track string) plus the URL for a remote item; otherwise the label of the
                // playlist's current item; otherwise listening_to with the app name. Example:
                // now-playing "Song" on a remote item gives listening_to("Song"), a space, and the
                // URL.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title;

                    title = audioService.getNowPlayingText();

                    if ((title != null)
                            && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem;

                    currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }

                // The last resort is the app name, so the shared text always has a subject.
                if (message.length() == 0) {
                    message = getString(
                            R.string.listening_to,
                            AppStrings.getAppName(Audio93493.this, appNameId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio93493.this,
                            audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                // The list position and playback state are saved before expansion replaces the
                // playlist.
                savePlaybackState();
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
                // The repeat items count as handled only when a playlist exists; otherwise super
                // also receives them.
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
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Scrolls the current track into view; no current track shows a toast.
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

    /**
     * Saves the list position and playback state every time the screen leaves the foreground, and
     * resets retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the title and, for each of artist, album, year, stream info and
     * description, either shows the heading, divider and text or hides all three when the text is
     * null or empty. For dialog 3 it starts the fetch whose callbacks end by showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The views are filled only while showingTrackInfo is set, using the stored trackInfo
            // fields.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                TextView text;
                View line;
                View header;

                // Artist
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView;
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the updated text has been laid
                        // out.
                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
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
            // Start the task that retrieves the track info.
            final AudioItem item;

            // The item was set by the context menu or restored from the saved state.
            item = pendingTrackInfoItem;

            if (item != null) {
                // A live stream goes to HtmlInfoLoader with its URL, unless the URL is the known
                // bad one. An asset file reads its info from an asset file descriptor. Any other
                // item uses RemoteTrackInfoTask. Each task reports through a callback bound to
                // this activity and the item.
                if (item.source.isLive()) {
                    if (isNewBadUrl(item.url)) {
                        HtmlInfoLoader.LoadCallback listener = new Audio93493_HtmlLoadCallback(this, item);

                        HtmlInfoLoader streamTask = new HtmlInfoLoader(listener);

                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.url });
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    TrackInfoCallback listener = new Audio93493_TrackInfoLoadCallback(this, item);

                    if (item.isAsset()) {
                        // The file is kept in the assets.
                        AssetDescriptorTask task = new AssetDescriptorTask(listener);

                        trackInfoTask = task;

                        try {
                            String fileName;
                            String folderName;
                            String path;

                            fileName = item.url;
                            folderName = this.playlist.folder;
                            // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the url as it is.
                            path = ((folderName != null) && !"".equals(folderName))
                                    ? folderName + "/" + fileName
                                    : fileName;

                            // openFd throws an IOException for a missing asset, and also for an
                            // asset stored compressed, which leads to the catch below.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            // An asset that cannot be opened still opens the dialog, with the item's
                            // own title and description.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio93493_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask;
                        remoteTask = new RemoteTrackInfoTask(listener);

                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.url });
                    }
                }
            } else if (handler != null) {
                // With no pending item, the progress dialog is removed with a toast. Posting defers
                // this until dialog preparation has finished.
                handler.post(new Audio93493_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu item that matches the current shuffle and
     * repeat mode; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu sub;
        MenuItem mi;

        // Check the menu items matching the current shuffle and repeat modes.
        mi = menu.findItem(R.id.shuffle_mode);

        if (mi != null) {
            sub = mi.getSubMenu();

            if (sub != null) {
                mi = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);

        if (mi != null) {
            sub = mi.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode mode;
                int value;

                mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        value = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        value = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        value = R.id.repeat_mode_all;
                        break;
                    default:
                        value = R.id.repeat_mode_off;
                        break;
                }

                mi = sub.findItem(value);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types sent by requestSoundPermission. A grant sets
     * the pending track as that sound; a denial or an empty result, as from a cancelled request,
     * does nothing. The pending values are cleared in every case, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from a stop, an expandable playlist is refreshed according to the manager's last
     * status. EXPANDED expands again from resources, SAVED reloads the file with a maximum age of
     * 24 hours, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status;
            status = Audio93493_PlaylistManager.readStatus(this);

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

    /**
     * Marks that the activity is being recreated with a retained instance; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the track info fields and dialog state, the known bad
     * URL, the status text and the menu flags. The scroll position is read from the live dialog
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view;

            view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent and registers three receivers with the default
     * category. Registering here and unregistering in onStop limits delivery to the time the
     * screen is visible. The final updateSeekBar refreshes the controls with whatever service
     * reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags must be false, so a bind still pending from playTrackAt or an earlier start
        // is not repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent(
                    "com.brisaren.khotabafdalmiya.audio.action.START",
                    null,
                    Audio93493.this,
                    AudioService.class);

            intent.putExtra("com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection callbacks then arrive
            // on the main thread.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED");
            filter.addAction("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisaren.khotabafdalmiya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache task, unbinds, unregisters the receivers, forgets cached views and stops the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio93493_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet, since
        // bindService already registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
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

        // Forget cached views.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A bgColor of -1 means no background colour. controlTextColor is always passed on, and -1
     * there makes applyThemeColors derive the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int controlTextColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            LinearLayout musicControls;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(controlTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which holds the recycler and the music_controls stub that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Accepts SetRingtoneService results; both actions are received and ignored.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.brisaren.khotabafdalmiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set.
            } else if ("com.brisaren.khotabafdalmiya.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the view's playlist
     * and may be pushed to the service, a failed load starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist before it is replaced. Example: with no service,
                // or with a service playing another playlist, it is false, so that service keeps
                // its playlist.
                boolean resetService;

                // Hand the new playlist to the service only if it has none or runs ours.
                resetService = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(Audio93493.this.playlist)));

                Playlist.RepeatMode existingRepeatMode;
                Playlist.ShuffleMode existingShuffleMode;
                Playlist newPlaylist;

                // The modes are read from the preferences before the switch and written into the
                // new playlist, so a loaded file cannot change the user's modes.
                existingRepeatMode = getRepeatMode();
                existingShuffleMode = getShuffleMode();
                newPlaylist = Audio93493_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio93493.this.playlist = newPlaylist;
                    Audio93493.this.playlist.repeatMode = existingRepeatMode;
                    Audio93493.this.playlist.shuffleMode = existingShuffleMode;
                    syncServicePlaylist(Audio93493.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (resetService) {
                        audioService.setPlaylist(Audio93493.this.playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist starts blinking again after the reload.
                    if ((audioService != null)
                            && isPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // Make the track time view blink
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded.
                expandPlaylist();
            } else if ("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reasoning as for a loaded playlist: it is computed from the old playlist
                // and stays false when the service plays another one.
                boolean resetService;

                resetService = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(Audio93493.this.playlist)));

                Playlist.RepeatMode existingRepeatMode;
                Playlist.ShuffleMode existingShuffleMode;
                Playlist newPlaylist;

                existingRepeatMode = getRepeatMode();
                existingShuffleMode = getShuffleMode();
                newPlaylist = Audio93493_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio93493.this.playlist = newPlaylist;
                    Audio93493.this.playlist.repeatMode = existingRepeatMode;
                    Audio93493.this.playlist.shuffleMode = existingShuffleMode;
                    syncServicePlaylist(Audio93493.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resetService) {
                        audioService.setPlaylist(Audio93493.this.playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.brisaren.khotabafdalmiya.Audio93493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value;
                value = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS");

                if (value != null) {
                    PlaylistStatus status;

                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING has an effect.
                    status = PlaylistStatus.valueOf(value);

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

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into view updates. State changes switch the buttons, the blinking
     * and the seek bar; position changes move the bar; title changes and errors replace the track
     * title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context localContext, Intent intent) {
            String action;

            action = intent.getAction();

            // Only react while the service runs our playlist.
            if (isPlaylistPlaying()) {
                if ("com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED".equals(action)) {
                    String state;

                    state = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.STATE");

                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing resets the elapsed time and shows pause, since playback is
                        // about to begin.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Stop blinking the track time view
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            // Stop blinking the track time view
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A title other than no_track is cleared on stop; a no_track title
                            // stays shown.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing runs updateSeekBar again to pick up the new duration and
                            // start the progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blinking the track time view
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Make the track time view blink
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change every row is redrawn, so the list shows the new
                    // state.
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position;

                        // A missing position extra counts as 0.
                        position = intent.getIntExtra("com.brisaren.khotabafdalmiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String value;
                    value = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT");

                    // Example: with the service stopped and statusText "Song", a new text "Song 2"
                    // becomes "". An empty or missing text becomes the no_track string.
                    if ((value != null) && (value.length() != 0)) {
                        if ((audioService != null)
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    } else {
                        value = getString(R.string.no_track);
                    }

                    setTrackTitle(value);
                } else if ("com.brisaren.khotabafdalmiya.broadcast.ERROR".equals(action)) {
                    String value;
                    value = intent.getStringExtra("com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE");

                    // An error message replaces the title; a null message leaves it unchanged.
                    if (value != null) {
                        setTrackTitle(value);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items up to date.
     */
    final class CacheUpdateTask
            extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services are read; every access in the task goes through
         * this reference.
         */
        Audio93493 owner;

        /**
         * Runs on a worker thread and walks every playlist item, stopping early when cancelled.
         * For each cached entry it unpins missing files, starts auto-downloads for queued items
         * and sets stale PLAYING or STREAMING states to STOPPED; the service's current track is
         * then marked STREAMING, PLAYING or PAUSED. It returns true if any pin or state changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;

            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean storageAvailable;
                boolean autoDownload;

                storageAvailable = CachePrefs.isStorageAvailable();
                autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist;
                    AudioItem current;
                    int size;

                    samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // current is the service's item only when the service holds this playlist;
                    // otherwise AudioItem.empty() is what each item is compared with.
                    current = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    size = owner.playlist.size();
                    changed = false;

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item;
                        item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url;
                            boolean sameTrack;

                            url = item.url;
                            sameTrack = item.isSameAs(current);

                            if (owner.cacheService.contains(url)) {
                                CacheItem cacheItem;

                                // A pinned item stays pinned only if storageAvailable is set and its
                                // cached file exists. When storageAvailable is false, every pinned
                                // item of the playlist is unpinned.
                                cacheItem = owner.cacheService.getItem(url);

                                // Unpin items whose cached file is missing.
                                if (cacheItem.cached
                                        && !(storageAvailable
                                        && (owner.cacheService != null)
                                        && (url != null)
                                        && (url.length() > 0)
                                        && new File(owner.cacheService.getPath(url)).exists())) {
                                    owner.cacheService.setCached(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state;
                                state = cacheItem.state;

                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.cacheService.download(item.url, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !sameTrack)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track in this playlist is set to STOPPED.
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The live state is written for the current track even if the contains
                            // check above was false. A current track that is neither playing nor
                            // paused keeps its state.
                            if (samePlaylist && sameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin check runs, and no playback states are
                    // touched.
                    int size;

                    size = owner.playlist.size();
                    changed = false;

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item;
                        item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url;

                            url = item.url;

                            // Unpin items whose cached file is missing.
                            if (owner.cacheService.contains(url)
                                    && owner.cacheService.getItem(url).cached
                                    && !(storageAvailable
                                    && (owner.cacheService != null)
                                    && (url != null)
                                    && (url.length() > 0)
                                    && new File(owner.cacheService.getPath(url)).exists())) {
                                owner.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // Returned boxed, and onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. A changed result redraws every row, unless the task was
         * cancelled or the recycler is gone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean value;
            value = (Boolean) result;

            if (!isCancelled() && value && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter;

                adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
