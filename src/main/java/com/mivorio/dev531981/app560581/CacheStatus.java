package com.mivorio.dev531981.app560581;

/**
 * The cache status side of AudioCacheService, as the activities hold it while bound.
 */
public interface CacheStatus {

    /**
     * Told about every change an AudioCacheMap makes to an entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
