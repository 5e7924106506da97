/*
 * Records whether audio focus is currently held or has been given up.
 */
package com.E.L.I.lab.dev3939.andapps008;

/** Whether the audio service holds the audio focus. */
public enum FocusState {
    Held, Released
}
