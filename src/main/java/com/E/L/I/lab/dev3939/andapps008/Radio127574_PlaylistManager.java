/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Each step writes a status into shared preferences, so other
 * components can query it through the static helpers. A load reads a file through a
 * PlaylistLoader, rejects it when older than a maximum age, and on success stores it in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist's metadata and four
 * string-array resources, then can save it. A cancel request is acted on in onStartCommand, which
 * sets flags that the worker checks after loading or building.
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

public class Radio127574_PlaylistManager extends IntentService {

    public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS";

    /**
     * Every action and broadcast name starts with this prefix, for example ACTION_LOAD is the
     * prefix plus "action.LOAD"; getActionPrefix exposes it so receivers can match these names.
     */
    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.";

    private static final String BROADCAST_SUFFIX = "broadcast.";

    private static final String ACTION_SUFFIX = "action.";

    public static final String ACTION_LOAD = ACTION_PREFIX
            + ACTION_SUFFIX + "LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX
            + ACTION_SUFFIX + "EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX
            + ACTION_SUFFIX + "SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX
            + ACTION_SUFFIX + "CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + BROADCAST_SUFFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + BROADCAST_SUFFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + BROADCAST_SUFFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + BROADCAST_SUFFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX
            + BROADCAST_SUFFIX + "ERROR";

    // Shared preferences file in which the last status is kept across processes.
    private static final String INTERNAL_STATUS_FILENAME = "com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager";

    private static final String INTERNAL_STATUS_PROPERTY = "STATUS";

    /**
     * Shared by every instance in the process. It is replaced only after a successful load or
     * expand, and both ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; setStatus also persists it, and error broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. The
     * shown code never clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recently created loader so that onStartCommand and onDestroy can switch it to
     * cancel mode while it reads or writes.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the most recently created builder so a cancel request or onDestroy can stop an
     * expansion in progress.
     */
    private volatile Playlist.Builder builder;

    private LocalBroadcastManager localBroadcastManager;

    public Radio127574_PlaylistManager() {
        super("Radio127574_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into the enum constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(INTERNAL_STATUS_FILENAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(INTERNAL_STATUS_PROPERTY)) {
            status = PlaylistStatus.valueOf(prefs.getString(INTERNAL_STATUS_PROPERTY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Uses commit rather than apply, so the new status is written before the next step runs and
     * any readStatus call that follows sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(INTERNAL_STATUS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(INTERNAL_STATUS_PROPERTY, status.name());
                editor.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio127574_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Puts a maximum age of 0 into the intent, which turns off the staleness check. An intent
     * without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, final String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio127574_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }



    /**
     * Takes the current time before reading and compares it with the loader's timestamp. With a
     * one-day maximum of 86400000 ms, a file stamped 90000000 ms earlier gives that age, which is
     * over the limit, so the status becomes STALE and null is returned. A timestamp in the future
     * gives a negative age and is also treated as stale. If the loader is cancelled or has failed,
     * null is returned and the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive maximum age means the saved playlist never goes stale.
                    if ((maxAgeMillisecs > 0) && ((age < (long) 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends the current status name so receivers can tell which step failed. Filename and playlist
     * id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);


    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the write all end up at
     * the ERROR_SAVING status and an error broadcast. Only a successful write returns early, with
     * SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(intent);
                return;

            } catch (IOException io) {
                io.printStackTrace();

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is still reading or writing is switched to cancel mode, unless the status is
     * SAVING. A builder that is running or pending is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so a load, an
     * expand and a save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {



        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Radio127574_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(Radio127574_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;

                // A missing or empty filename is reported as a load error without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loadPlaylist returns, so a cancel that arrived during the read
                // gives CANCELLED_LOADING instead of a loaded or not-loaded result.
                if (cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.builder != null && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {

                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(result);


                    }
                } else {
                    // The status sent here tells why nothing was loaded, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(result);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;

                // Expansion works on the playlist already held in currentPlaylist, so a load must
                // have succeeded first.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String id = playlist.id;
                final int filesResId = intent.getIntExtra(Radio127574_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Radio127574_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Radio127574_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Radio127574_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Radio127574_PlaylistManager.EXTRA_FILENAME);
                // A null filename still passes this check. In that case savePlaylist rejects it
                // later and reports ERROR_SAVING after the expand broadcast.
                final boolean autoSave = (!"".equals(filename)) && intent.getBooleanExtra(Radio127574_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else {

                    Resources res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        // The new builder keeps the id and name of the current playlist. The
                        // metadata fields are copied next, and tracks are added from the four
                        // arrays read from resources.
                        builder = new Playlist.Builder(playlist.id, playlist.name);

                        if (builder == null) {
                            expandedPlaylist = null;
                        } else {

                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            builder.className = playlist.className;
                            builder.author = playlist.author;
                            builder.comment = playlist.comment;
                            builder.genre = playlist.genre;
                            builder.artwork = playlist.artwork;

                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder may have been cancelled from onStartCommand while build ran. That
                // result is then discarded as CANCELLED_EXPANDING, even if a playlist was built.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expandedPlaylist != null) {

                    // The status becomes EXPANDED before any listener is told, so a status query
                    // made from AudioService or a broadcast receiver already sees it.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {

                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        localBroadcastManager.sendBroadcast(result);


                    }

                    // The save runs after the expand broadcast. A save failure therefore arrives
                    // as a separate error broadcast and does not undo the expansion.
                    if (autoSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself, then ends in SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued. A cancel request
     * can therefore reach a load or expand that the worker thread is still running. The cancel
     * intent is still passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation of any loader or builder still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
