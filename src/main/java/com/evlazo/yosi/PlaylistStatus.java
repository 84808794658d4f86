package com.evlazo.yosi;

/**
 * What Audio222597_PlaylistManager is doing or last did; kept in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each have running, cancelled and error values. Saving has no cancelled
     * value.
     */
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
