/*
 * Exercises the audio download cache service under Robolectric against a local HTTP server that
 * serves fixed-size bodies, checking status broadcasts, files on disk, the progress notification
 * and how cache maps are saved and reloaded. setUp starts the server, records every broadcast that
 * matches the cache actions in received, clears the static map registry for both file names and
 * binds a service whose instance is reached through its binder. Tests drive the app through
 * runUntil, which hands started-service intents to real service instances, advances the main
 * looper and sleeps so download threads can run. The slow path holds back half its body until the
 * release latch opens, so tests can observe and act on a download that is still in progress.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.BelleLor.sansinternet.CacheItem.CacheStatus.CANCELLED;
import static com.BelleLor.sansinternet.CacheItem.CacheStatus.DOWNLOADED;
import static com.BelleLor.sansinternet.CacheItem.CacheStatus.DOWNLOADING;
import static com.BelleLor.sansinternet.CacheItem.CacheStatus.ERROR;
import static com.BelleLor.sansinternet.CacheItem.CacheStatus.READY;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extras, actions and broadcasts are these prefixes plus a short name such as "FROM_URI",
     * "DOWNLOAD" or "SAVED".
     */
    private static final String EXTRA = "com.BelleLor.sansinternet.extra.";
    private static final String ACTION = "com.BelleLor.sansinternet.AudioCache.action.";
    private static final String BROADCAST = "com.BelleLor.sansinternet.AudioCache.broadcast.";
    /**
     * Names of the two cache map files; setUp selects MAIN_FILE and some tests switch to
     * OTHER_FILE.
     */
    private static final String MAIN_FILE = "audio_cache.dat", OTHER_FILE = "Audio557262_cache.dat";
    /**
     * Declared body length of every 200 answer, written as two halves of 10000 bytes each.
     */
    private static final int SIZE = 20000;

    private Application app;
    private HttpServer server;
    /**
     * Counts every request, 404s included, so a test can prove that a cached track was not fetched
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * One count: /slow.mp3 blocks on it for up to 10 s, and tearDown opens it so no handler stays
     * blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    /**
     * Keyed by class name so each service class gets one instance; startCacheService registers the
     * bound instance here so started intents reach the same object the tests inspect.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented for each delivered start, including the direct onStartCommand call in one test.
     */
    private int startId;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A pooled executor lets other requests be answered while a slow handler waits on release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent filter matches only if every category the intent carries is in the filter, so
        // broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The registry of maps is static: start each test as a fresh process would
        AudioCacheService.putCache(MAIN_FILE, null);
        AudioCacheService.putCache(OTHER_FILE, null);
        startCacheService();
        cache.selectFile(MAIN_FILE);
        // One round delivers whatever selectFile started and idles the looper before a test
        // begins.
        runUntil(() -> true);
    }

    @After
    public void tearDown() {
        // Opened before destroying so the slow handler and any download reading from it can
        // finish.
        release.countDown();
        controller.destroy();
        // Services built by deliverStartedServices are destroyed by hand; cache is skipped because
        // controller.destroy already handled it.
        for (Service service : services.values()) {
            if (service != cache) {
                service.onDestroy();
            }
        }
        server.stop(0);
    }

    // /slow.mp3 sends half its bytes, then waits for release; /missing.mp3 is 404; /page.mp3 is text/html
    private void serve(HttpExchange exchange) throws java.io.IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/missing.mp3")) {
            // A length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // Announcing the full length up front lets the client report progress after only the first
        // half has arrived.
        exchange.sendResponseHeaders(200, SIZE);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[SIZE / 2]);
            out.flush();
            if (path.equals("/slow.mp3")) {
                // If the latch times out the second half is still written, so the download
                // completes late instead of hanging.
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(new byte[SIZE / 2]);
        } catch (InterruptedException e) {
            // The handler may throw only IOException, so an interruption is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        // The binder holds the instance that onBind belongs to; tests call that object directly.
        cache = binder.serviceReference.get();
        services.put(AudioCacheService.class.getName(), cache);
    }

    /** Delivers every intent the app started to the real service, one instance per service, as the system does. */
    private void deliverStartedServices() throws Exception {
        Intent intent;
        // Each call removes one intent from the record of startService calls, so every intent is
        // delivered once, including intents started while earlier ones are being handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                // The first intent for a class builds and creates that service with it; later
                // intents go to the same instance.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the app (started services, main looper, worker threads) until done holds. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds, each idling 10 ms of looper time and sleeping 10 ms of real time; done
        // is checked after delivery and idling, so a lambda that returns true runs exactly one
        // round.
        for (int i = 0; i < 500; i++) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private void start(Intent intent) throws Exception {
        app.startService(intent.setClass(app, AudioCacheService.class));
        // One round makes sure the intent reaches onStartCommand before the test continues.
        runUntil(() -> true);
    }

    private int count(String broadcast) {
        int count = 0;
        for (Intent intent : received) {
            count += (BROADCAST + broadcast).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps, in arrival order, the STATUS extra of each status change whose FILE extra is
            // this url.
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private CacheItem.CacheStatus status(String url) {
        return cache.getCacheItem(url).status;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    private int progress() {
        Notification notification = notification();
        // No notification counts as 0, so waiting for progress above 0 waits for the first
        // progress post.
        return (notification == null) ? 0 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    private String download(String path) throws Exception {
        String url = url(path);
        // The url is returned because every later query uses it as the key.
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        return url;
    }

    @Test
    public void downloadShowsProgressAndLandsAtItemPath() throws Exception {
        String url = download("/slow.mp3");
        // The slow body stops at half, so the first progress post arrives while the item is still
        // DOWNLOADING.
        runUntil(() -> progress() > 0);
        assertEquals(DOWNLOADING, status(url));

        release.countDown();
        runUntil(() -> count("DOWNLOADED") == 1);
        // Exactly these three statuses, in this order, were broadcast for the url.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(cache.isInCache(url));
        // The whole 20000-byte body sits at the item's path.
        assertEquals(SIZE, new File(cache.getCachePath(url)).length());
        assertNull(notification());
    }

    @Test
    public void httpErrorOrHtmlAnswerEndsInError() throws Exception {
        // A 404 and a 200 with an HTML content type must both end in ERROR and leave no file
        // behind.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = download(path);
            runUntil(() -> status(url) == ERROR);
            assertFalse(cache.isInCache(url));
            assertFalse(new File(cache.getCachePath(url)).exists());
        }
        assertNull(notification());
    }

    @Test
    public void downloadOfCachedTrackIsAlreadyInCacheWithoutRequest() throws Exception {
        String url = download("/a.mp3");
        runUntil(() -> status(url) == DOWNLOADED);

        download("/a.mp3");
        runUntil(() -> count("ALREADY_IN_CACHE") == 1);
        // The repeated download is answered from the cache, so the server still counts the single
        // request from the first download.
        assertEquals(1, requests.get());
        assertEquals(READY, status(url));
        assertNull(notification());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        // The slow download occupies the downloader while /a.mp3 waits behind it, and progress
        // above 0 shows the first half has arrived.
        String running = download("/slow.mp3");
        String queued = download("/a.mp3");
        runUntil(() -> progress() > 0);

        cache.cancelDownload(queued);
        runUntil(() -> status(queued) == CANCELLED);
        cache.cancelDownload(running);
        // Delivers what the cancel started while the slow body is still held back, before the rest
        // is released.
        deliverStartedServices();
        release.countDown();
        runUntil(() -> status(running) == CANCELLED);

        for (String url : new String[] {running, queued}) {
            assertFalse(new File(cache.getCachePath(url)).exists());
            // Neither the final file nor its ".part" sibling may remain for either url.
            assertFalse(new File(cache.getCachePath(url) + ".part").exists());
        }
        // One request only: the queued download never reached the server.
        assertEquals(1, requests.get());
        assertNull(notification());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = download("/a.mp3");
        runUntil(() -> status(url) == DOWNLOADED);
        File file = new File(cache.getCachePath(url));

        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));
        runUntil(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void mergedAndSavedCacheSurvivesNewServiceInstance() throws Exception {
        String one = url("/one.mp3"), two = url("/two.mp3");
        // Entries are made while OTHER_FILE is selected and then saved explicitly, giving the
        // first SAVED.
        cache.selectFile(OTHER_FILE);
        cache.setCached(one, true);
        cache.setProgress(one, 1234);
        start(new Intent(ACTION + "SAVE_CACHE"));
        runUntil(() -> count("SAVED") == 1);

        cache.selectFile(MAIN_FILE);
        // Switching back to MAIN_FILE saves the other map, which is the second SAVED.
        runUntil(() -> count("SAVED") == 2);
        cache.setCached(two, true);
        // The first selectFile may also report LOADED, once the save it waited for has written the file.
        int loaded = count("LOADED");
        cache.mergeCache(OTHER_FILE);
        // The merge must report one more LOADED and delete OTHER_FILE from disk.
        runUntil(() -> count("LOADED") == loaded + 1 && !app.getFileStreamPath(OTHER_FILE).exists());

        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // The merge changed the map, so a save asked only if changed still writes, giving the
        // third SAVED.
        runUntil(() -> count("SAVED") == 3);
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, ++startId);
        // The same request with nothing changed since that save starts no further service intent.
        assertNull(shadowOf(app).getNextStartedService());

        // A new instance in a new process: nothing registered, the data comes from the file
        controller.destroy();
        // Clearing the registry entry means the new instance can get the map only by reading the
        // file.
        AudioCacheService.putCache(MAIN_FILE, null);
        startCacheService();
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", MAIN_FILE));
        runUntil(() -> AudioCacheService.getCache(MAIN_FILE) != null);
        cache.selectFile(MAIN_FILE);
        // Both urls, and the progress 1234 set on the first one, come back from disk.
        assertTrue(cache.isInCache(one));
        assertEquals(1234, cache.getCacheItem(one).progress);
        assertTrue(cache.isInCache(two));
    }

    @Test
    public void downloadForAnotherFileIsRecordedInThatFile() throws Exception {
        cache.selectFile(OTHER_FILE);
        // The download starts while OTHER_FILE is the selected map.
        String url = download("/slow.mp3");
        runUntil(() -> progress() > 0);
        cache.selectFile(MAIN_FILE);
        runUntil(() -> count("SAVED") == 2);

        release.countDown();
        // Waits for the DOWNLOADED broadcast and for the progress notification to be removed.
        runUntil(() -> count("DOWNLOADED") == 1 && notification() == null);
        AudioCacheMap saved;
        // Reads OTHER_FILE straight from disk, without going through the service.
        try (InputStream in = app.openFileInput(OTHER_FILE)) {
            saved = AudioCacheMap.readFrom(in);
        }
        assertEquals(DOWNLOADED, saved.getStatus(url));
        assertTrue(saved.isInCache(url));
        assertEquals(SIZE, new File(saved.getPath(url)).length());
        // The map that is now selected has no entry for the url.
        assertFalse(cache.isTracked(url));
    }

    @Test
    public void offlineDownloadAndDeleteAnswerFalse() throws Exception {
        String url = download("/a.mp3");
        runUntil(() -> status(url) == DOWNLOADED);
        // Reports a disconnected Wi-Fi network as the active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // Offline, both download and delete return false, and the cached file stays on disk.
        assertFalse(cache.download(url("/b.mp3")));
        assertFalse(cache.deleteFromCache(url));
        assertTrue(new File(cache.getCachePath(url)).exists());
        assertNull(notification());
    }

    @Test
    public void dataKeptBeforeAnyFileIsSelectedMovesToTheFirstFile() throws Exception {
        // A fresh instance with no file selected yet.
        controller.destroy();
        AudioCacheService.putCache(MAIN_FILE, null);
        startCacheService();
        String url = url("/a.mp3");
        // Marked as cached before any selectFile; after the first selection the entry must be in
        // that file's map.
        cache.setCached(url, true);
        cache.selectFile(MAIN_FILE);
        runUntil(() -> true);
        assertTrue(cache.isInCache(url));
    }
}
