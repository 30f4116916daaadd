/*
 * Sends action intents to Audio93494_PlaylistManager, an IntentService built and handled
 * synchronously by Robolectric. Each step checks two results: the status readStatus returns and
 * the action of the last broadcast. The playlist passes through the manager's static setPlaylist
 * and getPlaylist, and the file sits in the app's private files under FILE, so SAVE followed by
 * LOAD is a round trip through storage. One test runs every screen's manager through
 * Screens.runManagers, and another expands M3U tracks served by LocalServer.
 */
package com.brisaren.khotabafdalmiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LOAD, EXPAND, SAVE and CANCEL of a playlist manager, sent as a screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The broadcast and action prefix is per screen; EXTRA is shared by all managers.
     */
    private static final String MANAGER = "com.brisaren.khotabafdalmiya.Audio93494.PlaylistManager.";
    private static final String EXTRA = "com.brisaren.khotabafdalmiya.PlaylistManager.extra.";
    private static final String FILE = "Audio93494_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(String action) {
        return new Intent(MANAGER + "action." + action, null, app, Audio93494_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * create then handleIntent runs one onHandleIntent on the test thread before returning.
     */
    private Audio93494_PlaylistManager handle(Intent intent) {
        return Robolectric.buildIntentService(Audio93494_PlaylistManager.class, intent).create()
                .handleIntent().get();
    }

    /**
     * The shadow keeps every broadcast of the test, so the last entry is the latest one; an empty
     * list throws.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertDone(PlaylistStatus status, String broadcast) {
        assertEquals(status, Audio93494_PlaylistManager.readStatus(app));
        assertEquals(MANAGER + "broadcast." + broadcast, lastBroadcast().getAction());
    }

    @Test
    public void saveThenLoadFreshAndStale() throws Exception {
        // One track of each stored kind, plus a repeat mode and a current index, so that each
        // survives the round trip.
        Playlist saved = new Playlist.PlaylistBuilder("id1", "List").addTracks(
                new String[] {"one.wav", "http://localhost:8800/a.mp3", "http://localhost:8800/live"},
                new String[] {"One", "A", "Radio"}, new String[] {"d1", "d2", "d3"},
                new String[] {"asset", "remote_file", "live_stream"}).build();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        Audio93494_PlaylistManager.setPlaylist(saved);
        handle(intent("SAVE"));
        assertDone(PlaylistStatus.SAVED, "PLAYLIST_SAVED");

        // With the static playlist cleared, only the file can supply what LOAD returns.
        Audio93494_PlaylistManager.setPlaylist(null);
        handle(intent("LOAD"));
        assertDone(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        Playlist loaded = Audio93494_PlaylistManager.getPlaylist();
        assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameTracks(saved));
        assertEquals("List", loaded.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(2).source.isLive() && loaded.getItem(0).isAsset());

        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE, so LOAD reports STALE and
        // does not load.
        Thread.sleep(5);
        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertDone(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadMissingOrUnreadableFile() throws Exception {
        // Makes sure no file is left, so LOAD has nothing to read.
        app.deleteFile(FILE);
        handle(intent("LOAD"));
        assertDone(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");

        // a file that is not a playlist is not loaded either, so the screen expands its list
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        // Only the action is checked here, not the status readStatus returns.
        handle(intent("LOAD"));
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
    }

    @Test
    public void everyManagerLoadsAFreshFileAndEndsTheLoadOfAnUnreadableOneAsAnError() throws Exception {
        // An empty list, written under each screen's own file name.
        Playlist saved = new Playlist.PlaylistBuilder("id1", "List").build();
        for (Class<?> screen : Screens.ALL) {
            String name = screen.getSimpleName();
            // Addressed by class name to the screen's name plus "_PlaylistManager"; runManagers
            // then handles it from the started-services queue.
            Intent load = new Intent("com.brisaren.khotabafdalmiya." + name + ".PlaylistManager.action.LOAD")
                    .setClassName(app, screen.getName() + "_PlaylistManager").putExtra(EXTRA + "FILENAME", name + "_playlist.json");
            new Playlist.PlaylistFileHandler(saved).write(app, name + "_playlist.json");
            app.startService(load);
            Screens.runManagers();
            // The screen name is the assertion message, so a failure names the screen.
            assertTrue(name, lastBroadcast().getAction().endsWith(".broadcast.PLAYLIST_LOADED"));

            try (FileOutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
                out.write("not json".getBytes("UTF-8"));
            }
            app.startService(load);
            Screens.runManagers();
            // Audio93495's manager reports a loader error as a cancel
            assertEquals(name, name.equals("Audio93495") ? "CANCELLED_LOADING" : "ERROR_LOADING",
                    lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandFetchesPlaylistTracksAndSaves() throws Exception {
        // the screen's own track arrays (looked up by name: they belong to the screen's resources)
        Resources res = app.getResources();
        // Resource ids in the order files, titles, descriptions, types, as the EXPAND extras
        // expect.
        int[] arrays = new int[4];
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            arrays[i] = res.getIdentifier("Audio93494_track_" + names[i], "array", app.getPackageName());
        }
        String[] files = res.getStringArray(arrays[0]);
        String[] types = res.getStringArray(arrays[3]);
        // The seed's name is later expected back as the expanded list's id.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.name = "Audio93494/playlist_525308_550641_93494";
        Audio93494_PlaylistManager.setPlaylist(seed.build());

        try (LocalServer server = new LocalServer()) {
            int expected = 0;
            // Each playlist-type track is served as a two-entry M3U and counts 2; any other track
            // counts 1. For example, files of type asset, playlist, remote give 4.
            for (int i = 0; i < files.length; i++) {
                if ("playlist".equals(types[i])) {
                    server.put(new URL(files[i]).getPath(), "audio/x-mpegurl", "#EXTM3U\nx.mp3\ny.mp3\n");
                    expected += 2;
                } else {
                    expected++;
                }
            }
            handle(intent("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                    .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // With SAVE_AFTER_EXPANDING the manager broadcasts twice: EXPANDED second to last,
            // then SAVED.
            assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
            assertDone(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
            Playlist expanded = Audio93494_PlaylistManager.getPlaylist();
            assertEquals(seed.name, expanded.id);
            assertEquals(expected, expanded.size());
            // The last entry resolves to BASE + "y.mp3", so the screen's last track is expected to
            // be a playlist served from the root directory.
            assertEquals(LocalServer.BASE + "y.mp3", expanded.getUrl(expected - 1));
        }
        // The server is closed by now; LOAD is still FRESH because it reads the saved file.
        handle(intent("LOAD"));
        assertDone(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // SAVE with no playlist ends with status ERROR_SAVING and an ERROR broadcast.
        Audio93494_PlaylistManager.setPlaylist(null);
        handle(intent("SAVE"));
        assertDone(PlaylistStatus.ERROR_SAVING, "ERROR");
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoad() {
        // CANCEL reaches onStartCommand on the main thread while the worker handles other intents
        Audio93494_PlaylistManager manager = Robolectric.buildIntentService(
                Audio93494_PlaylistManager.class, intent("CANCEL")).create().get();
        manager.onStartCommand(intent("CANCEL"), 0, 1);

        manager.onHandleIntent(intent("LOAD"));
        assertDone(PlaylistStatus.CANCELLED_LOADING, "ERROR");
    }
}
