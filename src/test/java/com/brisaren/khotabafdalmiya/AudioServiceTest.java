/*
 * Drives AudioService through the start intents its screens send, and checks each step against the
 * exact sequence of broadcasts the screens would receive. setUp registers a receiver on the
 * screens' action filter and gives every asset, and the remote URL, a 1000 ms media in
 * ShadowMediaPlayer. It then builds a four-track list (two assets, a remote file and
 * "missing.wav"), creates and binds the service, and hands it the list. send delivers one command
 * and drains the main looper. finishTrack advances the looper past the media's length so that
 * completion is handled.
 */
package com.brisaren.khotabafdalmiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven by the screens' control intents, as their AudioServiceReceiver sees it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.brisaren.khotabafdalmiya.";
    private static final String REMOTE = LocalServer.BASE + "remote.mp3";

    /**
     * Intents in arrival order; send and finishTrack clear it first, so got() and received hold
     * only the latest step.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // the screens' filter, category included
        IntentFilter filter = new IntentFilter(PACKAGE + "broadcast.STATE_CHANGED");
        filter.addAction(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PACKAGE + "broadcast.POSITION_CHANGED");
        filter.addAction(PACKAGE + "broadcast.TRACK_CHANGED");
        filter.addAction(PACKAGE + "broadcast.ERROR");
        // Mirrors the screens' own registration, so the test receives the broadcasts exactly as
        // they would.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // every asset opened gets this media; the remote track is registered by its URL
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay; this is why
        // getDuration() is 1000 and why finishTrack waits 1001 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(1000, 0));

        // Indices 0 to 3 get titles A to D; index 3 is the track expected to fail with "Unable to
        // play D".
        playlist = build(new String[] {"audio93493_1.wav", "audio93493_1.wav", REMOTE, "missing.wav"},
                "asset", "asset", "remote_file", "asset");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The service is bound with the START action before a playlist is set, in the same order a
        // screen uses.
        service.onBind(new Intent(PACKAGE + "audio.action.START").putExtra(PACKAGE + "extra.PLAYER_TYPE", 0));
        service.setPlaylist(playlist);
    }

    /**
     * Arrays.copyOf cuts or pads the titles to the file count, e.g. two files give {"A", "B"};
     * descriptions are an array of nulls of the same length.
     */
    private static Playlist build(String[] files, String... types) {
        return new Playlist.PlaylistBuilder("test", "Test").addTracks(files,
                Arrays.copyOf(new String[] {"A", "B", "C", "D"}, files.length),
                new String[files.length], types).build();
    }

    /**
     * Only the play action carries a track index and player type, so other actions ignore index
     * and the tests pass -1. received is cleared before the command, and the looper is drained
     * after it so that posted broadcasts arrive.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (action.equals(service.getPlayAction())) {
            intent.putExtra(PACKAGE + "extra.TRACK_INDEX", index).putExtra(PACKAGE + "extra.PLAYER_TYPE", 0);
        }
        received.clear();
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each intent becomes its action without the prefix, followed by whichever of state, text and
     * error are present, e.g. "STATE_CHANGED Playing" or "ERROR Unable to play D".
     * POSITION_CHANGED shows bare because its int extra is left out.
     */
    private List<String> got() {
        List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction().substring((PACKAGE + "broadcast.").length());
            String state = intent.getStringExtra(PACKAGE + "extra.STATE");
            String text = intent.getStringExtra(PACKAGE + "extra.NOW_PLAYING_TEXT");
            String error = intent.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE");
            list.add(action + (state != null ? " " + state : "") + (text != null ? " " + text : "")
                    + (error != null ? " " + error : ""));
        }
        return list;
    }

    /**
     * 1001 ms is one past the 1000 ms media length, so the looper reaches the player's completion.
     */
    private void finishTrack() {
        received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    @Test
    public void controlIntentsPlayPauseMoveAndStop() {
        // Before anything plays, the text is the no_track string and the position is -1.
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getPosition());

        // Playing index 1 yields five broadcasts in this order; the fifth, POSITION_CHANGED,
        // carries seek position 0.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED B",
                "STATE_CHANGED Playing", "POSITION_CHANGED"), got());
        assertEquals(0, received.get(4).getIntExtra(PACKAGE + "extra.SEEK_POSITION", -1));
        assertEquals(1000, service.getDuration());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());

        // Resuming the same track sends neither TRACK_CHANGED nor Preparing, only Playing and the
        // position.
        send(service.getPauseAction(), -1);
        assertEquals(List.of("STATE_CHANGED Paused"), got());
        send(service.getPlayAction(), 1);
        assertEquals(List.of("STATE_CHANGED Playing", "POSITION_CHANGED"), got());

        // Next from B reaches C, the remote_file track, which counts as streaming; previous
        // returns to index 1.
        send(service.getNextAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        // Stop resets the text to "No track" and the duration to -1.
        assertEquals(List.of("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), got());
        assertEquals(-1, service.getDuration());

        // Index 3 fails: a single ERROR naming its title, and the service stays stopped.
        send(service.getPlayAction(), 3);
        assertEquals(List.of("ERROR Unable to play D"), got());
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // Two assets with the default repeat mode.
        Playlist two = build(new String[] {"audio93493_1.wav", "audio93493_1.wav"}, "asset", "asset");
        service.setPlaylist(two);
        // a new list has no current track (-1): play starts the first
        send(service.getPlayAction(), two.getCurrentIndex());
        // The first completion moves A to B. The second, at the end of the list, stops the service
        // and resets the index to -1.
        finishTrack();
        assertEquals("B", service.getNowPlayingText());
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(-1, two.getCurrentIndex());

        // With ONE_TRACK, finishing B restarts B with the full prepare sequence.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED B",
                "STATE_CHANGED Playing", "POSITION_CHANGED"), got());

        // With ALL_TRACKS, finishing B, the last track, wraps to A.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals("A", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
