/*
 * Each method builds an ACTION_VIEW or ACTION_SENDTO intent for a URI, and the ones that launch go
 * through start, which lets a non-Activity context start activities.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands URIs over to other apps. */
public final class UrlIntents {

    private UrlIntents() {
    }

    /** Opens an app link in the app that takes it; false when no app does. */
    public static boolean openAppLink(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Checking resolveActivity first lets openAppLink return false instead of throwing when no
        // app takes the link.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        start(context, intent);
        return true;
    }

    /** Opens a URL in the app that takes it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent for a URI of the given scheme: messages are composed (sms, smsto), others viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // A context that is not an Activity has no task to join, so starting an activity from
            // it needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
