/*
 * Runs playlist work for an audio player on the single worker thread of an IntentService: loading
 * a saved playlist file, building a longer playlist from string-array resources, and saving the
 * current playlist. Callers send intents carrying an action and extras. A cancel is acted on at
 * once in onStartCommand on the main thread, while every other action is queued and handled in
 * order by onHandleIntent. Results go out as local broadcasts, through the static current playlist
 * shared by all instances, and through calls to AudioService. Every status change is also written
 * to SharedPreferences, so other components can query it through the static helpers even when no
 * instance exists.
 */
package com.mivorio.dev657132.app931897;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio497273_PlaylistManager extends IntentService {

    /**
     * Replaced only after a successful load or expand. EXPAND reads it as its source and SAVE
     * writes it, so it must be set before either action is sent.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     * broadcastError also copies it into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object of the most recent load or save, so onStartCommand and onDestroy can
     * mark it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the builder of the most recent EXPAND for the same reason; it persists after that
     * expand and is checked again by later loads.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread and read by the worker between steps; volatile makes the write
     * visible there without locking.
     */
    private volatile boolean cancelled;

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio497273_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio497273_PlaylistManager() {
        super("Audio497273_PlaylistManager");}

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here and not in the constructor because a Context is needed; every broadcast
        // helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The status is SAVING for both an explicit SAVE and the save that follows an expand, so
        // both kinds of save are spared here.
        if (status != PlaylistStatus.SAVING && (loader != null
                                && (loader.isLoading() || loader.isSaving()))) {
            // Abort unfinished file work, but let a requested save finish
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // A pending or running builder is cancelled so that a build still in progress sees
        // isCancelled and its result is dropped.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the cancel command is handled here, before it is queued for onHandleIntent
        if (intent != null) {
            // Matched here because onHandleIntent takes queued intents one at a time, so a cancel
            // queued behind a long load would only be read after that load ended.
            if (Audio497273_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing ever resets this flag. Once a cancel arrives, every later LOAD or
                // EXPAND in this instance reports as cancelled.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service also runs onDestroy, which repeats the cancellation on any
                // unfinished work.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename check so that isLoadingOrExpanding reports
                // the request at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, still fits in int
                // arithmetic before it widens to long.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null filename gives an error broadcast without a filename extra; an empty one
                // is non-null, so the extra is sent as an empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Besides returning the playlist, loadPlaylist leaves the result in status (FRESH,
                // STALE, NOT_FOUND or ERROR_LOADING), which the branch below reports.
                final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                // Checked after the load because a cancel can arrive while it runs. The expander
                // checked here is whatever the last EXPAND in this instance left behind.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio497273_PlaylistManager.ACTION_NOTIF_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist; only its id travels in the
                            // intent.
                            Audio497273_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(Audio497273_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio497273_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Not loaded: report the status (stale, not found, error)
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio497273_PlaylistManager.ACTION_NOTIF_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is STALE, NOT_FOUND or ERROR_LOADING here.
                        broadcast.putExtra(Audio497273_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio497273_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once so that a setCurrentPlaylist call from another thread cannot change
                // the source partway through the expansion.
                final Playlist source = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (source != null) {
                    playlistId = source.id;
                    // Callers must supply all four ids. A missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for it, which nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, and "".equals(null) is false, so the flag can
                    // still be true. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Honours a cancel that arrived before this queued intent started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building starts so that a cancel from
                            // onStartCommand can reach it during addTracks and build.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                // Expand with resources
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = expander;
                                // Metadata is copied from the source; only the tracks come from
                                // the resource arrays.
                                builder.author = source.author;
                                builder.artworkUrl = source.artworkUrl;
                                builder.link = source.link;
                                builder.description = source.description;

                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A build cancelled midway is discarded even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and before
                        // receivers hear of it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio497273_PlaylistManager.ACTION_NOTIF_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio497273_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(Audio497273_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast. It moves status to SAVING, then to
                        // SAVED or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no source and no id, so the error
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING without writing.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, onStartCommand handles the cancel
            }
        }
    }

    /**
     * Returns a playlist only when the file is loaded and fresh. Otherwise it returns null and
     * reports the reason through status. Each call replaces the loader field.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The file's age is begin minus its stored timestamp. For example, a difference of
                // 1,800,000 ms against the default limit of 86,400,000 counts as fresh. A negative
                // difference, where the timestamp is later than begin, counts as stale unless the
                // limit is 0 or less.
                final long begin = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long duration = begin - loader.timestamp;
                    // A limit of 0 or less turns the age check off, which is what createLoadIntent
                    // relies on.
                    if (maxAgeInMilliseconds <= 0 || (duration >= 0 && duration <= maxAgeInMilliseconds)) {

                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it returns early, so the error tail at the end runs only for a null playlist, a
     * null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that a cancel or onDestroy during the save acts on this file
            // object.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in memory, for broadcasts and onDestroy, and in preferences, for readStatus
     * in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the value can be read through readStatus as soon
                // as setStatus returns; this is acceptable because it runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The preference file name and the "STATUS" key must match saveStatus. If nothing has been
     * stored yet, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored text to be the name of a PlaylistStatus constant;
            // saveStatus only ever stores status.name().
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * These helpers read the last stored status, which stays in preferences after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper app) {
        return readStatus(app) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio497273_PlaylistManager.ACTION_NOTIF_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio497273_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is taken from the field, so callers call setStatus before this. Null
     * filename and id arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio497273_PlaylistManager.ACTION_NOTIF_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio497273_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(Audio497273_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(Audio497273_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Receivers and callers must use these constants. The extras use a different prefix from the
     * actions, so building the names by hand from ACTION_PREFIX would not match.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev657132.app931897.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Public so that receivers outside this package can filter on the load results.
     */
    public static final String ACTION_NOTIF_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOTIF_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_NOTIF_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_NOTIF_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_NOTIF_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Creates an intent for this service that loads the given playlist file without
     * checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service, and the age of 0 reaches the
        // limit-of-0-or-less branch in loadPlaylist.
        Intent intent = new Intent(Audio497273_PlaylistManager.ACTION_LOAD, null, context, Audio497273_PlaylistManager.class);
        intent.putExtra(Audio497273_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio497273_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
