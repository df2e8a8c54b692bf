/*
 * Pairs each stage, loading, expanding and saving, with its outcomes; as values are stored by
 * name, renaming a constant orphans the saved ones.
 */
package com.mr.crazy.rivaljo2019;

/**
 * The status of Audio334934_PlaylistManager, stored by name in its shared preferences.
 */
public enum PlaylistManagerStatus {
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
