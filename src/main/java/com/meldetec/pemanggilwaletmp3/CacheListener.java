/*
 * AudioCacheMap calls it synchronously after a status is stored.
 */
package com.meldetec.pemanggilwaletmp3;

/**
 * Hears every status change of a cache item.
 */
public interface CacheListener
{
    void onItemStatusChanged(String sourceUri, CacheItem.CacheStatus status);
}
