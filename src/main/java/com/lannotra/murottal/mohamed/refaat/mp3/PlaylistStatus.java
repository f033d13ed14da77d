package com.lannotra.murottal.mohamed.refaat.mp3;

/**
 * Outcome of the playlist manager's last task, stored by name in its preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    SAVING,
    EXPANDING,
    EXPANDED,
    SAVED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
