/*
 * Player kinds the user can pick; STREAM is the only one and the stored default.
 */
package com.E.L.I.lab.dev3939.andapps008;

/** Kind of player the user prefers. */
public enum PlayerType {
    STREAM
}
