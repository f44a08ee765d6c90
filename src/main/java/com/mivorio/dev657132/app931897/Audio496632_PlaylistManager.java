/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Loading and saving go through Playlist.PlaylistFile.
 * Expanding builds a new Playlist from string-array resources with Playlist.PlaylistBuilder,
 * copying the header of the playlist held in the static loadedPlaylist field. Expand and save act
 * on whatever that field holds, so it must first be set by a successful load, an expand or
 * setLoadedPlaylist. Every status change goes both to a volatile field and to private shared
 * preferences, so static helpers can read it without a service instance.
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

public class Audio496632_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev657132.app931897";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio496632.PlaylistManager.";
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	/**
	 * The preferences file holds a single entry: the last status name, stored under the key
	 * "STATUS".
	 */
	private static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + ".Audio496632.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED =     ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =   ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =               ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance, since the IntentService is destroyed
	 * once its queue is empty.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * These three are written from the main thread by a cancel request and read by the job running
	 * on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio496632_PlaylistManager() {
		super("Audio496632_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled here, but the loader is left untouched while status
		// is SAVING.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread because onHandleIntent would reach it only
			// after the current job had finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
				    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();

			}
		}

		// The cancel intent is still queued by super, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlistFetched;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
				// Default: 24 hrs
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlistFetched = loadPlaylist(filename, maxAge);
				// Any of three signals counts as cancellation, including an expander that an
				// earlier expand job on this instance left cancelled.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result goes out with the current status name so receivers can tell STALE,
				// NOT_FOUND or ERROR_LOADING apart.
				if (playlistFetched != null) {
					if (playlistFetched != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver calling getLoadedPlaylist gets
						// the new playlist.
						setLoadedPlaylist(playlistFetched);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistFetched.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getLoadedPlaylist();
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so that every later error broadcast in this branch can name the source
				// playlist.
				String playlistId = source.id;

				// A missing extra leaves 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException, which this method does not catch.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
								0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is true. savePlaylist then
				// rejects it, so the job ends with ERROR_SAVING and an error broadcast after the
				// expansion itself has succeeded.
				boolean save = (!"".equals(filename))
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				// A cancel that arrived before this point stops the job before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// while addTracks and build run.
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypeStrings = res
									.getStringArray(trackTypesResId);
							// Carries the header fields of the loaded playlist over to the
							// expanded one.
							expander.description = source.description;
							expander.author = source.author;
							expander.link = source.link;
							expander.artworkUrl = source.artworkUrl;
							newPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypeStrings)
									.build();
						}
					}
				}
				// A cancel during the build is reported as CANCELLED_EXPANDING even if build
				// returned a playlist, so that result is never published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					// AudioService is notified before the broadcast goes out and before the static
					// playlist is replaced.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(newPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the expanded broadcast, so receivers next see status
					// SAVING, then SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist2save = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist2save, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from a file. If a playlist is saved but older than
	 * maxAge, this will be signalled as status STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loaderAge = now - loader.timestamp;
					// A maxAge of zero or less turns the check off. A timestamp in the future
					// counts as stale. Example: with maxAge 86400000 and a file saved 25 hours
					// ago, the age is 90000000, so the status is STALE and null is returned.
					if (maxAge > 0
							&& (loaderAge < 0 || loaderAge > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replaces the loader field with a save-mode file. A null playlist, a null or empty filename,
	 * or an IOException all end in the ERROR_SAVING path at the bottom.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// This return keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated before the preferences, so broadcasts sent right after this call carry
	 * the new name.
	 */
	private void setStatus(PlaylistStatus updatedStatus) {
		status = updatedStatus;
		persistStatus("STATUS", updatedStatus);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor prefsEditor = settings.edit();
		    if (prefsEditor != null) {
			    prefsEditor.putString(key, value.name());
			    // commit writes synchronously on the worker thread, so the stored status is up to
			    // date before the job's next step.
			    prefsEditor.commit();
		    }
		}
	}

	/**
	 * The stored value is not reset when the service stops, so this returns the last status set by
	 * any run, or UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			final String statusKey = "STATUS";
			if (settings.contains(statusKey)) {
				// valueOf throws IllegalArgumentException for a stored string that names no
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(settings.getString(statusKey,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check, so any file that reads without failure is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio496632_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0l);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status name lets receivers tell apart the different failures and cancellations.
	 * Null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
