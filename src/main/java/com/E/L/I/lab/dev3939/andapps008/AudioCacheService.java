/*
 * Runs an Android service that keeps a local cache of audio files keyed by source URI, with one
 * current AudioCacheMap plus a static registry of maps by cache filename. Downloads, saves, loads
 * and off-cache updates are handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater through intents. Their results come back as local broadcasts to four inner
 * receivers, which update the map, the pending-key set and the active-download count, then
 * re-broadcast under AudioCache actions. onCreate must run first because it sets up the broadcast
 * manager and the receivers that every later path relies on. One save and one load are tracked at
 * a time, and a change timestamp compared with a save timestamp decides whether the map needs
 * saving.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its TrackInfoTask setters forward item progress, status and downloaded flags to whichever map is
 * current.
 */
public class AudioCacheService extends Service implements TrackInfoTask {

    /**
     * Shared by every instance in the process and created lazily by putCacheMap, so maps stay
     * reachable by filename after the service that made them is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Assigned in onCreate, and every broadcast and receiver registration goes through it, so
     * broadcasting before onCreate would dereference null.
     */
    LocalBroadcastManager localBroadcastManager = null;

    /**
     * Names the cache that cacheMap belongs to, and an empty string means none has been selected.
     * Only switchCache assigns it. Download intents carry it so receivers can tell whether a
     * result belongs to the active cache.
     */
    private String currentFilename = "";

    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    /**
     * Holds the filename of the save in flight, or an empty string when idle. startSaver refuses a
     * second save with the same name, and the saver receiver clears it on SAVED, CANCELLED or
     * ERROR for that name.
     */
    private String savingFilename = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    /**
     * Holds the filename of the plain load in flight, or an empty string when idle. startLoader
     * refuses a repeat of the same name, and the loader receiver clears it when that load ends.
     */
    private String loadingFilename = null;
    /**
     * The saver receiver starts it after any save result, and startLoader clears it when it starts
     * the same name itself.
     */
    private String queuedFilename = ""; // queued file to be loaded
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    /**
     * hasChanged compares these two timestamps in milliseconds. A later change time means the map
     * has unsaved edits.
     */
    private long lastSaveTime = 0;
    /**
     * Bumped on every item status change and by a merge load, so the next saveIfChanged starts a
     * save.
     */
    private long lastChangeTime = 0;

    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Raised once per download started in startDownload and lowered on each finishing event for a
     * pending key. It is clamped at zero, and reaching zero saves if needed and leaves the
     * foreground.
     */
    private int activeDownloads = 0;
    /**
     * Set back to null whenever it becomes empty, so the null check in isPending also covers the
     * empty case.
     */
    private Set<String> pendingDownloads = null; // files waiting to be downloaded [FROM keys]

