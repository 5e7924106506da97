/*
 * Models a track list with a play cursor, shuffle and repeat handling, plus a Builder that fills
 * one from resource arrays and a PlaylistLoader that saves and restores one as JSON in app-private
 * storage. currentIndex always refers to originalItems. move walks originalItems or shuffledItems,
 * then maps the chosen track back to its originalItems position with indexOf. The Builder's add
 * may run on a worker thread while cancel comes from another, which is why its flags are volatile;
 * build is meant for after add returns. The loader's read must succeed before toPlaylist, which
 * works on the JSON that read parsed.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A list of tracks with a cursor, a shuffle order and a repeat mode. Indexes are positions in
 * originalItems (the order shown); shuffledItems is the order a shuffled playback follows.
 */
public class Playlist {
    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user moves on (wraps around). AUTOMATIC: a track ended (follows the repeat mode). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    /** Asset folder of the tracks: the directory part of the id. */
    public String folder;
    /** Screen that shows this playlist. */
    public String className;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String author, comment, genre, artwork;
    public ArrayList<AudioItem> shuffledItems;
    public ArrayList<AudioItem> originalItems;
    /**
     * -1 means no current track; getItem and getCurrentItem then return null.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, ArrayList<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.originalItems = items;
        // The folder is everything before the last slash: "music/set1/list" gives "music/set1". An
        // id with no slash, or a null id, gives "".
        int slash = id == null ? -1 : id.lastIndexOf('/');
        this.folder = slash == -1 ? "" : id.substring(0, slash);
    }

    /** Nothing is shared between playlists, so the comparisons need no preparation. */
    public static void ensureInitialized() {
    }

    /** Whether the arrays hold a remote entry that is itself a playlist (.m3u or .pls). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // The two arrays are parallel: types[i] describes files[i]. A types array shorter than
        // files throws, and parseType throws on an unknown type name.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isRemotePlaylist(files[i], parseType(types[i])))
                return true;
        }
        return false;
    }

    static boolean isRemotePlaylist(String file, AudioItem.Type type) {
        // Only the URI's path is tested, so a query after ".pls" does not hide the extension, and
        // the test ignores case. ASSET entries never count, whatever their extension.
        String path = Uri.parse(file).getPath();
        path = path == null ? "" : path.toLowerCase(Locale.US);
        return type != AudioItem.Type.ASSET && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    static AudioItem.Type parseType(String type) {
        // An unknown name makes valueOf throw IllegalArgumentException. Surrounding spaces and
        // letter case are forgiven: " stream " matches STREAM.
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return originalItems.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? originalItems.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check; an invalid index simply makes getCurrentItem return null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < originalItems.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < originalItems.size(); i++) {
            // Duplicate tracks resolve to the earliest position.
            if (originalItems.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < originalItems.size(); i++) {
            // Exact string match on uri; the first match wins.
            if (originalItems.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The cache key of the item at index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public void previous() {
        // Previous always wraps: from the first track it goes to the last.
        move(-1, true);
    }

    public void advance(AdvanceMode mode) {
        // When a track ends under ONE_TRACK, the cursor stays put so the same track plays again.
        // With no valid current track, this falls through to a normal step.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;
        // The cursor wraps when the user asked for the move or the whole list repeats. An
        // automatic step past the end under OFF clears the cursor to -1.
        move(1, mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /** Steps through the play order. Past either end it wraps, or leaves no current track. */
    private void move(int step, boolean wrap) {
        // An empty list leaves currentIndex unchanged.
        if (originalItems.isEmpty())
            return;
        List<AudioItem> sequence = originalItems;
        if (order == PlaylistOrder.SHUFFLE) {
            // The shuffle order is rebuilt when it is missing or its size differs from the list,
            // so it always covers the same number of tracks.
            if (shuffledItems == null || shuffledItems.size() != originalItems.size())
                shuffle();
            sequence = shuffledItems;
        }
        AudioItem current = getCurrentItem();
        // Finds the current track within the play order, which differs from currentIndex when
        // shuffled.
        int position = -1;
        for (int i = 0; current != null && i < sequence.size(); i++) {
            if (current.isSameTrack(sequence.get(i))) {
                position = i;
                break;
            }
        }
        // With no current track, a forward step starts at the first entry and a backward step at
        // the last; otherwise it moves from the found position.
        position = position == -1 ? (step > 0 ? 0 : sequence.size() - 1) : position + step;
        if (position < 0 || position >= sequence.size()) {
            if (!wrap) {
                currentIndex = -1;
                return;
            }
            // Adding the size before the modulo keeps -1 non-negative: with 5 tracks, -1 becomes 4
            // and 5 becomes 0.
            position = (position + sequence.size()) % sequence.size();
        }
        // Maps the chosen track back to its displayed position. If the same track appears twice,
        // this picks its first occurrence.
        currentIndex = indexOf(sequence.get(position));
    }

