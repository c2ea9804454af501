/*
 * Runs download requests as a started service. onStartCommand queues each request on a two-thread
 * pool and keeps its cancel flag in downloads, where a CANCEL request finds and sets it. download
 * checks the flag before starting and before every read, streams into the file, and reports each
 * stage through reply and send. The job then drops its flag and calls stopSelf with its start id.
 */
package com.lanlarix.ost.naruto.songs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH on worker threads, replacing what is there. Every
 * broadcast carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT, ...): DOWNLOADING when it starts, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) a few
 * times a second at most, then DOWNLOADED, ERROR (ERROR_MESSAGE) or, after the action CANCEL for
 * that FROM_URI, CANCELLED. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends Service {

    /**
     * The first read always reports, since lastProgress starts at 0; after that, one report per
     * 250 ms. For example, reads at 0, 100 and 260 ms report at 0 and 260.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /** The cancel flag of each download queued or running, by FROM_URI. */
    private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI");
        if ("com.lanlarix.ost.naruto.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            AtomicBoolean cancelled = downloads.get(fromUri);
            // A CANCEL for a URI with no queued or running download does nothing and sends
            // nothing.
            if (cancelled != null) {
                cancelled.set(true);
            }

        } else {
            final AtomicBoolean cancelled = new AtomicBoolean();
            // A second request for the same URI replaces the flag here, so a CANCEL reaches only
            // the newest one.
            downloads.put(fromUri, cancelled);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, cancelled);
                    // Two-argument remove drops the entry only if it still holds this job's flag,
                    // so an older job that ends leaves a newer job's flag in place.
                    downloads.remove(fromUri, cancelled);
                    stopSelf(startId);
                }
            });
        }
        // Not restarted after its process is killed unless intents are still pending, so an
        // interrupted download is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void download(Intent request, AtomicBoolean cancelled) {
        if (cancelled.get()) {
            send(reply(request, "com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        send(reply(request, "com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.DOWNLOADING"));

        String fromUri = request.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, an IOException, so it ends in
            // ERROR like a failed request.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.lanlarix.ost.naruto.songs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode makes the request. Any non-2xx code fails: 404 / 100 is 4, while 206
            // / 100 is 2 and passes.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.lanlarix.ost.naruto.songs.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }

            // -1 when the server sends no length; TOTAL_BYTES then carries -1.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            // FileOutputStream replaces any file at TO_PATH. Both streams are closed before the
            // cancel check below, so the file can then be deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel stops the copy within one
                // 8192-byte buffer once the current read returns.
                for (int count; !cancelled.get() && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = reply(request, "com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.lanlarix.ost.naruto.songs.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.lanlarix.ost.naruto.songs.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // A cancel that came after the last read still counts: the complete file is deleted
            // and CANCELLED is sent.
            if (cancelled.get()) {
                file.delete();
                send(reply(request, "com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.CANCELLED"));

            } else {
                send(reply(request, "com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.DOWNLOADED"));
            }

        } catch (IOException e) {
            file.delete();
            Intent error = reply(request, "com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.ERROR");
            error.putExtra("com.lanlarix.ost.naruto.songs.extra.ERROR_MESSAGE", e.toString());
            send(error);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so a receiver can match a reply to its request by
        // FROM_URI or any other extra.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
