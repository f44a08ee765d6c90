/*
 * Wraps an access-ordered LinkedHashMap from item URI to CacheItem, bounded by a fixed capacity.
 * Each insert beyond that capacity evicts the least recently used entry and deletes its file on a
 * FileDeleteTask, reporting through mapListener. Every setter goes through entry, which creates a
 * missing record, and then through changed, which reports the new state to statusListener. toJson
 * and putJson convert to and from the file form that AudioCacheLoader reads. merge copies another
 * map's records in.
 */
package com.mivorio.dev657132.app931897;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by item URI, least recently used first. Every method is synchronized: the
 * map is used from the main thread, the screens' sync tasks and the saver, loader and updater.
 */
final class AudioCacheMap {

    /**
     * Told when a file was deleted because its entry was dropped: (URI, full path, result).
     */
    interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Holds no entries: its capacity is 0.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once at eviction time, before the delete task starts, so the delete result goes to the
     * listener set at that moment.
     */
    CacheMapListener mapListener;
    /**
     * Told after every change to an entry.
     */
    AdController.StatusCallback statusListener;
    private final int capacity;
    /**
     * The third argument true makes iteration follow access order. Every get or put moves a key to
     * the end, so the read methods below also count as use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each insert, and returning true removes only the one eldest entry.
            // Example: capacity 2 holding a,b; putting c gives size 3 > 2, so a is dropped.
            if (size() <= capacity)
                return false;
            // The dropped entry's file goes too, in the background.
            String key = eldest.getKey();
            String path = eldest.getValue().filePath;
            CacheMapListener listener = mapListener;
            // An empty path, or a file already gone, starts no delete task, and mapListener hears
            // nothing.
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask((boolean deleted) -> {
                    if (listener != null)
                        listener.onFileDeleted(key, path, deleted);
                }).execute(path);
            }
            return true;
        }
    };

    AudioCacheMap(int capacity, CacheMapListener listener) {
        this.capacity = capacity;
        mapListener = listener;
    }

    /**
     * True when an entry exists, whatever its flag or file.
     */
    synchronized boolean isInCache(String key) {
        // containsKey does not count as access, so this check leaves the order unchanged.
        return items.containsKey(key);
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy, or CacheItem.empty() for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setItemStatus(String key, CacheItem.CacheState state) {
        // A missing key gets a new record here, placed last, which may evict the eldest entry.
        CacheItem item = entry(key);
        item.state = state;
        changed(key, item);
    }

    /**
     * Moves the entry to position index in the map's order, then sets its state.
     */
    synchronized void setItemStatusAt(String key, int index, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        // Rebuilds the order from a copy without the key, since the map cannot be reordered in
        // place. items.clear() deletes no files.
        LinkedHashMap<String, CacheItem> others = new LinkedHashMap<>(items);
        others.remove(key);
        items.clear();
        for (Map.Entry<String, CacheItem> other : others.entrySet()) {
            // size() counts entries already re-added, so the key lands at position index. Example:
            // a,b,c with index 1 gives a,x,b,c.
            if (items.size() == index)
                items.put(key, item);
            items.put(other.getKey(), other.getValue());
        }
        // An index at or past the count of other entries, or a negative one, puts the key last.
        if (!items.containsKey(key))
            items.put(key, item);
        item.state = state;
        changed(key, item);
    }

    synchronized void setItemFlag(String key, boolean saved) {
        CacheItem item = entry(key);
        item.saved = saved;
        changed(key, item);
    }

    synchronized void setItemValue(String key, int value) {
        CacheItem item = entry(key);
        item.value = value;
        changed(key, item);
    }

    /**
     * The full path for a key. Anything else is taken as a stored file name in the cache
     * directory. "" for a null or empty argument.
     */
    synchronized String getFilePath(String keyOrName) {
        if (keyOrName == null || keyOrName.length() == 0)
            return "";
        CacheItem item = items.get(keyOrName);
        // A known key gives its stored path. Any other name is joined to the cache directory, e.g.
        // "song.mp3" gives tmpdir + "/audio/song.mp3".
        return item != null ? item.filePath : new File(getCacheDirectory(), keyOrName).getPath();
    }

    synchronized void setFilePath(String key, String path) {
        CacheItem item = entry(key);
        item.filePath = path;
        // fileName is the last path segment, e.g. "/d/audio/ff_a.mp3" gives "ff_a.mp3".
        item.fileName = new File(path).getName();
        changed(key, item);
    }

    synchronized String makeFilePath(String uri) {
        // Only builds a path and adds no entry. The hex hash prefix separates URIs that guess the
        // same file name, e.g. hashCode 255 gives "ff_" followed by the guessed name.
        return getCacheDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    synchronized String getStoredName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The "audio" folder of the app's cache directory (java.io.tmpdir on Android).
     */
    synchronized String getCacheDirectory() {
        return System.getProperty("java.io.tmpdir") + "/audio";
    }

    /**
     * Copies the other map's entries in; on equal keys the other map wins.
     */
    synchronized void merge(AudioCacheMap other) {
        // Holds other's lock so its entries stay fixed during the loop. Each put counts as use and
        // passes through removeEldestEntry, so merged entries become most recent and may evict
        // older ones here, along with their files.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    /**
     * The file form: {"entries":[{"key":…,"fileName":…,"path":…,"state":…,"saved":…,"value":…}]}.
     */
    synchronized String toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        // Written in access order, least recent first, so putJson restores the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName).put("path", item.filePath)
                    .put("state", item.state.name()).put("saved", item.saved).put("value", item.value));
        }
        return new JSONObject().put("entries", entries).toString();
    }

    /**
     * Adds the entries of a string in the form toJson writes. An unknown state name throws
     * IllegalArgumentException.
     */
    synchronized void putJson(String json) throws JSONException {
        // A missing field or wrong type throws JSONException. An existing key is replaced, and
        // entries read before the failure stay added.
        JSONArray entries = new JSONObject(json).getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            item.filePath = entry.getString("path");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.saved = entry.getBoolean("saved");
            item.value = entry.getInt("value");
            items.put(entry.getString("key"), item);
        }
    }

    /**
     * Returns the live record, so the callers' changes land in the map directly.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Callers hold this map's lock, so statusListener runs on the caller's thread while the map is
     * locked.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

}
