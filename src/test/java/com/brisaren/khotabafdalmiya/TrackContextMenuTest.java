/*
 * Runs on each screen in Screens.ALL and exercises a track row's context menu. setUp serves the
 * screen's M3U, holds back AsyncTask work in lookups, binds an AudioService and launches the
 * screen. trackInfo checks that the progress dialog (3) shows, runs the held lookups, then expects
 * the info dialog (2), and shown reads one section of it. For sounds, the tests answer the
 * write-settings and storage prompts as the system would. assertSoundSet then runs the queued
 * SetRingtoneService request and checks the MediaStore copy that the setting points to.
 */
package com.brisaren.khotabafdalmiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A track row's context menu on every audio screen (Screens.ALL): track info for an asset, a remote
 * track and a live stream, and setting a track as ringtone, notification or alarm sound. A screen
 * without some kind of track skips the steps that need it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackContextMenuTest {
    /**
     * Prefix of the broadcasts SetRingtoneService sends.
     */
    private static final String RINGTONE_PREFIX = "com.brisaren.khotabafdalmiya.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.parameters();
    }

    private final Class<? extends Activity> screen;
    private Application app;
    private Activity activity;
    private LocalServer server;
    /** The bound service; its binder holds it only weakly. */
    private AudioService service;
    /**
     * AsyncTask runnables parked here instead of executed, so a test can inspect the progress
     * dialog before any lookup ends.
     */
    private final List<Runnable> lookups = new ArrayList<>();

    /**
     * The name is only for the report.
     */
    public TrackContextMenuTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server per test, closed in tearDown; the M3U is served before launch, since the
        // screen's manager expands it during launch.
        server = new LocalServer();
        Screens.servePlaylist(server, screen);
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        service = Screens.bindService();
        launch();
    }

    /** A fresh screen for each track info: Robolectric prepares a reused dialog (2) only once. */
    private void launch() {
        activity = Screens.launch(screen, null).get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The adapter returns null past the last track; row relies on this to stop.
     */
    private AudioItem item(int index) {
        return (AudioItem) ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
                .getItem(index);
    }

    /** The first row of that kind of track, or -1. */
    private int row(AudioItem.SourceType type) {
        for (int i = 0; item(i) != null; i++) {
            if (item(i).source == type) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the lookups the screen started (held back so that the test sees each step). */
    private void runLookups() {
        // First in, first out; a lookup that queues another gets run as well, then idle delivers
        // the results on the main thread.
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
        }
        idle();
    }

    /** The progress dialog shows while the lookup runs, then the track info dialog. */
    private Dialog trackInfo(int row) {
        Screens.choose(activity, row, R.string.audio_context_menu_track_info);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        runLookups();
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    /** The text of a section of the info dialog, or null when the section is hidden. */
    private static String shown(Dialog dialog, String section) {
        // The section's TextView id is the section plus "_text", e.g. "artist_text".
        TextView text = dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(section + "_text", "id", dialog.getContext().getPackageName()));
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetARemoteTrackAndALiveStream() {
        // Every asset descriptor maps to the data source "asset", so this metadata applies to
        // whichever asset row is found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        int asset = row(AudioItem.SourceType.ASSET);
        if (asset >= 0) {
            Dialog info = trackInfo(asset);
            assertEquals(item(asset).title, shown(info, "title"));
            assertEquals("Asset artist", shown(info, "artist"));
            assertEquals("Asset album", shown(info, "album"));
            assertEquals("2001", shown(info, "year"));
            assertNull(shown(info, "shoutcast"));
            assertEquals(item(asset).description, shown(info, "description"));
        }
        int remote = row(AudioItem.SourceType.REMOTE_FILE);
        if (remote >= 0) {
            // A fresh screen, because the info dialog is prepared only once per activity.
            launch();
            // Only the artist is registered, so album and year are expected hidden.
            ShadowMediaMetadataRetriever.addMetadata(item(remote).url, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    "Remote artist");
            Dialog info = trackInfo(remote);
            assertEquals("Remote artist", shown(info, "artist"));
            assertNull(shown(info, "album"));
            assertNull(shown(info, "year"));
        }
        int live = row(AudioItem.SourceType.LIVE_STREAM);
        if (live >= 0) {
            launch();
            // Status page at /7.html in the layout HtmlInfoLoaderTest uses; the title section adds
            // two line separators and the song.
            server.put("/7.html", "text/html", "<html><body>12,1,40,500,9,128,Artist - Song</body></html>");
            Dialog info = trackInfo(live);
            String sep = System.getProperty("line.separator");
            assertEquals(item(live).title + sep + sep + "Artist - Song", shown(info, "title"));
            assertNull(shown(info, "artist"));
            // Expected order: status, current with unique listeners (12 and 9), peak (40), max
            // (500), bitrate (128), joined by line separators.
            assertEquals(app.getString(R.string.metadata_status_online) + sep
                    + app.getString(R.string.metadata_current_listeners, 12, 9) + sep
                    + app.getString(R.string.metadata_peak_listeners, 40) + sep
                    + app.getString(R.string.metadata_max_listeners, 500) + sep
                    + app.getString(R.string.metadata_bitrate, 128), shown(info, "shoutcast"));
        }
    }

    @Test
    public void failedLookupsShowTheTracksOwnTextAndABadStreamIsNotAskedAgain() {
        int remote = row(AudioItem.SourceType.REMOTE_FILE);
        if (remote >= 0) {
            // The retriever throws for this URL, so the dialog falls back to the track's own text.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(remote).url),
                    new IllegalArgumentException("unreadable"));
            Dialog info = trackInfo(remote);
            assertEquals(item(remote).title, shown(info, "title"));
            assertNull(shown(info, "artist"));
        }
        int live = row(AudioItem.SourceType.LIVE_STREAM);
        if (live >= 0) {
            // no status page: the lookup fails, and the stream's URL is kept as a bad one, not asked again
            launch();
            Dialog info = trackInfo(live);
            assertEquals(item(live).title, shown(info, "title"));
            assertNull(shown(info, "shoutcast"));
            info.dismiss();
            // Choosing again starts no lookup: the URL is remembered as bad, and after idle the
            // existing dialog shows again.
            Screens.choose(activity, live, R.string.audio_context_menu_track_info);
            assertTrue(lookups.isEmpty());
            idle();
            assertTrue(info.isShowing());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        // The progress dialog is cancelled before any held lookup has run; running them afterwards
        // must create no info dialog.
        Screens.choose(activity, row(AudioItem.SourceType.ASSET), R.string.audio_context_menu_track_info);
        shadowOf(activity).getDialogById(3).cancel();
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        runLookups();
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void aLookupThatCannotStartClosesTheProgressDialog() {
        // an asset that cannot be opened: its own title and description are shown
        int asset = row(AudioItem.SourceType.ASSET);
        // The adapter's own item object is changed, so opening its asset fails while its title and
        // description remain.
        item(asset).url = "missing.wav";
        Dialog info = trackInfo(asset);
        assertEquals(item(asset).title, shown(info, "title"));
        assertNull(shown(info, "artist"));
        assertEquals(item(asset).description, shown(info, "description"));
        // no track to look up: the progress dialog closes with a message
        launch();
        // Shown directly with no chosen track: the dialog closes and the toast explains why.
        activity.showDialog(3);
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** The next SetRingtoneService request, or null. */
    private Intent ringtoneRequest() {
        // Consumes started services until a SetRingtoneService one appears; other intents taken on
        // the way are discarded.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the screen's SetRingtoneService request: the sound is set to a copy in the public folder. */
    private void assertSoundSet(String setting, String folder, AudioItem item) throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int before = sent.size();
        // The request is handled off the main thread, so the loop polls up to 500 × 10 ms for the
        // shadow's broadcast list to grow.
        Robolectric.buildService(SetRingtoneService.class, ringtoneRequest()).create().startCommand(0, 1);
        for (int i = 0; i < 500 && sent.size() == before; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(RINGTONE_PREFIX + "RINGTONE_SET", sent.get(before).getAction());
        // The setting holds a content URI. Its MediaStore row must lie in the given folder, e.g.
        // DIRECTORY_RINGTONES, and carry the file's last path segment as its name.
        Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (Cursor entry = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertTrue(entry.getString(0).startsWith(folder));
            assertEquals(Uri.parse(item.url).getLastPathSegment(), entry.getString(1));
        }
        // The copy must contain at least one byte.
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertTrue(copy.read() >= 0);
        }
    }

    /**
     * The latest dialog must be an AlertDialog with exactly this message before its button is
     * clicked.
     */
    private void clickDialog(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Answers the screen's storage permission request as the system's permission screen does. */
    private void answerStoragePermission(int requestCode, int result) {
        // The request codes the screen uses here are 1 for ringtone, 2 for notification and 3 for
        // alarm.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The answer carries the permission names and results arrays, as the system's permission
        // screen returns them.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        idle();
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Storage mounted, write-settings op errored and storage denied, so the ringtone must go
        // through both prompts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(STORAGE);
        int asset = row(AudioItem.SourceType.ASSET);

        // ringtone: write settings refused on the settings screen, then allowed; storage asked and granted
        Screens.choose(activity, asset, R.string.audio_context_menu_ringtone);
        clickDialog(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Cancelled while the op is still errored: nothing further is started.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Screens.choose(activity, asset, R.string.audio_context_menu_ringtone);
        clickDialog(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        // The op is allowed before the result arrives, so on return the screen moves on to the
        // storage request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        answerStoragePermission(1, PackageManager.PERMISSION_GRANTED);
        assertSoundSet(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, item(asset));

        // notification sound (of the remote track, if any): the rationale is accepted, then storage granted
        int remote = row(AudioItem.SourceType.REMOTE_FILE);
        // Falls back to the asset when the screen has no remote track.
        int track = remote >= 0 ? remote : asset;
        // The four bytes give the download something to copy; assertSoundSet only needs one.
        server.put(Uri.parse(item(track).url).getPath(), "audio/wav", new byte[] {'R', 'I', 'F', 'F'});
        // With the rationale flag set, an explanation dialog comes before the storage request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Screens.choose(activity, track, R.string.audio_context_menu_notification_sound);
        clickDialog(app.getString(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        answerStoragePermission(2, PackageManager.PERMISSION_GRANTED);
        assertSoundSet(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, item(track));

        // alarm sound: storage refused sets nothing; once granted, the sound is set at once
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        Screens.choose(activity, asset, R.string.audio_context_menu_alarm_sound);
        // A refused storage request leaves no SetRingtoneService request.
        answerStoragePermission(3, PackageManager.PERMISSION_DENIED);
        assertNull(ringtoneRequest());
        shadowOf(app).grantPermissions(STORAGE);
        // With storage already granted, no prompt is shown and the sound is set at once.
        Screens.choose(activity, asset, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, item(asset));

        // a live stream and missing external storage are refused
        int live = row(AudioItem.SourceType.LIVE_STREAM);
        if (live >= 0) {
            Screens.choose(activity, live, R.string.audio_context_menu_alarm_sound);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
        // Unmounted storage is refused with a toast naming the sound, and no request is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Screens.choose(activity, asset, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneRequest());
    }
}
