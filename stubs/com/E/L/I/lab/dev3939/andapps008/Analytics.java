package com.E.L.I.lab.dev3939.andapps008;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event is written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void trackScreenEvent(String category, String action, String label) {
        Log.i(TAG, "screen " + category + " / " + action + (label == null ? "" : " / " + label));
    }
}
