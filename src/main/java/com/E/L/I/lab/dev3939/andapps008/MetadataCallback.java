package com.E.L.I.lab.dev3939.andapps008;

/** Receives the tags read by AssetInfoTask or CacheLoadTask, on the UI thread. */
public interface MetadataCallback {
    /** metadata is null when the file has no tags or could not be read. */
    void onMetadata(TrackMetadata metadata);
}
