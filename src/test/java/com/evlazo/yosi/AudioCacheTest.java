/*
 * Tests the cache service against a local HttpServer on a free port. The server has three paths: a
 * 20000-byte track, an HTML page under an mp3 name, and a track that stalls after 1000 bytes until
 * the release latch opens. Each test sends the service intents through Phone. It then checks the
 * cached files, the service's status queries and the exact order of the broadcasts. A receiver
 * registered in setUp collects those broadcasts into received.
 */
package com.evlazo.yosi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evlazo.yosi.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The cache service downloads, cancels, deletes, saves and loads, through its own intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action names are appended to the prefix, so "DOWNLOAD" becomes
     * "com.evlazo.yosi.AudioCache.action.DOWNLOAD".
     */
    private static final String ACTION = "com.evlazo.yosi.AudioCache.action.";
    private static final String BROADCAST = "com.evlazo.yosi.AudioCache.broadcast.";
    private static final String FROM_URI = "com.evlazo.yosi.extra.FROM_URI";
    private static final String FILENAME = "com.evlazo.yosi.extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the suffix after BROADCAST, such as "DOWNLOADED", in arrival order.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Set to (byte) i in setUp, so values wrap every 256 (track[300] is 44) and a shifted or
     * truncated copy fails the byte comparison.
     */
    private final byte[] track = new byte[20000];
    /**
     * Holds the slow handler after its first 1000 bytes, and both the cancel test and tearDown
     * count it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ExecutorService executor;
    private HttpServer server;
    private Phone phone;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, track.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(track);
            }
        });
        // Answers 200 with an HTML content type, which the test below expects to end in ERROR with
        // no file kept.
        server.createContext("/page.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html>not found</html>".getBytes();
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, track.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The flush lets the client see the first bytes before the handler blocks for up
                // to 10 s.
                out.write(track, 0, 1000);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(track, 1000, track.length - 1000);
            } catch (InterruptedException e) {
                // Reached when shutdownNow interrupts a handler still waiting.
                throw new RuntimeException(e);
            }
        });
        // A cached pool keeps a stalled slow handler from blocking other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // A broadcast matches only if each of its categories is in the filter, so ones carrying
        // the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        phone = Phone.install();
    }

    @After
    public void tearDown() {
        // Frees a handler stuck in await before the server and its threads are stopped.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Builds an explicit intent to AudioCacheService with the prefixed action and one string
     * extra.
     */
    private Intent cacheIntent(String action, String extra, String value) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    private AudioCacheService cache() {
        return phone.service(AudioCacheService.class);
    }

    @Test
    public void downloadsSavesDeletesAndLoadsTheCache() throws Exception {
        String uri = base + "/track.mp3";
        phone.deliver(cacheIntent("DOWNLOAD", FROM_URI, uri), true);
        phone.run();
        File file = new File(cache().getFilePath(uri));
        // The whole 20000-byte body must arrive unchanged.
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(uri));
        assertEquals(CacheState.DOWNLOADED, cache().getStatus(uri));
        assertEquals(Arrays.asList("DOWNLOADED"), received);

        phone.deliver(cacheIntent("SAVE_CACHE", FILENAME, "index.dat"), true);
        phone.run();
        // Only the latest broadcast is checked here, and the full order is asserted after the
        // load.
        assertEquals("SAVED", received.get(received.size() - 1));

        phone.deliver(cacheIntent("DELETE", FROM_URI, uri), true);
        // The delete's result is awaited on a condition instead of phone.run().
        Phone.settle(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));

        // The index written before the delete comes back: the item as it was saved.
        phone.deliver(cacheIntent("LOAD_CACHE", FILENAME, "index.dat"), true);
        phone.run();
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED", "DELETED", "LOADED"), received);
        assertTrue(cache().isCached(uri));
        // The loaded entry is reported as cached at its old path even though its file was deleted
        // above.
        assertEquals(file.getPath(), cache().getFilePath(uri));
        assertEquals(CacheState.DOWNLOADED, cache().getStatus(uri));
    }

    @Test
    public void loadsAnIndexOnlyAfterItsSaveEnds_finishesADeleteAfterDestroy() throws Exception {
        // Save and load go out back to back on the same index name.
        phone.deliver(cacheIntent("SAVE_CACHE", FILENAME, "index.dat"), true);
        phone.deliver(cacheIntent("LOAD_CACHE", FILENAME, "index.dat"), true);
        Phone.idle();
        // After the save, only the saver's start is queued, and LOADED arrives only once that
        // saver has run.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        phone.deliver(saver, true);
        phone.run();
        assertEquals(Arrays.asList("SAVED", "LOADED"), received);

        String uri = base + "/track.mp3";
        phone.deliver(cacheIntent("DOWNLOAD", FROM_URI, uri), true);
        phone.run();
        File file = new File(cache().getFilePath(uri));
        phone.deliver(cacheIntent("DELETE", FROM_URI, uri), true);
        // The service is destroyed right after the delete is sent, yet DELETED still arrives and
        // the file is gone.
        cache().onDestroy();
        Phone.settle(() -> received.contains("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void refusesAnHtmlResponseAndStopsACancelledDownload() throws Exception {
        String page = base + "/page.mp3";
        phone.deliver(cacheIntent("DOWNLOAD", FROM_URI, page), true);
        phone.run();
        assertEquals(CacheState.ERROR, cache().getStatus(page));
        assertFalse(cache().isCached(page));
        assertFalse(new File(cache().getFilePath(page)).exists());
        // A refused response leaves nothing at either the final or the temporary path.
        assertFalse(new File(cache().getTempPath(page)).exists());
        assertEquals(Arrays.asList("ERROR"), received);

        String slow = base + "/slow.mp3";
        phone.deliver(cacheIntent("DOWNLOAD", FROM_URI, slow), true);
        Phone.idle();
        // The service started for the slow download is delivered by hand.
        phone.deliver(shadowOf(app).getNextStartedService(), false);
        File temp = new File(cache().getTempPath(slow));
        // Waits until the first 1000 bytes have reached the temporary file before cancelling.
        Phone.settle(() -> temp.length() > 0);
        phone.deliver(new Intent("com.evlazo.yosi.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(FROM_URI, slow), false);
        // Lets the handler finish writing so its thread does not stay blocked after the cancel.
        release.countDown();
        Phone.settle(() -> cache().getStatus(slow) == CacheState.CANCELLED);
        assertFalse(temp.exists());
        assertFalse(new File(cache().getFilePath(slow)).exists());
        assertFalse(cache().isCached(slow));
    }

    @Test
    public void refusesADownloadWithNoNetworkAndReportsAMissingIndex() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network leaves the device with no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        String uri = base + "/track.mp3";
        phone.deliver(cacheIntent("DOWNLOAD", FROM_URI, uri), true);
        Phone.idle();
        // Without a network no service is started and the cache records no item.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache().hasItem(uri));

        // An index name that was never saved yields a single ERROR.
        phone.deliver(cacheIntent("LOAD_CACHE", FILENAME, "missing.dat"), true);
        phone.run();
        assertEquals(Arrays.asList("ERROR"), received);
    }
}
