package com.E.L.I.lab.dev3939.andapps008;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ad is loaded and the ad container
 * stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.AdPlacement.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
        if (container != null) container.removeAllViews();
    }

    public static void resume() {
    }
}
