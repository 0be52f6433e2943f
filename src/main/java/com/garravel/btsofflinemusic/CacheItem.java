package com.garravel.btsofflinemusic;

/**
 * One entry of the offline cache: the download or playback state of a track, whether its file is
 * kept offline, the name of that file in the cache directory, and a saved progress value.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean keepOffline;
    public String fileName;
    public int progress;

    public CacheItem() {
    }

    /**
     * A copy, so a caller can read an entry without holding the map's lock.
     */
    CacheItem(CacheItem other) {
        this.state = other.state;
        this.keepOffline = other.keepOffline;
        this.fileName = other.fileName;
        this.progress = other.progress;
    }

    /**
     * A new item each time, state NONE and no file, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
