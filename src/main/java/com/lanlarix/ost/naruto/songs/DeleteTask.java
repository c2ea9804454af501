/*
 * Runs a batch of file deletions on AsyncTask's background executor and delivers one overall
 * result to the callback on the main thread.
 */
package com.lanlarix.ost.naruto.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths it is given off the main thread, then tells the callback on the main thread
 * whether every one of them was deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure. File.delete is
            // false for a missing file or a non-empty folder. With no paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
