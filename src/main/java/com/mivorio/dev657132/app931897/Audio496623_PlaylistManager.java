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
 * The Audio496623_PlaylistManager class loads, expands and saves playlists in its own IntentService,
 * away from the main thread, and broadcasts the results.
 */
public class Audio496623_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded replace
	 * it, and so does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	// these are the classes that do the actual work of loading, saving and expanding
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	// when cancelled, this is set so that we cut out early from long-running processes
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Constructor
	 */
	public Audio496623_PlaylistManager( ) {
		super( "Audio496623_PlaylistManager" );
	}

	/** Set the playlist shared with the rest of the app */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/** The playlist shared with the rest of the app */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// cancel pending work if we get killed, but let a running save finish
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// This also cancels an expander that has not started yet, so the check after build
		// reports CANCELLED_EXPANDING.
		if( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because IntentService queues intents, so onHandleIntent would
			// only see it after the current job ends.
			if ( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.action.CANCEL".equals(action) ) {
				cancelled = true;
				if( loader != null ) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats the cancellation.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions.
	 */
	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always passes 0, which means no age limit.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000 /* milliseconds in a day */);
				
				if( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds );

				// The expander field keeps its value from any earlier EXPAND, so a cancelled
				// builder from then also turns this load into CANCELLED_LOADING.
				if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}

				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					// This is the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastNotLoaded(status, filename);
				}

			} else if ( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus( PlaylistStatus.EXPANDING );
				final Playlist source = getCurrentPlaylist();
				if( source == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				// Taken before expanding, so every later error broadcast still names the source
				// playlist.
				final String sourcePlaylistId = source.id; 
				// All four array extras are needed; a missing one yields 0, which is not a valid
				// resource id.
				final int filesResId = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean doSave = "".equals( filename ) == false && intent.getBooleanExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

				Playlist expandedPlaylist = null;

				if( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError(null, source.id);
					return;
				} else {
					Resources resources = this.getResources();
					if( resources != null ) {
						expander = new Playlist.PlaylistBuilder( source.id, source.title );
						if( expander != null ) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// copy the values that we are not modifying...
							expander.description = source.description;
							expander.author = source.author;
							expander.link = source.link;
							expander.artworkUrl = source.artworkUrl;
							// ...add the items, create the result
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation can arrive from the main thread during build, so the result is
				// checked before it is used.
				if( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError(null, sourcePlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded( expandedPlaylist );
					// The broadcast goes out before the save starts, and it replaces the shared
					// playlist with the expanded one.
					broadcastExpanded( expandedPlaylist );

					if( doSave ) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, sourcePlaylistId);
				}
				
			} else if ( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus( PlaylistStatus.SAVING );
				// This saves whatever shared playlist exists when the intent is handled, not the
				// one present when it was sent.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME"));
			} else if ( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.action.CANCEL".equals(action) ) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Load the playlist identified by the parameters.
	 * 
	 * @param filename the filename of the playlist to load
	 * @param maxAgeMillis maximum acceptable age of the playlist - 0 means "don't care", anything else means "must be this new or newer"
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis ) {
		// A new loader for each load means a cancel from onStartCommand hits the file being read
		// now.
		loader = new Playlist.PlaylistFile();

		Playlist playlist = null;
		if( loader != null ) {
			try {
				// Taken before load, so time spent loading does not count toward the playlist's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if( ( loader.isCancelled() || loader.hasFailed() ) == false ) {
					// For example, timestamp one hour before now gives 3,600,000, which is fresh
					// against the one-day limit of 86,400,000.
					final long elapsed = now - loader.timestamp;
					
					// A maxAgeMillis of 0 or less accepts any age; a negative elapsed (timestamp in
					// the future) counts as stale.
					if( maxAgeMillis > 0 && ( elapsed < 0 || elapsed > maxAgeMillis ) ) {
						// this file exists but is too old - expired
						setStatus( PlaylistStatus.STALE );
					} else {
						// this file loaded - - return it
						playlist = loader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				} else if( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so its catch must stay ahead of the
				// general one.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Write this Playlist to local storage.
	 * 
	 * @param filename the basename of the file to write this to
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		// Rejects a null playlist and a null or empty filename before any file is touched.
		if( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		// Set again because EXPAND calls this directly; onDestroy lets the save finish only while
		// the status is SAVING.
		setStatus( PlaylistStatus.SAVING );
		// Replacing loader means a later CANCEL or onDestroy acts on this save.
		this.loader = new Playlist.PlaylistFile( playlist );
		if( this.loader == null ) {
			return;
		}
		try {
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			broadcastSaved( filename );
			return;
		} catch( IOException e ) {
			e.printStackTrace();
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Set the current status and save it to local storage.
	 * 
	 * @param status new status
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		// The status is persisted so static readers like readStatus can see it without a reference
		// to the service.
		saveStatus( "STATUS", status );
	}
	
	
	private void saveStatus( String name, PlaylistStatus status ) {
		SharedPreferences sp = getSharedPreferences( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager", Context.MODE_PRIVATE );
		if( sp != null ) {
			SharedPreferences.Editor ed = sp.edit();
			if( ed != null ) {
				ed.putString( name, status.name() );
				// commit writes synchronously, so the new status is readable as soon as setStatus
				// returns.
				ed.commit();
			}
		}
	}

	static PlaylistStatus readStatus( ContextWrapper ctx ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = ctx.getSharedPreferences( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager", Context.MODE_PRIVATE );
		if( sp != null && sp.contains( "STATUS" ) ) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, for
			// example after a constant is renamed.
			status = PlaylistStatus.valueOf( sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

	
	static boolean isExpanding( ContextWrapper ctx ) {
		return readStatus( ctx ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper ctx ) {
		final PlaylistStatus status = readStatus( ctx );
		// EXPANDING counts as loading here too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper ctx ) {
		final PlaylistStatus status = readStatus( ctx );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Create the intent to load a playlist with the given filename name.
	 * 
	 * @param ctx context of this app
	 * @param filename filename of the intent
	 * @return an intent to load the playlist from the given file
	 */
	static Intent createLoadIntent( Context ctx, String filename ) {
		Intent intent = new Intent( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.action.LOAD", null, ctx, Audio496623_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename );
		// 0 switches off the age check in loadPlaylist.
		intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}	
	
	
	/**
	 * Send a notification to let other interested parties know the playlist has been saved.
	 */
	private void broadcastSaved( String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Send a generic error broadcast.
	 * 
	 * @param filename the (failed) filename related to this action
	 * @param playlistId the id of the playlist related to this action
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.broadcast.ERROR" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it stands when this is called.
		intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS", status.name() );
		if (filename != null) {
			intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename );
		}
		if (playlistId != null) {
			intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * This playlist has been expanded - send a notification to let other interested parties know.
	 */
	private void broadcastExpanded( Playlist playlist ) {
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * This playlist has been loaded - send a notification to let other interested parties know.
	 */
	private void broadcastLoaded( Playlist playlist, String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.broadcast.PLAYLIST_LOADED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * This playlist hasn't been loaded (for some reason) - send a notification to let other interested parties know.
	 */
	private void broadcastNotLoaded( PlaylistStatus status, String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS", status.name() );
		intent.putExtra( "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}
	
	
	/**
	 * Actions and broadcasts start with this prefix; extra keys use a different one, without
	 * "Audio496623".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.";
	}
}
