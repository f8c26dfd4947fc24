/*
 * A mutable record of one cached audio URI, all four of whose fields AudioCacheMap parcels. A
 * fresh one means path "", not downloaded, NONE and progress 0.
 */
package com.meldetec.pemanggilwaletmp3;

/**
 * One audio item of the cache: where its file lies, whether it is on disk, and how far it got.
 */
public class CacheItem
{
    /**
     * The names are broadcast as they are, see AudioCacheService.broadcastStatusChange.
     */
    public enum CacheStatus
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * What is known of a URI that the cache does not hold: no path, NONE.
     */
    public static CacheItem empty()
    {
        // Returns a new instance on each call, so a caller may change it without touching any
        // other item.
        return new CacheItem();
    }
}
