/*
 * Names the stages of loading, expanding and saving a playlist, each with an in-progress value and
 * its success, error and cancelled outcomes.
 */
package com.E.L.I.lab.dev3939.andapps008;

/** Status of a playlist manager's last step; persisted by name(). */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
