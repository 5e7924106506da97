/*
 * Reads the user's preferred player kind from the default shared preferences.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player preferences. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        // Falls back to STREAM when nothing is stored. A stored name that is not a PlayerType
        // constant makes valueOf throw.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
