/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks the work by intent action. LOAD reads a file
 * through Playlist.PlaylistFile and keeps the result in the static lastPlaylist. EXPAND builds a
 * new playlist from lastPlaylist's header plus track arrays from resources, and can then save it.
 * SAVE writes lastPlaylist to a file. Each step records a PlaylistStatus both in a volatile field
 * and in a private SharedPreferences file, which readStatus and the is* helpers read back; CANCEL
 * is acted on in onStartCommand on the main thread by flagging the running loader and builder.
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

public class Audio496628_PlaylistManager
extends IntentService
{
    private static final String sActionPrefix = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.";
    private static final String sActionLoad = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.action.LOAD";
    private static final String sActionExpand = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.action.EXPAND";
    private static final String sActionSave = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.action.SAVE";
    private static final String sActionCancel = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.action.CANCEL";
    private static final String sBCPlaylistLoaded = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String sBCPlaylistNotLoaded = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String sBCPlaylistExpanded = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String sBCPlaylistSaved = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String sBCError = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.ERROR";
    private static final String sPrefsFile = "com.mivorio.dev657132.app931897.Audio496628.PlaylistManager";
    private static final String sPrefKeyStatus = "STATUS";
    private static final String sExtraFileName = "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME";
    private static final String sExtraPlaylistId = "com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID";
    private static final String sExtraFilesResId = "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID";
    private static final String sExtraTitlesResId = "com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID";
    private static final String sExtraDescriptionsResId = "com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String sExtraTrackTypesResId = "com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String sExtraMaxAge = "com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String sExtraSaveAfterExpanding = "com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String sExtraStatus = "com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS";
    /**
     * Default maximum age for LOAD when the intent has no max-age extra: 86,400,000 ms = 24 × 60 ×
     * 60 × 1000, one day.
     */
    private static final long sPlaylistMaxAge = 86400000L;
    /**
     * Shared across service instances and with callers through the static accessors; a successful
     * LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * The loader, builder, cancelled and status fields are written on the worker thread and read
     * or changed from the main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio496628_PlaylistManager() {
        super("Audio496628_PlaylistManager");
    }

    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While the status is SAVING a running loader is left alone; in any other status a loader
        // that is still loading or saving is marked CANCELLED.
        boolean cancel = this.status != PlaylistStatus.SAVING;
        if(cancel && this.loader != null)
            if(this.loader.isLoading() || this.loader.isSaving())
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        if(this.builder != null)
            if(this.builder.isRunning() || this.builder.isPending())
                builder.cancel();
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, so it can flag work already running in onHandleIntent; the
            // CANCEL intent is still queued by super and later reaches onHandleIntent, where no
            // branch matches it.
            if(sActionCancel.equals(action)) {
                this.cancelled = true;
                if(this.loader != null)
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if(this.builder != null)
                    builder.cancel();
                this.stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(sActionLoad.equals(action)) {
                String fileName = null;
                this.setStatus(PlaylistStatus.LOADING);
                // Load a playlist and return the result to the broadcast receiver.
                fileName = intent.getStringExtra(sExtraFileName);
                long maxAge = intent.getLongExtra(sExtraMaxAge, sPlaylistMaxAge);
                // A missing or empty file name ends with ERROR_LOADING and an error broadcast that
                // carries no file name.
                if(fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                Playlist p = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load whether or not a playlist came back, so a
                // result is dropped if any of the three cancel signals is set.
                if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // On null, status holds the reason that loadPlaylist left (STALE, NOT_FOUND or
                // ERROR_LOADING), and it travels in the broadcast so receivers can tell the cases
                // apart.
                if(p == null) {
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(Audio496628_PlaylistManager.sBCPlaylistNotLoaded);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(Audio496628_PlaylistManager.sExtraStatus, status.name());
                    bcIntent.putExtra(Audio496628_PlaylistManager.sExtraFileName, fileName);
                    this.broadcastManager.sendBroadcast(bcIntent);
                }else{
                    if(p != null) {
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction(Audio496628_PlaylistManager.sBCPlaylistLoaded);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The broadcast carries only the id; receivers fetch the playlist itself
                        // through getLastPlaylist.
                        Audio496628_PlaylistManager.lastPlaylist = p;
                        bcIntent.putExtra(Audio496628_PlaylistManager.sExtraFileName, fileName);
                        bcIntent.putExtra(Audio496628_PlaylistManager.sExtraPlaylistId, p.id);
                        this.broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            }else
            if(sActionExpand.equals(action)) {
                Playlist p = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expand (complete) the playlist and return the result to the broadcast receiver.
                Playlist origPlaylist = Audio496628_PlaylistManager.lastPlaylist;
                // Captured before any building, so every later error broadcast can still name the
                // original playlist.
                String origPlaylistId = null != origPlaylist ? origPlaylist.id : null;
                if(origPlaylist != null) {
                    // Each of the four extras must name a string-array resource; a missing extra
                    // reads as 0, which is not a valid id for getStringArray.
                    final int filesResId = intent.getIntExtra(sExtraFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(sExtraTitlesResId, 0);
                    final int descsResId = intent.getIntExtra(sExtraDescriptionsResId, 0);
                    final int typesResId = intent.getIntExtra(sExtraTrackTypesResId, 0);
                    final String saveFileName = intent.getStringExtra(sExtraFileName);
                    // Saving needs the flag and a file name other than the empty string. For
                    // example, a null name with the flag true passes this test, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpand = ! "".equals(saveFileName) && intent.getBooleanExtra(Audio496628_PlaylistManager.sExtraSaveAfterExpanding, false);

                    // Only the service-wide flag is checked here; a cancel that reaches the
                    // builder during the build is caught after it.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, origPlaylist.id);
                        return;
                    }else
                    if(origPlaylist != null) {
                        final Resources res = this.getResources();
                        if(res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while the tracks are being added.
                            builder = new Playlist.PlaylistBuilder(
                                    origPlaylist.id, origPlaylist.title);
                            if(builder != null) {
                                final String[] files     = res.getStringArray(filesResId);
                                final String[] titles    = res.getStringArray(titlesResId);
                                final String[] comments  = res.getStringArray(descsResId);
                                final String[] types     = res.getStringArray(typesResId);

                                    // The header fields are copied from the original; the tracks
                                    // come from the resource arrays.
                                    builder.description = origPlaylist.description;
                                    builder.author = origPlaylist.author;
                                    builder.link = origPlaylist.link;
                                    builder.artworkUrl = origPlaylist.artworkUrl;
                                p = builder.addTracks(files, titles, comments, types).build();
                            }
                        }
                    }
                    // A builder cancelled mid-build discards the result even when build returned a
                    // playlist.
                    if(this.builder != null && builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, origPlaylistId);
                        return;
                    }
                    // Order matters: the status becomes EXPANDED, AudioService is told,
                    // lastPlaylist is replaced and the broadcast goes out before any save. The
                    // save then moves the status on to SAVING and SAVED or ERROR_SAVING, and sends
                    // its own broadcast.
                    if(p != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if(p != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(Audio496628_PlaylistManager.sBCPlaylistExpanded);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio496628_PlaylistManager.lastPlaylist = p;
                            bcIntent.putExtra(Audio496628_PlaylistManager.sExtraPlaylistId, p.id);
                            this.broadcastManager.sendBroadcast(bcIntent);
                        }
                        if(saveAfterExpand) {
                            this.savePlaylist(p, saveFileName);
                        }
                    }else{
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, origPlaylistId);
                    }
                }else{
                    // With no earlier LOAD there is nothing to expand, so the error carries
                    // neither file name nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }else
            if(sActionSave.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Save the playlist to the filesystem
                String fileName = intent.getStringExtra(sExtraFileName);

                // Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getLastPlaylist(), fileName);
            }
        }
    }

    /**
     * Every action and broadcast name in this class starts with this prefix, so it can be used to
     * match them; the extra keys do not share it.
     */
    public static String getActionPrefix() {
        return sActionPrefix;
    }

    /**
     * Returns a playlist only when it is fresh, and null otherwise. The reason is left in status:
     * STALE, NOT_FOUND or ERROR_LOADING. Status stays LOADING when the loader ends cancelled.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist p = null;
        this.loader = new Playlist.PlaylistFile();
        if(loader != null) try{
            // Taken before the load, so age is measured from when loading began.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if(!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // A max age of 0 or less skips the check. Otherwise, with maxAge 86,400,000 and a
                // timestamp 90,000,000 ms before now, age exceeds maxAge and the result is STALE;
                // a timestamp later than now gives a negative age and is also STALE.
                if(maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                }else{
                    p = loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the playlist returns to onHandleIntent, where
                    // the cancel check may still drop the broadcast.
                    AudioService.onPlaylistLoaded(p);
                }
            }else if(loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }catch(FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }catch(IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }
    /**
     * A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist p, String fileName) {
        boolean saved = false;
        if(p != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a CANCEL from onStartCommand reach the save in
            // progress.
            this.loader = new Playlist.PlaylistFile(p);
            if(loader == null)
                return;
            try{
                loader.save(this, fileName);
                // SAVED and its broadcast follow only if save returns without an IOException; an
                // exception leaves saved false and falls through to the error path.
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                saved = true;
            }catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        if(!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Writes both copies, so readStatus in other components sees the latest step even after this
     * service instance has stopped.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatusPref(sPrefKeyStatus, status);
    }
    private void saveStatusPref(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(sPrefsFile, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows.
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing was ever stored; a stored name must match a PlaylistStatus
     * constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(sPrefsFile, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(sPrefKeyStatus)) {
            value = PlaylistStatus.valueOf(prefs.getString(sPrefKeyStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    /**
     * Reads the stored status rather than the service, so it answers without a reference to a
     * running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this intent
     * is used however old it is.
     */
    static Intent createLoadIntent(Context fromContext, String fileName) {
        Intent intent = new Intent(sActionLoad, null, fromContext, Audio496628_PlaylistManager.class);
        intent.putExtra(sExtraFileName, fileName);
        intent.putExtra(sExtraMaxAge, 0L);
        return intent;
    }


    // broadcast a playlist saved via intent
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(sBCPlaylistSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(sExtraFileName, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    // broadcast when an error occurs with the playlist
    // item and the current status
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(sBCError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(sExtraStatus, status.name());
        if(fileName != null)
            intent.putExtra(sExtraFileName, fileName);
        if(playlistId != null)
            intent.putExtra(sExtraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
