/*
 * Writes the cache map that AudioCacheService.getCacheMap returns for FILENAME into the private
 * app file of that name, on the IntentService worker thread while in the foreground.
 * onStartCommand enters the foreground before the intent is queued. onHandleIntent looks up the
 * map, writes it through write, leaves the foreground and broadcasts the outcome. onDestroy sets
 * the cancelled flag that the worker reads. AudioCacheUpdater reuses write and buildNotification.
 */
package com.mivorio.dev657132.app931897;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app-internal file, in the foreground,
 * and reports SAVED, CANCELLED (destroyed before the write) or ERROR (no map, I/O) as a local
 * broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile; it is
     * read only once, before the write starts.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // Cancellation is checked before the map, so a destroyed service reports CANCELLED even
        // when no map is registered; a missing map leaves ERROR.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // Both failure kinds keep result at ERROR, and the broadcast below is still sent.
                e.printStackTrace();
            }
        }
        // Leaves the foreground and removes the notification before reporting; the IntentService
        // stops itself once its queue is empty.
        stopForeground(true);
        // The action ends in the outcome, so receivers filter on it; a successful write sends the
        // action ending in broadcast.SAVED.
        Intent broadcast = new Intent("com.mivorio.dev657132.app931897.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The map is serialized completely before the file is opened, so a JSON failure leaves the
        // stored file as it was; MODE_PRIVATE replaces its contents.
        byte[] bytes = map.toJson().getBytes("UTF-8");
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager())).build();
    }

}
