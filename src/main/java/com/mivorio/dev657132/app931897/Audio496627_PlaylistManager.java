/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, keeping the result in a static current playlist shared with the rest of the
 * package. A LOAD reads a playlist file and publishes it only if it is within a maximum age. An
 * EXPAND rebuilds the current playlist with tracks from resource string arrays and may then save
 * it, and a SAVE writes the current playlist to a file. Each step records a status in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * helpers, and each outcome goes out as a local broadcast. A CANCEL intent takes effect in
 * onStartCommand, on the main thread, by flagging the loader and builder that a running request is
 * using.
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

public class Audio496627_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.mivorio.dev657132.app931897.Audio496627.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev657132.app931897.Audio496627.PlaylistManager.";
	
	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and never reset, so it stays true for every later request handled by this
	 * same instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio496627_PlaylistManager() {
		super("Audio496627_PlaylistManager");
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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An unfinished load is cancelled, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent is busy with the running request; waiting for
			// the queue would reach it only after that request ends.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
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
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME");
				// The default age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist that finished loading
				// just as CANCEL arrived is not published.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					Intent i = new Intent();
					i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status says why: NOT_FOUND, STALE or ERROR_LOADING.
					i.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied into a local so the whole expansion works on one object, even if the
				// static field changes.
				Playlist original = currentPlaylist;
				Playlist playlist = null;
				String sourcePlaylistId = null;
				
				if (original != null) {
					sourcePlaylistId = original.id;
					
					// A missing extra yields 0. Each id must name a string array, because every
					// one of them is read with getStringArray.
					final int filesResId = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist later rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, original.id);
						return;
					}
					else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the original id and title, and the remaining
							// metadata is copied onto it before the tracks are added.
							expander = new Playlist.PlaylistBuilder(original.id, original.title);
							if (expander != null) {
								String[] playlistFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = original.description;
								expander.link = original.link;
								expander.author = original.author;
								expander.artworkUrl = original.artworkUrl;
								playlist = expander.addTracks(playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel() from the main thread during addTracks or build takes precedence
					// over any playlist that was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylistId);
					}
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand
			}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
	 * leaves the reason in status. The new loader is stored in the field so CANCEL and onDestroy
	 * can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit and the status is STALE. A timestamp in the
					// future gives a negative age, which is also STALE unless the limit is 0 or
					// less.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field so CANCEL can mark it; onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The saved broadcast goes out only when save returns without throwing.
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(String propertyName, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(propertyName, status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. Stored values come from name(), so valueOf
	 * reads them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio496627_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The broadcast carries the current status field, so callers must call setStatus before this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
