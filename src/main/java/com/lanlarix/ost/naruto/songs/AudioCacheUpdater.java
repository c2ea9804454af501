/*
 * Writes one finished download into a cache file off the main thread, reusing the saver's
 * foreground setup and worker. A registered map takes precedence, so the change lands in the map
 * the service saves later. A map read from the file here is saved but not registered, so a later
 * switch to that name reads it from the file again.
 */
package com.lanlarix.ost.naruto.songs;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current (SET_DOWNLOADED): KEY
 * becomes cached and downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, else in
 * the one in that private file (a new one when there is none), and the file is saved as
 * AudioCacheSaver saves it. Answers SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR
 * with KEY.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.KEY");
        String path = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.PATH");
        String action = "com.lanlarix.ost.naruto.songs.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, an empty map makes the save create one that holds just
                    // this item.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Each setter goes through obtain, so a key the map did not track is added. setStatus
            // also tells the map's statusListener, if one is set.
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.State.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (IOException e) {
            action = "com.lanlarix.ost.naruto.songs.AudioCacheUpdater.broadcast.ERROR";
        }
        // the request's extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
