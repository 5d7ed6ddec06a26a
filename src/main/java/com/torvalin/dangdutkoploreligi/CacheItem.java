package com.torvalin.dangdutkoploreligi;

/**
 * One entry of an {@link AudioCacheMap}: where a song's file goes, its size, its download status
 * and whether the file is cached.
 */
public class CacheItem {
    /**
     * The download states of an item.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The local file path, "" when none is known.
     */
    String path = "";

    /**
     * The size in bytes, 0 when unknown.
     */
    int size;

    /**
     * The current download status.
     */
    Status status = Status.READY;

    /**
     * Whether the file has been downloaded into the cache.
     */
    boolean cached;

    /**
     * @return a new item with no path, no size, READY and not cached
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
