/*
 * Runs HtmlInfoLoader against LocalServer and records both of its callbacks in one list in call
 * order, so a test can check both what was reported and in which order. The loader is given a
 * stream URL and the page is served at "/7.html" on the same host, so the status page's path comes
 * from the loader, not from the test. load waits for the first report with a bounded poll.
 */
package com.brisaren.khotabafdalmiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The status-page rules of a live stream's lookup: its seven fields, and the two ways it fails. */
@RunWith(RobolectricTestRunner.class)
public class HtmlInfoLoaderTest {
    private final List<Object> reports = new ArrayList<>();

    private void load(String url) throws InterruptedException {
        new HtmlInfoLoader(new HtmlInfoLoader.LoadCallback() {
            @Override
            public void onInfoLoaded(ShoutcastInfo info) {
                reports.add(info);
            }

            @Override
            public void onError(String failedUrl, int reason) {
                reports.add(failedUrl + " " + reason);
            }
        }).execute(url);
        // The loader works off the main thread: each sleep lets it run, and idle delivers
        // callbacks posted to the main looper. The loop gives up after 500 rounds, about 5 s. A
        // failure's two reports arrive in the same idle, which the second test relies on.
        for (int i = 0; i < 500 && reports.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void readsTheSevenFieldsOfTheStreamHostsStatusPage() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Seven comma-separated values; the song title keeps its own comma, so only the first
            // six commas split fields.
            server.put("/7.html", "text/html", "<html><head><title>SHOUTcast status</title></head><body>12,1,40,500,9,128,Artist - Song, live</body></html>");
            load(LocalServer.BASE + "stream");
        }
        ShoutcastInfo info = (ShoutcastInfo) reports.get(0);
        assertEquals(1, reports.size());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void failuresReportTheUrlThenTheEmptyInfo() throws Exception {
        String url = LocalServer.BASE + "stream";
        try (LocalServer server = new LocalServer()) {
            // A page without the expected fields gives reason -3, then the shared empty info
            // instance.
            server.put("/7.html", "text/html", "<html><body>Not a status page, 1, 2</body></html>");
            load(url);
            assertEquals(url + " -3", reports.get(0));
            assertSame(ShoutcastInfo.empty(), reports.get(1));
        }
        reports.clear();
        // Once the server is closed nothing answers on the port, and the test expects reason -1,
        // again followed by the empty info.
        load(url);
        assertEquals(url + " -1", reports.get(0));
        assertSame(ShoutcastInfo.empty(), reports.get(1));
    }
}
