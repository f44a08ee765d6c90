/*
 * A mutable cache record with a download state, a file name, a saved flag and the package-private
 * filePath and value. copy duplicates every field, so changing the copy leaves the original
 * untouched.
 */
package com.mivorio.dev657132.app931897;

/**
 * One record of the audio cache, keyed by the item URI. AudioCacheMap hands out copies.
 */
public final class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Name of the cached file (not a path), "" when there is none.
     */
    public String fileName = "";
    /**
     * True while the downloaded file is in the cache.
     */
    public boolean saved;
    String filePath = "";
    int value;

    /**
     * The neutral item: NONE, not saved, no file.
     */
    static CacheItem empty() {
        // A new object on every call, so callers may change it freely.
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.saved = saved;
        item.filePath = filePath;
        item.value = value;
        return item;
    }

}
