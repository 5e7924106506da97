/*
 * Reads a track's tags off the UI thread with MediaMetadataRetriever, then hands them, or null, to
 * the callback on the UI thread.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a cached file (a path or file: URI) or of a remote http(s) file. */
public class CacheLoadTask extends MetadataTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public CacheLoadTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened gives null rather than an exception, and the finally
            // block still releases the retriever.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
