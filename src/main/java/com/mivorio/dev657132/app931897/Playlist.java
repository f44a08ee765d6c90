/*
 * Holds a playlist's metadata, its tracks and a cursor into them, along with the two ways to
 * create one. PlaylistBuilder zips four parallel string arrays into AudioItems and can be
 * cancelled between items from another thread. PlaylistFile reads and writes the same data as a
 * JSON object with a tracks array and keeps its progress in a volatile state that a cancel can
 * change. previous and next move currentIndex according to repeatMode, shuffle keeps the current
 * track selected, and equality checks compare the id first and then the track order through
 * AudioItem.areSame.
 */
package com.mivorio.dev657132.app931897;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Lists come from PlaylistBuilder.build() and
 * PlaylistFile.toPlaylist(Context); they are used on the main thread and reach a playlist
 * manager's worker thread only through the manager's static field.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum LoadMode { AUTOMATIC }

    /** "AudioNNNNNN/playlist_N"; also the asset folder of the tracks. */
    public String id;
    public String title;
    /** The screen that built the list; null for lists a playlist manager made. */
    public String className;
    public String folder;
    public String description;
    public String author;
    public String link;
    public String artworkUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Never handed out; PlaylistFile.save reads it directly.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item; other values may still be out of range, because setCurrentIndex
     * stores whatever it is given.
     */
    private int currentIndex;

    private Playlist(String id, String title, String className, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.className = className;
        // The folder starts as the id, since the id names the tracks' asset folder.
        this.folder = id;
        this.items = items;
        // An empty list starts with no current item, a non-empty one on its first track.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when some track is not a built-in asset: its file carries a URI scheme or its type is
     * LIVE_STREAM. Such a list is loaded or expanded by the screen's playlist manager.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Types are checked first: a single LIVE_STREAM entry is enough, matched by exact enum
        // name.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.LIVE_STREAM.name().equals(type)) {
                return true;
            }
        }
        for (String file : context.getResources().getStringArray(filesArrayRes)) {
            // Any file containing "://" counts as having a URI scheme, as with an http address; a
            // plain asset name such as "a.mp3" does not.
            if (file.contains("://")) {
                return true;
            }
        }
        return false;
    }

    /** Called before isEqualTo; there is nothing to prepare. */
    public static void init() {
    }

    public int size() {
        return items.size();
    }

    /** Null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** The index is stored as given, valid or not. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        // Null when currentIndex is -1 or out of range.
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Invalid indexes never count as current, so -1 gives false even when currentIndex is -1.
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.areSame rather than equals, and the first match wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri never match, and neither does a null argument, since
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Random order; the current item stays current. */
    public void shuffle() {
        // The current item is taken before shuffling, then found again with List.indexOf, which
        // uses AudioItem's equals.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With no current item, currentIndex keeps its old value, which may be -1 or out of range.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** One back; from the first item to the last only with ALL_TRACKS. */
    public void previous() {
        // With 3 items, index 0 goes to 2 under ALL_TRACKS and stays 0 otherwise; from -1,
        // ALL_TRACKS also moves to the last item.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty() && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * One forward; from the last item to the first only with ALL_TRACKS. MANUAL moves on with
     * ONE_TRACK too.
     */
    public void next(AdvanceReason reason) {
        // reason does not affect the move here. With 3 items, index 2 wraps to 0 only under
        // ALL_TRACKS and otherwise stays 2; from -1 it goes to 0; on an empty list -1 < -1 is
        // false and nothing changes.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (!items.isEmpty() && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** The same list: same id. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, even against another list whose id is null.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        // The same reference short-circuits; otherwise both the id and the item order must match.
        return this == other || (other instanceof Playlist
                && isSameAs((Playlist) other) && hasSameOrder((Playlist) other));
    }

    public boolean hasSameOrder(Playlist other) {
        // Different sizes return early, so the loop below never indexes past either list.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    private static AudioItem.TrackType trackType(String token) {
        // A missing or empty type means FILE; any other token must be an exact TrackType name, or
        // valueOf throws IllegalArgumentException, which PlaylistFile.load turns into FAILED.
        return token == null || token.isEmpty()
                ? AudioItem.TrackType.FILE : AudioItem.TrackType.valueOf(token);
    }

    /**
     * Builds a list from a screen's four parallel resource arrays. The managers expand on their
     * worker thread with it, and cancel it from the main thread.
     */
    public static class PlaylistBuilder {

        public String id;
        public String className;
        public LoadMode loadMode;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String description;
        public String author;
        public String link;
        public String artworkUrl;

        private String title;
        /**
         * Starts empty, so build with no addTracks call yields an empty list; titles, descriptions
         * and types stay null until addTracks sets them.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Volatile because build runs on a worker thread while isPending, isRunning and cancel are
         * called from the main thread.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * title is private and stays null with this constructor; callers set the public fields.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            // build indexes these arrays in parallel, so titles and descriptions need at least as
            // many entries as files, while types may be shorter.
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The arrays are stored, not copied, and each call replaces the earlier ones.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** One item per file; null once cancelled. */
        public Playlist build() {
            // pending becomes false on the first call and never returns to true; running is true
            // only while this call runs.
            pending = false;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < files.length; i++) {
                    // Cancel is checked before each item and once after the loop, so a cancel seen
                    // by either check yields null, even one made before build started.
                    if (cancelled) {
                        return null;
                    }
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            trackType(i < types.length ? types[i] : null)));
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, title, className, items);
                playlist.description = description;
                playlist.author = author;
                playlist.link = link;
                playlist.artworkUrl = artworkUrl;
                // Null modes keep the Playlist defaults, SEQUENTIAL and OFF.
                if (playlistMode != null) {
                    playlist.playlistMode = playlistMode;
                }
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                return playlist;
            } finally {
                running = false;
            }
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only sets the flag; build notices it at its next check and returns null.
            cancelled = true;
        }
    }

    /**
     * The playlist's JSON file in the app's private files. A manager keeps one in a volatile
     * field, and a cancel sets its state from the main thread.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { IDLE, LOADING, SAVING, FAILED, CANCELLED }

        /**
         * IDLE between operations. Nothing here resets CANCELLED: load then returns at once, and
         * save still writes but leaves the state CANCELLED.
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor for save, and replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before the call skips loading entirely and leaves playlist unchanged.
            if (state == PlaylistFileState.CANCELLED) {
                return;
            }
            state = PlaylistFileState.LOADING;
            try {
                // A missing file makes openFileInput throw FileNotFoundException, which propagates
                // while the finally below resets LOADING to IDLE.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Cancel is checked after each read; returning here keeps the previous
                        // playlist, the stream is still closed and the state stays CANCELLED.
                        if (state == PlaylistFileState.CANCELLED) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Parsing starts only after the whole file is in memory, decoded as UTF-8.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing tracks array throws JSONException, which marks the load FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), trackType(string(track, "type")));
                    item.album = string(track, "album");
                    item.artist = string(track, "artist");
                    item.year = string(track, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(string(json, "id"), string(json, "title"),
                        string(json, "className"), items);
                loaded.description = string(json, "description");
                loaded.author = string(json, "author");
                loaded.link = string(json, "link");
                loaded.artworkUrl = string(json, "artworkUrl");
                // Files without a timestamp give 0.
                timestamp = json.optLong("timestamp", 0L);
                // playlist is replaced only after the whole file has parsed, so a failed or
                // cancelled load keeps the previous list.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // FAILED overwrites any state, including a CANCELLED set from the main thread
                // during parsing.
                state = PlaylistFileState.FAILED;
            } finally {
                // Only LOADING goes back to IDLE, so FAILED and CANCELLED remain for the caller to
                // read.
                if (state == PlaylistFileState.LOADING) {
                    state = PlaylistFileState.IDLE;
                }
            }
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            // Saving goes ahead even after a cancel, and the state then stays CANCELLED
            // throughout.
            if (state != PlaylistFileState.CANCELLED) {
                state = PlaylistFileState.SAVING;
            }
            try {
                // The same timestamp is kept in the field and written into the file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                JSONArray tracks = new JSONArray();
                // playlist must be non-null here, set by the constructor or by an earlier load.
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value leaves the key out, so absent fields are
                    // simply missing and load reads them back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist)
                            .put("year", item.year));
                }
                json.put("id", playlist.id).put("title", playlist.title)
                        .put("className", playlist.className)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("link", playlist.link).put("artworkUrl", playlist.artworkUrl)
                        .put("timestamp", timestamp).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file with this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            } finally {
                if (state == PlaylistFileState.SAVING) {
                    state = PlaylistFileState.IDLE;
                }
            }
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        /** The loaded list at index 0, or null if nothing was loaded. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for both a missing key and an explicit JSON null; other values go
            // through getString, which turns a number such as 1999 into "1999".
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
