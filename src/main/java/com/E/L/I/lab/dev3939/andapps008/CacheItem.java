/*
 * One mutable cache record whose public fields callers change directly; empty() gives a fresh
 * record in state NONE that is not kept.
 */
package com.E.L.I.lab.dev3939.andapps008;

/**
 * One cache record of an AudioCacheMap: the state shown for the track, whether its downloaded
 * file is kept, the name of that file in the cache folder, the temporary download path and the
 * saved playback position.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean keep = false;
    public String fileName = "";
    public String tempPath = "";
    public int position = 0;

    /** A record that is in no map: NONE, not kept, no file. */
    public static CacheItem empty() {
        // Each call builds a new instance, so two callers never share one record's fields.
        return new CacheItem();
    }
}