    public void shuffle() {
        // Copies the list, so shuffling never reorders originalItems.
        shuffledItems = new ArrayList<>(originalItems);
        Collections.shuffle(shuffledItems);
    }

    /** Same content: the same id and the same tracks in the same order. */
    public boolean matches(Playlist other) {
        // Ids are compared null-safely, and the sizes must match before any track is checked.
        if (other == null || !(id == null ? other.id == null : id.equals(other.id)) || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!originalItems.get(i).isSameTrack(other.originalItems.get(i)))
                return false;
        }
        return true;
    }

    /** The very same playlist object. */
    public boolean isSameAs(Playlist other) {
        // Identity only; use matches to compare content.
        return this == other;
    }

    /**
     * Builds a playlist from track arrays. addTracks expands remote playlist entries over HTTP and
     * can be cancelled from another thread.
     */
    public static class Builder {
        /**
         * phase is PENDING before add, RUNNING while it runs and DONE after. A second add sets
         * RUNNING again.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String author, comment, genre, artwork;
        private final String name;
        /**
         * Collected across every add call. build copies it, so a later add cannot change an
         * already-built playlist.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because isRunning, isPending and cancel may be called from another thread than
         * add.
         */
        private volatile int phase = PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public Builder(Context context) {
            // Leaves id and name null, so the built playlist's folder is "".
            this(null, null);
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the arrays' entries as they are, without fetching anything. */
        public Builder withResources(Context context, int files, int titles, int descs, int types) {
            Resources resources = context.getResources();
            add(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descs), resources.getStringArray(types), false);
            return this;
        }

        /** Adds the entries, replacing each remote .m3u/.pls entry by the streams it lists. */
        public Builder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            add(files, titles, descs, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descs, String[] types, boolean expand) {
            phase = RUNNING;
            // Once cancelled, the loop stops before the next entry; entries already added stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // titles and descs may be shorter than files, and missing entries become "". types
                // must be at least as long as files.
                String title = i < titles.length ? titles[i] : "";
                String desc = i < descs.length ? descs[i] : "";
                AudioItem.Type type = parseType(types[i]);
                if (expand && isRemotePlaylist(files[i], type)) {
                    try {
                        expand(files[i], title, desc, type);
                    } catch (IOException e) {
                        // A failure caused by cancelling is not recorded. Any other failure makes
                        // build return null, but the loop still goes on with the remaining
                        // entries.
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], title, desc, type));
                }
            }
            // Reached on cancel and on failure alike, so DONE does not mean success.
            phase = DONE;
        }

        private void expand(String address, String title, String desc, AudioItem.Type type) throws IOException {
            // The format is chosen by extension: .pls is read as FileN/TitleN key lines, and
            // anything else as M3U.
            boolean pls = Uri.parse(address).getPath().toLowerCase(Locale.US).endsWith(".pls");
            String text = fetch(address);
            // Null means the fetch was cancelled; nothing is added for this entry.
            if (text == null)
                return;
            ArrayList<String> streams = new ArrayList<>();
            ArrayList<String> streamTitles = new ArrayList<>();
            String nextTitle = null;
            // Accepts both CRLF and LF line endings.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    // Keys are lower-cased, so File1 and file1 match. A line without '=' gets an
                    // empty key and is ignored.
                    String key = eq == -1 ? "" : line.substring(0, eq).toLowerCase(Locale.US);
                    // The text after "file" is the entry number: "File2=x" stores x at index 1.
                    // Title lines fill a parallel list the same way.
                    if (key.startsWith("file")) {
                        set(streams, key.substring(4), line.substring(eq + 1).trim());
                    } else if (key.startsWith("title")) {
                        set(streamTitles, key.substring(5), line.substring(eq + 1).trim());
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    // "#EXTINF:123,Station" supplies the title for the next stream line.
                    int comma = line.indexOf(',');
                    nextTitle = comma == -1 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Each stream takes the pending title, which is then cleared so it does not
                    // carry over to the next stream.
                    streams.add(line);
                    streamTitles.add(nextTitle);
                    nextTitle = null;
                }
            }
            // Numbering gaps in a .pls leave null slots, and those are skipped. A stream with no
            // title of its own takes the entry's title from the arrays.
            for (int i = 0; i < streams.size(); i++) {
                String streamTitle = i < streamTitles.size() ? streamTitles.get(i) : null;
                if (streams.get(i) != null)
                    items.add(new AudioItem(streams.get(i),
                            streamTitle == null || streamTitle.isEmpty() ? title : streamTitle, desc, type));
            }
        }

        /**
         * The body at address, or null once cancelled. The download runs on its own thread, so a
         * cancel returns at once even while a read blocks; the abandoned download ends by itself.
         */
        private String fetch(final String address) throws IOException {
            // The download runs on a separate thread, so the calling thread only waits on the
            // future and can give up at any time.
            FutureTask<String> download = new FutureTask<>(new Callable<String>() {
                @Override
                public String call() throws IOException {
                    HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
                    // Connecting and each blocking read are limited to 15 seconds, which also
                    // bounds how long an abandoned download can block.
                    http.setConnectTimeout(15000);
                    http.setReadTimeout(15000);
                    try (InputStream in = http.getInputStream()) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int count;
                        // The reading thread checks the flag too, so a cancelled download stops
                        // after the current chunk.
                        while (!cancelled && (count = in.read(buffer)) != -1)
                            body.write(buffer, 0, count);
                        // The body is always decoded as UTF-8, whatever the server declares.
                        return body.toString("UTF-8");
                    } finally {
                        http.disconnect();
                    }
                }
            });
            new Thread(download, "PlaylistExpander").start();
            // Polls every 100 ms, so a cancel is noticed within about that time.
            while (!cancelled) {
                try {
                    return download.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // look at the cancel flag again
                } catch (ExecutionException e) {
                    // An IOException from the download is rethrown as it is; any other cause is
                    // wrapped in one.
                    throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
                } catch (InterruptedException e) {
                    // An interrupt becomes an IOException, so add handles it like any failed
                    // fetch.
                    throw new InterruptedIOException();
                }
            }
            // Reached only after a cancel.
            return null;
        }

        /** Puts value at the 1-based .pls entry number. */
        private static void set(ArrayList<String> list, String number, String value) {
            int index;
            try {
                // Entry numbers are 1-based: "3" becomes index 2.
                index = Integer.parseInt(number.trim()) - 1;
            } catch (NumberFormatException e) {
                return;
            }
            // Pads with nulls so entries can arrive out of order: File3 before File1 gives [null,
            // null, x].
            while (index >= 0 && list.size() <= index)
                list.add(null);
            // Numbers 0 or below are dropped.
            if (index >= 0)
                list.set(index, value);
        }

        /** The playlist, or null when an entry could not be expanded. */
        public Playlist build() {
            // Any expansion failure discards the whole playlist, not just the entry that failed.
            if (failed)
                return null;
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.author = author;
            playlist.comment = comment;
            playlist.genre = genre;
            playlist.artwork = artwork;
            // Each build draws a fresh shuffle order.
            if (order == PlaylistOrder.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public boolean isRunning() {
            return phase == RUNNING;
        }

        public boolean isPending() {
            return phase == PENDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the expansion; safe to call from any thread. */
        public void cancel() {
            // The flag is never reset. add checks it between entries and fetch within 100 ms.
            cancelled = true;
        }
    }

    /** Reads and writes a playlist as a JSON file with a header timestamp. */
    public static class PlaylistLoader {
        public enum LoadMode { IDLE, READING, WRITING, DONE, FAILED, CANCEL }

        /**
         * Volatile so another thread can set CANCEL. setMode never leaves CANCEL, so a later phase
         * change does not undo a cancel.
         */
        public volatile LoadMode mode = LoadMode.IDLE;
        /** When the file was written (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCEL;
        }

        public boolean hasFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isReading() {
            return mode == LoadMode.READING;
        }

        public boolean isWriting() {
            return mode == LoadMode.WRITING;
        }

        private void setMode(LoadMode newMode) {
            if (mode != LoadMode.CANCEL)
                mode = newMode;
        }

        /** Reads the file and its header; FileNotFoundException when there is none. */
        public void read(Context context, String file) throws IOException {
            setMode(LoadMode.READING);
            StringBuilder text = new StringBuilder();
            // Reads from app-private storage. A missing file throws FileNotFoundException, which
            // the catch below also marks FAILED.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"))) {
                char[] buffer = new char[4096];
                int count;
                // Cancel is checked between 4096-character chunks.
                while (!isCancelled() && (count = reader.read(buffer)) != -1)
                    text.append(buffer, 0, count);
            } catch (IOException e) {
                setMode(LoadMode.FAILED);
                throw e;
            }
            // A cancelled read returns without an exception and without updating json, leaving the
            // mode at CANCEL.
            if (isCancelled())
                return;
            try {
                json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp counts as a corrupt file, just like bad JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setMode(LoadMode.FAILED);
                throw new IOException(e);
            }
            setMode(LoadMode.DONE);
        }

        /** The playlist of the file read. */
        public Playlist toPlaylist(Context context) throws IOException {
            // read must have parsed a file first.
            if (json == null)
                throw new IOException("no playlist read");
            try {
                JSONObject object = json.getJSONObject("playlist");
                JSONArray array = object.getJSONArray("items");
                ArrayList<AudioItem> items = new ArrayList<>();
                // A cancel part-way returns a playlist holding only the items read so far.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // uri and type are required; a missing title or description becomes "".
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                            entry.optString("description"), AudioItem.Type.valueOf(entry.getString("type")));
                    // The null fallback keeps absent tags as null rather than "".
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(object.optString("id", null), object.optString("name", null), items);
                // Without a stored folder, it keeps what the constructor derived from the id.
                result.folder = object.optString("folder", result.folder);
                result.className = object.optString("className", null);
                // order, repeatMode and state are required. An unknown name throws
                // IllegalArgumentException, which the catch below turns into an IOException.
                result.order = PlaylistOrder.valueOf(object.getString("order"));
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                result.state = AudioService.PlaybackState.valueOf(object.getString("state"));
                result.author = object.optString("author", null);
                result.comment = object.optString("comment", null);
                result.genre = object.optString("genre", null);
                result.artwork = object.optString("artwork", null);
                // The saved index is not checked against the number of items; an out-of-range
                // value just leaves no current item.
                result.setCurrentIndex(object.optInt("currentIndex", -1));
                // The shuffle order is not saved; a new one is drawn on load.
                if (result.order == PlaylistOrder.SHUFFLE)
                    result.shuffle();
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setMode(LoadMode.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String file) throws IOException {
            setMode(LoadMode.WRITING);
            try {
                JSONArray items = new JSONArray();
                // Items are written in display order, so toPlaylist restores that order and the
                // saved currentIndex points at the same track.
                for (AudioItem item : playlist.originalItems) {
                    // org.json drops a key when its value is null, so null tags are left out and
                    // read back as null through optString.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject object = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("className", playlist.className)
                        .put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("state", playlist.state.name()).put("author", playlist.author)
                        .put("comment", playlist.comment).put("genre", playlist.genre)
                        .put("artwork", playlist.artwork).put("currentIndex", playlist.getCurrentIndex())
                        .put("items", items);
                // The timestamp is taken just before writing, and the timestamp field keeps this
                // value even if the write fails.
                timestamp = System.currentTimeMillis();
                byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", object)
                        .toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
            } catch (JSONException | IOException e) {
                setMode(LoadMode.FAILED);
                // IOExceptions are rethrown as they are, while JSON errors are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            setMode(LoadMode.DONE);
        }
    }
}
