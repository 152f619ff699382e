/*
 * Fourteen constants naming the stages and outcomes of loading, expanding and saving, plus
 * UNKNOWN.
 */
package com.valrotra.ahmednufays;

/**
 * What a playlist manager last did, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, SAVED,
    ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING
}
