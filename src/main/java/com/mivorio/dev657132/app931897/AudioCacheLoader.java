/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent loads the named
 * file through read. It then registers the map or reports cancellation, and always ends with
 * exactly one local broadcast whose action ends in the result word. read sizes a buffer from the
 * file length and reads the file fully. It then parses the text with putJson into a fresh map of
 * the default cache size.
 */
package com.mivorio.dev657132.app931897;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-internal cache file FILENAME into a new map and registers it with
 * AudioCacheService before reporting LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a local
 * broadcast. FILENAME and MERGE_AND_DELETE are echoed back.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read on the worker, so it is volatile. Once true
     * it stays true for this instance.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // Checked only after read returns, so a cancelled load still reads the whole file, but
            // its map is dropped and never registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Registered first: the service looks the map up when LOADED arrives.
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Example: a missing file gives the action ending in ".broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent("com.mivorio.dev657132.app931897.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // false when the request carried no such extra.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // File.length() is 0 for a missing file, so the buffer is empty and openFileInput below
        // throws FileNotFoundException.
        byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(bytes);
        }
        // With a null listener, deletions caused by evictions during putJson are not reported. If
        // the file holds more entries than the default size, the earliest ones are evicted and
        // their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.putJson(new String(bytes, "UTF-8"));
        return map;
    }

}
