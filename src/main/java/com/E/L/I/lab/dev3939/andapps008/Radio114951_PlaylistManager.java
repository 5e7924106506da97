/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. Every step also writes a status name to private SharedPreferences,
 * so the static isLoading, isExpanding and isSaving checks can read it without a service instance.
 * The static currentPlaylist links the actions: a successful load or expand stores its result
 * there, and expand and save read from it. Expand therefore needs an earlier load or a
 * setCurrentPlaylist call. A cancel request is caught in onStartCommand on the main thread and
 * flags the loader and builder that the worker thread is using.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An  {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public
class Radio114951_PlaylistManager
extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix. getActionPrefix exposes it so
     * receivers can also match the saved broadcast, which has no constant of its own.
     */
    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME =
        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_EXPAND_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID =
        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * The status is stored under the STATUS key in this file rather than only in a field, so it
     * outlives the service instance and static callers can read it.
     */
    private static final String SP_FILE = "com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Because this is static, it outlives any one service instance while the process lives. An
     * expand or save request in a later service start still sees a playlist that an earlier load
     * produced.
     */
    private static Playlist currentPlaylist;

    /**
     * onStartCommand writes this on the main thread and the worker thread reads it, which is why
     * it is volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * This holds the last value passed to setStatus, and broadcastError and the not-loaded
     * broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The in-progress loader and builder are kept in fields so onStartCommand and onDestroy can
     * reach them to cancel.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.Builder expander;

    public
    Radio114951_PlaylistManager() {
        super("Radio114951_PlaylistManager");
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist because that
     * check requires a positive age. An intent without this extra would instead default to one day
     * in onHandleIntent.
     */
    static
    Intent createLoadIntent(final Context context, final String path) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio114951_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This method returns null in several cases. On a cancel or failure reported by the loader it
     * does not touch the status, so the status stays LOADING. On a stale cache it sets STALE, on a
     * missing file NOT_FOUND, and on other I/O errors ERROR_LOADING. It sets FRESH only when a
     * playlist is returned.
     */
    private
    Playlist loadPlaylist(final String path, final long maxCacheAge) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistLoader();

        if (this.storage == null) {
            return playlist;
        }

        try {
            // The time is taken before reading, so the time spent in read does not add to the
            // measured age.
            final long now = System.currentTimeMillis();
            this.storage.read(this, path);

            if (this.storage.isCancelled() || this.storage.hasFailed()) {
                return playlist;
            }

            final long millisSinceLastHit = now - this.storage.timestamp;

            // For example, with maxCacheAge 86,400,000 (one day) and a timestamp two days old, the
            // age is 172,800,000, which is larger, so the result is STALE. A negative age, meaning
            // a timestamp in the future, is treated as stale too.
            if (maxCacheAge > 0L && (millisSinceLastHit < 0L || millisSinceLastHit > maxCacheAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = this.storage.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * This returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static
    PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SP_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(
                prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public static
    String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static
    void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private
    void savePlaylist(final Playlist playlist, final String path) {
        // A null playlist, or a null or empty path, skips the write and ends in ERROR_SAVING plus
        // an error broadcast.
        if (playlist == null || path  == null || "".equals(path)) {
            // invalid arguments fall through to the error below
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistLoader(playlist);

            if (this.storage == null) {
                return;
            }

            try {
                this.storage.write(this, path);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, path);
                // The return skips the error path below. Only an IOException from write reaches
                // it.
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    /**
     * The field is updated first, then the preferences. commit writes synchronously, so any later
     * broadcast reaches receivers after the new status can be read.
     */
    private
    void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        final SharedPreferences prefs = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(SP_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * One error action serves load, expand, save and cancel failures alike, and receivers tell
     * them apart by EXTRA_STATUS. That extra is read from this.status, so setStatus has to be
     * called first.
     */
    private
    void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPAND_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static
    Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks reflect only the last committed status. If work stopped without a final
     * setStatus, an old LOADING or EXPANDING value can still be reported.
     */
    static
    boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static
    boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static
    boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public
    void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, and onCreate runs before
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public
    void onDestroy() {
        // While the status is SAVING, the loader is left in its current mode, so a write in
        // progress is not switched to CANCEL when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isReading() || this.storage.isWriting())) {
            this.storage.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected
    void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String path = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra defaults to one day, while createLoadIntent explicitly
            // passes 0.
            final long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (path == null || "".equals(path)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(path, null);
                return;
            }

            final Playlist loaded = loadPlaylist(path, maxCacheAge);

            // Checking after the load catches a cancel that arrived during the read.
            // CANCELLED_LOADING wins even if a playlist was returned.
            if (this.cancelled || (this.storage != null && this.storage.isCancelled()) ||
                (this.expander != null && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(path, null);
                return;
            }

            if (loaded != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a load that succeeded and was not cancelled.
                currentPlaylist = loaded;
                loadedIntent.putExtra(EXTRA_FILENAME, path);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            }
            else {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status sent here can be STALE, NOT_FOUND or ERROR_LOADING. It can also still
                // be LOADING if the loader reported a cancel or failure without throwing.
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, path);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // get the data
            final int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this test, and when the
            // save extra is true savePlaylist then ends in ERROR_SAVING.
            final boolean overwriteFile = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // prepare the data
            final Resources resources;
            Playlist expanded = null;

            if (this.cancelled) {
                expanded = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null && (resources = this.getResources()) != null) {

                // The builder reuses the source id and name, so the expanded playlist keeps the id
                // that the loaded broadcast carried.
                this.expander = new Playlist.Builder(playlist.id, playlist.name);

                if (this.expander != null) {
                    String[] fileList;
                    String[] titleList;
                    String[] descList;
                    String[] trackTypeList;

                    fileList = resources.getStringArray(fileListId);
                    titleList = resources.getStringArray(titleListId);
                    descList = resources.getStringArray(descListId);
                    trackTypeList = resources.getStringArray(trackTypeListId);

                    // Carries the source playlist's author, comment, genre and artwork over to the
                    // expanded one.
                    this.expander.author = playlist.author;
                    this.expander.comment = playlist.comment;
                    this.expander.genre = playlist.genre;
                    this.expander.artwork = playlist.artwork;
                    // the screen the notification reopens
                    this.expander.className = playlist.className;

                    expanded = this.expander.addTracks(fileList, titleList, descList, trackTypeList).build();
                }
            }

            // This catches a cancel made while addTracks or build was running.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is replaced
                // and the broadcast is sent.
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }

                // Saving runs after the expanded broadcast, so the stored status moves from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (overwriteFile) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;

            final String path = intent.getStringExtra(EXTRA_FILENAME);
            // A null currentPlaylist or a missing filename makes savePlaylist record ERROR_SAVING
            // and broadcast an error.
            savePlaylist(playlist, path);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is busy with earlier work. The intent is still passed to super, so it is also
     * queued, and onHandleIntent treats it as a no-op. stopSelf ends the service, which leads to
     * onDestroy.
     */
    @Override
    public
    int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.storage != null) {
                this.storage.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
