/*
 * Keeps the tracks in an ArrayList, with currentIndex pointing into it (-1 for none). AudioService
 * reads the current item, moves it with previous and advance, and mirrors its state into
 * playbackState. PlaylistBuilder fills its own list from parallel resource arrays, fetching M3U
 * playlists over HTTP, and build copies that list into a new Playlist. PlaylistFileHandler saves
 * every field, the tracks and currentIndex as JSON in private app storage and restores them. open
 * must succeed before read, which parses the JSON that open kept.
 */
package com.brisaren.khotabafdalmiya;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem} tracks with a current track, shuffle and repeat modes.
 * Local tracks are assets under {@link #folder} ("audio", i.e. src/main/assets/audio), and their
 * url is the file name in that folder.
 */
public class Playlist {

    /** Asset sub-folder of the local tracks */
    static final String ASSET_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** Why the playlist moves to the next track: a user request, or the end of the track */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String websiteUrl;
    /**
     * AudioService opens local assets at folder + "/" + url; a null or empty folder makes url the
     * whole asset path.
     */
    public String folder = ASSET_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService on every state change; the playlist itself never changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Changed in place by shuffle, and filled directly by build and by read.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** index of the current track, -1 = none */
    private int currentIndex = -1;

    /** Called before a playlist is synchronised with the service; nothing needs preparing. */
    public static void prepare() {
    }

    /** Returns {@code true} if the track-type array names an expandable playlist track. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Returns on the first playlist-type entry; an empty array gives false.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.SourceType.of(type) == AudioItem.SourceType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUrl(int index) {
        return items.get(index).url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: any int is kept, and getCurrentItem returns null for an out-of-range
        // value.
        currentIndex = index;
    }

    /** Returns the current track, or {@code null} if there is none. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded, so "no current track" never matches an index.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameAs decides the match; the first one wins, and -1 means none.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns {@code true} if the given playlist has the same identity (it may be null). */
    public boolean isSamePlaylist(Playlist other) {
        // Needs a non-null id, so even the same playlist without an id does not count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Returns {@code true} if the given object is this very playlist. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Returns {@code true} if the given playlist holds the same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compares pairwise in order, so the same tracks in another order differ.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Shuffles the tracks; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The same object is still in the list, so indexOf finds it at its new position.
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves to the previous track, from the first one to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            // Wraps around: in a 3-track list, 2 gives 1, 0 gives 2, and -1 (no track) also gives
            // 2.
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it; past the last track
     * the list starts again for ALL_TRACKS or a manual advance, else there is no current track
     * (-1) and playback ends.
     */
    public void advance(AdvanceReason reason) {
        // Only a COMPLETED advance repeats a track; MANUAL always moves on. ONE_TRACK with no
        // current track starts at 0 on a non-empty list.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // Example with 3 tracks at index 2: ALL_TRACKS or MANUAL gives 0, while COMPLETED with
            // OFF gives -1. An empty list always gives -1.
            next = (!items.isEmpty() && (repeatMode == RepeatMode.ALL_TRACKS
                    || reason == AdvanceReason.MANUAL)) ? 0 : -1;
        }
        currentIndex = next;
    }

    /**
     * Builds a {@link Playlist} from parallel arrays of track files, titles, descriptions and
     * track types; a track of type "playlist" is fetched (an M3U file) and replaced by its tracks.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks starts, RUNNING while it runs, and DONE afterwards, even when it
         * failed or was cancelled.
         */
        private enum State { PENDING, RUNNING, DONE }

        String id;
        String name;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        String description;
        String imageUrl;
        String author;
        String websiteUrl;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, since cancel() and the state queries may come from another thread while the
         * build runs.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four string-array resources. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per index of the arrays, expanding playlist tracks; stops on cancel(). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = State.RUNNING;
            try {
                // The loop runs over files.length, so titles, descriptions and trackTypes must be
                // at least as long. The cancel flag is checked before each track.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = new AudioItem(titles[i], descriptions[i], files[i],
                            AudioItem.SourceType.of(trackTypes[i]));
                    if (item.source == AudioItem.SourceType.PLAYLIST) {
                        expand(item);
                    } else {
                        items.add(item);
                    }
                }
            } catch (IOException e) {
                // An IOException from an M3U fetch stops the remaining tracks and marks the build
                // failed, so build returns null. The stack trace is printed only when the build
                // was not cancelled.
                if (!cancelled) {
                    e.printStackTrace();
                }
                failed = true;
            } finally {
                state = State.DONE;
            }
            return this;
        }

        /** Fetches an M3U file: each line that is neither blank nor a comment is a track URL. */
        private void expand(AudioItem playlistTrack) throws IOException {
            // Relative lines resolve against this URL: the line "b.mp3" in a list at path
            // /list/a.m3u becomes path /list/b.mp3 on the same host.
            URL base = new URL(playlistTrack.url);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // An #EXTINF line only describes the next URL line. For example,
                    // "#EXTINF:-1,Radio" gives the title Radio and marks the track live.
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:<seconds>,<title>"; -1 seconds marks a stream
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                        live = line.startsWith("#EXTINF:-1");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // With no preceding title, the playlist track's own title is used; its
                        // description is always used.
                        items.add(new AudioItem(title != null ? title : playlistTrack.title,
                                playlistTrack.description, new URL(base, line).toString(),
                                live ? AudioItem.SourceType.LIVE_STREAM : AudioItem.SourceType.REMOTE_FILE));
                        // Reset, so each title and live mark applies to one URL only.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                conn.disconnect();
            }
        }

        /** Returns the playlist, or {@code null} if the build failed or was cancelled. */
        public Playlist build() {
            // A cancelled or failed build yields nothing, not a partial list.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // The id falls back to the name.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.websiteUrl = websiteUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies the gathered tracks; the new playlist starts with no current track (-1) and
            // the asset folder "audio".
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops a running build (called from another thread). */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files; the file keeps the
     * time it was saved ({@code lastModified}).
     */
    public static class PlaylistFileHandler {
        public enum ReaderState { IDLE, READING, WRITING, FAILED, CANCELLED }

        /** time the file was saved, in ms */
        long lastModified;
        /**
         * volatile, so a state change made on one thread, such as CANCELLED, stops a read loop
         * running on another.
         */
        volatile ReaderState state = ReaderState.IDLE;

        private final Playlist playlist;
        /**
         * Kept by open for read, so read must follow a successful open.
         */
        private JSONObject json;

        /** A reader */
        public PlaylistFileHandler() {
            this(null);
        }

        /** A writer of the given playlist */
        public PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a file that is not a
         * playlist leaves the handler failed.
         */
        public void open(Context context, String fileName) throws IOException {
            // finish below replaces only READING. A FAILED set on a JSON error, or a CANCELLED set
            // elsewhere, therefore survives the final finish(IDLE); a clean read or an IOException
            // ends in IDLE.
            state = ReaderState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Stops copying once the state is CANCELLED, and finish then leaves CANCELLED
                    // in place.
                    while (state != ReaderState.CANCELLED && (n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A file without lastModified also counts as not a playlist file.
                    lastModified = json.getLong("lastModified");
                } finally {
                    in.close();
                }
            } catch (JSONException e) {
                // not a playlist file
                finish(ReaderState.FAILED);
            } finally {
                // a read that ended, or threw (the caller's to report), is idle again
                finish(ReaderState.IDLE);
            }
        }

        /** Returns the playlist that {@link #open} read. */
        public Playlist read(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // Optional fields come back null when absent. A missing folder stays null, so
                // assets are then opened by url alone.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.author = json.optString("author", null);
                p.websiteUrl = json.optString("websiteUrl", null);
                p.folder = json.optString("folder", null);
                // Required: a missing key or an unknown enum name here, or in url, source and
                // currentIndex below, throws, and each such failure is rethrown as IOException.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title", null),
                            t.optString("description", null), t.getString("url"),
                            AudioItem.SourceType.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                // Restored as saved, without checking it against the number of tracks.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException e) {
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String fileName) throws IOException {
            state = ReaderState.WRITING;
            try {
                JSONObject o = new JSONObject();
                o.put("lastModified", System.currentTimeMillis());
                // org.json drops a key whose value is null, so null fields are left out and read's
                // optString restores them as null.
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("author", playlist.author);
                o.put("websiteUrl", playlist.websiteUrl);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("url", item.url).put("source", item.source.name()));
                }
                o.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Returns to IDLE whether the write succeeded or threw.
                finish(ReaderState.IDLE);
            }
        }

        /** Ends a read or write with the given state, unless it already ended or was cancelled. */
        private void finish(ReaderState end) {
            if (state == ReaderState.READING || state == ReaderState.WRITING) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == ReaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == ReaderState.FAILED;
        }

        public boolean isReading() {
            return state == ReaderState.READING;
        }

        public boolean isWriting() {
            return state == ReaderState.WRITING;
        }
    }
}
