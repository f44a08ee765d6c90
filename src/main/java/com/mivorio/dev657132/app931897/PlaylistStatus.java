/*
 * A manager's statuses grouped by phase: loading, expanding and saving, each with in-progress,
 * error and outcome values, and cancel values for the first two.
 */
package com.mivorio.dev657132.app931897;

/**
 * A playlist manager's last status. The managers store name() in their preferences and send it
 * as the STATUS extra; the screens read it back with valueOf, so the names never change.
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
