/*
 * Holds the cache's items in a concurrent map, and is the one place the file format lives. Reads
 * of an unknown or null URI give defaults and add nothing. Each setter first creates a READY
 * placeholder through obtain, so setting any field makes a URI tracked. Only setStatus informs
 * statusListener.
 */
package com.lanlarix.ost.naruto.songs;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items keyed by the URI they are downloaded from. A cache file holds one map:
 * save and load are the one way the saver, the loader and the updater write and read it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String fromUri) {
        return fromUri != null ? items.get(fromUri) : null;
    }

    private CacheItem obtain(String fromUri) {
        // computeIfAbsent makes at most one placeholder per URI, so concurrent setters on a new
        // URI change the same item.
        return items.computeIfAbsent(fromUri, uri -> new CacheItem(uri, "", false, CacheItem.State.READY));
    }

    public boolean isTracked(String fromUri) {
        return find(fromUri) != null;
    }

    public boolean isCached(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null && item.cached;
    }

    /** The stored path, or "" for a URI that is not tracked. */
    public String getPath(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null ? item.path : "";
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = find(fromUri);
        // A fresh item each time, so changes made to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.State status) {
        obtain(fromUri).status = status;
        // Read once into a local, so a listener cleared between the check and the call cannot lead
        // to a call on null.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public void setCached(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
    }

    public void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    /** Takes in every item of the other map; where both hold a URI, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        // Both maps then hold the same CacheItem objects, so a later change through one shows in
        // the other.
        items.putAll(other.items);
    }

    /** The shared Music folder, where downloads are stored. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /** The download folder plus the file name that ends the URI. */
    public String getTempPath(String fromUri) {
        // A URI ending in "/x/a.mp3" gives the Music folder plus "/a.mp3". One with no '/' is used
        // whole, as lastIndexOf gives -1 and the substring starts at 0.
        return getDirectory() + "/" + fromUri.substring(fromUri.lastIndexOf('/') + 1);
    }

    /** Writes every item to the app's private file of that name. */
    public void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            for (CacheItem item : items.values()) {
                // Each item is a true marker, then uri, path, cached and the status name; progress
                // is not written. A null uri or path makes writeUTF throw.
                out.writeBoolean(true);
                out.writeUTF(item.uri);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
            }
            out.writeBoolean(false);
        }
    }

    /** Reads the app's private file of that name; FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // A file that ends before the false marker makes the reads throw EOFException, an
            // IOException passed to the caller.
            while (in.readBoolean()) {
                CacheItem item = new CacheItem(in.readUTF(), in.readUTF(), in.readBoolean(),
                        CacheItem.State.valueOf(in.readUTF()));
                // A URI stored twice keeps its last entry.
                cacheMap.items.put(item.uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
        return cacheMap;
    }
}