    /**
     * When non-null, it receives each status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private TrackInfoTask.StatusListener listener;

    /**
     * Given to every map this service creates or adopts, it turns each delete result into a
     * DELETED broadcast or an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) broadcastDeleted(key, path); else broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at construction so a map exists before onCreate. onCreate replaces it only when it is
     * null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);

    /**
     * Attached as statusListener to whichever map becomes current, so every item state change is
     * reported through it.
     */
    private TrackInfoTask.StatusListener itemListener = new TrackInfoTask.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Recording the time first makes hasChanged true for any change, which is what lets
            // saveIfChanged and onDestroy decide to persist.
            lastChangeTime = System.currentTimeMillis();
            // Local Broadcast
            Intent intent = new Intent();
            intent.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name string, next to the key under the FILE
            // extra.
            intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.STATUS", status.name());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // Any additional handling
            if (listener!= null) listener.onStatusChanged(key, status);
        }
    };

    //region ANDROID OS
    public AudioCacheService() {
        super();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, giving clients direct access
     * to the public methods below.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the notification channel, the map directory and the current map's listener, then
     * registers the four local receivers.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Local Receiver
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // NOTIFICATIONS
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from Android O. The id "audio_cache" must match the one in
        // getNotificationBuilder, or download notifications would have no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Both static settings are applied before any map or download uses them.
        ConnectionPolicy.init(this);
        // Every AudioCacheMap reads this static path, which is resolved to an "audio_cache" folder
        // inside the app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        // CACHE MAP: if this is called twice, the second time it should already be created as Static
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) this.cacheMap = new AudioCacheMap(this.mapListener);
        // NOTE: Always override so we have the right one and not stale intermediates
        this.cacheMap.statusListener = this.itemListener;

        // DOWNLOAD
        if (this.downloaderReceiver == null) {
            // Each receiver block runs only while its field is null, so a repeated onCreate does
            // not register the same receiver twice.
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                // LOCAL Receiver
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        // SAVER
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                // LOCAL Receiver
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // An empty string marks that no save is in flight, which startSaver's comparison
                // relies on.
                this.savingFilename = "";
            }
        }

        // LOADER
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                // LOCAL Receiver
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // An empty string marks that no load is in flight, so the first startLoader call
                // is not refused.
                this.loadingFilename = "";
            }
        }

        // DOWNLOAD MANAGER
        if (this.updaterReceiver == null) {
            // Handles results from AudioCacheUpdater, which applies downloads to cache files other
            // than the active one.
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                // LOCAL Receiver
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. Unknown actions are ignored, and START and SET_ITEM do
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.START")) {
            // NOT needed
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.SAVE_CACHE")) {
            String filename = null;
            // An empty or missing FILENAME falls back to currentFilename, and if both are empty
            // startSaver later ignores the request.
            filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
            // ensure filename
            if ((filename == null || filename.length() == 0)
                    && this.currentFilename != null && this.currentFilename.length() > 0)  filename = this.currentFilename;
            // Check if we need to save it
            if (!intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only
                // when a change is newer than the last save, and startSaver still skips a name
                // already being saved.
                saveCache(filename);
            }
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.LOAD_CACHE")) {
            String filename = null;
            // The same fallback applies here. startLoader then ignores an empty name or one that
            // is already loading.
            filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
            // ensure filename
            if ((filename == null || filename.length() == 0)
                    && this.currentFilename != null && this.currentFilename.length() > 0)  filename = this.currentFilename;
            // Start if we do not know about it
            startLoader(filename);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.SET_ITEM")) {
            // NOTE: if you send CACHE_FILENAME we will apply if it is the current cache only
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT reaches
            // startDownload as null.
            startDownload(
                intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI"), intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DELETE")) {
            // Deletion may finish asynchronously, and its outcome is reported by broadcast.
            deleteCachedFile(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system will not recreate the service to redeliver a command
        // after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks Android to call onRebind instead of onBind when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Direct binding, so no rebind is needed
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Receivers are unregistered first, so the save started below reports to no receiver of this
     * instance. The map is then detached, because it may stay alive in the static registry.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {
            // LOCAL Receiver
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            // LOCAL Receiver
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            // LOCAL Receiver
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            // LOCAL Receiver
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // ADDITIONAL
        saveIfChanged();
        // Cache Map
        if (this.cacheMap != null) {
            // Clearing both listeners stops a map kept in the registry from calling back into this
            // destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // With the map gone, the null-checking public methods become no-ops or return empty
        // results.
        this.cacheMap = null;

        super.onDestroy();
    }
    //endregion

    //region STATIC Methods

    // Allow secondaries to feed in cache maps
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {

        // An empty name is ignored and a null map removes the entry. startSaver, selectFile,
        // switchCache and the merge load all register maps here.
        if (filename == null || filename.length() <= 0) return;
        if (AudioCacheService.cacheMaps == null) AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (AudioCacheService.cacheMaps == null) return;

        if (cacheMap != null) AudioCacheService.cacheMaps.put(filename, cacheMap);
        else AudioCacheService.cacheMaps.remove(filename);
    }

    public static AudioCacheMap getCacheMap(String filename) {

        // Returns null for an empty name, before any map has been registered, or for an unknown
        // name.
        if (filename == null || filename.length() <= 0) return null;
        if (AudioCacheService.cacheMaps == null) return null;

        return AudioCacheService.cacheMaps.get(filename);
    }

    // Remember that a cache file is no longer on the device
    private static void markNotFound(Context context, String filename) {

        // Writes "notfound_" plus the filename as true into the private "AudioCacheService"
        // preferences. loadCache reads that key to skip merge loads, and apply writes it in the
        // background.
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    //endregion

    //region PUBLIC UTILITY Methods

    private boolean hasChanged() {
        // The comparison is strict: with a change at 1000 and a save at 1000 it returns false, and
        // with a change at 1001 it returns true.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Returns an empty string when there is no map, for example after onDestroy.
     */
    public final String getFilePath(String key) {

        return (this.cacheMap == null ? "" : this.cacheMap.getPath(key));
    }

    public final CacheItem getCacheItem(String key) {

        // With no map, callers get CacheItem.empty() instead of null.
        return (this.cacheMap == null ? CacheItem.empty() : this.cacheMap.getItem(key));
    }

    //endregion

    //region PUBLIC METHOD IMPLEMENTATION

    //region TrackInfoTask IMPLEMENTATION
    @Override
    public final void setItemProgress(String key, int progress) {
        // These TrackInfoTask setters are dropped silently once cacheMap has been nulled in
        // onDestroy.
        if (this.cacheMap != null) this.cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (this.cacheMap != null) this.cacheMap.setStatus(key, status);
    }

    @Override
    public final void setItemFlag(String key, boolean downloaded) {
        if (this.cacheMap != null) this.cacheMap.setDownloaded(key, downloaded);
    }
    //endregion

    // Applies to current Cache Map only - BROADCASTED
    public final boolean download(String key) {
        // Requests a plain download with no overwrite, no autoplay and no notify intent. The
        // return value follows startDownload.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when a delete has started or there is nothing left to delete. It returns false
     * for no map, an empty key, a connection policy refusal or a key not in the map. The real
     * outcome arrives later by broadcast.
     */
    public final boolean deleteCachedFile(final String key) {

        if (this.cacheMap == null || key == null || key.length() <= 0) return false;
        if (!ConnectionPolicy.isAllowed()) return false;
        // Safety check
        if (!this.cacheMap.isInCache(key)) return false;

        final String path = this.cacheMap.getPath(key);

        // An empty stored path counts as deleted, but no state is changed and nothing is
        // broadcast.
        if (path == null || path.length() <= 0) {
            return true;
        }
        // If it does not exist can still say it has been deleted
        if (!(new File(path)).exists()) {
            // A file that is already gone is reset to not downloaded and READY at once, and no
            // DELETED broadcast is sent.
            this.cacheMap.setDownloaded(key, false);
            this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
            return true;
        }

        // The callback runs after the background delete and reads the cacheMap field at that
        // moment. If the cache was switched meanwhile, the update goes to the map current at
        // callback time.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Update Map
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastDeleted(key, path);
                } else broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        });
        deleteTask.execute(path);

        return true;
    }

    /**
     * Returns true if the key is already pending, if it is cached with a file on disk, or if a
     * download was started. It returns false when there is no map, the key is empty or the
     * connection policy refuses. isPending runs first and tolerates a null key.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent notifyIntent) {
        if (isPending(key)) return true; // still pending not new

        if (this.cacheMap != null && key != null && key.length() > 0) {
            // Check if we have it already and do no need to overwrite
            if (!overwrite && this.cacheMap.isInCache(key)) {
                String path = this.cacheMap.getPath(key);
                // Ensure path exists and broadcast if it does
                if ((new File(path)).exists()) {
                    this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    // Local Broadcast about the cached file notification
                    Intent intent = new Intent();
                    intent.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", key);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH", path);
                    this.localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (ConnectionPolicy.isAllowed()) {
                // Setting QUEUED goes through itemListener, which broadcasts the change and marks
                // the map as changed.
                this.cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // NOTE: create the directory
                (new File(this.cacheMap.getDirectory())).mkdirs();
                // NOTE: generate a temporary file
                String tempPath = this.cacheMap.createTempPath(key);
                // NOTE: yes there is duplication of temp path across both objects... need to keep
                this.cacheMap.setTempPath(key, tempPath);
                // TO_PATH is read after setTempPath, so the downloader receives the map's path for
                // the key as it stands then. AUDIO_CACHE_FILENAME lets FileDownloaderReceiver
                // decide whether the result belongs to the active cache.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", key);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH", this.cacheMap.getPath(key));
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TIMESTAMP", System.currentTimeMillis());
                if (notifyIntent != null) intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT", notifyIntent);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimetype = new ArrayList<String>();
                unacceptableMimetype.add("text/html");
                intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps008.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetype);
                // The builder is shared with progress updates, so the content text is reset to
                // clear the previous file name.
                Notification newNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every increment here must be matched by one decrement in a receiver, or the
                // service never leaves the foreground.
                this.activeDownloads++;
                //Tell the system that we're a foreground service
                startForeground(R.id.audio_download_notification, newNotification);
                startService(intent);
                // Tracking the key after starting makes a repeat request for it return early at
                // the isPending check.
                trackPending(key);
                return true;
            }
        }

        return false;
    }

    public final boolean isDownloaded(String key) {

        return (this.cacheMap != null ? this.cacheMap.isDownloaded(key) : false);
    }

    public final boolean isInCache(String key) {

        return (this.cacheMap != null ? this.cacheMap.isInCache(key) : false);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by sending FileDownloader a CANCEL action.
     * Map state changes later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {

        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = this.cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", key);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * The filename must be non-null because its length is read directly. Re-selecting the current
     * file does nothing, and a first selection switches with load set to true. Otherwise the
     * current map is registered and saved under its old name before switching. For example, with
     * "a" current, selecting "b" saves "a" and then switches to "b".
     */
    public final void selectFile(String filename) {

        if (filename.length() > 0) {
            // If nothing loaded then we need to load
            // If this is a new one, we need to load
            // If it is the same as last time we do nothing
            if (this.cacheMap != null) {
                // Check for same filename before saving
                if (filename.equals(this.currentFilename)) return;
                // Check for active filename before saving
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Note when merging keep cache here still
                // Save state for new cache when complete
                // Even if it hasn't been merged? Yes we have previous state saved
                AudioCacheService.putCacheMap(this.currentFilename, this.cacheMap);
                // Save API - we just call the private method so we know when it is requested
                saveCache(this.currentFilename);
            }
            // This is also reached when cacheMap is null, which switches without merging or saving
            // anything.
            switchCache(filename, false);
        }
    }

    /**
     * Starts a merge load, whose result is handled in the MERGE_AND_DELETE branch of
     * AudioCacheLoaderReceiver. Files marked not found and the current file are skipped.
     * loadingFilename is not set, so this request is not tracked as the plain load.
     */
    public final void loadCache(String filename) {

        if (filename.length() > 0) {
            // If nothing loaded then we need to load
            // If this is a new one, we need to load
            // If it is the same as last time we do nothing
            boolean notOnDevice = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) notOnDevice = prefs.getBoolean("notfound_" + filename, false);
            }

            // 1st check for file not found
            if (!notOnDevice && !filename.equals(this.currentFilename)) {
                // Start loader with merge and delete last known cache if file not found
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME", filename);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    //endregion

    //region PRIVATE METHODS
    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once and reused. Callers change its content text and progress before each build,
        // so a value from an earlier call stays until it is overwritten.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * With no registered map for the name, a fresh empty map is created, registered and followed
     * by a loader run. When LOADED arrives, the receiver calls switchCache again and takes
     * whatever map is then registered under that name. In that branch the previous map is replaced
     * without a merge.
     */
    private void switchCache(String filename, boolean load) {

        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            // NOTE: Add Listener
            this.cacheMap.statusListener = this.itemListener;
            // Add to static collection of Cache Maps so we can leave running and not reload later
            putCacheMap(filename, this.cacheMap);
            // NOTE: re-check with a load from disk just in case we have switched devices
            // NOTE: because we do not know what is loaded will follow-up with a merge
            startLoader(filename);
        } else {
            // Add Listeners
            cache.deleteListener = this.mapListener;
            // Listeners are reattached because an adopted map may still carry null listeners from
            // onDestroy, or none at all if it was created elsewhere.
            cache.statusListener = this.itemListener;
            // Check if we are going to overwriting cache and if we have previous cache to use it with to merge
            if (load && this.cacheMap != null && cache != this.cacheMap) {
                // Merge from current to loaded, not vice versa as we need to keep current cache elements as main reference for UI status coordination
                cache.merge(this.cacheMap);
            }
            this.cacheMap = cache;
        }

        // Set on both branches, so later downloads are stamped with the new name even before its
        // load finishes.
        this.currentFilename = filename;
    }

    private void saveIfChanged() {

        // Saves the current map under currentFilename, which startSaver skips when the name is
        // empty.
        if (hasChanged()) {
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {

        // A second save for the name already being saved is dropped, not queued. A different name
        // replaces savingFilename, so only the newest save's result is acted on.
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(this.savingFilename)) {
            // Registering the map under the filename makes it reachable through getCacheMap by
            // that name while the save runs, even if the service then switches maps.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Put into Static to ensure we have a "copy" while the save continues
            putCacheMap(filename, map);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The same guard as startSaver, but it uses plain startService and records the name in
     * loadingFilename so the LOADED handler can match it.
     */
    final void startLoader(String filename) {

        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // Running, so reset queue filename
            if (filename.equals(this.queuedFilename)) this.queuedFilename = "";
        }
    }

    /**
     * Safe with a null key or a null set. In both cases the key is simply not pending.
     */
    final boolean isPending(String key) {
        return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
    }

    /**
     * The set ignores duplicates, so tracking a key again from the DOWNLOADING handler does not
     * change its size.
     */
    private void trackPending(String key) {
        if (this.pendingDownloads == null) this.pendingDownloads = new ArraySet<String>();
        this.pendingDownloads.add(key);
    }

    //endregion

    //region BROADCAST METHODS
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", key);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from the map's delete listener and from deleteCachedFile's callback, with the URI
     * key and the file path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", key);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load is adopted and after a merge load finishes, always carrying the
     * loaded filename.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, so receivers only get the filename and cannot
     * tell which kind it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a message and the key under FILE, matching the ERROR broadcast built inline for
     * downloader errors.
     */
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures not tied to one key.
     */
    final void broadcastErrorSimple() {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region PRIVATE METHODS ASYNC

    private void saveCache(String filename) {
        // Always saves the current map, whichever filename is passed.
        startSaver(filename, this.cacheMap);
    }

    //endregion

    //region PRIVATE CLASSES

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Maps FileDownloader results onto the map, the notification and the pending bookkeeping.
         * Results stamped with another cache filename are ignored unless the current map already
         * flags their key as downloaded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // NOTE: if the audio cache filename does not match then the active one, we should trigger downloads to allow for merging when the files are loaded.
            String cacheFilename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUDIO_CACHE_FILENAME");
            // A missing stamp counts as inactive. A download started while "a" was current but
            // finishing after a switch to "b" is also inactive.
            boolean isActive = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI");
                // Inactive results are skipped unless the current map already flags the key as
                // downloaded.
                if (key == null || key.length() <= 0 || (!isActive && !cacheMap.isDownloaded(key))) return;
                String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH");
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                // Keys reported as downloading are tracked even if this instance did not start
                // them, but activeDownloads is not raised for them.
                trackPending(key);

                // Local Broadcast about current download
                // NOTE: These are not sent for Auto Downloads!!
                Intent broadcast = new Intent();
                broadcast.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", key);
                broadcast.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            // This is a separate if rather than an else-if, but the actions differ, so at most one
            // branch matches.
            if ("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                // Full Processing - if active
                if (isActive || cacheMap.isDownloaded(key)) {
                    String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH");
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    // Check if we have an intent for the activity to auto play
                    if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false)) {
                         PendingIntent notifyIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT");
                         if (notifyIntent != null) {
                             // A cancelled PendingIntent is ignored, and the download still counts
                             // as complete.
                             try {notifyIntent.send();} catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // if this is still flagged as pending (e.g. came from this cache map)
                    boolean wasPending = isActive || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    // With two downloads started, the count goes 2, then 1, then 0. Only the last
                    // one saves and calls stopForeground(true), which also removes the
                    // notification.
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // File updates only - if current is Inactive
                if (!isActive) {
                    String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH");
                    // Any missing name, key or path drops the hand-off with no broadcast.
                    if (cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) return;

                    Intent managerIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    // Copy of extras, so we get the Pending Intent
                    if (intent != null) managerIntent.putExtras(intent.getExtras());
                    managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.KEY", key);
                    managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PATH", path);
                    // Fire a start foregrounded service request
                    ContextCompat.startForegroundService(AudioCacheService.this, managerIntent);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!isActive && !cacheMap.isDownloaded(key))) return;

                // Notification Progress
                long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps008.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps008.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.TO_PATH");
                String shortName = "";
                if (path != null) {
                    // The short name is taken after the last separator, so "/x/audio_cache/t1.mp3"
                    // gives "t1.mp3". It falls back to backslash, then to the whole path.
                    int index = path.lastIndexOf('/');
                    if (index < 0) index = path.lastIndexOf('\\');
                    if (index >= 0) shortName = path.substring(index + 1); else shortName = path;
                }
                Notification newNotification = getNotificationBuilder()
                        .setContentText(shortName)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                // The id matches startForeground, so the ongoing notification is updated in place.
                notificationManager.notify(R.id.audio_download_notification, newNotification);
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!isActive && !cacheMap.isDownloaded(key))) return;

                // The CANCELLED state is set for any key that passed the filter. The count drops
                // only for active or pending keys, so it stays matched with startDownload.
                cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                if (isActive || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!isActive && !cacheMap.isDownloaded(key))) return;

                // A non-empty message is forwarded with the key. Otherwise the generic ERROR
                // without a key is sent.
                cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                // Local Broadcast
                String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.ERROR_MESSAGE", error);
                    broadcast.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                else broadcastErrorSimple();
                // Clean up
                if (isActive || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only when the filename matches savingFilename, so results of
     * superseded saves are ignored. Every matching outcome clears savingFilename and starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken on receipt. A status change at 1500 during a save
                    // that reports SAVED at 2000 leaves hasChanged false.
                    lastSaveTime = System.currentTimeMillis();
                    // Local Broadcast
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.E.L.I.lab.dev3939.andapps008.AudioCache.broadcast.SAVED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(messageIntent);
                    savingFilename = "";
                    // Check if we have a filename to load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Loading starts only once the save has ended, so the queued file is not
                        // loaded while the current map is being written.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasChanged still reports
                    // the edits.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Check if we have a filename to load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Failed saves also leave lastSaveTime unchanged, and the error is broadcast
                    // without a filename.
                    broadcastErrorSimple();
                    savingFilename = "";
                    // Check if we have a filename to load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a non-active cache file.
     * Only SAVED broadcasts anything, while CANCELLED and ERROR only settle the count for pending
     * keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Check for key (key), ensure it is not current filename and exists still in context of this cache
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.KEY");
                // The path may be null here. It is passed on unchecked in the DOWNLOADED
                // broadcast.
                if (key == null || key.length() <= 0) return;
                // Get Path
                String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.PATH");

                // Check for intent to auto play
                if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false)) {
                    PendingIntent notifyIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT");
                    if (notifyIntent != null) {
                        try {notifyIntent.send();} catch (PendingIntent.CanceledException e) {}
                    }
                }

                // if this is still flagged as pending (e.g. came from this cache map)
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // If not still pending, but downloaded update anyway for now...
                    broadcastDownloaded(key, path);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.KEY");
                // Non-pending keys are ignored, so the count is not lowered twice for the same
                // download.
                if (key == null || key.length() <= 0 || !isPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.KEY");
                // Like CANCELLED, an error only settles the bookkeeping, and no ERROR broadcast is
                // sent.
                if (key == null || key.length() <= 0 || !isPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. Merge loads from loadCache are matched by their
     * MERGE_AND_DELETE flag, and plain loads from startLoader by loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A null or empty filename ignores the LOADED result entirely.
            if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Check for Merge - if remote filename and is FILE NOT FOUND then sync now
                    boolean merge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.MERGE_AND_DELETE", false);
                    // For a merge, the map registered under the loaded name takes in the current
                    // map and becomes current, but currentFilename stays the same. The loaded
                    // name's file is then deleted, marked not found and dropped from the registry.
                    // For example, with "b" current, loadCache("a") leaves a's entries merged into
                    // the map saved as "b".
                    if (merge) {
                        // Do Nothing if it is the current filename
                        // Do Nothing if it is the same as last time
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // A new name so switch
                            // Do Nothing if can't created
                            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                            // With no map registered under that name, nothing is merged, deleted
                            // or marked.
                            if (cache == null) return;
                            if (cache != null) {
                                // Add Listeners
                                cache.deleteListener = mapListener;
                                cache.statusListener = itemListener;
                                // Always merge
                                // Merge from current to loaded, not vice versa as we need to keep current cache elements as main reference for UI status coordination
                                if (cache != cacheMap && cacheMap != null) cache.merge(cacheMap);
                                // The map is re-registered under currentFilename because the old
                                // registration under that name pointed at the map just merged
                                // from.
                                cacheMap = cache;
                                // Update static map for original filename
                                putCacheMap(currentFilename, cacheMap);
                            }
                            // Delete Remote File of the name provided
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            // The delete runs in the background, and its result is ignored.
                            if (file.exists()) (new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public void onResult(boolean success) {}
                            })).execute(path);
                            // Then add preference to ensure not found
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            // remove cache map
                            if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) AudioCacheService.cacheMaps.remove(filename);
                            // update so we do not save
                            lastChangeTime = System.currentTimeMillis();
                            // Local Broadcast
                            broadcastLoaded(filename);
                        }

                    }
                    // If a non-merge then load the file that was requested
                    else if (filename.equals(loadingFilename)) {

                        // A plain load is adopted only if it is the one recorded in
                        // loadingFilename. switchCache then takes the registered map for the name
                        // and merges the previous map into it.
                        switchCache(filename, true);
                        // Running, so reset queue filename
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        // update so we do not save
                        lastSaveTime = System.currentTimeMillis();

                        // Local Broadcast
                        broadcastLoaded(filename);
                        // Cleared last, so the equals check above saw the name of the load in
                        // flight.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled merge load has no loadingFilename match and is ignored.
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file in a merge load is only recorded, so loadCache skips that name
                // from then on. A missing plain load that matches is reported as a generic error
                // and ends that load.
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastErrorSimple();
                    loadingFilename = "";
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge loads are ignored, and a matching plain load ends with a generic
                // error.
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.MERGE_AND_DELETE", false);
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastErrorSimple();
                    loadingFilename = "";
                }
            }
        }
    }

    //endregion

}
