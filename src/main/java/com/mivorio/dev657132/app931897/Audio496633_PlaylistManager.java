/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners through LocalBroadcastManager. A load reads a
 * saved playlist file, checks its age and publishes the result as the static current playlist. An
 * expand rebuilds the current playlist from four resource string arrays and can then save it, and
 * a save writes the current playlist to a named file. Each status change is also stored in private
 * SharedPreferences, so the static helpers can query progress from other components. A cancel
 * intent is acted on in onStartCommand on the main thread, so it reaches a job that is already
 * running instead of waiting behind it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio496633_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used by every broadcast sent from the worker thread.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread. Each new service instance starts at UNKNOWN, even when the stored preference
     * says otherwise, and sendErrorBroadcast reports its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread and read on the worker thread. Nothing in this class resets it,
     * so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and save, and by every expand for the builder below, so a cancel
     * always targets the most recent file or builder.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it is shared across service instances and with callers of the accessors. It is
     * replaced after a successful load or expand, and it is the input for both expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio496633_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio496633_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The file is marked cancelled only when the last status is not SAVING. A builder that is
        // still pending or running is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
                playlistStorage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before queuing, so the flag and the direct state changes
            // reach the job the worker is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, but onHandleIntent has no branch for it, so it
        // does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent Intent that need to be handled
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of 0 turns the age check off (see loadPlaylist). createLoadIntent
                // always passes 0.
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_REFRESH_AGE);
                Playlist playlist = null;

                // A null or empty filename skips loading and ends with ERROR_LOADING. The error
                // broadcast then carries no filename extra, because sendErrorBroadcast leaves out
                // null values.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // Cancellation from any of three sources (the service flag, the file state or
                    // the builder state) overrides whatever status loadPlaylist set and turns it
                    // into CANCELLED_LOADING.
                    if (!cancelled && !(playlistStorage != null && playlistStorage.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(PLAYLIST_LOADED_ACTION);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast goes out, so receivers calling
                                // getCurrentPlaylist already see the new playlist.
                                currentPlaylist = playlist;
                                responseIntent.putExtra(EXTRA_FILENAME, filename);
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                        } else {
                            // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so a later setCurrentPlaylist call cannot
                // swap the playlist in the middle of the build.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    // The caller must supply all four ids. The default of 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes the empty check, because "".equals(null) is
                    // false. With the flag true, saveAfterExpanding is then true, and savePlaylist
                    // rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Checked only once, before building. A cancel that arrives during the build
                    // is caught through the builder below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                // Assigned to the field before building, so onStartCommand or
                                // onDestroy can cancel it while addTracks and build run.
                                playlistExpander = new Playlist.PlaylistBuilder(playlistId, playlistToExpand.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The id and title come through the constructor and the tracks
                                    // come from resources, so the remaining metadata is copied
                                    // over here.
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.link = playlistToExpand.link;
                                    playlistExpander.artworkUrl = playlistToExpand.artworkUrl;
                                    expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                    }

                    // A builder cancellation takes priority even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Report as expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the static is replaced and before the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        // Saving runs after the expanded broadcast, and savePlaylist sends its own
                        // saved or error broadcast, so listeners receive two broadcasts for one
                        // request.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only in the FRESH case. Otherwise it leaves the status at ERROR_LOADING,
     * STALE or NOT_FOUND, or at LOADING when the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        playlistStorage = new Playlist.PlaylistFile();

        Playlist playlist = null;

        if (playlistStorage != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the start
                // of the request, not from the end of a slow load.
                final long currentTimeMillis = System.currentTimeMillis();

                playlistStorage.load(this, filename);
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    // A cancelled load keeps LOADING; the caller reports it as cancelled.
                    if (playlistStorage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example with a max age of one day: a file saved 25 hours ago is 90,000,000
                    // ms old, which exceeds 86,400,000, so it is STALE. A timestamp in the future
                    // gives a negative age, which is treated as stale too.
                    long ageOfSavedPlaylist = currentTimeMillis - playlistStorage.timestamp;
                    if (maxPlaylistAgeMillis > 0
                        && (ageOfSavedPlaylist < 0 || ageOfSavedPlaylist > maxPlaylistAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, and the caller's loaded broadcast follows
                        // afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException err) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and falls through to the error
        // path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a later cancel target this save, though onDestroy leaves it
            // alone while the status is SAVING.
            playlistStorage = new Playlist.PlaylistFile(playlist);

            if (playlistStorage == null) return;

            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                saved = true;
            } catch (IOException err) {
                err.printStackTrace();
            }
        }

        // Reached on an IOException or on rejected arguments. The error broadcast carries the
        // filename when it is not null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is set first and the preference second, so the field never lags behind what
        // other components read.
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        final SharedPreferences sharedSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedSettings != null) {
            final SharedPreferences.Editor editor = sharedSettings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus elsewhere sees
                // the new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the last status
     * written by any service instance, even after that instance has ended.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedSettings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedSettings != null && sharedSettings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and in isSavingOrExpanding as well.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 accepts a saved playlist of any age, so this load never reports STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio496633_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(PLAYLIST_SAVED_ACTION);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * The status is always included. The filename and playlist id are added only when they are not
     * null, so receivers must test for them.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(ERROR_ACTION);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Equal to 86,400,000 ms.
     */
    private static final long DEFAULT_PLAYLIST_REFRESH_AGE = 1000 * 60 * 60 * 24; // Default 1 day

    /**
     * Shared by the broadcast and request action names. The extras and the preferences file name
     * are written out in full instead.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.";
    public static final String

        // Broadcasts
        ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR",
        PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
        PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",

        ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",

        EXTRA_FILENAME = "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME",
        EXTRA_PLAYLIST_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID",

        EXTRA_STATUS = "com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS",
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS",

        // Used only when expanding a playlist
        EXTRA_FILES_RES_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

        PREFS_NAME = "com.mivorio.dev657132.app931897.Audio496633.PlaylistManager";
}
