/*
 * Saves a registered cache map to its file off the main thread and reports the result by local
 * broadcast. onCreate puts the service in the foreground once per instance, before any request is
 * handled. Requests then run one at a time on the worker, each taking the map registered at the
 * moment it runs.
 */
package com.lanlarix.ost.naruto.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, on a worker
 * thread, and answers SAVED or ERROR with FILENAME. Started as a foreground service, so it shows
 * a notification on the "audio_cache" channel while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Reused by AudioCacheUpdater, which inherits onCreate.
     */
    static final int NOTIFICATION_ID = 0x0ac5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
        // When getCacheMap gives null, save throws NullPointerException, which is caught below as
        // a RuntimeException, so the answer is ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "com.lanlarix.ost.naruto.songs.AudioCacheSaver.broadcast.SAVED";
        try {
            cacheMap.save(this, filename);
        } catch (IOException | RuntimeException e) {
            action = "com.lanlarix.ost.naruto.songs.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
