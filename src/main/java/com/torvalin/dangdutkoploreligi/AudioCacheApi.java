package com.torvalin.dangdutkoploreligi;

/**
 * The audio cache as bound clients use it.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
