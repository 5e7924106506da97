/*
 * Static helpers on android.net.Uri: scheme tests for app links and web addresses, a short display
 * form for messages, and a cleaner for tel: numbers. All scheme tests ignore case.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.net.Uri;

/** Tells what kind of link a URI is and how to show it to the user. */
public final class UrlChecks {

    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlChecks() {
    }

    /** A link meant for an app rather than the page: the app link scheme. */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** The URI as a user reads it: without the "scheme://" of a web address. */
    public static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        if (isWebUrl(uri)) {
            url = url.substring(url.indexOf("://") + 3);
        }
        return url;
    }

    /** Shortens a display URL for a message: no trailing slash, long ones cut with an ellipsis. */
    public static String formatDisplayUrl(String displayUrl) {
        String url = displayUrl;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.length() > MAX_DISPLAY_LENGTH) {
            // The cut keeps 39 characters, so with the ellipsis the result is exactly 40 long;
            // only one trailing slash was removed before.
            url = url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
        }
        return url;
    }

    /** A tel: URI with only the dialable characters of its number left. */
    public static Uri normalizeTel(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        StringBuilder dialable = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // Only digits and the dial symbols + * # , ; are kept, so "(01) 23-45" becomes
            // "012345".
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#' || c == ',' || c == ';') {
                dialable.append(c);
            }
        }
        return Uri.fromParts("tel", dialable.toString(), null);
    }

    /** An http or https address, which the WebView can show itself. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
