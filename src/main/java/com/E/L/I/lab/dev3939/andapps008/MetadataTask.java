/*
 * Base type for the screens' background track-info loaders, which report no progress. It also
 * holds two static helpers the loaders share. readTags turns a MediaMetadataRetriever's artist,
 * album and year tags into a TrackMetadata, and release frees the retriever without letting a
 * failure escape.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info loader: the screens keep the running one in a single field so that they can cancel
 * it. The result is delivered on the UI thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The artist, album and year tags of the retriever's source, or null when it has none. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all three tags are missing. A source with one tag still yields an object
        // whose other fields stay null rather than "".
        if (metadata.artist == null && metadata.album == null && metadata.year == null) return null;
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Anything thrown by release is swallowed, so a caller's cleanup step never throws.
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to release
        }
    }
}
