/*
 * Runs one instance of these tests for each screen that Screens.parameters() lists. Each time it
 * registers every asset and track URL with ShadowMediaPlayer as a 90 s medium, serves a playlist
 * from a LocalServer when the screen's tracks are expandable, binds a real AudioService and
 * launches the screen. Screen actions start control intents that are only recorded, so control()
 * hands the next one to the bound service and then idles the main looper so the screen redraws
 * from the service's state. Checks read row titles, visibility, icons, toasts, preferences and the
 * service's own state.
 */
package com.brisaren.khotabafdalmiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of every audio screen (Screens.ALL), through its views and menus, with a real AudioService bound.
 * A screen supplies R.array.NAME_track_titles / _track_files, a row layout with R.id.row_title, and plays
 * its track 0 and 1 (assets, or URLs registered here as media). A playlist-type track (an expandable
 * screen) is served here as a one-line M3U, whose one track keeps the playlist track's title; the screen's
 * playlist-manager requests are run as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Prefix of the package's actions, extras and preference file name used below.
     */
    private static final String PACKAGE = "com.brisaren.khotabafdalmiya.";

    /**
     * The name parameter only labels each run; the constructor keeps the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.parameters();
    }

    private final Class<? extends Activity> screen;
    private Application app;
    private AudioService service;
    private Activity activity;
    private ActivityController<? extends Activity> controller;
    private String[] titles;
    /**
     * Set only for expandable screens, and closed after each test.
     */
    private LocalServer server;
    /**
     * The playlist URL's path on the server and the playlist's index among the screen's track
     * files; refresh rewrites that path.
     */
    private String m3uPath;
    private int m3uIndex;

    public AudioScreenTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // every asset opens as one 90 s medium, and so does every URL of the screen's tracks
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(90000, 0);
        // Every asset opened by file descriptor maps to the single key "asset", so one media info
        // covers them all.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), media);
        for (String file : array("_track_files")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), media);
        }
        titles = array("_track_titles");
        // Playlist.isExpandable decides from the screen's track types and files whether one track
        // is a playlist to serve.
        if (Playlist.isExpandable(app, id("_track_types"), id("_track_files"))) {
            server = new LocalServer();
            // The helper returns which track file is the playlist, and that file's URL then gives
            // the server path.
            m3uIndex = Screens.servePlaylist(server, screen);
            String m3u = array("_track_files")[m3uIndex];
            m3uPath = new URL(m3u).getPath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m3u + ".wav"), media);
        }
        // The service is bound before launch, so it already exists when the screen starts.
        service = Screens.bindService();
        activity = launch();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    private Activity launch() {
        controller = Screens.launch(screen, null);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int id(String suffix) {
        // Array names are the screen's simple class name plus a suffix; a missing array gives id
        // 0, and getStringArray then throws.
        return app.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", app.getPackageName());
    }

    private String[] array(String suffix) {
        return app.getResources().getStringArray(id(suffix));
    }

    private View row(int position) {
        return Screens.rows(activity).getChildAt(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        // Idling after each click lets posted work and redraws finish before the checks.
        activity.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Delivers the next control intent the screen started to the bound service, as Android would. */
    private Intent control() {
        Intent intent;
        do {
            // Intents started for other components, and START requests, are skipped, so the next
            // play, pause, next, previous or stop reaches the service.
            intent = shadowOf(app).getNextStartedService();
        } while (!AudioService.class.getName().equals(intent.getComponent().getClassName())
                || (PACKAGE + "audio.action.START").equals(intent.getAction()));
        // The service gets each intent as a start with id 1.
        service.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    private void assertShared(String text) {
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Only a prefix is checked, and the full text is shown when the check fails.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
    }

    private int icon(int id) {
        // The resource id the drawable was created from, read from its shadow, tells which icon
        // the button shows.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsTracksAndTappedRowPlays() {
        assertEquals(titles.length, Screens.rows(activity).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        // Tapping row 1 sends a play intent with TRACK_INDEX 1; the screen then shows that row's
        // title and marks the row activated.
        row(1).performClick();
        Intent play = control();
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1));
        assertEquals(titles[1], service.getPlaylist().getItem(1).title);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void playPausePreviousNextAndStop() {
        row(0).performClick();
        control();
        click(R.id.pause);
        assertEquals(service.getPauseAction(), control().getAction());
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // 500 ms into the pause, the elapsed time is hidden.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility()); // blinks
        click(R.id.play);
        assertEquals(service.getPlayAction(), control().getAction());
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(service.getNextAction(), control().getAction());
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(service.getPreviousAction(), control().getAction());
        assertEquals(titles[0], text(R.id.track_title));
        menu(R.id.stop);
        // Stop clears the title and brings back the play button.
        assertEquals(service.getStopAction(), control().getAction());
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aDestroyedScreenStopsBlinking() {
        row(0).performClick();
        control();
        click(R.id.pause);
        control();
        // Pausing first leaves the blink scheduled, and destroying the screen must cancel it, so
        // ten simulated seconds leave no task pending.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // nothing ticks on
    }

    @Test
    public void nowPlayingTimeAndSeekBarFollowTheServiceAndSeek() {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        row(0).performClick();
        control();
        assertEquals(titles[0], text(R.id.track_title));
        // 90000 ms shows as 1:30 and is also the seek bar's maximum, so progress is counted in
        // milliseconds.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(90000, seekBar.getMax());
        // Three simulated seconds of playback move progress to 3000 and the label to 0:03.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(3000, seekBar.getProgress());
        assertEquals("0:03", text(R.id.time_current));
        // a user's step forward on the paused track's seek bar seeks the player
        click(R.id.pause);
        control();
        // SeekBar's key step defaults to a twentieth of the maximum, 90000 / 20 = 4500, so 3000
        // becomes 7500, shown as 0:07 because the seconds are cut off.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("0:07", text(R.id.time_current));
        idle();
        // The seek reaches the service only after the looper runs.
        assertEquals(7500, service.getPosition());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenusAreKept() throws Exception {
        // The screen keeps its modes in this preference file under PLAYLIST_MODE.
        SharedPreferences prefs = app.getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE);
        // Tapping the shuffle indicator turns shuffle on, says so in a toast and stores SHUFFLE.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The first tap on the repeat indicator moves it to repeating the current track, with the
        // repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_single);
        // A relaunched screen must restore repeat-single and shuffle-off from what was stored,
        // both in its indicator and in its menu checks.
        activity = launch();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        // A plain MenuBuilder lets the options menu be built and prepared without being shown.
        Menu options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shuffleRedrawsTheRowsInTheNewOrderAndATappedRowPlaysWhatItShows() {
        row(0).performClick();
        control();
        Playlist playlist = service.getPlaylist(); // the screen's own, handed over by the tap
        // Shuffling is random, so it is repeated up to 20 times until the first track moves; the
        // playlist is the object the service holds, so it shows the new order.
        for (int i = 0; i < 20 && titles[0].equals(playlist.getItem(0).title); i++) { // until the first track moves
            menu(R.id.shuffle_mode_on);
        }
        // The rows then match the shuffled order one by one.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(playlist.getItem(i).title, text(row(i), R.id.row_title));
        }
        row(1).performClick();
        control();
        // A tap plays the title the row shows, not the track at that index of the original list.
        assertEquals(text(row(1), R.id.row_title), service.getCurrentItem().title);
    }

    @Test
    public void gotoCurrentTrackBringsThePlayingRowIntoView() {
        View list = activity.findViewById(R.id.recycler);
        int last = titles.length - 1;
        row(last).performClick();
        control();
        assertTrue(row(last).getBottom() > list.getScrollY() + list.getHeight()); // not wholly shown
        menu(R.id.goto_current_track);
        // After the menu action, the row lies wholly within the list's visible area.
        assertTrue(row(last).getTop() >= list.getScrollY());
        assertTrue(row(last).getBottom() <= list.getScrollY() + list.getHeight());
    }

    @Test
    public void shareFromMenuAndRowContextMenu() {
        row(0).performClick();
        control();
        menu(R.id.share);
        assertShared(app.getString(R.string.listening_to, titles[0]));
        // Screens.choose picks the share item from row 1's context menu, so the shared text names
        // that row's title while track 0 plays.
        Screens.choose(activity, 1, R.string.audio_context_menu_share);
        assertShared(app.getString(R.string.listening_to, titles[1]));
    }

    @Test
    public void opensFromDashboardGoesToCurrentTrackAndUp() throws Exception {
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.findViewById(R.id.list);
        // The screen's dashboard row is found by its title string, named by the simple class name
        // plus _activity_title.
        String title = app.getString(app.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // The screen is launched with the same intent the dashboard started.
        activity = Screens.launch(screen, opened).get();
        assertEquals(title, activity.getTitle().toString());
        menu(R.id.goto_current_track);
        // Nothing has been played in this test, so going to the current track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(android.R.id.home);
        // Up starts the dashboard and finishes the screen.
        assertEquals(Dashboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshExpandsTheListAgainFromAnExpandableScreen() throws Exception {
        Menu options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        MenuItem refresh = options.findItem(R.id.refresh);
        // Only expandable screens offer Refresh, and only they have a server.
        assertEquals(server != null, refresh != null);
        if (server == null) {
            return;
        }
        // the server's list now has two tracks: Refresh has the manager expand it, the spinner shows meanwhile
        server.put(m3uPath, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:60,Added lesson\nadded.mp3\n#EXTINF:-1,Added radio\nradio\n");
        // The new list has a 60 s lesson and a radio entry of length -1, which is the one checked
        // as live below.
        menu(R.id.refresh);
        assertNotNull(refresh.getActionView());
        // runManagers runs the queued manager requests and returns their names; the action view is
        // set while the expansion is pending and cleared once it ends.
        assertEquals(Arrays.asList("EXPAND"), Screens.runManagers());
        assertNull(refresh.getActionView());
        // The playlist track's single row becomes two rows: the lesson at m3uIndex and the radio
        // right after it.
        assertEquals(titles.length + 1, Screens.rows(activity).getChildCount());
        assertEquals("Added radio", text(row(m3uIndex + 1), R.id.row_title));
        assertTrue(service.getPlaylist().getItem(m3uIndex + 1).source.isLive());
        // a stopped screen saves its list; the next start loads it (the server's list is gone) and saves it
        controller.pause().stop();
        // Stopping the screen queues a single SAVE request.
        assertEquals(Arrays.asList("SAVE"), Screens.runManagers());
        // Emptying the server's list means the relaunched screen can only get the two tracks from
        // what it saved.
        server.put(m3uPath, "audio/x-mpegurl", "");
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        idle();
        // The start loads the saved list and then saves it again.
        assertEquals(Arrays.asList("LOAD", "SAVE"), Screens.runManagers());
        assertEquals(titles.length + 1, Screens.rows(activity).getChildCount());
        assertEquals("Added lesson", text(row(m3uIndex), R.id.row_title));
    }
}
