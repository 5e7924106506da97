/*
 * Turns station indexes into names from the station_names array, with index 0 as the default that
 * out-of-range indexes fall back to.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;

/** The app's station configuration, read from R.array.station_names; the first entry is the default. */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    /** Loads the configuration and gives the index of the station in use. */
    public static int load(Context context) {
        // Reads no resources; it only gives the default index.
        return getDefaultIndex(context);
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /** The name of the station at index; -1 or an unknown index gives the default station. */
    public static String getStationName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        // With three names, index 3 or -1 becomes 0 and returns the first name.
        if (index < 0 || index >= names.length) {
            index = getDefaultIndex(context);
        }
        return names[index];
    }
}
