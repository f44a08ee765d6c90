/*
 * Declares the callback through which changes to a cache entry are reported, passing the entry's
 * key and its new CacheState.
 */
package com.mivorio.dev657132.app931897;

/**
 * Implemented by AudioCacheService. The screens only keep a reference of this type and clear it.
 */
public interface AdController {

    /**
     * Told of every change to a cache entry, with the entry's key and its new state.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

}
