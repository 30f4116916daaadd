/*
 * Lifecycle states of a playlist manager, covering loading, expanding and saving, where each phase
 * has its own error and cancel outcome.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Status of a playlist manager. The constant names are stored in the managers' shared
 * preferences, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
