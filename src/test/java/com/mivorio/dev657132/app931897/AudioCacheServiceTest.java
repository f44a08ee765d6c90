/*
 * Robolectric tests of AudioCacheService and FileDownloader against a local HTTP server. The
 * server serves a 5 MiB body in two halves, pauses slow.mp3 between them until the resume latch
 * opens, labels page.mp3 as text/html and answers missing.mp3 with 404. runServices delivers
 * started intents to one controller per service class, and await pumps services and the main
 * looper until a local broadcast with the wanted action shows up in the broadcasts list. The last
 * test exercises AudioCacheMap on its own.
 */
package com.mivorio.dev657132.app931897;

import static com.mivorio.dev657132.app931897.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of FileDownloader's broadcast actions, which the tests await alongside
     * AudioCacheService's own.
     */
    private static final String FD = "com.mivorio.dev657132.app931897.FileDownloader.broadcast.";
    /**
     * Each half is 2.5 MiB, so the first half already crosses the 2 MiB mark and a PROGRESS
     * arrives while slow.mp3 is paused.
     */
    private static final byte[] BODY = new byte[5 << 20]; // progress is reported every 2 MiB

    private final Application app = RuntimeEnvironment.getApplication();
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Opens the second half of slow.mp3; tearDown also opens it so no server thread is left
     * waiting.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * A pool lets other requests be served while a slow.mp3 handler is blocked on the latch.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    /**
     * Written on a server thread and read on the test thread.
     */
    private volatile String accept;
    /**
     * Increases across every delivery, whatever the service.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Android sets java.io.tmpdir to the app's cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Keeps the Accept header of the latest request, so the first test can check what the
            // downloader asked for.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // page.mp3 claims to be HTML, which the downloader is expected to refuse.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Announces the full length before any byte is sent, so the reported total equals
            // BODY.length even for the paused download.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                if (path.equals("/slow.mp3"))
                    resume.await(10, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // One receiver collects both sets of actions, so await can find either kind.
        for (String action : new String[] {FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED", FD + "ERROR",
                BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_SAVED, BROADCAST_LOADED})
            filter.addAction(action);
        // The broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if the filter
        // lists all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a paused handler finishes its write or fails right
        // away.
        resume.countDown();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        // Drops the map registered for audio_cache.dat, as the restart in the first test does, so
        // the next test starts from nothing in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpdir);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Follows one URL through download with autoplay, save, a restart that reloads the saved file,
     * a download answered from the cache, and delete.
     */
    @Test
    public void downloadIsCachedSavedReloadedAndDeleted() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService cache = startCache();
        cache.setCacheFile("audio_cache.dat");
        await(BROADCAST_ERROR); // a first run has no cache file yet
        // The autoplay extra hands over this pending intent; firing it shows up as the PLAY
        // broadcast checked below.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(download(uri).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        // The path is taken from the first broadcast; every later report must name the same file.
        String path = await(FD + "DOWNLOADING").getStringExtra(EXTRA_TO_PATH);
        assertEquals(BODY.length, await(FD + "PROGRESS").getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertEquals(path, await(FD + "DOWNLOADED").getStringExtra(EXTRA_TO_PATH));
        assertEquals(path, await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals("audio/*", accept);
        assertEquals(new File(app.getCacheDir(), "audio"), new File(path).getParentFile());
        assertEquals(BODY.length, new File(path).length());
        // The shadow application records the broadcast sent through the pending intent.
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        File saved = app.getFileStreamPath("audio_cache.dat");
        // Waits up to 10 seconds in 5 ms steps for the saved file to appear.
        for (long end = System.currentTimeMillis() + 10000; !saved.exists() && System.currentTimeMillis() < end; Thread.sleep(5))
            runServices(); // the last running download saves the cache
        cache.setItemValue(uri, 1); // after the saver wrote the file, before it reports
        await(BROADCAST_SAVED);
        // ONLY_IF_CHANGED is still answered with SAVED, after the value changed during the earlier
        // save.
        app.startService(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        await(BROADCAST_SAVED);

        // The next process starts with nothing in memory and reads the saved file.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = startCache();
        cache.setCacheFile("audio_cache.dat");
        await(BROADCAST_LOADED);
        // The reloaded entry keeps its state and file name and is marked saved.
        CacheItem item = cache.getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(new File(path).getName(), item.fileName);

        app.startService(download(uri));
        // A second download of a cached URL is answered with the same path and starts no transfer.
        assertEquals(path, await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertNull("no download runs, so no download notification", shadowOf(cache).getLastForegroundNotification());
        app.startService(new Intent(ACTION_DELETE, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri));
        // Delete reports the path, removes the file and clears the saved mark.
        assertEquals(path, await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(uri).saved);
    }

    /**
     * Covers a download refused for its content type, an HTTP 404 and a cancel in mid-transfer;
     * none of them may leave a file in the cache directory.
     */
    @Test
    public void refusedTypeMissingFileAndCancelLeaveNoFile() throws Exception {
        AudioCacheService cache = startCache();
        app.startService(download(base + "/page.mp3"));
        // The error message names the content type that was refused.
        assertTrue(await(FD + "ERROR").getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "/page.mp3").state);
        app.startService(download(base + "/missing.mp3"));
        assertTrue(await(FD + "ERROR").getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "/missing.mp3").state);

        String uri = base + "/slow.mp3";
        app.startService(download(uri));
        // Waiting for PROGRESS ensures the slow download is paused mid-transfer when the cancel
        // comes.
        await(FD + "PROGRESS");
        cache.cancelDownload(uri);
        assertEquals(uri, await(FD + "CANCELLED").getStringExtra(EXTRA_FROM_URI));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        // Android destroys the downloader after its stopSelf(); the running download stops at its
        // next progress report.
        assertTrue(shadowOf(services.remove(FileDownloader.class.getName()).get()).isStoppedBySelf());
        // Releasing the server lets the running download reach its next progress report, where it
        // stops and sends a second CANCELLED.
        resume.countDown();
        await(FD + "CANCELLED");
        // The partial file of the cancelled download is gone as well.
        assertArrayEquals(new String[0], new File(cache.getCacheDirectory()).list());
        app.startService(new Intent("com.mivorio.dev657132.app931897.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        assertNull("a cancel without extras is answered", await(FD + "CANCELLED").getStringExtra(EXTRA_FROM_URI));
    }

    /**
     * slow.mp3 holds the downloader while song.mp3 waits behind it, so the cancel at 588 finds
     * song.mp3 not yet running.
     */
    @Test
    public void cancelOfAQueuedDownloadIsNotTakenForADownload() throws Exception {
        AudioCacheService cache = startCache();
        String song = base + "/song.mp3";
        app.startService(download(base + "/slow.mp3"));
        app.startService(download(song));
        await(FD + "PROGRESS");
        cache.cancelDownload(song); // slow.mp3 runs, so song.mp3 is downloaded all the same
        app.startService(download(base + "/last.mp3"));
        resume.countDown();
        // All three downloads finish; song.mp3 ending DOWNLOADED shows the cancel did not mark it
        // as cancelled.
        for (int i = 0; i < 3; i++)
            await(FD + "DOWNLOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(song).state);
    }

    @Test
    public void firstFileKeepsEarlierEntriesAndASwitchEndsTheDownloadsOfTheOldOne() throws Exception {
        String uri = base + "/page.mp3";
        AudioCacheService cache = startCache();
        // Called on the instance directly; nothing is delivered until await runs the services.
        cache.download(uri);
        cache.setCacheFile("audio_cache.dat"); // the first file chosen takes the entries so far
        // Still QUEUED because runServices has not run since startCache.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
        cache.setCacheFile("other.dat"); // before the download ends
        // The ERROR is page.mp3's refusal, ending the download that belonged to the old file.
        await(FD + "ERROR");
        assertTrue("the download notification goes", shadowOf(cache).isForegroundStopped());
        assertFalse("a new download of it can start", cache.isPending(uri));
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedEntryWithItsFile() throws Exception {
        File file = new File(app.getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each dropped entry's key, path and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        map.setFilePath("a", file.getPath());
        map.setItemStatus("b", CacheItem.CacheState.QUEUED);
        // Reading a makes it more recent than b. Adding c then drops b, and adding d drops a, the
        // oldest of a and c.
        map.getItem("a");
        map.setItemStatus("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasEntry("b"));
        map.setItemStatus("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasEntry("a"));
        // The drop is reported on the main looper, so it is idled until the listener has run.
        for (long end = System.currentTimeMillis() + 10000; deleted.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
        // ok is true because a's file existed and was deleted.
        assertEquals("a " + file.getPath() + " true", deleted.get(0));
        assertFalse(file.exists());

        AudioCacheMap later = new AudioCacheMap(2, null);
        later.setItemStatus("c", CacheItem.CacheState.DOWNLOADED);
        // The entry from the later map replaces the QUEUED status of c with DOWNLOADED.
        map.merge(later);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("c"));
    }

    private Intent download(String uri) {
        return new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri);
    }

    /**
     * Starts AudioCacheService with an intent; the instance stands for what a screen gets from
     * its ServiceBinder.
     */
    private AudioCacheService startCache() throws Exception {
        app.startService(new Intent(ACTION_START, null, app, AudioCacheService.class));
        runServices();
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /**
     * Delivers the intents the app started to their services, as Android does: one instance per
     * service until it is destroyed.
     */
    private void runServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so intents started by services while they run are
        // delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // The controller is created with the first intent for a class and reused until a test
            // removes it.
            if (service == null)
                services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Runs services and the main looper until a local broadcast with this action arrives, and
     * returns it.
     */
    private Intent await(String action) throws Exception {
        // Gives up after 10 seconds, sleeping 5 ms between rounds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    // The matched broadcast is removed, so the same action can be awaited again
                    // later; returning at once keeps the removal from breaking the loop over the
                    // list.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
        }
        // The failure lists the broadcasts that did arrive.
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

}
