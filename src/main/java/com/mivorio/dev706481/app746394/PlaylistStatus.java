/*
 * Groups the managers' states into loading a stored file, expanding remote playlists and saving,
 * with UNKNOWN before any of them.
 */
package com.mivorio.dev706481.app746394;

/**
 * What a playlist manager is doing or last did. The managers store and broadcast the constant's
 * name() and read it back with valueOf, so a renamed constant breaks stored values.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
