/*
 * Tests Playlist building, JSON persistence and the expansion of remote playlist entries, against
 * a local HttpServer on 127.0.0.1. startServer serves a fixed M3U body, a fixed PLS body and a
 * slow M3U. The slow handler sends its first line, counts down requested and then blocks on
 * release. stopServer counts down release before stopping, so no handler thread stays blocked. The
 * tests cover a write then read round trip, the replacing of list URLs by their entries, and
 * cancelling an expansion while it runs.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    HttpServer server;
    String base;
    /**
     * Counted down by the slow handler once its first line is sent, telling the test that the
     * fetch is in flight.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow handler until the test lets go or stopServer counts it down.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two entries: the first titled One by its EXTINF line, then, after a blank line, a second
        // bare URL.
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one\n\nhttp://127.0.0.1/two\n");
        // A single entry, File1, titled S1 by Title1.
        serve("/radio.pls", "[playlist]\nFile1=http://127.0.0.1/s1\nTitle1=S1\nNumberOfEntries=1\n");
        server.createContext("/slow.m3u", exchange -> {
            // A length of 0 selects chunked encoding, so the body can be written in pieces with no
            // declared size.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("#EXTM3U\n".getBytes());
            out.flush();
            requested.countDown();
            try {
                // Waits at most 20 s, so a test that never releases cannot hold this server thread
                // forever.
                release.await(20, TimeUnit.SECONDS);
                out.write("http://127.0.0.1/late\n".getBytes());
                out.close();
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void serve(String path, String body) {
        server.createContext(path, exchange -> {
            // The declared length is counted in UTF-8 bytes, not in characters.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void survivesWriteThenRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The four arrays are parallel: uri, title, description and type per track; the folder
        // read back is the part before the slash.
        Playlist.Builder builder = new Playlist.Builder("Radio8250/list", "List").addTracks(
                new String[]{"a.mp3", "http://127.0.0.1/b"}, new String[]{"A", "B"},
                new String[]{"d", ""}, new String[]{"asset", "stream"});
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.className = HomeActivity.class.getName();
        Playlist playlist = builder.build();
        // Index 1, not 0, so the round trip checks a value that is not the default.
        playlist.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(app, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, "list.json");
        // The timestamp is set during the write, so it falls between before and the current time.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.toPlaylist(app);
        assertTrue(read.matches(playlist));
        assertEquals("Radio8250", read.folder);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(HomeActivity.class.getName(), read.className);
        // The track of type "stream" reports itself as live.
        assertTrue(read.getItem(1).type.isLive());

        try {
            // Reading a file that was never written throws FileNotFoundException instead of giving
            // an empty list.
            new Playlist.PlaylistLoader().read(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandsRemotePlaylistEntries() {
        Playlist playlist = new Playlist.Builder("Radio/list", "List").addTracks(
                new String[]{"a.mp3", base + "/radio.m3u", base + "/radio.pls"},
                new String[]{"A", "Radio", "Other"}, new String[]{"", "", ""},
                new String[]{"asset", "stream", "stream"}).build();
        // Traced: a.mp3 stays one entry, radio.m3u becomes two (one, two) and radio.pls becomes
        // one (s1), giving 4.
        assertEquals(4, playlist.size());
        assertEquals("http://127.0.0.1/one", playlist.getUri(1));
        assertEquals("One", playlist.getItem(1).title);
        // The bare URL without EXTINF keeps the title its list entry was given, Radio, while item
        // 3 takes Title1.
        assertEquals("Radio", playlist.getItem(2).title);
        assertEquals("S1", playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).type.isLive());

        // A list that cannot be fetched fails the whole build.
        assertNull(new Playlist.Builder("Radio/list", "List").addTracks(new String[]{base + "/none.m3u"},
                new String[]{"X"}, new String[]{""}, new String[]{"stream"}).build());
    }

    @Test
    public void cancelledExpansionStops() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("Radio/list", "List");
        // Runs on its own thread because addTracks blocks while the slow list is being read.
        Thread expander = new Thread(() -> builder.addTracks(new String[]{base + "/slow.m3u", "http://127.0.0.1/after"},
                new String[]{"S", "After"}, new String[]{"", ""}, new String[]{"stream", "stream"}));
        expander.start();
        // Waits until the server has sent its first line, so the cancel lands in the middle of the
        // read.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());
        builder.cancel();
        expander.join(2000);
        assertFalse(expander.isAlive());
        assertTrue(builder.isCancelled());
        // Once cancelled, neither the slow list's entries nor the later entry are kept.
        assertEquals(0, builder.build().size());
    }
}
