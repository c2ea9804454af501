/*
 * Checks AudioCacheService end to end. Each test starts it through the shared AudioCacheExample
 * host and drives it with steps or direct AudioCacheApi calls. It then reads back the recorded
 * broadcasts, the files on disk and the service's answers. A real HttpServer on a free loopback
 * port serves the downloads.
 */
package com.lanlarix.ost.naruto.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * What AudioCacheService does, run from its start as the example runs it, against files served
 * on 127.0.0.1: names starting with "song" or "slow" (slowly) serve one audio file, "other" a
 * second one, ".html" a page, "missing" a 404.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * 200_000 bytes go out in 49 writes of up to 4096 bytes, so with a 40 ms pause per write a
     * slow file takes about two seconds.
     */
    private final byte[] song = new byte[200_000];
    private final byte[] other = new byte[30_000];
    private HttpServer server;
    private AudioCacheExample host;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws IOException {
        // Fixed seeds give the same contents on every run and different contents for the two
        // files, so a mix-up fails the byte comparison.
        new Random(1).nextBytes(song);
        new Random(2).nextBytes(other);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            // Only names starting with "other" or ending in ".html" have their own body;
            // everything else, "missing" included, gets song.
            byte[] body = name.startsWith("other") ? other : name.endsWith(".html") ? "<html></html>".getBytes() : song;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The fixed length becomes Content-Length, which is why the notification's maximum
            // equals song.length. "missing" still sends its body, after a 404.
            exchange.sendResponseHeaders(name.startsWith("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 4096) {
                    out.write(body, i, Math.min(4096, body.length - i));
                    // Flushing each chunk and pausing lets the client see steady progress while a
                    // slow download gets cancelled or outlasts a switch.
                    if (name.startsWith("slow")) {
                        out.flush();
                        Thread.sleep(40);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client has gone
            }
        });
        // Without an executor, HttpServer handles requests one after another on a single thread;
        // the pool lets two slow downloads run side by side.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new AudioCacheExample();
        notificationManager = host.app.getSystemService(NotificationManager.class);
        // Every test begins after the START intent has been handled.
        host.step("start");
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // The match includes the dot, so "ERROR" finds any recorded ERROR broadcast whatever
            // its prefix, but not an action that only ends in those letters.
            if (intent.getAction().endsWith("." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = broadcasts(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : broadcasts("STATUS_CHANGE")) {
            // STATUS_CHANGE names the item in FILE and gives the state's name in STATUS.
            if (uri.equals(intent.getStringExtra(AudioCacheExample.EXTRA + "FILE"))) {
                found.add(intent.getStringExtra(AudioCacheExample.EXTRA + "STATUS"));
            }
        }
        return found;
    }

    private boolean autoplayed(String uri) {
        for (Intent intent : broadcasts("AUTOPLAY")) {
            if (uri.equals(intent.getStringExtra(AudioCacheExample.EXTRA + "FROM_URI"))) {
                return true;
            }
        }
        return false;
    }

    /** Lets a test take the device offline. */
    @Implements(NetworkUtils.class)
    public static class ShadowNetworkUtils {
        /**
         * Static, so a test that sets it must clear it again, as the delete test does.
         */
        static boolean offline;

        @Implementation
        protected static boolean isOnline() {
            return !offline;
        }
    }

    private Notification downloadNotification() {
        return shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void startMakesTheChannelAndBindingHandsOutTheServiceToQuery() {
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        AudioCacheApi api = host.bind();
        // The binder hands out the very service instance the host created.
        assertSame(host.services.get(AudioCacheService.class.getName()), api);
        String uri = url("song.mp3");
        assertFalse(api.isTracked(uri));
        assertFalse(api.isCached(uri));
        // An untracked URI answers with defaults, not null.
        assertEquals("", api.getCachePath(uri));
        assertEquals(CacheItem.State.READY, api.getCacheItem(uri).status);
    }

    @Test
    public void downloadFetchesTheFilesReportsThemAndAutoplays() throws IOException {
        String first = url("song.mp3");
        String second = url("other.mp3");
        host.step("download", first, "autoplay");
        // Both steps run until quiet, so the two downloads have finished before the checks.
        host.step("downloadFile", second);

        AudioCacheApi api = host.bind();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(first));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(second));
        // The service's broadcasts carry TO_PATH, the same path getCachePath reports later.
        assertEquals(api.getCachePath(first), broadcasts("DOWNLOADING").get(0).getStringExtra(AudioCacheExample.EXTRA + "TO_PATH"));
        assertEquals(api.getCachePath(second), last("DOWNLOADED").getStringExtra(AudioCacheExample.EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(new File(api.getCachePath(first)).toPath()));
        assertArrayEquals(other, Files.readAllBytes(new File(api.getCachePath(second)).toPath()));
        assertTrue(api.isCached(first) && api.isCached(second));
        assertTrue(autoplayed(first));
        // Only the request with AUTOPLAY set plays; downloadFile does not.
        assertFalse(autoplayed(second));
        assertNull(downloadNotification());

        host.step("download", first);
        // Cached and no overwrite, so the service answers ALREADY_IN_CACHE and starts no download;
        // DOWNLOADED stays at two.
        assertEquals(first, last("ALREADY_IN_CACHE").getStringExtra(AudioCacheExample.EXTRA + "FROM_URI"));
        assertEquals(2, broadcasts("DOWNLOADED").size());
        assertNull("a download that does not start leaves no notification", downloadNotification());
    }

    @Test
    public void htmlAndFailingResponsesEndInErrorWithAMessageAndNoFile() {
        AudioCacheApi api = host.bind();
        host.step("download", url("page.html"));
        // The ERROR broadcast's FILE extra holds the failure text, which names the rejected
        // content type.
        assertTrue(last("ERROR").getStringExtra(AudioCacheExample.EXTRA + "FILE").contains("text/html"));
        host.step("downloadFile", url("missing.mp3"));
        assertTrue(last("ERROR").getStringExtra(AudioCacheExample.EXTRA + "FILE").contains("404"));

        for (String uri : new String[] {url("page.html"), url("missing.mp3")}) {
            assertEquals(CacheItem.State.ERROR, api.getCacheItem(uri).status);
            assertFalse(api.isCached(uri));
            assertFalse(new File(api.getCachePath(uri)).exists());
        }
        // An empty URI is refused outright.
        assertFalse(api.downloadFile(""));
    }

    @Test
    public void cancelStopsOneDownloadWhileTheOtherFinishes() {
        AudioCacheApi api = host.bind();
        String cancelled = url("slow1.mp3");
        String finished = url("slow2.mp3");
        // Called directly rather than as steps, so nothing runs until runUntil is given a
        // condition.
        api.downloadFile(cancelled);
        api.downloadFile(finished);
        // Waits for the notification to show some progress, so the cancel below lands
        // mid-download.
        host.runUntil(() -> downloadNotification() != null
                && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification notification = downloadNotification();
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("slow[12]\\.mp3"));
        // The maximum is the full Content-Length of 200000 bytes.
        assertEquals(song.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        api.cancelDownload(cancelled);
        host.runUntil(() -> api.getCacheItem(finished).status == CacheItem.State.DOWNLOADED);
        assertEquals(CacheItem.State.CANCELLED, api.getCacheItem(cancelled).status);
        assertFalse(new File(api.getCachePath(cancelled)).exists());
        assertTrue(new File(api.getCachePath(finished)).exists());
        assertNull(downloadNotification());

        api.cancelDownload(finished);
        // The download is over, so cancelling it starts no FileDownloader request.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void saveLoadAndSwitchKeepTheMapInThePrivateFile() {
        String first = url("song.mp3");
        String second = url("other.mp3");
        host.step("switchCache", "a");
        // "a" has no file yet, so the load behind the switch ends in ERROR.
        assertNotNull("a file not saved yet ends in ERROR", last("ERROR"));
        host.step("download", first);
        host.step("download", second);
        assertTrue("the end of the last download saves", host.app.getFileStreamPath("a").exists());

        host.step("save", "a");
        assertEquals("a", last("SAVED").getStringExtra(AudioCacheExample.EXTRA + "FILENAME"));
        int saved = broadcasts("SAVED").size();
        // Nothing has changed since the last save, so onlyIfChanged sends no SAVED.
        host.step("save", "a", "onlyIfChanged");
        assertEquals(saved, broadcasts("SAVED").size());

        AudioCacheApi api = host.bind();
        String path = api.getCachePath(first);
        host.step("load", "a");
        assertEquals("a", last("LOADED").getStringExtra(AudioCacheExample.EXTRA + "FILENAME"));
        assertTrue(api.isCached(first) && api.isCached(second));
        // Loading keeps the same path for the item.
        assertEquals(path, api.getCachePath(first));

        host.step("switchCache", "b");
        // Switching away first saves the current map under its own name.
        assertEquals("a", last("SAVED").getStringExtra(AudioCacheExample.EXTRA + "FILENAME"));
        assertFalse(api.isTracked(first));
        host.step("switchCache", "a");
        assertTrue(api.isCached(first) && api.isCached(second));

        // as in a new process: nothing registered, so "a" is read from its file
        host.step("switchCache", "b");
        AudioCacheService.putCacheMap("a", null);
        int loaded = broadcasts("LOADED").size();
        host.step("switchCache", "a");
        assertEquals(loaded + 1, broadcasts("LOADED").size());
        assertTrue(api.isCached(first) && api.isCached(second));
        assertEquals(path, api.getCachePath(first));

        host.step("load", "nothing");
        // A missing file gives ERROR with an empty FILE, and no LOADED.
        assertEquals("", last("ERROR").getStringExtra(AudioCacheExample.EXTRA + "FILE"));
        assertEquals(loaded + 1, broadcasts("LOADED").size());

        host.step("delete", first);
        host.services.get(AudioCacheService.class.getName()).onDestroy();
        Intent save = shadowOf(host.app).getNextStartedService();
        // The delete changed the map, so destroying the service starts a save.
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
    }

    @Test
    public void loadAndMergeTakesInTheOldFileAndDeletesIt() {
        String[] uris = {url("song1.mp3"), url("song2.mp3"), url("song3.mp3")};
        host.step("switchCache", "old");
        host.step("download", uris[0]);
        host.step("download", uris[1]);
        host.step("switchCache", "new");
        host.step("download", uris[2]);
        AudioCacheApi api = host.bind();
        // Before the merge, "new" knows only the third URI.
        assertFalse(api.isTracked(uris[0]));

        host.step("loadAndMerge", "old");
        assertEquals("old", last("LOADED").getStringExtra(AudioCacheExample.EXTRA + "FILENAME"));
        for (String uri : uris) {
            assertTrue(api.isTracked(uri));
        }
        // After merging, the old file is deleted.
        assertFalse(host.app.getFileStreamPath("old").exists());
        api.loadAndMerge("old");
        // The file is gone, so a second merge starts nothing.
        assertNull(shadowOf(host.app).getNextStartedService());

        int errors = broadcasts("ERROR").size();
        host.step("loadAndMerge", "none");
        // A merge of a name with no file sends no ERROR.
        assertEquals(errors, broadcasts("ERROR").size());
        api.loadAndMerge("none");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    @Config(shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.lanlarix.ost.naruto.songs")
    public void deleteRemovesTheFileOrSaysWhyItCannot() throws IOException {
        String[] uris = {url("song1.mp3"), url("song2.mp3"), url("song3.mp3")};
        for (String uri : uris) {
            host.step("download", uri);
        }
        AudioCacheApi api = host.bind();
        File file = new File(api.getCachePath(uris[0]));

        host.step("delete", uris[0]);
        Intent deleted = last("DELETED");
        assertEquals(uris[0], deleted.getStringExtra(AudioCacheExample.EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheExample.EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(api.isCached(uris[0]));

        ShadowNetworkUtils.offline = true;
        // Deleting a local file works the same while offline.
        host.step("deleteCache", uris[1]);
        ShadowNetworkUtils.offline = false;
        assertEquals(uris[1], last("DELETED").getStringExtra(AudioCacheExample.EXTRA + "FROM_URI"));
        assertFalse(new File(api.getCachePath(uris[1])).exists());
        assertFalse(api.isCached(uris[1]));

        // a cached file that is gone already is only marked not cached
        assertTrue(new File(api.getCachePath(uris[2])).delete());
        assertTrue(api.deleteCache(uris[2]));
        assertFalse(api.isCached(uris[2]));

        // a path that can't be deleted: a folder that holds a file
        host.step("download", uris[0]);
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        host.step("delete", uris[0]);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                last("ERROR").getStringExtra(AudioCacheExample.EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item cached.
        assertTrue(api.isCached(uris[0]));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInTheFileItBelongsTo() {
        AudioCacheApi api = host.bind();
        String uri = url("slow.mp3");
        host.step("switchCache", "c");
        api.download(uri, false, true, host.autoplay(uri));
        // Waits until the download is under way in "c" before switching to "d".
        host.runUntil(() -> api.getCacheItem(uri).status == CacheItem.State.DOWNLOADING);
        api.switchCache("d");
        host.runUntil(() -> last("DOWNLOADED") != null);
        assertEquals(uri, last("DOWNLOADED").getStringExtra(AudioCacheExample.EXTRA + "FROM_URI"));
        // Autoplay still fires for a download that ends after a switch.
        host.runUntil(() -> autoplayed(uri));

        AudioCacheService.putCacheMap("c", null);
        host.step("switchCache", "c");
        // Read back from file "c": the download that finished under "d" was recorded there.
        assertTrue(api.isCached(uri));
        File file = new File(api.getCachePath(uri));
        // The stored file is named after the URI's last segment.
        assertEquals("slow.mp3", file.getName());
        assertTrue(file.exists());
    }
}
