/*
 * Records a finished download in a cache map that may not be the one in use, working on the
 * IntentService worker thread. After writing, it broadcasts SAVED or ERROR and passes the KEY,
 * PATH, AUTOPLAY and any AUTOPLAY_INTENT of the request on to the receiver.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache map AUDIO_CACHE_FILENAME, which is not the
 * current one, and saves that file. The map held for that name is used if there is one, else the
 * file, else a new map. Started with startForegroundService, so each start goes foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground with the saver's notification before the intent is queued.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without any broadcast.
        if (intent == null || !"com.E.L.I.lab.dev3939.andapps008.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.KEY");
        String result = "ERROR";
        // A missing filename or key skips the update but still broadcasts ERROR, echoing whatever
        // key was given.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A map held in memory is changed in place, and its statusListener is then called
                // on this worker thread; a map read from file or newly made lives only for this
                // write.
                if (map == null) map = (file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null));
                // keep is what isInCache reads; the state is set too, so isDownloaded and any
                // listener see it.
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // An unreadable existing file already failed in read above, so it is reported as
                // ERROR and never overwritten.
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.KEY", key);
        // The play request is echoed unchanged, so the receiver can go on to play the downloaded
        // file.
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PATH", intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.PATH"));
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) broadcast.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
