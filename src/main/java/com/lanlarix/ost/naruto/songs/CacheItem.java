/*
 * A mutable record of one cached audio, shared by reference between AudioCacheMap, the services
 * and clients.
 */
package com.lanlarix.ost.naruto.songs;

/**
 * One audio's entry in the cache: where it comes from, where it is stored, whether the file is
 * cached, and how its download is going.
 */
public class CacheItem {

    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String uri;
    public String path;
    public boolean cached;
    public State status;
    /**
     * Not part of the saved file, so it is 0 in every item that AudioCacheMap.load reads back.
     */
    public int progress;

    public CacheItem(String uri, String path, boolean cached, State status) {
        this.uri = uri;
        this.path = path;
        this.cached = cached;
        this.status = status;
    }

    /** An item for no audio: not cached, no path, READY. */
    public static CacheItem empty() {
        // A new object on each call, so callers can change it with no effect elsewhere.
        return new CacheItem("", "", false, State.READY);
    }

    @Override
    public String toString() {
        return "CacheItem{uri=" + uri + ", path=" + path + ", cached=" + cached + ", status=" + status
                + ", progress=" + progress + "}";
    }
}
