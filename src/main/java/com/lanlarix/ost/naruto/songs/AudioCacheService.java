/*
 * Tracks which remote audio files have been downloaded to local storage, in an in-memory cache map
 * keyed by source URI, and keeps that map in sync with named cache files written and read by
 * separate saver, loader and updater services. Requests arrive as start intents or through the
 * AudioCacheApi binder. Downloads go to a downloader service, and its local-broadcast replies come
 * back to inner receivers, which update the map, re-broadcast under AudioCache actions and keep a
 * count that holds the service in the foreground. Status changes stamp lastUpdateTime, a finished
 * save copies its start time into lastSavedTime, and comparing the two decides whether a save is
 * due. Receivers are registered in onCreate and removed in onDestroy, which then starts a last
 * save if changes are pending.
 */
package com.lanlarix.ost.naruto.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide registry from cache filename to its map, shared by static access. It stays null
     * until the first putCacheMap with a non-empty name, so every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file the current map belongs to. Empty means no file has been chosen yet,
     * and switchCache then adopts the first name while keeping entries already recorded.
     */
    private String currentFilename = "";
    /**
     * Name of a load deferred until the running save ends. Each saver reply starts it, and
     * startLoader clears it once that name is loaded.
     */
    private String queuedFilename = "";

    /**
     * Every map this service adopts gets this listener. A successful delete is reported as a
     * DELETED broadcast, and a failed one as an ERROR carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String fromUri, final String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);

            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFilename. It is replaced on switches and loads and is null only after
     * onDestroy. Several methods copy it into a local and use that one instance for the whole
     * call.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Downloads counted as started or pending that have not finished. Every completion path lowers
     * it, clamps it at zero and leaves the foreground state once it reaches zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the save in flight, or empty. It stops startSave from starting a second save of the
     * same file, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight, or empty. startLoader skips this name, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR replies are matched against it.
     */
    private String loadingFilename;

    /**
     * Milliseconds of the last status change or completed load. A value newer than lastSavedTime
     * means the map has unsaved changes.
     */
    private long lastUpdateTime;
    private long lastSavedTime;
    /**
     * Time at which the current save began. SAVED copies it into lastSavedTime, rather than the
     * time of the reply.
     */
    private long saveStartTime;

    /**
     * URIs whose download is in progress. It is reset to null after the last removal, so isPending
     * tests for null before calling contains.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional listener that statusListener forwards each status change to after broadcasting it.
     * While it is null, nothing is forwarded.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String adapterFilename, AudioCacheMap cacheMap) {
        if (adapterFilename != null && adapterFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(adapterFilename, cacheMap);

            } else {
                cacheMaps.remove(adapterFilename);
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry not yet created, or for a name with nothing
     * registered.
     */
    public static AudioCacheMap getCacheMap(String adapterFilename) {
        if (adapterFilename != null && adapterFilename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(adapterFilename);
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFilename, but only if a status change or load
     * happened after the start of the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Flags in private preferences, under "notfound_" plus the name, that the cache file is gone.
     * loadAndMerge reads this flag and skips the file. apply writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String adapterFilename) {
        if (adapterFilename != null && adapterFilename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + adapterFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores an empty name or a null map. Otherwise the map is published in the registry under
     * the name, because the intent carries only the filename. savingFilename and saveStartTime are
     * set before the saver is started.
     */
    private void startSave(String adapterFilename, AudioCacheMap cacheMap) {
        if (adapterFilename != null && adapterFilename.length() > 0 && cacheMap != null) {
            // A repeated request for the name being saved is dropped. Changes made after this save
            // began remain newer than saveStartTime, so a later saveIfChanged still writes them. A
            // save for a different name replaces savingFilename, and replies for the earlier save
            // then no longer match.
            if (adapterFilename.equals(savingFilename)) {
                // already being saved
                return;

            } else {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(adapterFilename, cacheMap);
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME", adapterFilename);
                savingFilename = adapterFilename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If nothing is registered under the name, an empty map is created, registered and loaded from
     * disk. The loader's LOADED reply then calls back here with preservePending true. Otherwise
     * the registered map is adopted and gets this service's listeners. When preservePending is set
     * and it is a different instance from the current map, mergeFrom receives the map being
     * replaced.
     */
    private void setCurrentFile(String filename, boolean preservePending) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            startLoader(filename);

        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (preservePending && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Each change stamps lastUpdateTime, so hasUnsavedChanges turns true. The change is then
     * broadcast as STATUS_CHANGE, with the state's enum name and the URI, and passed on to
     * listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.State status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lanlarix.ost.naruto.songs.extra.STATUS", status.name());
            intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Every bind gets a fresh LocalBinder wrapping this service as an AudioCacheApi.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheApi>(this);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Notification channels are required from Android O on. The "audio_cache" id here must match
     * the one getNotificationBuilder uses. The channel is low-importance, hidden on the lock
     * screen, and has no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already built a map, but without statusListener. The map is
        // replaced only if it is null or the shared EMPTY instance, and then the listener is
        // attached so status changes stamp and broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so a second onCreate path
        // cannot register it twice. Registering the saver and loader receivers also resets their
        // in-flight names to empty.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlarix.ost.naruto.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanlarix.ost.naruto.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanlarix.ost.naruto.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlarix.ost.naruto.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanlarix.ost.naruto.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanlarix.ost.naruto.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only bring the service up.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.lanlarix.ost.naruto.songs.AudioCache.action.START")) {

        } else if (action.equals("com.lanlarix.ost.naruto.songs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. saveFile always writes
            // the current map, under whichever name results.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED the save is skipped when no change is newer than the last
            // completed save's start. Without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanlarix.ost.naruto.songs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }

        } else if (action.equals("com.lanlarix.ost.naruto.songs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and the name already loading.
            startLoader(filename);

        } else if (action.equals("com.lanlarix.ost.naruto.songs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lanlarix.ost.naruto.songs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanlarix.ost.naruto.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanlarix.ost.naruto.songs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanlarix.ost.naruto.songs.extra.AUTOPLAY_INTENT");
            // The extras map directly onto download's arguments. A missing AUTOPLAY_INTENT is
            // passed on as null.
            download(fromUri, overwrite, autoplay, pendingIntent);

        } else if (action.equals("com.lanlarix.ost.naruto.songs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Built once and reused. Each download and progress update changes this same builder before
     * building. setOnlyAlertOnce keeps reposts silent, and setOngoing keeps the notification from
     * being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String adapterFilename) {
        startSave(adapterFilename, cacheMap);
    }

    /**
     * ArraySet ignores a URI that is already present, so a second add does not change the set.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Sends an AudioCache ERROR with an empty FILE extra and no message. Used when there is no
     * specific file or text to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A name already loading is skipped, so repeated requests start one loader. The loader runs as
     * a plain started service. A deferred load for this name is cleared once it has been started
     * here.
     */
    final void startLoader(String adapterFilename) {
        if (adapterFilename != null && adapterFilename.length() > 0 && !adapterFilename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME", adapterFilename);
            loadingFilename = adapterFilename;
            startService(intent);
            if (adapterFilename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * An empty name does nothing, and so does the name already current. With no current file yet,
     * the new file is adopted with preservePending true, so entries recorded before any file was
     * chosen are merged into it. Otherwise the outgoing map is registered and saved under its old
     * name before switching, so switching back finds it in the registry without reloading from
     * disk.
     */
    @Override
    public void switchCache(String adapterFilename) {
        if (adapterFilename.length() > 0) {
            if (cacheMap != null) {
                if (adapterFilename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(adapterFilename, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            setCurrentFile(adapterFilename, false);
        }
    }

    /**
     * Plain download: the cache is checked first, and nothing plays when the download finishes.
     */
    @Override
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * started. Returns false when there is no map, the URI is empty, or the device is offline.
     * overwrite only decides whether the cache check is skipped. The downloader is always sent
     * OVERWRITE false.
     */
    @Override
    public boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        AudioCacheMap cacheMap = this.cacheMap;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item marked cached whose file no longer exists falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);

                // The file is already there, so the item is set to READY and ALREADY_IN_CACHE is
                // broadcast with the path. No downloader, no count and no notification are
                // involved.
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.State.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkUtils.isOnline()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every download that starts raises the count and reposts the shared foreground
                // notification. The completion handlers lower it, and the notification is removed
                // only when it reaches zero.
                activeDownloads++;

                // The foreground state starts before the downloader service does, and each
                // completion path ends it with stopForeground once the count returns to zero.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);
                // mkdirs returns false when the directory already exists, and that result is
                // ignored here. The item's path is set to the temp path, which the downloader is
                // told to write to.
                new File(cacheMap.getDirectory()).mkdirs();
                String tempPath = cacheMap.getTempPath(fromUri);
                cacheMap.setPath(fromUri, tempPath);

                // download the file using a service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI", fromUri);
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. Replies can then be
                // matched to that file even after a switch, and the updater is used when it is no
                // longer current.
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.lanlarix.ost.naruto.songs.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.OVERWRITE", false);

                // HTML responses are rejected
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lanlarix.ost.naruto.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // Marked pending only after the downloader has been started. A second request for
                // the same URI then returns true at the top without starting another download.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Each of these setters forwards to the current map. After onDestroy has cleared the map, they
     * do nothing.
     */
    public final void setProgress(String fromUri, int progress) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.State status) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setCached(String fromUri, boolean cached) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }

    /**
     * Starts a loader in merge mode for another cache file. The loaded entries are folded into the
     * current map, and the source file is deleted afterwards. loadingFilename is not set, so
     * several merges can run at once, and their replies are told apart by MERGE_AND_DELETE.
     */
    @Override
    public void loadAndMerge(String adapterFilename) {
        if (adapterFilename.length() > 0) {
            // skip cache files that are already known to be missing
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + adapterFilename, false);
            }

            // Skipped for files flagged not found, and for the current file, which is already the
            // map in use.
            if (!notFound && !adapterFilename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME", adapterFilename);
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any URI the map marks cached and false otherwise. When the file exists, it
     * is deleted on a background task and true is returned immediately. When the file is already
     * gone, the item is just marked uncached and READY. An item marked cached with an empty or
     * null path is left as it is, but true is still returned.
     */
    @Override
    public boolean deleteCache(final String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (this.cacheMap.isCached(fromUri)) {
                final String path = this.cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback reads the cacheMap field when it runs, so it updates
                        // whichever map is current at that time. On success the item becomes
                        // uncached and READY before DELETED is broadcast.
                        new DeleteTask(new DeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, path);

                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;

                    } else {
                        // mark the item as unavailable
                        this.cacheMap.setCached(fromUri, false);
                        this.cacheMap.setStatus(fromUri, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Both the user-requested delete and the map's delete listener report through this DELETED
     * broadcast, carrying the URI and the removed path.
     */
    final void broadcastDeleted(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Falls back to CacheItem.empty(), not null, when no map is set.
     */
    @Override
    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String key) {
        return cacheMap != null && cacheMap.isTracked(key);
    }

    @Override
    public boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /**
     * Returns an empty string instead of null when there is no map.
     */
    @Override
    public String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no more replies reach this instance. saveIfChanged runs
     * while the map is still set, because startSave needs it and registers it for the saver. The
     * listeners are then detached, because the registered map can outlive the service, and it must
     * not call back into it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * True only if a change is newer than the start time of the last completed save. Both values
     * start at 0, so a fresh service reports no unsaved changes until its first status change or
     * load.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Announces that a cache file's contents have been applied to the current map, for both a
     * plain load and a merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the message together with the URI or filename it concerns. The delete listener and
     * deleteCache use it to report a failed delete.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlarix.ost.naruto.songs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes on a cancelled save or load, for the file named in the reply.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with its source URI and local path. It is used for the current
     * map and for updates written to another cache file.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, by sending CANCEL to the downloader. The
     * pending set and the count change later, when the downloader answers with CANCELLED.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.lanlarix.ost.naruto.songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI", fromUri);
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lanlarix.ost.naruto.songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Handles replies from the downloader service. Each branch acts only when the reply is tagged
     * with the current cache file or its URI is tracked in the current map. Any other reply is
     * ignored, except a DOWNLOADED for another file, which goes to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String adapterFilename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.AUDIO_CACHE_FILENAME");

            // False when the reply carries no cache filename or one that is no longer current, for
            // example after switchCache.
            boolean currentFile = adapterFilename != null && adapterFilename.equals(currentFilename);

            // A download started elsewhere is added to the pending set here as well, so its later
            // completion lowers the count. The add does nothing if the URI is already pending.
            if ("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isTracked(fromUri))) {
                    String path = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                    addPending(fromUri);

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(newIntent);
                }
            }

            // When the reply belongs here, the item is marked cached and DOWNLOADED, the optional
            // autoplay intent is fired, and the pending entry and the count are settled. A
            // PendingIntent that has been cancelled is skipped silently.
            if ("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.isTracked(fromUri)) {
                        final String path = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.lanlarix.ost.naruto.songs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanlarix.ost.naruto.songs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();

                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Computed before the removal below, because isPending would be false once
                        // the URI has left the set.
                        boolean pending = currentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        if (pending) {
                            activeDownloads--;
                            // Clamped so the count never goes below zero. On reaching zero,
                            // pending changes are saved, and stopForeground(true) removes the
                            // download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // record the download in the cache file it belongs to
                    if (!currentFile) {
                        // Runs whenever the reply's cache file is not current, even if the branch
                        // above has also updated the current map. All downloader extras are
                        // copied, including any autoplay ones. The filename, key and path are then
                        // set explicitly for the updater.
                        String path = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH");

                        if (adapterFilename != null && !adapterFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.lanlarix.ost.naruto.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.lanlarix.ost.naruto.songs.extra.AUDIO_CACHE_FILENAME", adapterFilename);
                            updateIntent.putExtra("com.lanlarix.ost.naruto.songs.extra.KEY", fromUri);
                            updateIntent.putExtra("com.lanlarix.ost.naruto.songs.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress only updates the shared notification. The map does not change.
            if ("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.lanlarix.ost.naruto.songs.extra.PROGRESS_BYTES", 0);
                    // setProgress takes the maximum first, so 1048576 of 4194304 bytes draws a bar
                    // one quarter full.
                    long totalBytes = intent.getLongExtra("com.lanlarix.ost.naruto.songs.extra.TOTAL_BYTES", 0);
                    String text = "";
                    String path = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.TO_PATH");
                    if (path != null) {
                        // The text is the final path segment, split on '/' or else '\\'. For
                        // "/data/audio/theme.mp3" it becomes "theme.mp3", and a path with neither
                        // separator is shown whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        text = index >= 0 ? path.substring(index + 1) : path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posting under the same id that startForeground used updates that
                    // notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED. If it was pending or belongs to the current file, its
            // pending entry is dropped and the count lowered, as for a finished download. Nothing
            // is broadcast.
            if ("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);

                    if (currentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR and re-broadcasts an AudioCache ERROR. A downloader message
            // goes in the FILE extra; with no message, broadcastError sends an empty FILE. The
            // pending entry and the count are then settled as for a cancel.
            if ("com.lanlarix.ost.naruto.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.State.ERROR);

                    String errorMessage = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(newIntent);

                    } else {
                        broadcastError();
                    }

                    if (currentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing savingFilename on every outcome lets a later startSave of the same name proceed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only replies for the save this service started are handled. SAVED marks the changes
            // made before that save started as saved. Any queued load starts once the save ends,
            // whatever the outcome.
            if ("com.lanlarix.ost.naruto.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Worked example: a save starts at 1000, a status change lands at 1200, and
                    // SAVED then sets lastSavedTime to 1000. Since 1200 > 1000, the change still
                    // counts as unsaved.
                    lastSavedTime = saveStartTime;

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.lanlarix.ost.naruto.songs.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(newIntent);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.lanlarix.ost.naruto.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.lanlarix.ost.naruto.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loader reply. Plain loads are for the current file, and merge loads
     * come from loadAndMerge and carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String adapterFilename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
                if (adapterFilename != null && adapterFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanlarix.ost.naruto.songs.extra.MERGE_AND_DELETE", false);

                    // The map registered under the loaded name is adopted as the current map, and
                    // the current map is merged into it. It is then registered under
                    // currentFilename. The source file is deleted in the background, with the
                    // result ignored, and is flagged not found so loadAndMerge will not retry it.
                    // Its registry entry is removed. If nothing is registered under that name,
                    // nothing happens and no LOADED is sent.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (!adapterFilename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(adapterFilename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                putCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                File file = getFileStreamPath(adapterFilename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteTask(new DeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {

                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, adapterFilename);

                                if (adapterFilename != null && adapterFilename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(adapterFilename);
                                }

                                loaded = true;
                            }
                        }

                        if (loaded) {
                            // Stamping the update time makes the merged content count as unsaved,
                            // so the next saveIfChanged writes it under currentFilename.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(adapterFilename);
                        }

                    } else {
                        // Applied only if the name is still current, and replies for a name
                        // switched away from are ignored. setCurrentFile with preservePending true
                        // merges the placeholder map, made when the load began, into the loaded
                        // map.
                        if (adapterFilename.equals(currentFilename)) {
                            setCurrentFile(adapterFilename, true);

                            if (adapterFilename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(adapterFilename);
                            loadingFilename = "";
                        }
                    }
                }

            } else if ("com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is tracking is reported as cancelled and cleared.
                String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String adapterFilename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanlarix.ost.naruto.songs.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged not found, so later loadAndMerge calls
                // skip it. A missing file from a plain load is reported as an error but not
                // flagged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, adapterFilename);

                } else if (adapterFilename != null && adapterFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.lanlarix.ost.naruto.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanlarix.ost.naruto.songs.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently. Only the tracked plain load
                // reports an error and clears loadingFilename.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which writes a finished download into a cache file that is
     * not current. If the URI was not tracked in the current map, the downloader receiver left it
     * pending. In that case the pending entry, the count and the foreground state are settled here
     * once the other file is updated.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlarix.ost.naruto.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.PATH");
                    // Autoplay is read from this reply's own extras. The intent is fired only if a
                    // PendingIntent is present, and a cancelled one is skipped.
                    boolean autoplay = intent.getBooleanExtra("com.lanlarix.ost.naruto.songs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lanlarix.ost.naruto.songs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();

                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // if this is a pending download
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        // A download no longer pending is still announced, so listeners learn its
                        // path.
                        broadcastDownloaded(fromUri, path);
                    }
                }

            } else if ("com.lanlarix.ost.naruto.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only settles the pending entry and the count.
                // Nothing is broadcast, and the item status is not changed.
                String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // if this is a pending download
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.lanlarix.ost.naruto.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlarix.ost.naruto.songs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // if this is a pending download
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
