/*
 * Downloads one URL into a file per request on the IntentService worker thread, streaming into a
 * ".tmp" sibling and renaming it over the target only after the whole body was read. CANCEL
 * intents are recorded in the shared cancels map from onStartCommand on the main thread, and the
 * copy loop polls that map between reads. Each step is sent as a local broadcast named after the
 * state, carrying the request's identifying extras.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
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

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, writing through TO_PATH + ".tmp"
 * (the path AudioCacheMap.createTempPath gives). Each request's extras are echoed in its
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * onHandleIntent skips intents with this action, because onStartCommand has already recorded
     * them.
     */
    private static final String CANCEL = "com.E.L.I.lab.dev3939.andapps008.FileDownloader.action.CANCEL";

    /** FROM_URI of each CANCEL with its TIMESTAMP: a download of that key requested earlier stops. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here because the worker thread is busy with the download the CANCEL is meant for.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP is stamped with the current time, so it stops any
            // download of that source requested before it.
            String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI");
            if (key != null) cancels.put(key, intent.getLongExtra("com.E.L.I.lab.dev3939.andapps008.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) return;

        String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI");
        String to = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its source stops it.
        long timestamp = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps008.extra.TIMESTAMP", 0);
        if (from == null || from.length() <= 0 || to == null || to.length() <= 0) {
            broadcast("ERROR", intent, "No source or destination given");
            return;
        }
        File target = new File(to);
        File temp = new File(to + ".tmp");
        broadcast("DOWNLOADING", intent, null);
        // Unless OVERWRITE is set, an existing target ends the request as DOWNLOADED with no
        // network use.
        if (!intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }

        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL such as file: gives another connection type; the failed cast is
            // caught below and sent as ERROR.
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx codes pass: 404 gives 4 and throws, while 204 gives 2 and goes on.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + from);
            String type = connection.getContentType();
            // For "Audio/MPEG; charset=x" this yields "audio/mpeg", the form that the
            // UNACCEPTABLE_MIME_TYPES list is matched against.
            String mimeType = (type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US));
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.E.L.I.lab.dev3939.andapps008.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) throw new IOException("Unacceptable content type " + mimeType + " for " + from);

            // This is -1 when the server sends no length, and that -1 goes out as TOTAL_BYTES.
            long total = connection.getContentLength();
            temp.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                int count;
                // Checking before each read makes a cancel take effect within one 16 KB buffer;
                // the flag stays false only when the stream ended normally.
                while (!(cancelled = isCancelled(from, timestamp)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // reported starts at 0, so the first chunk always sends progress; after that,
                    // at most one is sent every 500 ms.
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // Dropping the entry lets a later request for the same source run; the partial
                // temp file is deleted and any old target stays.
                cancels.remove(from);
                temp.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            // An old target is deleted before the rename; if either step fails, the catch removes
            // the temp file and sends ERROR.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) throw new IOException("Unable to write " + to);
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException | ClassCastException e) {
            temp.delete();
            broadcast("ERROR", intent, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A cancel counts only if it was made at or after the request: one stamped 1000 stops requests
     * stamped 900 or 1000, but not one stamped 1100.
     */
    private boolean isCancelled(String key, long timestamp) {
        Long cancelTime = cancels.get(key);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * The action is the fixed prefix plus the state name, for example ending in
     * "broadcast.DOWNLOADED"; the copied extras let receivers match the broadcast to their
     * request.
     */
    private Intent reply(String name, Intent request) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", request.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI"));
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH", request.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH"));
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", request.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    private void broadcast(String name, Intent request, String error) {
        Intent intent = reply(name, request);
        // An exception without a message gives an ERROR broadcast with no ERROR_MESSAGE extra.
        if (error != null) intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = reply("PROGRESS", request);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
