/*
 * Loads a saved cache map off the main thread and reports the result by local broadcast. Requests
 * run one at a time on the IntentService worker. On success, AudioCacheService.putCacheMap
 * registers the map before the broadcast is sent, so a receiver of LOADED already finds it under
 * FILENAME.
 */
package com.lanlarix.ost.naruto.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map on a worker thread and registers it under
 * that name, replacing what is registered. Answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
        String action = "com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.LOADED";
        try {
            // Only a successful read registers a map; after FILE_NOT_FOUND or ERROR, whatever was
            // registered under the name stays.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch has to come first to give a
            // missing file its own action.
            action = "com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed here, and is false when the request lacked it.
        result.putExtra("com.lanlarix.ost.naruto.songs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lanlarix.ost.naruto.songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
