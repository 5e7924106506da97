/*
 * Lets callers check whether the player supports seeking, then seek to a position in milliseconds.
 */
package com.E.L.I.lab.dev3939.andapps008;

/** The audio service's player, as far as callers may drive it directly. */
public interface PlaybackControl {
    enum Action { SEEK_TO }

    boolean supportsAction(Action action);

    void seekTo(int millis);
}
