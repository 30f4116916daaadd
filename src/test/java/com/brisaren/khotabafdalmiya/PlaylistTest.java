/*
 * Builds playlists with Playlist.PlaylistBuilder and checks two rules. A "playlist" track is
 * replaced by the entries of its M3U fetched from LocalServer, and a failed fetch makes build
 * return null. Advancing follows the repeat mode and the reason for the advance, and shuffle keeps
 * the current item.
 */
package com.brisaren.khotabafdalmiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** M3U expansion by the playlist builder, and the repeat and shuffle rules of advancing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same "Mix" array serves as both titles and descriptions for every track.
     */
    private static Playlist build(String[] files, String... types) {
        String[] texts = new String[files.length];
        java.util.Arrays.fill(texts, "Mix");
        return new Playlist.PlaylistBuilder("id", "name").addTracks(files, texts, texts, types).build();
    }

    @Test
    public void playlistTrackIsExpandedFromItsM3u() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Four tracks result: one.wav plus three entries. The blank line and the "#" comment
            // are skipped, and songs/a.mp3 resolves against the list's own directory, /lists/.
            server.put("/lists/mix.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:61,Song A\nsongs/a.mp3\n\n"
                    + "# a comment\nhttp://localhost:8800/b.mp3\n#EXTINF:-1,Radio\nhttp://localhost:8800/live\n");
            Playlist p = build(new String[] {"one.wav", LocalServer.BASE + "lists/mix.m3u"}, "asset", "playlist");
            assertEquals(4, p.size());
            assertEquals("Song A", p.getItem(1).title);
            assertEquals("http://localhost:8800/lists/songs/a.mp3", p.getUrl(1));
            assertEquals(AudioItem.SourceType.REMOTE_FILE, p.getItem(1).source);
            // b.mp3 has no EXTINF line, so it keeps the playlist track's own title.
            assertEquals("Mix", p.getItem(2).title);
            // The entry with EXTINF duration -1 comes out as a live stream.
            assertEquals(AudioItem.SourceType.LIVE_STREAM, p.getItem(3).source);
            // an M3U that cannot be fetched fails the build
            assertNull(build(new String[] {LocalServer.BASE + "missing.m3u"}, "playlist"));
        }
    }

    @Test
    public void advanceFollowsRepeatModeAndShuffleKeepsCurrentTrack() {
        // The list starts with the default repeat mode.
        Playlist p = build(new String[] {"a.wav", "b.wav", "c.wav"}, "asset", "asset", "asset");
        p.setCurrentIndex(2);
        // From index 2 of 3, COMPLETED with OFF ends the list at -1, MANUAL wraps to 0, and
        // previous from 0 wraps back to 2.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex()); // OFF: the list ends
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK repeats only on completion; a manual skip still moves from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());

        // assertSame: after shuffle, the current index still points at the same object.
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
    }
}
