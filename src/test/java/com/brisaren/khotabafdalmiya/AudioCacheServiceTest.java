/*
 * Tests AudioCacheService end to end against a LocalServer: downloading, cancelling, refused
 * responses, deleting, and saving and loading the cache map. Robolectric only records startService
 * calls, so runUntil plays Android's part. It creates one service per class name on the first
 * start, keeps it in services, hands it every start intent with a rising startId, and idles the
 * main looper until a condition holds. cache() reads that live instance, and results are checked
 * through its getters and through the broadcasts the application shadow records. Any service still
 * in the map is destroyed after each test.
 */
package com.brisaren.khotabafdalmiya;

import static com.brisaren.khotabafdalmiya.AudioCacheService.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.brisaren.khotabafdalmiya.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The URL the server answers as /song.mp3 in most tests.
     */
    private static final String SONG = LocalServer.BASE + "song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Start ids grow across the whole test, as Android's do for one running service.
     */
    private int startId;

    @Before
    public void mountStorage() {
        // External storage counts as mounted in every test, so storage-state checks in the code
        // under test see it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServices() {
        // Services that a test already destroyed were removed from the map, so none is destroyed
        // twice.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    @Test
    public void downloadCachesTheFileOnceAndThenReportsItThere() throws Exception {
        // The server is closed once the first download ends, so every later check rests on the
        // cached file alone.
        try (LocalServer server = new LocalServer().put("/song.mp3", "audio/mpeg", "ID3 song")) {
            download(SONG);
        }
        File file = new File(cache().getPath(SONG));
        assertEquals(cache().getCachePath(), file.getParent());
        assertEquals("ID3 song", new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertTrue(cache().getItem(SONG).cached);
        // One status broadcast per step, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(SONG));
        assertEquals(file.getPath(), broadcast(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH));
        assertEquals(SONG, broadcast(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));

        startCache(ACTION_DOWNLOAD, SONG);
        // With the server gone, a second download request can only succeed by finding the file
        // cached, which it reports through ALREADY_IN_CACHE carrying the same path.
        runUntil(() -> !broadcasts(BROADCAST_ALREADY_IN_CACHE).isEmpty());
        assertEquals(file.getPath(), broadcast(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertEquals(CacheState.READY, cache().getStatus(SONG));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        try (LocalServer server = new LocalServer().put("/song.mp3", "audio/mpeg", "ID3 song")
                .put("/big.mp3", "audio/mpeg", new byte[16 << 20]);
                Socket stall = new Socket()) {
            // The server answers one request at a time: while this client does not read /big.mp3, the download waits.
            stall.setReceiveBufferSize(4096);
            // A small receive buffer leaves most of the 16 MiB body (16 << 20 = 16777216 bytes)
            // unread, so the server stays busy writing it; the timeout bounds each read to 30 s.
            stall.setSoTimeout(30000);
            stall.connect(new InetSocketAddress("localhost", 8800));
            stall.getOutputStream().write("GET /big.mp3 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(UTF_8));
            // Reading one byte waits until the server has begun answering the stalling request, so
            // the download started next surely queues behind it.
            stall.getInputStream().read();
            startCache(ACTION_DOWNLOAD, SONG);
            // The service marks the download as running before it is cancelled, even though no
            // byte can arrive yet.
            runUntil(() -> cache().getStatus(SONG) == CacheState.DOWNLOADING);
            cache().cancelDownload(SONG);
            // One pass delivers any pending intents and idles the looper once after the cancel.
            runUntil(() -> true);
            // Closing the stalling client frees the server, so the cancelled download can go on
            // and end as CANCELLED.
            stall.close();
            runUntil(() -> cache().getStatus(SONG) == CacheState.CANCELLED);
        }
        // A cancelled download leaves neither a cached mark nor a file.
        assertFalse(cache().isCached(SONG));
        assertFalse(new File(cache().getPath(SONG)).exists());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        String page = LocalServer.BASE + "page.mp3";
        String missing = LocalServer.BASE + "missing.mp3";
        // /missing.mp3 is never put, so the server answers it with 404; /page.mp3 is served as
        // HTML, a type the service refuses.
        try (LocalServer server = new LocalServer().put("/page.mp3", "text/html; charset=utf-8", "<html></html>")) {
            startCache(ACTION_DOWNLOAD, page);
            startCache(ACTION_DOWNLOAD, missing);
            // Both downloads run in the same wait, so either may end first.
            runUntil(() -> cache().getStatus(page) == CacheState.ERROR
                    && cache().getStatus(missing) == CacheState.ERROR);
        }
        assertEquals(2, broadcasts(BROADCAST_ERROR).size());
        Map<String, String> errors = new HashMap<>();
        for (Intent error : broadcasts(BROADCAST_ERROR)) {
            // Errors are keyed by their file extra, so the checks do not depend on the order in
            // which the broadcasts arrive.
            errors.put(error.getStringExtra(EXTRA_FILE), error.getStringExtra(EXTRA_ERROR_MESSAGE));
        }
        // The message doubles as the assertion text, so a failure shows what was reported.
        assertTrue(errors.get(page), errors.get(page).contains("Unacceptable MIME type"));
        assertTrue(errors.get(missing), errors.get(missing).contains("HTTP 404"));
        assertFalse(cache().isCached(page));
        assertFalse(new File(cache().getPath(page)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        try (LocalServer server = new LocalServer().put("/song.mp3", "audio/mpeg", "ID3 song")) {
            download(SONG);
        }
        File file = new File(cache().getPath(SONG));
        // Deleting a cached file removes it and clears the mark, while its status stays READY.
        startCache(ACTION_DELETE, SONG);
        runUntil(() -> !broadcasts(BROADCAST_DELETED).isEmpty());
        assertFalse(file.exists());
        assertFalse(cache().isCached(SONG));
        assertEquals(CacheState.READY, cache().getStatus(SONG));

        // A folder with a file in it stands where the cached file was: it cannot be deleted.
        assertTrue(new File(file, "inside").mkdirs());
        // Marked as cached again by hand, the entry makes the service try the deletion, and the
        // failure keeps the mark.
        cache().setCached(SONG, true);
        startCache(ACTION_DELETE, SONG);
        runUntil(() -> !broadcasts(BROADCAST_ERROR).isEmpty());
        Intent error = broadcast(BROADCAST_ERROR);
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals(SONG, error.getStringExtra(EXTRA_FILE));
        assertTrue(cache().isCached(SONG));

        // The service is gone before the deletion ends: the file goes all the same.
        assertTrue(new File(file, "inside").delete());
        // Delivered straight to the running instance instead of through runUntil, with the next
        // start id, so the destroy below follows it at once.
        cache().onStartCommand(new Intent(ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, SONG), 0, ++startId);
        // Removing it from the map keeps stopServices from destroying it again; runUntil then only
        // idles, since no start is pending.
        services.remove(AudioCacheService.class.getName()).onDestroy();
        runUntil(() -> broadcasts(BROADCAST_DELETED).size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void selectCacheSavesTheMapAndANewServiceLoadsItBack() throws Exception {
        // A start with no URL only creates the service, which selectCache needs.
        startCache(ACTION_START, null);
        runUntil(() -> true);
        cache().selectCache("Audio93496_cache.dat");
        // Each selectCache ends with one more LOADED broadcast, and the recorded broadcasts are
        // never cleared, so the waits count 1, 2 and 3.
        runUntil(() -> broadcasts(BROADCAST_LOADED).size() == 1);
        cache().setFileName(SONG, "song.mp3");
        cache().setCached(SONG, true);
        cache().setOffset(SONG, 42, CacheState.PAUSED);

        // Switching maps saves the one in use, named in the SAVED broadcast, and loads the other,
        // which does not hold SONG.
        cache().selectCache("Audio93497_cache.dat");
        runUntil(() -> broadcasts(BROADCAST_LOADED).size() == 2);
        assertEquals("Audio93496_cache.dat", broadcast(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertFalse(cache().contains(SONG));

        // A new instance is built, so what comes back below can only come from the saved map: the
        // cached mark, the PAUSED state, offset 42 and the file name joined to the cache folder.
        services.remove(AudioCacheService.class.getName()).onDestroy();
        startCache(ACTION_START, null);
        runUntil(() -> true);
        cache().selectCache("Audio93496_cache.dat");
        runUntil(() -> broadcasts(BROADCAST_LOADED).size() == 3);
        assertTrue(cache().isCached(SONG));
        assertEquals(CacheState.PAUSED, cache().getStatus(SONG));
        assertEquals(42, cache().getItem(SONG).offset);
        assertEquals(new File(cache().getCachePath(), "song.mp3").getPath(), cache().getPath(SONG));
    }

    private void download(String url) throws Exception {
        startCache(ACTION_DOWNLOAD, url);
        // Returns once the status is DOWNLOADED, and fails after 30 s otherwise.
        runUntil(() -> cache().getStatus(url) == CacheState.DOWNLOADED);
    }

    private void startCache(String action, String url) {
        // The URL extra is put even when it is null, as the START requests do.
        app.startService(new Intent(action, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, url));
    }

    private AudioCacheService cache() {
        // Null until runUntil has delivered the first start.
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    /** Starts the services asked for, as Android would, and runs the main looper until done (30 s at most). */
    private void runUntil(BooleanSupplier done) throws Exception {
        // The timeout is checked at the start of each pass, so the condition is always tested
        // after at least one full pass.
        long end = System.currentTimeMillis() + 30000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            // Every start intent recorded so far is delivered, in the order started, before the
            // looper runs.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                    services.put(name, Robolectric.buildService(type, intent).create().get());
                }
                services.get(name).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets work on other threads progress between passes.
            Thread.sleep(5);
        } while (!done.getAsBoolean());
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // All recorded broadcasts are scanned in sending order and kept for the whole test, so the
        // results accumulate.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent broadcast(String action) {
        List<Intent> found = broadcasts(action);
        // Exactly one matching broadcast is required; none or several fails with the action as the
        // message.
        assertEquals(action, 1, found.size());
        return found.get(0);
    }

    private List<String> statuses(String url) {
        List<String> found = new ArrayList<>();
        // The EXTRA_STATUS values of one URL's status broadcasts, in sending order.
        for (Intent intent : broadcasts(BROADCAST_STATUS_CHANGE)) {
            if (url.equals(intent.getStringExtra(EXTRA_FILE))) {
                found.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        return found;
    }
}
