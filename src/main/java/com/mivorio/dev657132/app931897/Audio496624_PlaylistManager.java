/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The LOAD and EXPAND actions set the
 * static current playlist, and EXPAND and SAVE read it. Every status change is kept both in a
 * field and in SharedPreferences, so the static helpers can query progress without a reference to
 * the service. A cancel request is handled on the main thread in onStartCommand: it sets flags and
 * cancels the loader or expander that the worker is using. The worker checks those flags after
 * each long step.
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

public class Audio496624_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action and broadcast names, exposed through getActionPrefix; the extra
     * keys below use their own prefix instead.
     */
    private static final String ACTION_PREFIX =
                "com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.";

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	private static final String PARAM_STATUS =
			"com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS";
	private static final String PARAM_FILES_RES_ID =
			"com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID =
			"com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID =
			"com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PARAM_MAX_AGE =
			"com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_FILENAME =
			"com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME";
	private static final String PARAM_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PARAM_PLAYLIST_ID =
			"com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it is used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 1000L * 60 * 60 * 24;
	/**
	 * Names the preferences file where setStatus stores the status name under STATUS_PREFS_KEY and
	 * readStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev657132.app931897.Audio496624.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can cancel the work in progress.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request; LOAD and EXPAND check it after their main step.
     */
    private volatile boolean cancelled;

    /** The current playlist. */
    private static Playlist currentPlaylist = null;

	public Audio496624_PlaylistManager() {
		super("Audio496624_PlaylistManager");
	}

    /**
     * Static, so the playlist is shared by every instance and by other classes in the package;
     * EXPAND uses it as its source and SAVE writes it out.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save that is under way can
		// finish.
		if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request; the cancel intent is still passed to
	 * super and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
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
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// A max age of zero or less turns off the staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra(PARAM_MAX_AGE, DEFAULT_MAX_AGE);
				// A null or empty filename gives ERROR_LOADING; when the filename is null, the
				// error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel flag or a cancelled loader gives CANCELLED_LOADING, and so does an
					// expander from an earlier EXPAND that is still marked cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The field is set before the broadcast, so receivers can fetch the
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(PARAM_FILENAME, filename);
                            localIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
					}
					else {
						// Here the status is the one loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING, and it is sent so receivers can tell these cases
						// apart.
						final Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(PARAM_STATUS, status.name());
						localIntent.putExtra(PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
                boolean save = false;
                // Taken once into a local, so a later setCurrentPlaylist cannot change the source
                // partway through expansion.
                Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = source.id;
					// Each id defaults to 0 when missing, and Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so all four ids must be
					// supplied.
					final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(PARAM_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					save = !"".equals(saveFilename) &&
							intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before the build, so a cancel during addTracks
							// or build can reach it.
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Only the header fields are copied from the source; the tracks
								// come from the resource arrays.
								expander.description = source.description;
								expander.author = source.author;
								expander.link = source.link;
								expander.artworkUrl = source.artworkUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled build is reported
					// as CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; the expanded playlist then replaces the
						// current one before the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
	                    // The save runs after the EXPANDED broadcast, so a save failure comes as a
	                    // separate ERROR broadcast with ERROR_SAVING.
	                    if (save) {
	                        savePlaylist(playlist, saveFilename);
	                    }
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or missing filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(PARAM_FILENAME));
            }
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new loader for each call, stored in the field so it can be cancelled during load.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The time now is read before load, so the time spent loading counts toward
					// the age.
					final long age = now - loader.timestamp;
					// A negative age means timestamp is later than now, and it counts as stale.
					// For example, with now 10,000, timestamp 4,000 and maxAge 5,000, the age
					// is 6,000, which gives STALE and a null playlist.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// A Playlist is built only when the data is fresh or the age check is off;
						// a stale file yields null.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with one that wraps the playlist, so onDestroy sees it through
	 * isSaving, and the SAVING status keeps that save from being cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        }
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		// Both bad arguments and a failed write reach this single error path.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field and the stored preference together, so readStatus sees the same value the
	 * broadcasts carry.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(STATUS_PREFS_KEY, status);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status can be read
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf would throw IllegalArgumentException for a
	 * stored string that is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING or EXPANDING; any other status, including UNKNOWN, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Passes a max age of 0, so a playlist loaded through this intent is never treated as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio496624_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE, 0L);
		return intent;
	}

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
