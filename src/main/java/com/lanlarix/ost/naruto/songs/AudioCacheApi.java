/*
 * Declares the calls a same-process client makes on the audio cache, whose items are keyed by the
 * URI they download from: switching and merging cache files, starting, cancelling and deleting
 * downloads, and queries.
 */
package com.lanlarix.ost.naruto.songs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService. The service hands itself out as this
 * interface through the LocalBinder that onBind returns.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this on the thread that made the change.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.State status);
    }

    void switchCache(String adapterFilename);

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void loadAndMerge(String adapterFilename);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    void cancelDownload(String fromUri);
}
