/*
 * Exercises the audio download cache end to end under Robolectric, driving AudioCacheService with
 * action intents or direct calls against a local HttpServer on a free port that serves fixed
 * bytes. A LocalBroadcastManager receiver collects every cache broadcast into a list, and await
 * drains it by action while running the main looper. The request path picks the server's
 * behaviour: "/page" answers with an HTML content type, and "/slow" sends half the body, then
 * blocks on the release latch. Tests check files on disk, cache map contents, the request counter
 * and the foreground notification. tearDown stops the service, frees blocked handlers, stops the
 * server and clears the named cache maps so no state reaches the next test.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The download cache through AudioCacheService's intents, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)

public class AudioCacheServiceTest {
    private static final String PKG = "com.E.L.I.lab.dev3939.andapps008.";
    /**
     * Ordinary paths send this once and "/slow" paths send it twice, so a stored ordinary download
     * must equal exactly these bytes.
     */
    private static final byte[] AUDIO = "ID3 fake audio bytes".getBytes();

    /**
     * Appended on whatever thread delivers a broadcast and searched by await, which removes each
     * match so a second await for the same action needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Holds every "/slow" response half-sent until a test or tearDown counts it down; a second
     * countDown does nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Incremented on the server's handler thread and read on the test thread; the first test
     * expects exactly 2 after download, cache hit and overwrite.
     */
    private volatile int requests = 0;
    private HttpServer server;
    private String base;
    private Context context;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests++;
                // A "/page" path gets text/html, which the service must reject with an ERROR
                // naming that type; every other path gets audio/mpeg.
                exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of 0 selects chunked transfer, so the body can be streamed in pieces
                // and stop partway for "/slow".
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                // The first copy is flushed so the client sees a download in progress; the handler
                // then waits up to 10 s on release before writing the second copy.
                if (path.startsWith("/slow")) {
                    body.write(AUDIO);
                    body.flush();
                    try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                }
                body.write(AUDIO);
                body.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Each action is PKG + "AudioCache.broadcast." + suffix, the same form await matches
        // against.
        for (String action : Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR")) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        // A filter only matches intents whose categories it lists all of, so this lets broadcasts
        // carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Its receivers would otherwise answer the next test's broadcasts.
        context.stopService(new Intent(context, AudioCacheService.class));
        // Releases any "/slow" handler still waiting before the server is stopped.
        release.countDown();
        server.stop(0);
        // Clears the process-wide map for every cache file name a test uses, the same call the
        // restart test uses to drop a map.
        for (String name : Arrays.asList("audio_cache.dat", "Audio76696_cache.dat", "other.dat")) AudioCacheService.putCacheMap(name, null);
    }

    /**
     * Builds the action as PKG + "AudioCache.action." + action and adds one string extra under PKG
     * + "extra." + extra only when extra is non-null.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(PKG + "AudioCache.action." + action, null, context, AudioCacheService.class);
        if (extra != null) intent.putExtra(PKG + "extra." + extra, value);
        context.startService(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives (from worker threads too), and takes it. */
    private Intent await(String action) {
        // Up to 1000 rounds of looper idle plus a 10 ms sleep, at least about ten seconds, before
        // failing with whatever did arrive.
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(PKG + "AudioCache.broadcast." + action)) {
                    // Removing inside the for-each is allowed only because the method returns at
                    // once, before the iterator is used again.
                    received.remove(intent);
                    return intent;
                }
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        fail("no " + action + " broadcast, got " + received);
        // fail always throws, so this return exists only for the compiler.
        return null;
    }

    /**
     * Lets main-looper work and worker threads run for about times × 10 ms without waiting for any
     * broadcast, for checks that expect nothing to arrive.
     */
    private void pump(int times) {
        for (int n = 0; n < times; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
    }

    private String download(String url) {
        send("DOWNLOAD", "FROM_URI", url);
        // DOWNLOADING must name the requested URL; the path comes from the DOWNLOADED broadcast
        // that follows.
        assertEquals(url, await("DOWNLOADING").getStringExtra(PKG + "extra.FROM_URI"));
        return await("DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH");
    }

    @Test
    public void downloadStoresTheFileOnceThenAnswersAlreadyInCacheUnlessOverwritten() throws IOException {
        String url = base + "/track.mp3";
        String path = download(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        // A second request for a stored URL is answered from the cache with the same path and no
        // server hit.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(PKG + "extra.TO_PATH"));
        // No download is running, so the foreground notification is down.
        assertNull(shadowOf(ServiceHost.get(AudioCacheService.class)).getLastForegroundNotification());

        // OVERWRITE true forces a new fetch into the same path, so requests ends at 2: the first
        // download plus this one.
        context.startService(new Intent(PKG + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", url).putExtra(PKG + "extra.OVERWRITE", true));
        assertEquals(path, await("DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH"));
        assertEquals(2, requests);
    }

    @Test
    public void htmlAnswerEndsInErrorAndNoFile() {
        String url = base + "/page.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        Intent error = await("ERROR");
        // The error message doubles as the assertion message, so a failure shows what the service
        // reported.
        assertTrue(error.getStringExtra(PKG + "extra.ERROR_MESSAGE"), error.getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("text/html"));
        AudioCacheService service = ServiceHost.get(AudioCacheService.class);
        assertFalse(service.isInCache(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        // Neither the final file nor its ".tmp" sibling may remain after the rejected download.
        assertFalse(new File(service.getFilePath(url) + ".tmp").exists());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = base + "/gone.mp3";
        String path = download(url);
        send("DELETE", "FROM_URI", url);
        Intent deleted = await("DELETED");
        // DELETED carries the path of the file that was removed.
        assertEquals(path, deleted.getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(ServiceHost.get(AudioCacheService.class).isInCache(url));
    }

    @Test
    public void saveThenLoadAfterARestartBringsTheRecordsBack() {
        String url = base + "/kept.mp3";
        String path = download(url);
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(PKG + "extra.FILENAME"));

        // Restart: the service goes and the process's maps with it.
        AudioCacheService first = ServiceHost.get(AudioCacheService.class);
        context.stopService(new Intent(context, AudioCacheService.class));
        // Dropping the named map means the later load must rebuild the records from the saved
        // file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertEquals("audio_cache.dat", await("LOADED").getStringExtra(PKG + "extra.FILENAME"));
        AudioCacheService second = ServiceHost.get(AudioCacheService.class);
        // Reference inequality proves LOAD_CACHE ran on a newly created service instance.
        assertTrue(second != first);
        assertTrue(second.isInCache(url));
        assertEquals(path, second.getFilePath(url));
    }

    @Test
    public void screenCacheFileIsMergedOnceThenDeleted() throws IOException {
        final String url = base + "/old.mp3";
        // A standalone map written straight into the app's files directory under the per-screen
        // file name, as an older cache file would be.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded(url, true);
        old.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        final File oldFile = context.getFileStreamPath("Audio76696_cache.dat");
        old.write(oldFile);

        // As the screen does when the service connects.
        final AudioCacheService[] bound = new AudioCacheService[1];
        context.bindService(new Intent(context, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder hands back the running service through serviceRef.
                bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                bound[0].selectFile("audio_cache.dat");
                bound[0].loadCache("Audio76696_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        assertEquals("Audio76696_cache.dat", await("LOADED").getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(bound[0].isInCache(url));
        // The old file is deleted after LOADED, so this polls up to 500 pumps for it to go.
        for (int n = 0; n < 500 && oldFile.exists(); n++) pump(1);
        assertFalse(oldFile.exists());

        // Without a FILENAME extra the save goes to the file selected in onServiceConnected,
        // "audio_cache.dat".
        send("SAVE_CACHE", null, null);
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(AudioCacheMap.read(context.getFileStreamPath("audio_cache.dat")).isInCache(url));

        // Once: a per-screen file that turns up again is not merged again.
        AudioCacheMap again = new AudioCacheMap(null);
        again.setDownloaded(base + "/other.mp3", true);
        again.write(oldFile);
        bound[0].loadCache("Audio76696_cache.dat");
        // Loading the same per-screen name again must neither merge its new record nor delete the
        // file.
        pump(30);
        assertTrue(oldFile.exists());
        assertFalse(bound[0].isInCache(base + "/other.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        // A "/slow" URL keeps the download running until release is counted down.
        String url = base + "/slow.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        await("DOWNLOADING");
        AudioCacheService service = ServiceHost.get(AudioCacheService.class);
        service.cancelDownload(url);
        pump(2);
        // Releasing the server after cancelling lets the worker's blocked read return, so it can
        // observe the cancel and clean up.
        release.countDown();
        // The CANCELLED state is set asynchronously, so this polls up to 500 pumps.
        for (int n = 0; n < 500 && service.getCacheItem(url).state != CacheItem.CacheState.CANCELLED; n++) pump(1);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".tmp").exists());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadForACacheNoLongerSelectedIsMarkedInThatFile() throws IOException {
        String url = base + "/slow.mp3";
        // START without extras only creates the service, so the test can call its methods
        // directly.
        send("START", null, null);
        pump(1);
        AudioCacheService service = ServiceHost.get(AudioCacheService.class);
        service.selectFile("other.dat");
        service.download(url);
        await("DOWNLOADING");
        // Switching the selection while the download runs checks that the record goes to the file
        // selected when it started.
        service.selectFile("audio_cache.dat");
        release.countDown();
        String path = await("DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        // The record lands in "other.dat" on disk, not in the now-selected map.
        assertTrue(AudioCacheMap.read(context.getFileStreamPath("other.dat")).isInCache(url));
        assertFalse(service.isInCache(url));
    }

    @Test
    public void nothingStartsWithoutANetworkConnection() {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String url = base + "/track.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        pump(30);
        AudioCacheService service = ServiceHost.get(AudioCacheService.class);
        assertFalse(service.isDownloaded(url));
        // No FileDownloader instance exists, so no download was even started.
        assertNull(ServiceHost.get(FileDownloader.class));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
