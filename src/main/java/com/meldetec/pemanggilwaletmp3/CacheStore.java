/*
 * Every query and change takes the source URI as its key. AudioCacheMap answers an unknown URI
 * with empty defaults and adds it on the first setter.
 */
package com.meldetec.pemanggilwaletmp3;

/**
 * What a client of the audio cache can ask and change, item by item, keyed by source URI.
 * AudioCacheMap holds the items and AudioCacheService hands every call to its current map.
 */
public interface CacheStore
{
    CacheItem getItem(String sourceUri);

    String getCachePath();

    void setCacheListener(CacheListener cacheListener);

    void setProgress(String sourceUri, int progress);

    void setItemStatusAndProgress(String sourceUri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String sourceUri, CacheItem.CacheStatus status);

    void setItemPath(String sourceUri, String destPath);

    void setItemDownloaded(String sourceUri, boolean downloaded);

    boolean isCached(String sourceUri);

    CacheItem.CacheStatus getItemStatus(String sourceUri);

    String getItemPath(String sourceUri);

    String getItemFileName(String sourceUri);

    boolean hasItem(String sourceUri);

    /**
     * Returns a path only; in AudioCacheMap each call gives a new name under getCachePath.
     */
    String generateItemPath(String sourceUri);
}
