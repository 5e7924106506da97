package com.E.L.I.lab.dev3939.andapps008;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SHOUTcast radio server the live playlist items play from (no SHOUTcast server
 * can be had here, and Icecast has no 7.html). On 127.0.0.1 it serves:
 * <ul>
 * <li>{@code /stream}: an MP3 file looped forever to each listener, paced at the file's bitrate;</li>
 * <li>{@code /7.html}: SHOUTcast's status line "current,status,peak,max,unique,bitrate,title",
 * counted from the listeners connected at that moment;</li>
 * <li>{@code /listen.m3u} and {@code /listen.pls}: a one-entry playlist of the stream.</li>
 * </ul>
 * Run it with {@code java -cp target/classes com.E.L.I.lab.dev3939.andapps008.StationServer PORT FILE.mp3},
 * or from code with {@code new StationServer(port, file).start()}.
 */
public class StationServer {
    /** The port the app's live items name (see the *_track_files arrays). */
    public static final int PORT = 47365;
    /**
     * Only reported in the status line: stream() never turns a listener away, unlike a SHOUTcast
     * server, which refuses connections beyond its maximum.
     */
    static final int MAX_LISTENERS = 32;
    static final String STATION = "Stand-in Radio";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] audio;
    private final int bitrate;
    private final String title;
    /** One entry per connected listener: its address. */
    private final Map<Object, String> listeners = new ConcurrentHashMap<>();
    private int peakListeners;
    private volatile boolean running;

    public StationServer(int port, File audioFile) throws IOException {
        audio = Files.readAllBytes(audioFile.toPath());
        bitrate = mp3Bitrate(audio);
        title = audioFile.getName().replaceFirst("\\.[^.]*$", "");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "text/html", "<html><body>" + statusLine() + "</body></html>");
            }
        });
        server.createContext("/listen.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + STATION + "\n" + streamUrl() + "\n");
            }
        });
        server.createContext("/listen.pls", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl()
                        + "\nTitle1=" + STATION + "\nLength1=-1\nVersion=2\n");
            }
        });
    }

    public void start() {
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    String streamUrl() {
        return "http://127.0.0.1:" + getPort() + "/stream";
    }

    synchronized String statusLine() {
        int unique = new HashSet<>(listeners.values()).size();
        // The stream-status field is fixed at 1 here; a SHOUTcast server reports 0 there while no
        // source is feeding it.
        return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique + ","
                + bitrate + "," + title;
    }

    private void stream(HttpExchange exchange) throws IOException {
        Object listener = new Object();
        synchronized (this) {
            listeners.put(listener, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        // No in-stream metadata is sent, even when a listener asks with Icy-MetaData: 1. A
        // SHOUTcast server answers that with an icy-metaint header and inserts title blocks into
        // the audio.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", STATION);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        int chunk = Math.max(bitrate * 1000 / 8 / 10, 512); // a tenth of a second
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            for (int offset = 0; running; offset = (offset + chunk) % audio.length) {
                out.write(audio, offset, Math.min(chunk, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            listeners.remove(listener);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** kbit/s of the first MPEG audio frame after any ID3v2 tag; 128 when none is found. */
    static int mp3Bitrate(byte[] data) {
        int i = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        for (; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) {
                int index = (data[i + 2] & 0xf0) >> 4;
                if (index == 0 || index == 15) continue;
                return ((data[i + 1] & 0x18) == 0x18 ? mpeg1 : mpeg2)[index];
            }
        }
        return 128;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new StationServer(port, new File(args.length > 1 ? args[1] : "src/main/assets/Audio76696/track1.mp3")).start();
        System.out.println("radio stand-in on http://127.0.0.1:" + port + "/listen.m3u");
    }
}
