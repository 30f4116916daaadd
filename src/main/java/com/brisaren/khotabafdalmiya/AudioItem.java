/*
 * Holds one track's display text, its location and its SourceType, and travels between components
 * as a Parcelable. Identity is judged by isSameAs on source, URL and title only, so items that
 * differ in description, artist, album or year still count as the same track. The source type
 * alone decides whether a track is an asset, remote or cacheable, and PLAYLIST is none of these.
 */
package com.brisaren.khotabafdalmiya;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of source of a track. The lower-case constant names are the strings written in the
     * {@code AudioNNNNN_track_types} arrays: "asset", "remote_file", "live_stream", "playlist".
     */
    public enum SourceType {
        /** a file packaged in the assets, under {@link Playlist#folder} */
        ASSET,
        /** an audio file at a URL */
        REMOTE_FILE,
        /** a live stream at a URL */
        LIVE_STREAM,
        /** an M3U playlist at a URL, expanded into its tracks by the playlist builder */
        PLAYLIST;

        /** Returns {@code true} for a live stream: it is neither cached nor used as a ringtone. */
        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** Returns the type named by a track-type string of the resource arrays. */
        static SourceType of(String trackType) {
            // The name is trimmed and upper-cased with Locale.ROOT, so " remote_file" maps to
            // REMOTE_FILE on any device locale. An unknown name throws IllegalArgumentException
            // from valueOf.
            return valueOf(trackType.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * EMPTY has an empty title, description and URL, an ASSET source, and null artist, album and
     * year.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    public String title;
    public String description;
    /**
     * Artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    /** the track URL, or for an asset its file name under {@link Playlist#folder} */
    public String url;
    public SourceType source;

    public AudioItem(String title, String description, String url, SourceType source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /** Returns the shared "no item" instance, which is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Returns {@code true} if the track can be downloaded into the cache. */
    public boolean isCacheable() {
        return source == SourceType.REMOTE_FILE;
    }

    /** Returns {@code true} if the track is a file in the app assets. */
    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /** Returns {@code true} if the track is played from a network URL. */
    public boolean isRemote() {
        return source == SourceType.REMOTE_FILE || source == SourceType.LIVE_STREAM;
    }

    /** Returns {@code true} if the given item is this same track. */
    public boolean isSameAs(AudioItem other) {
        // A null argument gives false, and a null url or title is compared through equal.
        return other != null && other.source == source && equal(url, other.url)
                && equal(title, other.title);
    }

    /** Null-safe form of {@link #isSameAs(AudioItem)}. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, but a null against an item does not, from either side.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel exactly, and the source is written as its
        // enum name.
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so the URL is read before the source name,
            // matching the write order.
            AudioItem item = new AudioItem(title, description, in.readString(),
                    SourceType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
