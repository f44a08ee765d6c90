/*
 * Fixed switches for cache behaviour, plus a live check of the temporary directory.
 */
package com.mivorio.dev657132.app931897;

import java.io.File;

/**
 * What the cache may keep and download.
 */
final class CachePolicy {

    /**
     * A cached file counts as present only when this holds.
     */
    static boolean keepTracksInCache() {
        // Always true, so every check that depends on it passes.
        return true;
    }

    /**
     * QUEUED remote items are downloaded again.
     */
    static boolean downloadQueuedTracks() {
        // Always true as well.
        return true;
    }

    /**
     * True when the app's cache directory (java.io.tmpdir on Android) exists and can be written.
     */
    static boolean isCacheAvailable() {
        // Checked anew on every call, so a directory that was removed or made read-only is
        // noticed.
        File directory = new File(System.getProperty("java.io.tmpdir"));
        return directory.isDirectory() && directory.canWrite();
    }

}
