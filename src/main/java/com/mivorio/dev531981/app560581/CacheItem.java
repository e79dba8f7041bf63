package com.mivorio.dev531981.app560581;

/**
 * The cache record of one track, kept by AudioCacheMap under the track's uri (the key).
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

    /** The track uri this record belongs to. */
    public String key;
    public CacheState state = CacheState.NONE;
    /** True while a downloaded file of the track is in the cache folder. */
    public boolean available;
    /** The cache file's name relative to the cache folder; AudioCacheService.getFilePath makes it absolute. */
    public String filePath;
    /** Download progress, or the saved playback position, as AudioCacheService reports it. */
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /** A record for a track the cache does not know: state NONE, no file. */
    public static CacheItem empty() {
        return new CacheItem(null);
    }
}
