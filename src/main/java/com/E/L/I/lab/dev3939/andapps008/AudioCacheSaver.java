/*
 * Saves a cache map that AudioCacheService holds in memory to the file of the same name, working
 * on the IntentService worker thread. It reports SAVED or ERROR by local broadcast, carrying the
 * file name. The notification built here is also used by AudioCacheUpdater.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map held by AudioCacheService.getCacheMap(FILENAME) to that file in the app's files
 * folder. It is started with startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 2, so each service's foreground notification has its own
     * ID.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so startForeground is called on
        // every start, even while an earlier intent is still being written.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The foreground notification of the cache's helper services. */
    static Notification notification(Context context) {
        // The channel "audio_cache" is created by AudioCacheService, which starts these services.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
        // When getCacheMap returns null, no file is touched and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // write is synchronized on the map, so this waits for any AudioCacheUpdater write
                // of the same map to finish.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action ends in SAVED or ERROR.
        Intent broadcast = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
