/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving a playlist to a file.
 * Each step records a PlaylistStatus in a volatile field and in a private SharedPreferences entry,
 * so other components can poll it through readStatus and the is* helpers. Results go out as local
 * broadcasts whose actions share the getActionPrefix string. The static currentPlaylist is shared
 * state: expand and save read it, and a successful load or expand replaces it. A cancel is handled
 * in onStartCommand on the main thread by setting flags and states that the worker checks after
 * its step returns.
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

public class Audio496625_PlaylistManager extends IntentService {

    /**
     * Every action string, including the broadcast actions built in the broadcast helpers, begins
     * with this prefix, so receivers must filter on the same full names.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file holding the single "STATUS" key, which putStatus writes
     * and readStatus reads.
     */
    private static final String PREFS_NAME = "com.mivorio.dev657132.app931897.Audio496625.PlaylistManager";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand and never reset on this instance; the load
     * and expand branches check it after their work returns.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to updateStatus; the error and not-loaded broadcasts copy its
     * name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * File object of the latest load or save; onStartCommand and onDestroy write its state from
     * the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Builder of the latest expand; onStartCommand and onDestroy cancel it from the main thread
     * while the worker may be building with it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so the playlist outlives this service instance; it is replaced by setCurrentPlaylist
     * and by the broadcast helpers after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio496625_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age; without this extra
        // onHandleIntent would default to one day (86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public Audio496625_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio496625_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set here before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Alert any running processes that we're shutting down
        if (this.status != PlaylistStatus.SAVING) {
            // While status is SAVING the file state is left alone, so a save in progress is not
            // marked cancelled on shutdown; under any other status a store still loading or saving
            // is.
            if (this.playlistStore != null) {
                if (this.playlistStore.isLoading() || this.playlistStore.isSaving()) {
                    this.playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }

        if (this.playlistBuilder != null) {
            // Only a builder that is pending or running is cancelled; a finished one is left as
            // is.
            if (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()) {
                this.playlistBuilder.cancel();
            }
        }

        // Shut down service
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread rather than in onHandleIntent, because queued
            // intents run one at a time and a queued cancel would be seen only after the current
            // work ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent still goes to super and is queued, reaching onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so a null or empty name moves the
                // status from LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any of the three sources turns the result into
                    // CANCELLED_LOADING. A null playlist that was not cancelled still goes to
                    // broadcastLoadResult, which then sends PLAYLIST_NOT_LOADED with the
                    // status.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        broadcastLoadResult(playlist, filename);
                    } else {
                        // A cancelled load is reported as an ERROR broadcast with status
                        // CANCELLED_LOADING and the filename.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist; with none, the branch
                // ends with ERROR_EXPANDING and an ERROR broadcast carrying neither filename nor
                // id.
                Playlist playlist = Audio496625_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent; all four are passed
                    // to getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than ""; a null filename passes
                    // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building returns early with CANCELLED_EXPANDING
                    // and the playlist id, so no builder is created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before any work, so a cancel
                            // arriving in onStartCommand can reach it.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist, so the expanded
                                // playlist keeps its description, artwork, author and link; only
                                // the tracks come from the resource arrays.
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.artworkUrl = playlist.artworkUrl;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.link = playlist.link;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks or build yields
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);

                            // currentPlaylist is switched to the expanded one by the broadcast
                            // call below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            broadcastPlaylistExpanded(expandedPlaylist);
                            // Saving follows the broadcast, so the stored status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(Audio496625_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) { }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh enough. Otherwise it returns null
     * with status NOT_FOUND, STALE or ERROR_LOADING. The status stays LOADING if the load was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The field is replaced before loading so a cancel from onStartCommand targets this load.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // Now is taken before the load, so time spent loading does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long resultAgeMillis = now - playlistStore.timestamp;
                    // Example: with max age 86,400,000 and a timestamp 3,600,000 ms before now,
                    // the age is 3,600,000 and the result is FRESH; a timestamp after now gives a
                    // negative age and STALE; a max age of 0 or less skips the age check.
                    if (maxAgeMillis <= 0 || (resultAgeMillis >= 0 && resultAgeMillis <= maxAgeMillis)) {
                        playlist = playlistStore.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an ERROR
        // broadcast, which carries the filename only when it is not null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report below; an IOException from save falls
                // through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Every status change is persisted at once, so readStatus in another component sees it.
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current by the time the next step or broadcast happens.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored key the result stays UNKNOWN; stored values are enum names written by
        // putStatus, which valueOf maps back.
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the field, so any component can call them with
     * its own context, even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastLoadResult(Playlist playlist, String filename) {
        // A null playlist sends PLAYLIST_NOT_LOADED whose STATUS extra tells why, such as STALE,
        // NOT_FOUND or ERROR_LOADING.
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers that call getCurrentPlaylist on delivery see the
            // new playlist.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, as on load, so receivers of PLAYLIST_EXPANDED read the expanded
            // playlist.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name carries the reason, such as CANCELLED_LOADING versus ERROR_LOADING; the
        // filename and id extras are added only when not null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
