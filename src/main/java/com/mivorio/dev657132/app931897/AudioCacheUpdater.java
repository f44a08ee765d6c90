/*
 * Marks one cache entry as downloaded in a stored cache map and saves it, on the IntentService
 * worker thread while in the foreground. The map comes from AudioCacheService when one is
 * registered under the file name, else from AudioCacheLoader.read. It is edited in memory and
 * written with AudioCacheSaver.write unless onDestroy has set the cancelled flag. The outcome goes
 * out as a local broadcast, and the foreground notification id and builder are shared with
 * AudioCacheSaver.
 */
package com.mivorio.dev657132.app931897;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one (SET_DOWNLOADED), in the
 * foreground: the entry KEY of the map of AUDIO_CACHE_FILENAME (the registered one, else the one
 * in the file) gets path PATH, the saved flag and DOWNLOADED, and the file is saved. The result,
 * SAVED, CANCELLED or ERROR, is a local broadcast carrying all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set on the main thread by onDestroy and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With no registered map, the stored file is read instead.
            if (map == null)
                map = AudioCacheLoader.read(this, filename);
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev657132.app931897.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after the in-memory edits and just before the write; a CANCELLED result
            // means the file was not written.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Any of these exceptions leaves result at ERROR, and the broadcast is still sent.
            e.printStackTrace();
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.mivorio.dev657132.app931897.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries every request extra, KEY and PATH included, so a receiver can tell which entry
        // and file the result is for.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
