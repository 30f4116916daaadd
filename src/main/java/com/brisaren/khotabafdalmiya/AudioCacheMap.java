/*
 * Entries live in a LinkedHashMap keyed by source URL, so iteration, writing and findUriByPath all
 * follow insertion order. Setters create an entry on first use through item(), while getters fall
 * back to CacheItem.empty() without adding one, so contains tells the two cases apart. write and
 * read share one binary layout, used both for the cache file and for parcelling, so a change to
 * one must be mirrored in the other.
 */
package com.brisaren.khotabafdalmiya;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.brisaren.khotabafdalmiya.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: an entry per URL, kept in memory, parcelled into intents and written to the cache
 * file by AudioCacheSaver (read back by AudioCacheLoader). The listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {
    /** The map of no cache file; AudioCacheService replaces it by a new one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    /** The entry of the URL, added when it is new. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /** The app's own cache folder on external storage, found without a Context. */
    @Override
    public String getCachePath() {
        // The path is rebuilt on every call from the current external storage directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOffset(String fromUri, int offset) {
        item(fromUri).offset = offset;
    }

    @Override
    public void setOffset(String fromUri, int offset, CacheState status) {
        // The offset is stored before the status, so a listener fired by setStatus can already
        // read the new offset.
        setOffset(fromUri, offset);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheState status) {
        CacheItem item = item(fromUri);
        // The listener fires only on a real change, so setting the same state again is silent.
        // With no listener set, the change is still stored.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setFileName(String fromUri, String fileName) {
        item(fromUri).fileName = fileName;
    }

    @Override
    public void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        String fileName = getItem(fromUri).fileName;
        // An entry with an empty file name has no path and gives an empty string, which
        // findUriByPath also returns for no match.
        return fileName.length() > 0 ? new File(getCachePath(), fileName).getPath() : "";
    }

    @Override
    public String findUriByPath(String path) {
        // The first entry in insertion order whose path matches wins. Each check rebuilds the
        // path, so a search costs one pass over all entries.
        for (String fromUri : items.keySet()) {
            if (getPath(fromUri).equals(path)) {
                return fromUri;
            }
        }
        return "";
    }

    /** The URL's last path segment made safe for a file system, numbered while the name is taken. */
    @Override
    public String createFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // For example, a last segment of track(1).mp3 becomes track_1_.mp3, and a URL with no last
        // segment, or an empty one, becomes audio.
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        String fileName = name;
        // When track_1_.mp3 is taken, the loop tries 1_track_1_.mp3, then 2_track_1_.mp3, always
        // prefixing the cleaned name rather than the previous attempt.
        for (int i = 1; isTaken(fileName, fromUri); i++) {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    /** True when the name's file exists or another entry has the name. */
    private boolean isTaken(String fileName, String fromUri) {
        File file = new File(getCachePath(), fileName);
        String owner = findUriByPath(file.getPath());
        // The entry's own file name does not count against it, but a file already on disk does.
        return file.exists() || owner.length() > 0 && !owner.equals(fromUri);
    }

    /** Writes the entries, in the form the cache file and the parcel hold. */
    final void write(DataOutput out) throws IOException {
        // Layout: an int count, then for each entry the URL, state name, cached flag, file name
        // and offset, in exactly the order read expects.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeInt(item.offset);
        }
    }

    /** Reads a map written by write. */
    static AudioCacheMap read(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map, and a URL seen twice reuses its entry, so
        // the later record wins.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            try {
                // An unknown state name becomes an IOException, so AudioCacheLoader reports ERROR
                // for such a file.
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.offset = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The map travels as one byte array in the file layout. An IOException here is rethrown
        // unchecked because writeToParcel cannot declare it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Reads back the byte array written by writeToParcel, and a map rebuilt this way
                // starts with no listener.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
