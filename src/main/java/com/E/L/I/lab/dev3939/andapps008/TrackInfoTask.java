/*
 * Three per-key setters, each addressed by the record's key string, plus a nested listener that
 * reports the new CacheState of a key.
 */
package com.E.L.I.lab.dev3939.andapps008;

/**
 * Per-key control of cache records, implemented by AudioCacheService. Screens hold the service
 * through this type and drop it when the cache service disconnects.
 */
public interface TrackInfoTask {

    /** Stores the saved playback position of the record for key. */
    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheState status);

    /** Sets the keep flag of the record for key (its file is downloaded and kept). */
    void setItemFlag(String key, boolean downloaded);

    /**
     * Callback for status changes, giving the key and its new CacheState.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
