/*
 * Runs one MediaPlayer for the playlist handed over by setPlaylist. It is driven by the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT start intents and by the player's prepared, completion and error
 * callbacks. Every state change goes through setState, which mirrors the state into the playlist,
 * broadcasts it with the player type, and starts or ends the once-a-second position broadcast.
 * play chooses between resuming and loading; load replaces the player and prepares it
 * asynchronously, and onPrepared starts it only if nothing paused it meanwhile. The prepared flag
 * guards every call that needs a prepared player.
 */
package com.brisaren.khotabafdalmiya;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the playlist it is handed with a {@link MediaPlayer}, obeys the control intents of the
 * audio screens and reports what it does by broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /** State of the player */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Actions accepted by onStartCommand; the get*Action methods below hand the same strings to
     * callers.
     */
    static final String ACTION_PLAY = "com.brisaren.khotabafdalmiya.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.brisaren.khotabafdalmiya.audio.action.PAUSE";
    static final String ACTION_STOP = "com.brisaren.khotabafdalmiya.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.brisaren.khotabafdalmiya.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.brisaren.khotabafdalmiya.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.brisaren.khotabafdalmiya.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.brisaren.khotabafdalmiya.extra.PLAYER_TYPE";
    /**
     * STATE_CHANGED carries the enum name in EXTRA_STATE plus EXTRA_PLAYER_TYPE, POSITION_CHANGED
     * carries milliseconds, and ERROR carries a readable message.
     */
    static final String BROADCAST_STATE_CHANGED = "com.brisaren.khotabafdalmiya.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brisaren.khotabafdalmiya.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.brisaren.khotabafdalmiya.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.brisaren.khotabafdalmiya.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.brisaren.khotabafdalmiya.broadcast.ERROR";
    static final String EXTRA_STATE = "com.brisaren.khotabafdalmiya.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.brisaren.khotabafdalmiya.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.brisaren.khotabafdalmiya.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.brisaren.khotabafdalmiya.extra.ERROR_MESSAGE";

    /** Start offset that the screens reset to 0 whenever they hand over a playlist or a command. */
    public int trackIndex;

    /**
     * Bound to the main looper, so the position loop always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /**
     * The item loaded into player; play compares it with the requested item to choose resume or
     * reload, and stop sets it to null.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; getPosition, getDuration, seekTo and the
     * resume path in play depend on it.
     */
    private boolean prepared;
    private boolean autoPlay;
    /**
     * Taken from the PLAY intent (0 when absent) and echoed in every state broadcast.
     */
    private int playerType;
    private PlaybackState state = PlaybackState.Stopped;

    /** Sends the position once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing; setState also removes any
            // pending run.
            if (state == PlaybackState.Playing) {
                sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                        .putExtra(EXTRA_SEEK_POSITION, getPosition()));
                // Re-posts itself, giving one position broadcast per 1000 ms while playing.
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and falls through to the return.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // The index defaults to the playlist's current index, or to 0 with no playlist; play
            // turns an invalid one such as -1 into 0.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action) && (playlist != null)) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            // A MANUAL advance wraps from the last track to the first instead of ending.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }

        // Not restarted after being killed; the playlist is assigned only through setPlaylist.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player and ends the position loop without a state change, so nothing is
        // broadcast.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        super.onDestroy();
    }

    /**
     * Plays the track at index of the playlist (the first one when the list has no current track
     * yet, -1); the paused track of that index resumes.
     */
    private void play(int index) {
        // Without a non-empty playlist the call does nothing; this is not an error.
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }

        // Example: getCurrentIndex() is -1 on a fresh playlist, so the first track is played.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }

        AudioItem item = playlist.getItem(index);

        // The playlist's current index follows the request even when the branches below do
        // nothing.
        playlist.setCurrentIndex(index);

        // Only the same paused item resumes; if the pause came during preparation the player is
        // not ready, so Preparing lets onPrepared start it.
        if ((state == PlaybackState.Paused) && AudioItem.areSame(item, currentItem)) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        } else if ((state == PlaybackState.Stopped) || !AudioItem.areSame(item, currentItem)) {
            load(item);
        }
    }

    /** Opens the item (an asset under the playlist's folder, or a URL) and prepares it. */
    private void load(AudioItem item) {
        // Releasing first also clears prepared, so nothing queries the new player before
        // onPrepared.
        releasePlayer();
        // Set before opening, so fail() can name the track if opening throws.
        currentItem = item;
        player = new MediaPlayer();
        // Listeners are attached before the data source is set, so preparation errors reach
        // onError.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is folder + "/" + url: "audio" and "a.mp3" give "audio/a.mp3". A
                // null or empty folder uses url alone.
                AssetFileDescriptor fd = getAssets().openFd(
                        ((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url);

                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource has returned.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }

            // Listeners hear the new track, then Preparing, then its title, all before preparation
            // starts.
            sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // Any failure to open or prepare ends in fail(), which stops playback and broadcasts
            // an error.
            fail();
        } catch (RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // Pausing while Paused or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared then leaves the track paused
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the item makes the next play load afresh.
        currentItem = null;

        // Stopping twice sends no second state or text broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        // Cleared even when there is no player, so the flag never outlives the player it
        // describes.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        // If PAUSE arrived during preparation the state is Paused, and the track stays ready but
        // silent until PLAY resumes it.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At the end of a track the playlist moves on as its repeat mode says, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioItem next = null;

        if (playlist != null) {
            // With ONE_TRACK the index stays put and the same item is loaded again. Past the last
            // track without repeat the index becomes -1, getCurrentItem returns null and playback
            // stops.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            next = playlist.getCurrentItem();
        }

        if (next != null) {
            // load reloads even the same item, giving it a fresh player.
            load(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Reports that the current item cannot be played and stops. */
    private void fail() {
        // The title is read before stop() clears currentItem; with no item the message gets an
        // empty title.
        String title = currentItem != null ? currentItem.title : "";

        stop();
        sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
    }

    private void sendNowPlayingText() {
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            // Keeps the playlist's own playbackState in step with the service.
            playlist.playbackState = newState;
        }

        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Removing first prevents two overlapping loops when Playing is set twice.
        handler.removeCallbacks(positionUpdater);

        if (newState == PlaybackState.Playing) {
            // Runs once immediately, broadcasting the position now, then re-posts itself.
            positionUpdater.run();
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the given playlist; a playing track goes on until another one is played. */
    public void setPlaylist(Playlist playlist) {
        // The loaded item and the state are left alone; only later play calls read the new list.
        this.playlist = playlist;

        if (autoPlay && (playlist != null)) {
            // With auto-play, the new list's current index is played; -1 becomes 0.
            play(playlist.getCurrentIndex());
        }
    }

    /** Returns the item loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Returns the position in milliseconds, or -1 before the track is prepared. */
    public int getPosition() {
        // Right after load, prepared is false, so -1 is returned until onPrepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Returns the track length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Returns true when a prepared track can show its title and position. */
    public boolean hasTrack() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Returns true when the current item plays from the network. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** When set, a playlist handed over starts playing its current track by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
