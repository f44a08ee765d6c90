/*
 * Runs playlist work on the IntentService worker queue. A LOAD intent reads a cached playlist file
 * and checks its age, EXPAND builds a playlist with tracks from four string-array resources, and
 * SAVE writes the current playlist to a file. Each step's status is kept in a volatile field and
 * also written to shared preferences, where the static getStatus helpers read it from other
 * components, and results go out as local broadcasts. The static currentPlaylist hands work from
 * one step to the next: a successful load or expand sets it, and expand and save read it, so a
 * load (or setCurrentPlaylist) has to come first. A CANCEL intent is handled in onStartCommand on
 * the main thread, where it marks the loader and builder cancelled while the worker is busy.
 */
package com.mivorio.dev657132.app931897;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles initiating the loading and expanding filenames and titles of a
 * {@link Playlist}.
 */
public class Audio496631_PlaylistManager extends IntentService {

    // Broadcast actions
    private static final String ACTION_PREFIX = "com.mivorio.dev657132.app931897.Audio496631.";
    /**
     * All five broadcast actions begin with the same text as ACTION_PREFIX_PRIVATE followed by
     * "broadcast.", so the broadcasts and the command actions share one prefix.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    // Shared preferences
    private static final String PREFS = ACTION_PREFIX + "PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name in the PREFS file; getStatus reads
     * it back.
     */
    private static final String PREF_STATUS = "STATUS";

    // Actions for communicating with other classes
    private static final String ACTION_PREFIX_PRIVATE = ACTION_PREFIX + "PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX_PRIVATE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX_PRIVATE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX_PRIVATE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_PRIVATE + "action.CANCEL";
    /**
     * Extras use their own prefix, which does not start with ACTION_PREFIX, so getActionPrefix
     * does not match them.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev657132.app931897.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The int product 86,400,000 fits before widening to long. It applies only when a LOAD intent
     * lacks the max-age extra, and createLoadIntent always sets that extra to 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; other components read the shared-preferences copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE act on it, and a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned on the worker thread by loadPlaylist and savePlaylist; onStartCommand and onDestroy
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set when a CANCEL intent arrives and not reset anywhere in this class, so later LOAD and
     * EXPAND intents handled by the same instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio496631_PlaylistManager() {
        super("Audio496631_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load is cancelled here. A running save is told apart by the status field rather
        // than by the loader, because savePlaylist also stores its file object in loader.
        if (status != PlaylistStatus.SAVING // Can't cancel save operations
                && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            // Didn't finish loading yet
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (builder != null
                && (builder.isPending() || builder.isRunning())) {
            // Didn't finish expanding yet
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time, so a cancel sent through the queue
        // would wait behind the work it should stop; checking here on the main thread lets it act
        // at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The age limit defaults to one day, and a value of 0 or less turns off the age
                // check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // Null and empty names both fail at once with ERROR_LOADING; the error broadcast
                // carries the filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any of three signals counts as cancellation: the flag, a cancelled loader or a
                // cancelled builder. This test runs before the null test, so a cancelled load is
                // not reported as merely not loaded.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())
                        ) {
                    // Canceled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // Playlist not loaded from local cache
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Playlist loaded from local cache
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // already see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load, expand or setCurrentPlaylist left in
                // the static field.
                final Playlist unexpandedPlaylist = Audio496631_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String saveFilename = null;
                boolean save = false;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = unexpandedPlaylist.id;
                // Missing resource ids default to 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving after expansion is turned on only by the boolean extra, and that extra is
                // not read when the filename is the empty string.
                if (!"".equals(saveFilename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    // Cancelled before we even started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    // Currently have an unexpanded playlist that needs to be
                    // expanded.
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is kept in a field, so a cancel from the main thread can
                        // reach it while addTracks or build runs.
                        this.builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (this.builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Playlist-level metadata is copied from the unexpanded playlist; only
                            // the tracks come from the resources.
                            builder.author = unexpandedPlaylist.author;
                            builder.artworkUrl = unexpandedPlaylist.artworkUrl;
                            builder.description = unexpandedPlaylist.description;
                            builder.link = unexpandedPlaylist.link;
                            expandedPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after building because a cancel can arrive mid-build; a cancelled
                // builder wins even if build returned a playlist.
                if ((this.builder != null && this.builder.isCancelled())
                        ) {
                    // Canceled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the new playlist before any broadcast receiver.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Send broadcast that we successfully expanded playlist
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs last, so the stored status ends as SAVED or ERROR_SAVING
                    // rather than EXPANDED, and its broadcast follows the expanded one.
                    if (save) {
                        // Want to save playlist to file
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist, or a null or empty filename, ends in ERROR_SAVING.
                final Playlist playlist = Audio496631_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Loads playlist from disk.
     *
     * @return Loaded playlist, or {@code null} if not found or too old
     */
    private Playlist loadPlaylist(final String filename,
                                  long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the load was cancelled, the method returns null and status stays LOADING.
                if (!this.loader.isCancelled()
                        && !this.loader.hasFailed()) {
                    // Example: with the one-day default and a file timestamp 90,000,000 ms before
                    // now, cacheAge is 90,000,000, which exceeds 86,400,000, so the status becomes
                    // STALE and null is returned.
                    long cacheAge = now - this.loader.timestamp;
                    // A timestamp later than now gives a negative age and is also treated as
                    // stale. A maxAgeMillisecs of 0, as set by createLoadIntent, skips both tests.
                    if (maxAgeMillisecs > 0
                            && (cacheAge < 0
                            || cacheAge > maxAgeMillisecs)) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch yields a non-null result. Every other path returns
                        // null, and the status tells why: NOT_FOUND, STALE, ERROR_LOADING, or
                        // LOADING when cancelled.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves playlist to disk.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets a cancel see this save's file object; onDestroy leaves it
            // alone while status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each change is persisted at once, so the preferences hold the latest step for readers in
        // other components.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Saves current status to shared preferences
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows setStatus goes out.
                e.commit();
            }
        }
    }

    /**
     * Get current status of playlist-loader
     *
     * @param contextWrapper Used to get access to shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PREF_STATUS)) {
            final String statusString = prefs.getString(
                    PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Whether playlist-loader is currently expanding a playlist
     *
     * @param contextWrapper Used to get access to shared preferences
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether playlist-loader is currently loading or expanding a playlist
     *
     * @param contextWrapper Used to get access to shared preferences
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, not the service field, so they need no running
        // service instance.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether playlist-loader is currently saving or expanding a playlist
     *
     * @param contextWrapper Used to get access to shared preferences
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an Intent that will initiate the loading of a playlist from cache.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, and the action selects the LOAD branch of
        // onHandleIntent.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio496631_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a load started by this intent accepts a
        // cache of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Notify listeners (via a local broadcast) that the playlist has been saved to
     * the cache filename.
     */
    private void broadcastSaved(final String savedFilename) {
        // Broadcast that the playlist was saved to disk
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, savedFilename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Notify listeners (via a local broadcast) that an error occurred.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell cancellation from failure, for example
        // CANCELLED_EXPANDING versus ERROR_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        // Callers can filter both command and broadcast actions with this one prefix.
        return ACTION_PREFIX_PRIVATE;
    }
}
