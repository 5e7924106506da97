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
 * A playlist manager component that handles requests to load, expand or save {@link Playlist}
 * instances, typically by the user of the Radio8250 player component.
 * This component handles the possibility of taking a long time for lengthy operations.
 */
public class Radio8250_PlaylistManager extends IntentService {

    // Radio8250 actions.
    /** Load the playlist specified by the action's extended data attributes. */
    private  static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Expand the current playlist using the action's extended data attributes. */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Save the current playlist using the action's extended data attributes. */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Cancel a running load or expansion. */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras tags for Radio8250 intents.
    // Used in intents addressed to this component, and intents broadcast from this component.
    /** A String holding the full path of a file to load or save. */
    public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME";
    /**
     * The maximum age of a playlist file in milliseconds, before an older playlist file is
     * considered "stale" and the ACTION_LOAD fails.
     * */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Indicates whether a playlist has been expanded just now and saving of it shall
     * be started after expansion has finished. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** ID of the files string array resource. */
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID";
    /** ID of the titles string array resource. */
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID";
    /** ID of the descriptions string array resource. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** ID of the types string array resource. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcast actions sent by the PlaylistManager.
    public static final String BROADCAST_PLAYLIST_LOADED_ACTION =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR_ACTION =
            getActionPrefix() + "broadcast.ERROR";

    /** Key for storing the status code in the shared preferences. */
    private static final String SHARED_PREFERENCE_STATUS = "STATUS";
    /** Status code sent by the playlist manager in its broadcasts. */
    public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS";
    /**
     * An extra key used to store the {@link Playlist#id} attribute.
     * Included in intents sent with the following actions:
     * <ul>
     * <li>BROADCAST_PLAYLIST_LOADED_ACTION</li>
     * <li>BROADCAST_PLAYLIST_EXPANDED_ACTION</li>
     * <li>BROADCAST_PLAYLIST_ERROR_ACTION</li>
     * </ul>.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The current playlist, set after loading or expanding.
     */
    private static Playlist currentPlaylist;
    /** The loader reading or writing a playlist file.
     * Assigned by the {@link #loadPlaylist} and {@link #savePlaylist} methods. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /** The builder constructing an expanded copy of a playlist.
     * Assigned by the {@link #onHandleIntent} method with the ACTION_EXPAND argument. */
    private volatile Playlist.Builder playlistExpander;
    /** Playlist status that this playlist manager is in, as set by the last call to
	  * {@link #setStatus(PlaylistStatus)}, or the initial value. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set to true by an ACTION_CANCEL request, checked by onHandleIntent(). */
    private volatile boolean cancelled;
    /** The broadcast manager used to send status intents. */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio8250_PlaylistManager() {
        super("Radio8250_PlaylistManager");
    }

    /**
     * Creates an intent asking this service to load the given playlist file, whatever its age.
     *
     * @see IntentService
     */

