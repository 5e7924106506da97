/*
 * Minutes are not wrapped into hours, so 3600000 ms formats as "60:00"; any remainder under a
 * second is dropped.
 */
package com.E.L.I.lab.dev3939.andapps008;

import java.util.Locale;

/** Time labels of the player controls. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", for example 75000 gives "1:15"; a negative time counts as 0. */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
