/*
 * The constants group by step: LOADING, EXPANDING and SAVING each have their own error constant,
 * and the first two also have a cancelled one.
 */
package com.meldetec.pemanggilwaletmp3;

/**
 * What Audio142866_PlaylistManager last did with the current playlist. The manager stores the
 * constant's name in SharedPreferences and reads it back with valueOf, so renaming one breaks a
 * stored status.
 */
public enum PlaylistStatus
{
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
