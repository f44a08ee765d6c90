/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome by local broadcast, and records a status both in a field and in private
 * shared preferences. Load reads a playlist file, rejects it when older than the maximum age, and
 * stores it as the static current playlist. Expand rebuilds that current playlist with tracks from
 * four string-array resources and may then save it. Save writes the current playlist to a file.
 * Cancel runs on the main thread in onStartCommand, setting a flag and cancelling the active
 * loader and builder, and the worker checks these after each step.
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

/**
 * An {@link IntentService} subclass for asynchronously loading, expanding and saving playlists.
 */
public class Audio496634_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus; volatile so onDestroy on the main thread sees what the
     * worker thread wrote.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    private static final String prefsName = "com.mivorio.dev657132.app931897.Audio496634.PlaylistManager";
    private static final String statusPref = "STATUS";

    /**
     * Static, so it is shared by every instance and by callers of setCurrentPlaylist; load and
     * expand replace it, and save and expand read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Most recent loader and builder, kept in fields so the main thread can cancel them while the
     * worker is inside them.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; nothing shown clears it, so it stays set for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio496634_PlaylistManager() {
        super("Audio496634_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is left alone so destroying the service does not cut off the save; a
        // running or pending builder is cancelled either way.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancelling
            // here reaches work that is still running on the worker; the queued cancel intent
            // itself does nothing later.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the maximum age is 86400000 ms, which is 24 hours;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                Playlist playlist = null;
                // A null or empty filename gives ERROR_LOADING and an error broadcast without
                // touching any file.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns null with status still LOADING when cancelled, and this
                // check turns that into CANCELLED_LOADING; a builder left from an earlier expand
                // also counts.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When null, the NOT_LOADED broadcast carries the status loadPlaylist left. That
                // is STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once so the whole expansion uses the same playlist even
                // if it is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel from onStartCommand or onDestroy can
                            // reach it during addTracks and build.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (playlistBuilder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the header fields; the tracks come from the resource
                                // arrays.
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.description = playlist.description;
                                builder.author = playlist.author;
                                builder.link = playlist.link;
                                builder.artworkUrl = playlist.artworkUrl;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after building because a cancel may arrive from the main thread
                    // while tracks are added; uses the id captured before the build.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before the current
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Saving happens after the EXPANDED broadcast, so the persisted status
                        // ends as SAVED or ERROR_SAVING rather than EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and handles a null playlist or filename.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or hits an IO error. If
     * cancelled, the status stays LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if(playlistLoader != null) {
            try {
                // Time is taken before the load so time spent reading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if(playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - playlistLoader.timestamp;
                // For example, saved 25 hours ago with maxAge 86400000 gives an age of 90000000,
                // which is stale. A negative age means timestamp is in the future, and that is also
                // stale.
                if(maxAge > 0L && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Status becomes FRESH only after conversion succeeds, and AudioService is
                // notified from the worker thread.
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        // A null filename is left out of the error broadcast because broadcastError adds only
        // non-null extras.
        if(expandedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field lets onDestroy see isSaving; while status is SAVING,
        // onDestroy does not cancel it.
        playlistLoader = new Playlist.PlaylistFile(expandedPlaylist);
        if(playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written before persisting, and broadcastError reads the field, so callers set
     * status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(statusPref, status);
    }

    private void persistStatus(String name, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(name, status.name());
                // commit writes synchronously, which blocks only the worker thread here, so the
                // stored value is in place before any broadcast that follows.
                ed.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it reports the last status even after the service has stopped;
     * UNKNOWN when none was stored, and Enum.valueOf throws on a stored name that matches no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(statusPref)) {
            status = PlaylistStatus.valueOf(prefs.getString(statusPref, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service, and the maximum age of 0
        // disables the staleness check.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio496634_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so it is whatever setStatus last stored.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public static final String ACTION_PREFIX =
            "com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.";

    /** Intent extra keys */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE =
            "com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Action that loads a playlist from a file.
     */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /**
     * LOADED carries filename and playlist id, NOT_LOADED status and filename, EXPANDED the id,
     * SAVED the filename, and ERROR the status plus filename or id when non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Action that expands the currently loaded playlist from array resources.
     */
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * Action that saves the currently loaded or expanded playlist.
     */
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Action that cancels any processing by this service.
     */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
}
