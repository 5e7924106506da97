package com.E.L.I.lab.dev3939.andapps008;

import android.net.Uri;

import java.net.URI;

/** Prepares URIs before they are handed to another app. */
public final class UriUtils {

    private UriUtils() {
    }

    /** The URI to dispatch for the given option flags; no flag changes the URI. */
    public static Uri transform(Uri uri, int flags) {
        return uri;
    }

    /** The URI with its path normalised; throws IllegalArgumentException for a malformed one. */
    public static Uri resolve(Uri uri) {
        return Uri.parse(URI.create(uri.toString()).normalize().toString());
    }
}
