/*
 * doInBackground derives the status-page URL from the stream URI, reads a bounded part of the page
 * and passes the text to MetadataResult.parse. On failure, fail stores a message and code in
 * fields and returns null. onPostExecute then reads those fields to call onError before
 * onResult(null).
 */
package com.E.L.I.lab.dev3939.andapps008;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the SHOUTcast status page 7.html of the server a live stream URI points at. */
public class StreamInfoTask extends MetadataTask<String, MetadataResult> {

    public interface Callback {
        /** The station's statistics, or null when they could not be had (onError came first). */
        void onResult(MetadataResult result);

        /**
         * Why there is no result. Codes -1 (the page is not a status page) and -3 (the server
         * answered with an error status) carry the failed stream's URI; -2 (no connection) the
         * error text.
         */
        void onError(String message, int code);
    }

    /**
     * Applies to both connecting and reading, so a silent server fails within about ten seconds
     * per phase as an IOException, which gives code -2.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Callback callback;
    private String errorMessage;
    private int errorCode;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataResult doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast gives the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return fail(uris[0], -3);
            }
            String page = read(connection.getInputStream());
            MetadataResult result = MetadataResult.parse(page);
            return result != null ? result : fail(uris[0], -1);
        } catch (IOException e) {
            // A null exception message becomes the text "null"; a malformed stream URI also lands
            // here, since MalformedURLException is an IOException.
            return fail(String.valueOf(e.getMessage()), -2);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private MetadataResult fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // The size is checked after each read, so a page can go past 65536 bytes by one
            // buffer: at 65535 bytes another 4096 are still written, giving 69631 at most.
            for (int n; (n = in.read(buffer)) > 0 && out.size() < 65536; ) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // ISO-8859-1 maps every byte to exactly one char, so decoding never fails whatever charset
        // the page really uses.
        return out.toString("ISO-8859-1");
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        if (result == null) callback.onError(errorMessage, errorCode);
        callback.onResult(result);
    }
}
