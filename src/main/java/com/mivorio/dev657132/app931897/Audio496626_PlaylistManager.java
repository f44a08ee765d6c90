/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A playlist that loads or expands successfully
 * is kept in a static field, which EXPAND and SAVE then use as their input, so a LOAD (or
 * setLoadedPlaylist) must come first. Every status change is written both to a volatile field and
 * to private shared preferences, and static helpers read it back from any context. A CANCEL intent
 * arrives through onStartCommand on the main thread and sets flags on the file and builder in use,
 * which the worker checks after each step.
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

public class Audio496626_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * File object for the current load or save, replaced by each loadPlaylist and savePlaylist
     * call. It is volatile because onStartCommand and onDestroy mark it cancelled from the main
     * thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Builder for the current EXPAND request, kept so that the main thread can cancel it while
     * tracks are being added.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL action and cleared nowhere in this class, so it stays set for the life of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast put its name in
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. It is the input for EXPAND and SAVE and is
     * replaced after a successful load or expand.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist value)
    {
        loadedPlaylist = value;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }


    public Audio496626_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio496626_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone so that destroying the service does not cut it off; only a
        // load or save in some other status is marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null)
        {
            if (storage.isLoading() || storage.isSaving()) {
                storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if (expander != null)
        {
            // Only a builder that is still running or pending gets cancelled.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the current job. The intent still goes to super
        // and later reaches onHandleIntent, where it does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (storage != null) storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME");
            // When the extra is missing the limit is one day: 24*60*60*1000 = 86,400,000 ms.
            // createLoadIntent passes 0, which loadPlaylist treats as no limit.
            final long maxAge = intent.getLongExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // The filename here is null or empty, so the error broadcast carries no useful
                // FILENAME.
                broadcastError(fileName, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load and wins over any result. The expander
                // may still be set from an earlier EXPAND.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
                    // gets the new playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", fileName);
                    broadcast.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if ("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = loadedPlaylist;
            Playlist expandedPlaylist = null;
            if (source != null) {
                // Each resource ID defaults to 0 when its extra is absent. All four must name
                // string arrays, because getStringArray is called on each one.
                int filesResID = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResID = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResID = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResID = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFileName = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME");
                // True only when the flag is set and the filename is not empty. A null filename
                // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    if (source != null && source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before tracks are added, so that a CANCEL
                            // arriving during the build can reach it.
                            this.expander = new Playlist.PlaylistBuilder(source.id, source.title);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Header fields are carried over; the tracks come from the resource
                                // entries.
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.link = source.link;
                                expander.artworkUrl = source.artworkUrl;
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // A builder cancelled during the build wins over any playlist it returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the new playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist means a later SAVE writes the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;

                        broadcast.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs on the same worker thread after the expanded broadcast, so
                    // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, source.id);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is currently stored; if there is none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if ("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and is within
     * maxAge. Otherwise it returns null, and the status set here tells the caller why.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;

        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // load the playlist
                final long currentTime = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {

                    final long age = currentTime - storage.timestamp;

                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
                    // exceeds maxAge and the result is STALE and null. A timestamp in the future
                    // gives a negative age and is also stale. A maxAge of 0 or less turns the
                    // check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Kept in the field; onDestroy leaves it alone while the status is SAVING.
                storage = new Playlist.PlaylistFile(playlist);
                if (storage == null) {
                    return;
                }
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is persisted so that other components can poll it through readStatus without a
     * reference to the service.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager", MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor prefsEditor = preferences.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(key, value.name());
        // commit writes synchronously, so a readStatus that follows sees the new value.
        prefsEditor.commit();
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * name that is not a constant of the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public static String getActionPrefix() {

        // Action and broadcast strings in this class start with this prefix; extra keys use a
        // prefix without Audio496626.
        return "com.mivorio.dev657132.app931897.Audio496626." + "PlaylistManager.";
    }

    /**
     * These helpers show the last persisted status, which can remain after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus localStatus = readStatus(context);
        return localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus localStatus = readStatus(context);
        return localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.action.LOAD", null, context, Audio496626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts a saved file of any age.
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }


    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev657132.app931897.Audio496626.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the current status so that receivers can tell which step failed or was
        // cancelled.
        broadcast.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS", status.name());


        // The filename and id extras are added only when they are not null.
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

}
