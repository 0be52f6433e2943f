package com.garravel.btsofflinemusic;

/**
 * Progress and outcome of the playlist manager's latest load, expand or save; kept in
 * preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded and within the maximum age. */
    FRESH,
    /** Found but older than the maximum age, or dated in the future. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