    static Intent createLoadIntent(Context context, String filename) {
        // Builds the same string as ACTION_LOAD, so onHandleIntent matches it.
        Intent loadIntent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                context,
                Radio8250_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would default to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * #onHandleIntent() uses this method to load a playlist.
     * @param filename The file to load.
     * @param maxAgeMs The maximum age of the file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long localTime = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // A cancelled or failed open returns null without touching the status, so the
                // caller's LOADING stays in place.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }
                // The age is measured from just before open(). Example: localTime 1,000,000 and
                // lastModified 900,000 give an age of 100,000 ms.
                long ageMs = localTime - playlistLoader.timestamp;
                // A negative age, meaning the file's timestamp is in the future, counts as stale
                // as well. The check runs only when maxAgeMs > 0, so 0 disables it. Example: with
                // maxAgeMs 86,400,000 and an age of 90,000,000, the status becomes STALE and null
                // is returned.
                if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs))) {
                    // We know the playlist's age and it's existing but
                    // too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can query it without the service
     * instance. It returns UNKNOWN when nothing is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This file name must match the one used in setStatus, or the status is never found.
        SharedPreferences sPrefs = contextWrapper.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sPrefs != null) {
            if (sPrefs.contains(SHARED_PREFERENCE_STATUS)) {
                // Enum.valueOf throws on a name that is not a constant. Stored values come from
                // setStatus via name(), so renaming a constant breaks reading an older stored
                // status.
                playlistStatus = PlaylistStatus.valueOf(
                        sPrefs.getString(
                            SHARED_PREFERENCE_STATUS,
                                /* Default value in case there's no SHARED_PREFERENCE_STATUS label in the
                                 * shared preferences. */
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /** Returns the prefix part for the actions of this component. */
    public static String getActionPrefix() {
	    // Every action and broadcast name starts with this prefix, so changing it renames all of
	    // them.
	    return "com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.";
    }

    /** Assigns an object to the global #currentPlaylist field.
     * @param playlist The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
	    // The field is static, so the playlist is shared by every service instance in the process.
	    currentPlaylist = playlist;
    }

    /** Saves a playlist to a file and broadcasts the result.
     * @param playlist The playlist to save.
     * @param filename Name of the file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Nothing is written without a playlist and a non-empty filename. A null filename is left
        // out of the error broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, so onDestroy sees the writer and skips cancelling it while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
	            try {
		            playlistLoader.write(this, filename);
		            // SAVED is stored before the broadcast, so receivers reading the status see
		            // the final value.
		            setStatus(PlaylistStatus.SAVED);
		            // Broadcast the saved playlist's filename.
		            Intent event = new Intent();
		            // Set the action for the intent.
		            event.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		            event.addCategory(Intent.CATEGORY_DEFAULT);
		            event.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(event);
	            } catch (IOException ioe) {
		            ioe.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
	            }
            }
        }
    }

        /** Sets the status and stores it in the shared preferences, where {@link #readStatus} finds it.
        * @param status The status to set.
        */
    private void setStatus(PlaylistStatus status) {
        // Set the variable directly for the current object...
        this.status = status;
        // Store the status code additionally in the shared preferences, for access by other
        // objects.
		SharedPreferences sPrefs = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sPrefs != null) {
            // Modifying values then needs instantiating an Editor object:
            SharedPreferences.Editor editor = sPrefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_STATUS, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /** Convenience method for broadcasting error events.
     * Broadcasts the current status together with the given filename and playlist ID,
     * where these aren't null. */
    private void broadcastError(String filename, String playlistId) {
        Intent event = new Intent();
        event.setAction(BROADCAST_PLAYLIST_ERROR_ACTION);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus first, because the broadcast carries the status field as it
        // is now.
        event.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) event.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) event.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(event);
    }

        /** Getter method for the current playlist.
         * @return The value of the #currentPlaylist field.
         */
        static Playlist getCurrentPlaylist() { return currentPlaylist; }

        /** Expansion of the current playlist in progress?
         * @param contextWrapper The context to determine if an expansion task is running.
         * @return Is #currentPlaylist expanding just now?
         */
        static boolean isExpanding(ContextWrapper contextWrapper) {
            return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        }

        /** Loading a playlist just now?
         * @param contextWrapper The context determining if a load or expansion task is running.
         * @return Is #currentPlaylist loading or expanding just now?
         */
        static boolean isLoading(ContextWrapper contextWrapper) {
            PlaylistStatus readStatus = readStatus(contextWrapper);
            // EXPANDING counts as loading here and as saving in isSaving.
            return (readStatus == PlaylistStatus.LOADING) ||
				(readStatus == PlaylistStatus.EXPANDING);
        };

        /** Saving a playlist just now? Or expanding it just now?
         * @param contextWrapper The context determining if an expanding/ saving task is running.
         * @return Is #currentPlaylist saving or expanding at the current time?
         */
        static boolean isSaving(ContextWrapper contextWrapper) {
            PlaylistStatus readStatus = readStatus(contextWrapper);
            return (readStatus == PlaylistStatus.SAVING) ||
				(readStatus == PlaylistStatus.EXPANDING);
        };

        /** Initialize resources.
         */
        @Override
        public void onCreate() {
            // Every broadcast uses broadcastManager, so it must be set here before any request is
            // handled.
            super.onCreate();
            // Set the broadcastManager variable.
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

	    /** Cancels running loader and expander work.
	     */
	    @Override
	    public void onDestroy() {
		    // A loader is left running while the status is SAVING, so an ongoing write can finish.
		    if (status != PlaylistStatus.SAVING) {
			    if (playlistLoader != null)
				    if (playlistLoader.isReading() || playlistLoader.isWriting())
					    // Cancel the loader unless a save is in progress.
					    playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
		    }
		    if (playlistExpander != null) {
			    if (playlistExpander.isRunning() || playlistExpander.isPending())
				    playlistExpander.cancel();
		    }
		    // Called last, after the loader and expander have been asked to stop.
		    super.onDestroy();
	    }

        /** Handle the action requests sent to this service.
         * @param intent The intent that brought the current invocation of this
         *               method.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
	                // Set before the filename is validated, so isLoading reports true as soon as
	                // the request is handled.
	                setStatus(PlaylistStatus.LOADING);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Default maximum age: one day.
	                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	                if ((filename == null) || "".equals(filename)) {
	                    // The only thing we need for ACTION_LOAD to succeed
	                    // is the filename.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
	                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // A cancel can arrive from onStartCommand on the main thread while this worker
                    // thread is loading. Any of the three signals turns the result into
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast the BROADCAST_PLAYLIST_LOADED_ACTION intent.
                        if (playlist != null) {
                            Intent event = new Intent();
                            // Set the action for the intent.
                            event.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                            event.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers that call getCurrentPlaylist
                            // see the loaded playlist. It is only replaced on success.
                            currentPlaylist = playlist;
                            event.putExtra(EXTRA_FILENAME, filename);
                            event.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(event);
                        }
                    } else {
                        // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                        // receivers can tell why loading failed.
                        Intent event = new Intent();
                        // Set the action for the intent.
                        event.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        event.addCategory(Intent.CATEGORY_DEFAULT);
                        event.putExtra(EXTRA_STATUS, status.name());
                        event.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(event);
                    }
                    return;
                } else if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
	                Playlist pl = getCurrentPlaylist();
                    if (pl == null) {
                        // There's no playlist to expand.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String playlistId = pl.id;
					Playlist playlist = null;
					// Each ID defaults to 0 when the extra is absent. All four are passed to
					// getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean doSaveAfterExpanding = false;
					String expPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test. savePlaylist then sets ERROR_SAVING.
                    if (!"".equals(expPlaylistFilename)) {
                        doSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Don't expand if cancel was ordered.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
                    } else if (pl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in a field so onStartCommand can cancel the builder while
                            // addEntries runs.
                            playlistExpander = new Playlist.Builder(pl.id, pl.name);
                            if (playlistExpander != null) {
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the playlist's attributes to the expanded playlist.
                                playlistExpander.author = pl.author;
                                playlistExpander.comment = pl.comment;
                                playlistExpander.genre = pl.genre;
                                playlistExpander.artwork = pl.artwork;
                                playlistExpander.className = pl.className;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build(), so a cancel during expansion reports
                    // CANCELLED_EXPANDING rather than EXPANDED.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // The expansion has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Broadcast the BROADCAST_PLAYLIST_EXPANDED_ACTION intent.
                        setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent event = new Intent();
                            // Set the action for the intent.
                            event.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            event.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded copy replaces the current playlist before the broadcast
                            // goes out.
                            currentPlaylist = playlist;
                            event.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(event);
                        }
                        // Saving runs only after a successful expansion and writes the expanded
                        // playlist. Its SAVING and SAVED statuses overwrite EXPANDED.
                        if (doSaveAfterExpanding) {
                            savePlaylist(playlist, expPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves the static current playlist. If none is set, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand().
                }
            }
        }

    /** Handles ACTION_CANCEL requests right away, before they are queued for
     * #onHandleIntent(), by cancelling the running loader and expander and stopping the service.
     * @param intent The request.
     * @param flags See Service.onStartCommand().
     * @param startId See Service.onStartCommand().
     * @return The result of the base class implementation.
     *
     * @see IntentService#onStartCommand(Intent,int,int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent !=  null) {
            final String action = intent.getAction();
            // This runs on the main thread before the request is queued, so a cancel takes effect
            // while the worker thread is still busy.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
                }
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() without a start ID stops the service even if other requests are still
                // queued.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
