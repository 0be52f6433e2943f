package com.garravel.btsofflinemusic;

/**
 * What a client may ask of the offline cache, and the listener told about status changes.
 */
public interface AudioCacheControl {
    /**
     * Told about every status change of a cache entry, keyed by track URL.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean hasItem(String key);

    CacheItem getItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    boolean enqueueDownload(String from);

    boolean deleteCache(String from);
}
