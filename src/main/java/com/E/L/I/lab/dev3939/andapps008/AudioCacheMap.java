/*
 * Keeps one CacheItem per source URI (state, kept flag, file name, temp path, position) and saves
 * the set as a tab-separated text file. Setters create a record on first use through record, while
 * getters fall back to CacheItem.empty(), so reading an unknown key never adds an entry. getPath
 * joins a record's file name, made by fileNameFor, with the static directory. read and write are
 * the only serialisation; write replaces the target by renaming a temporary file.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache records keyed by source URI. The map is changed on the main thread and written by the
 * saver services on theirs, so the records sit in a ConcurrentHashMap. A record's file lives in
 * the cache folder under a name made from its key.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * One shared instance without a delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Folder of the cached files; AudioCacheService sets it from the app's files folder. */
    static String directory = "";

    /** First line of a cache map file; each further line is one record, fields split by tabs. */
    private static final String HEADER = "AudioCacheMap 1";

    /**
     * setStatus copies this into a local before the null check, so a concurrent reset to null
     * between the check and the call cannot throw.
     */
    public TrackInfoTask.StatusListener statusListener = null;
    public CacheDeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why every mutator checks key for
     * null before touching the map.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The record for key, created on first use with the file name made from the key. */
    private CacheItem record(String key) {
        // An existing record is reused, so fileNameFor runs once per key.
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            this.items.put(key, item);
        }
        return item;
    }

    /** The hex MD5 of the key, plus the extension of the key's last path segment if it has one. */
    static String fileNameFor(String key) {
        String extension = "";
        // Example: a key ending in /a/song.mp3 keeps .mp3, while a segment file.backup gets no
        // extension because six characters follow the dot; the query part of a URI is not in the
        // path segment.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null ? segment.lastIndexOf('.') : -1);
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) extension = segment.substring(dot);
        try {
            StringBuilder name = new StringBuilder();
            // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
            // name plus the extension; a negative byte still prints two digits because %02x
            // formats a Byte within its own width.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) name.append(String.format("%02x", b));
            return name.append(extension).toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are required on every Java platform, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /** Path of the record's file; a name that is no key is taken as a file name in the folder. */
    public String getPath(String key) {
        // A null key, or a key without a record, is used as the file name itself.
        CacheItem item = (key != null ? this.items.get(key) : null);
        String name = (item != null ? item.fileName : key);
        // An empty name gives an empty path rather than the folder itself.
        if (name == null || name.length() <= 0) return "";
        // Example: with directory d and a record named x.mp3, the result is d/x.mp3.
        return new File(getDirectory(), name).getPath();
    }

    public CacheItem getItem(String key) {
        CacheItem item = (key != null ? this.items.get(key) : null);
        // Unknown keys get CacheItem.empty() instead of a new record, so lookups do not grow the
        // map.
        return (item != null ? item : CacheItem.empty());
    }

    public void setProgress(String key, int progress) {
        if (key != null) record(key).position = progress;
    }

    /** A change of state is reported to statusListener. */
    public void setStatus(String key, CacheItem.CacheState status) {
        if (key == null) return;
        CacheItem item = record(key);
        // The record is created even when the state does not change; only an actual change reaches
        // the listener.
        if (item.state == status) return;
        item.state = status;
        TrackInfoTask.StatusListener listener = this.statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (key != null) record(key).keep = downloaded;
    }

    /** True while the map tracks the key: its file is kept or it has a state. */
    public boolean isDownloaded(String key) {
        CacheItem item = getItem(key);
        // Any state other than NONE counts here even without keep, so isInCache is the stricter
        // test.
        return item.keep || item.state != CacheItem.CacheState.NONE;
    }

    /** True when the key's file has been downloaded and is kept. */
    public boolean isInCache(String key) {
        return getItem(key).keep;
    }

    public String getDirectory() {
        return directory;
    }

    /** FileDownloader writes TO_PATH through the same ".tmp" path. */
    public String createTempPath(String key) {
        // For a key without a record the key itself is the file name, so the temp path becomes the
        // key plus .tmp inside the folder.
        return getPath(key) + ".tmp";
    }

    public void setTempPath(String key, String path) {
        if (key != null) record(key).tempPath = path;
    }

    /** Takes in every record of the other map; the other map's record wins for a shared key. */
    public void merge(AudioCacheMap other) {
        // Records are put in as the same objects, not copies, so later changes through either map
        // show in both; the other map's listeners are not taken.
        this.items.putAll(other.items);
    }

    /** Reads a file written by write, as a map without listeners. */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            // A missing or different first line, an empty file included, rejects the whole file.
            if (!HEADER.equals(reader.readLine())) throw new IOException("Not a cache map: " + file.getName());
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a record with an empty last text
                // field still splits into six parts.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6) throw new IOException("Bad cache record: " + line);
                CacheItem item = new CacheItem();
                // valueOf and parseInt throw IllegalArgumentException, NumberFormatException
                // included, on bad text; the catch below turns that into IOException.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                // parseBoolean never throws: anything other than true, in any case, reads as
                // false.
                item.keep = Boolean.parseBoolean(fields[2]);
                item.fileName = fields[3];
                item.tempPath = fields[4];
                item.position = Integer.parseInt(fields[5]);
                // A later line with the same key replaces the earlier record.
                map.items.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache record in " + file.getName(), e);
        } finally {
            reader.close();
        }
        return map;
    }

    /**
     * Writes the records to a temporary file, then moves it over file. The saver and the updater
     * may write one map at once; they take turns, as both use the same temporary file.
     */
    synchronized void write(File file) throws IOException {
        // The temporary file sits beside the target, so the rename stays within one folder.
        File temp = new File(file.getPath() + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
            writer.write(HEADER + "\n");
            // Iterating a ConcurrentHashMap does not throw when other threads change it meanwhile;
            // such changes may or may not be written.
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.keep + "\t" + item.fileName
                        + "\t" + item.tempPath + "\t" + item.position + "\n");
            }
        } finally {
            writer.close();
        }
        // If the rename fails the target is left as it was and the failure is reported as
        // IOException.
        if (!temp.renameTo(file)) throw new IOException("Unable to write " + file.getPath());
    }
}
