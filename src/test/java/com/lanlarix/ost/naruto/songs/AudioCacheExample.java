/*
 * Plays the Android system's role for the cache services in a JVM test. It turns step words into
 * intents or AudioCacheApi calls, and delivers each started intent to one service instance per
 * class. It then drives the main looper until things go quiet. The receiver collects broadcasts
 * for the tests to read. downloads, together with the status the service reports for each URI,
 * decides when downloads have settled.
 */
package com.lanlarix.ost.naruto.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The example: it does the host's part for AudioCacheService under Robolectric, and no more. It
 * runs the steps given with -Dsteps, separated by ';', as the service's own intents (start,
 * download URI [overwrite] [autoplay], save [NAME] [onlyIfChanged], load [NAME], delete URI) or as
 * AudioCacheApi calls through the binder (bind, switchCache NAME, loadAndMerge NAME, downloadFile
 * URI, deleteCache URI, cancelDownload URI, query URI). It hands each Intent that a service starts
 * to one instance of the service class it names, idles the main looper until the work has settled
 * (after a step that ends in '&', only once), and prints every AudioCache broadcast with its extras and the calls' answers. The tests share it
 * as their host. Surefire runs it only on request (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    static final String EXTRA = "com.lanlarix.ost.naruto.songs.extra.";
    static final String ACTION = "com.lanlarix.ost.naruto.songs.AudioCache.action.";
    /**
     * Only broadcasts under this prefix are recorded; the broadcasts of FileDownloader, the loader
     * and the saver use other prefixes and are not.
     */
    static final String BROADCAST = "com.lanlarix.ost.naruto.songs.AudioCache.broadcast.";
    /**
     * A host-only action: the autoplay PendingIntent broadcasts it back to the receiver, so an
     * autoplay shows up in broadcasts.
     */
    static final String AUTOPLAY = "com.lanlarix.ost.naruto.songs.example.AUTOPLAY";

    final Application app = RuntimeEnvironment.getApplication();
    /** One instance of each service class, by class name, as Android keeps one. */
    final Map<String, Service> services = new HashMap<>();
    /** Every AudioCache broadcast, and every autoplay PendingIntent sent, in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    /** The URIs the steps download: the work has not settled while one is queued or downloading. */
    final Set<String> downloads = new HashSet<>();
    AudioCacheApi api;
    /**
     * Set only by run, so tests that call step directly stay silent.
     */
    boolean print;
    /**
     * One counter across all services, so each delivered start gets a new id.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local broadcasts and the autoplay broadcast both reach this receiver through the
            // main looper, so the list grows while runUntil idles it.
            broadcasts.add(intent);
            if (print) {
                System.out.println("broadcast " + describe(intent));
            }
        }
    };

    public AudioCacheExample() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "SAVED", "LOADED", "DELETED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Broadcasts that carry CATEGORY_DEFAULT, as the services' broadcasts do, only match a
        // filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The same receiver also takes the AUTOPLAY broadcast, which goes through the app rather
        // than LocalBroadcastManager.
        app.registerReceiver(receiver, new IntentFilter(AUTOPLAY), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void run() {
        print = true;
        // With no -Dsteps, it only starts and binds; for example, -Dsteps="start; downloadFile
        // URI; query URI".
        for (String step : System.getProperty("steps", "start; bind").split(";")) {
            if (!step.isBlank()) {
                System.out.println("> " + step.trim());
                step(step.trim().split("\\s+"));
            }
        }
    }

    void step(String... words) {
        String arg = words.length > 1 ? words[1] : "";
        // Words from the third on are options: for "download U overwrite &", arg is U and options
        // are [overwrite, &]. Math.min keeps subList in range for one-word steps.
        List<String> options = List.of(words).subList(Math.min(2, words.length), words.length);
        switch (words[0]) {
            case "start":
                start(new Intent(ACTION + "START"));
                break;
            case "download":
                // Recorded so that runUntil keeps waiting while this URI is queued or downloading.
                downloads.add(arg);
                Intent download = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", arg)
                        .putExtra(EXTRA + "OVERWRITE", options.contains("overwrite"));
                if (options.contains("autoplay")) {
                    download.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay(arg));
                }
                start(download);
                break;
            case "save":
                start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", arg)
                        .putExtra(EXTRA + "ONLY_IF_CHANGED", options.contains("onlyIfChanged")));
                break;
            case "load":
                start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", arg));
                break;
            case "delete":
                start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", arg));
                break;
            case "bind":
                bind();
                break;
            case "switchCache":
                bind().switchCache(arg);
                break;
            case "loadAndMerge":
                bind().loadAndMerge(arg);
                break;
            case "downloadFile":
                downloads.add(arg);
                answer("downloadFile", bind().downloadFile(arg));
                break;
            case "deleteCache":
                answer("deleteCache", bind().deleteCache(arg));
                break;
            case "cancelDownload":
                bind().cancelDownload(arg);
                break;
            case "query":
                answer("getCacheItem", bind().getCacheItem(arg));
                answer("isTracked", api.isTracked(arg));
                answer("isCached", api.isCached(arg));
                answer("getCachePath", "\"" + api.getCachePath(arg) + "\"");
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + words[0]);
        }
        // "&" gives a done that is already true, so runUntil makes a single pass: it delivers
        // pending starts, idles once and returns.
        runUntil(options.contains("&") ? () -> true : null);
    }

    private void answer(String call, Object value) {
        if (print) {
            System.out.println(call + " -> " + value);
        }
    }

    /** The PendingIntent that autoplay sends: a broadcast back to this host. */
    PendingIntent autoplay(String fromUri) {
        Intent intent = new Intent(AUTOPLAY).setPackage(app.getPackageName()).putExtra(EXTRA + "FROM_URI", fromUri);
        // Extras alone don't tell PendingIntents apart, so a request code per URI keeps the
        // autoplay of one URI from replacing another's.
        return PendingIntent.getBroadcast(app, fromUri.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    void start(Intent intent) {
        app.startService(intent.setClass(app, AudioCacheService.class));
    }

    Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
                // create() runs onCreate, as Android does before the first start or bind;
                // AudioCacheSaver makes its foreground notification here.
                service = Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Binds as Android does for a client: the service's onBind hands over the binder. */
    @SuppressWarnings("unchecked")
    AudioCacheApi bind() {
        if (api == null) {
            // Binding before any start still creates the service through service().
            IBinder binder = service(AudioCacheService.class.getName()).onBind(new Intent(app, AudioCacheService.class));
            api = ((LocalBinder<AudioCacheApi>) binder).getService();
            answer("bind", api);
        }
        return api;
    }

    /**
     * Plays the host until done holds or, with done null, until for half a second no service was
     * started, nothing was broadcast and no download of the steps was queued or running.
     */
    void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int seen = broadcasts.size();
        while (true) {
            // Drains every start the app has asked for, including those the services make, such as
            // FileDownloader or AudioCacheSaver, and hands each one over on this thread.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                service(started.getComponent().getClassName()).onStartCommand(started, 0, ++startId);
                quietSince = System.currentTimeMillis();
            }
            // Runs posted main-thread work, such as local broadcast delivery and whatever the
            // services post back from their workers.
            shadowOf(Looper.getMainLooper()).idle();
            // A new broadcast, or a download still QUEUED or DOWNLOADING, restarts the half-second
            // quiet wait.
            if (broadcasts.size() != seen || downloading()) {
                seen = broadcasts.size();
                quietSince = System.currentTimeMillis();
            }
            if (done != null ? done.getAsBoolean() : System.currentTimeMillis() - quietSince > 500) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the work did not end in 30 s");
            }
            try {
                // The sleep gives the download and IntentService worker threads time to progress
                // between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean downloading() {
        AudioCacheApi cache = (AudioCacheService) services.get(AudioCacheService.class.getName());
        for (String uri : downloads) {
            // Before the service exists no status is known, so nothing counts as downloading.
            CacheItem.State status = cache != null ? cache.getCacheItem(uri).status : null;
            if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    static String describe(Intent intent) {
        // An action ending in ".DOWNLOADED" with a FROM_URI extra gives "DOWNLOADED FROM_URI=…".
        // Keys outside the EXTRA namespace keep their full name.
        StringBuilder text = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                text.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }

    /** Ends the services as Android would, so that no receiver outlives this run. */
    @After
    public void stop() {
        // Calls onDestroy on every service that was created, releasing what they hold; any start
        // they make now is never delivered.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Unregistered from both places it was registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        app.unregisterReceiver(receiver);
    }
}
