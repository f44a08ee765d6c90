/*
 * Shows a playlist built from this app's resource arrays and plays it through a bound
 * AudioService. It keeps the controls, seek bar, time labels and title in step with that service
 * through local broadcasts caught by AudioServiceReceiver. An expandable playlist is instead
 * loaded, expanded and saved by Audio497273_PlaylistManager, whose results reach
 * PlaylistManagerReceiver and pass to the service through syncServicePlaylist. onStart binds the
 * player and registers the receivers, and onStop unregisters and unbinds them, so the handlers run
 * only between those calls. The track context menu leads to ringtone setting, sharing, cache
 * actions and a track info dialog filled by background tasks.
 */
package com.mivorio.dev657132.app931897;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio497273 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ContextMenuListener {

	// Activity parent stuff
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    // End of Activity parent stuff

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils.getThemeId, and both share
     * actions pass it to AppUtils.getAppName for their fallback text.
     */
    int themeId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio497273_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Group id of a context action that is waiting on a permission: 1 ringtone, 2 notification
	 * sound, 3 alarm sound, -1 none. It doubles as the permission request code that
	 * onRequestPermissionsResult switches on.
	 */
	private int pendingType = -1;
	/**
	 * Track index that goes with pendingType. Both are reset to -1 together whenever a request
	 * finishes, is refused or is cancelled.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences at the start of every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The one Toast that showToast reuses, so a quick run of shuffle or repeat taps replaces the
	 * shown text instead of queuing one toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Color.TRANSPARENT is 0, so the OR leaves 0xDFFFFFFF, which is white with alpha 0xDF.
	 * applyColors overwrites it in onCreate and again when the toolbar swatch arrives; it tints
	 * the main controls and the active mode icons.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private int primaryColor = Color.TRANSPARENT | 0xDFFFFFFF;
	/**
	 * Tint of the shuffle and repeat icons in their inactive state. applyColors derives it from
	 * the toolbar theme or copies primaryColor.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private int secondaryColor = Color.TRANSPARENT | 0xDFFFFFFF;
	/**
	 * Swatch color painted behind the music controls; onToolbarSwatchReady sets it only for
	 * swatches other than white.
	 */
	private int accentColor;
	/**
	 * Last text given to setTrackTitle. It is saved with the instance state and compared with the
	 * no_track string to decide whether the title needs replacing.
	 */
	private String statusText;
	/**
	 * Set once onServiceConnected has run. playTrack checks it to choose between binding again and
	 * just refreshing the controls.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call and cleared in onStop. onStart uses it to avoid binding
	 * twice, and onStop uses it to know whether unbindService is needed.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;
	/**
	 * These values feed track info dialog 2. They go into the saved instance state, so a dialog
	 * open during rotation comes back with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is underway. It is saved as
	 * "GettingTrackInfo" so onPrepareDialog can start the fetch again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata or shoutcast task. The progress dialog's cancel listener and onDestroy
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URI of a stream whose shoutcast lookup failed with code -1 or -3. isNewHtml compares against
	 * it so that stream skips a fresh lookup. volatile makes a write from another thread visible
	 * to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheSyncTask cacheTask;
	private Playlist playlist;
	/**
	 * True when the playlist comes from Audio497273_PlaylistManager instead of being built in
	 * onCreate. onRestart and onStop act only when it is set, and it is saved across recreation.
	 */
	private boolean playlistExpandable = false;
	/**
	 * True on a fresh launch that did not come from the notification. Whichever of
	 * onServiceConnected or updatePlaylistView first has both a service and a playlist plays track
	 * 0 if the service is idle, then clears the flag.
	 */
	private boolean autoPlayOnStart = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean configChanging = false;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item kept from the options menu. It is null when needRefreshAction removed the item
	 * or the menu is not built yet; showRefreshProgress swaps its action view for a spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before refreshMenuItem existed, because expansion can begin
	 * in onCreate before the menu is built. onCreateOptionsMenu honours it, and it is saved across
	 * recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is meant to be on screen. It is restored after recreation and
	 * cleared by the dialog's OK button and its cancel.
	 */
	boolean showingTrackInfo = false;
	/**
	 * These flags decide which context menu entries are added and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility that the blinker applies next to the current time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity on the main thread, so work posted through it, such as
	 * the track info dialog steps, runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Track to start, taken from the "AutoPlayTrack" extra on a fresh creation only. -1 means
	 * none; any other value takes precedence over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;
	private AdController cacheHandle;
	/**
	 * onStop sets seekBar to null, as it does titleView, and both are looked up again on demand,
	 * so later lookups find the views of the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Bind callback for AudioService. On connect it refreshes the controls, reconciles the
	 * service's playlist with ours and performs any pending auto-play. On disconnect only
	 * serviceBound changes; the audioService reference stays as it was.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		// serviceReference.get() can yield null, and the checks below allow for that. updateControls
		// then shows the idle state.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist hand-over, so the controls reflect the service at once even
			// when no playlist has loaded yet.
			updateControls();
			// A service paused on our playlist makes the current time label blink, just as a
			// Paused broadcast would.
			if (audioService != null && isPlayingOurPlaylist()) {
				if (audioService.getState() ==
						AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
				}
			}
			// Use the service's playlist if it matches ours; if the service
			// has no playlist, give it ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's own instance means both sides share the current index
					// and player state, and the adapter is pointed at that same object.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Both service fields are reset here just as in playTrack.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service playlist is empty, so use our playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// As in updatePlaylistView, playback that runs, or is paused on this playlist, is
				// not interrupted.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Play a specific track if one was supplied
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (idle) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			// The icons follow the modes as getShuffleMode and getRepeatMode report them now that
			// a service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Bind callback for AudioCacheService. On connect it selects "audio_cache.dat" as the cache
	 * file and passes this activity's own cache file name to mergeAndDelete.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio497273_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};
	/**
	 * Each run flips the current time label between visible and invisible. The blinker is started
	 * when playback on our playlist pauses; resetTimeBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays. Each run sets the seek bar and the time
	 * label, then reposts itself only if the service is still playing, so a pause or stop ends the
	 * loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Posting through the seek bar runs the next update on the UI thread.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and the list, restores saved state, then picks the playlist source. That
	 * source is a manager load when the list is expandable, the resource arrays otherwise, or
	 * nothing new while the manager is busy. The auto-play flags are worked out here and acted on
	 * once both a playlist and a service exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio497273_activity_title);
		// The controls come from a ViewStub. NO_ID keeps the inflated root's own id, and a failed
		// inflation hides the stub.
		ViewStub mainStub = (ViewStub) findViewById(R.id.music_controls);
		if (mainStub != null) {
			mainStub.setLayoutResource(R.layout.music_controls);
			mainStub.setInflatedId(ViewStub.NO_ID);
			View view = mainStub.inflate();
			if (view == null) {
				mainStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayButtons toggles them often; prev,
		// next, shuffle and repeat only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Later code uses playlistView without null checks, so the layout must contain
		// R.id.recycler.
		playlistView = (RecyclerView)findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
		// True while track info is shown or still being fetched
		boolean trackInfoActive = false;
		// Restores the state that onSaveInstanceState wrote under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item here means a track info fetch was interrupted by recreation;
			// onPrepareDialog for dialog 3 picks it up again.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.
					getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.
					getBoolean("PlaylistIsExpandable");
		}

		boolean startedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh creation, so recreating after a rotation does not start the
			// track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a launcher start with no saved state gives true; a start from the notification,
		// or any recreation, gives false.
		autoPlayOnStart = (savedInstanceState == null &&
						  !startedFromNotification);

		// Check if the playlist is being reloaded or expanded
        if (!Audio497273_PlaylistManager.isLoadingOrExpanding(this)) {
            // Find out whether the playlist can be expanded.
            playlistExpandable =
                    Playlist.isExpandable(this,
                               R.array.Audio497273_track_types,
                               R.array.Audio497273_track_files);
            // needRefreshAction keeps the refresh item in the menu. The playlist itself arrives
            // later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                // Load the playlist through the playlist manager.
                needRefreshAction = true;
				// With track info shown or pending, maxAgeMillis stays 0. Otherwise it is 1000 *
				// 60 * 60 * 24 = 86,400,000 ms, which is one day.
				long maxAgeMillis = 0;
				// Allow a cached copy up to one day old unless track info is active
				if (!showingTrackInfo && !trackInfoActive) {
					// 1000 ms * 86400 sec/day
					maxAgeMillis = 1000 * 60 * 60 * 24;
				}
                loadPlaylistAsync(maxAgeMillis);
            } else {
				// A non-expandable list is built at once from the four resource arrays, takes its
				// shuffle and repeat modes from preferences, and is shown straight away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same id, and onPrepareDialog falls back to it as the
				// asset folder.
				builder.id = "Audio497273/playlist_0";
				builder = builder.addTracks(this,
						R.array.Audio497273_track_files,
						R.array.Audio497273_track_titles,
						R.array.Audio497273_track_descriptions,
						R.array.Audio497273_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
                // Build the playlist from the app's resources and update the view.
				playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // The playlist manager is currently working on a playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these values; on recreation the saved values
                // restored above stand.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                   R.array.Audio497273_track_types,
                                   R.array.Audio497273_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show progress while the playlist is being expanded
            if (Audio497273_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current screen rotation
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// White asks applyColors to derive the color from the toolbar theme.
		applyColors(Color.WHITE);
	}

	/**
	 * Sets primaryColor and secondaryColor, then tints the controls. White is taken as a request
	 * for the toolbar theme's contrast color rather than as a color. secondaryColor is the theme's
	 * secondary text color for that primary, or primaryColor when the theme attribute is missing.
	 * Primary tints the transport buttons, the title and the times; secondary tints the shuffle
	 * and repeat indicators.
	 */
	private void applyColors(int pickedColor) {
		if (pickedColor == Color.WHITE) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// 0 means the attribute did not resolve, and primaryColor keeps its previous value.
			if (theme != 0) {
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this,theme));
			}
		} else {
			primaryColor  = pickedColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this,theme), primaryColor);
		}
		// Tint the controls with the new colors
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(primaryColor);
		}
		label = (TextView)findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		label = (TextView)findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(primaryColor);
		}
	}

    /**
     * A white swatch leaves the controls' background alone. The text color still goes to
     * applyColors, where white again means the theme's contrast color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int textColor) {
        if (swatchColor != Color.WHITE) {
            accentColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }
        applyColors(textColor);
    }

	/**
	 * "Audio".toLowerCase() is "audio", so this returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the player type, binds AudioService with the START action and PLAYER_TYPE 0, and
	 * registers the three local receivers. Each receiver field is null only before the first start
	 * and after onStop, so the checks keep a receiver from being registered twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Skips binding when the service is already bound or a bind is in flight.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev657132.app931897.audio.action.START",
					null,this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev657132.app931897.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen for the results of setting a ringtone.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Shows the idle state until onServiceConnected supplies the service.
		updateControls();
	}

	/**
	 * Acts only for an expandable playlist: it refreshes the ad and reads the status the manager
	 * wrote. EXPANDED starts a new expansion, and SAVED loads the saved copy if it is no older
	 * than 86,400,000 ms. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdLoader.refresh();
            // Figure out whether the playlist was expanded in the mean time.
            PlaylistStatus plStatus =
                    Audio497273_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylistAsync(1000 * 60 * 60 * 24);
            }
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position and player state before the activity may be stopped, then
	 * clears configChanging.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels cache sync, unbinds the player and unregisters the receivers. titleView and seekBar
	 * are dropped so the next lookups use the current views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Audio497273_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Guarded by serviceBinding because onStart and playTrack set it before bindService;
		// unbindService on a connection that was never bound throws IllegalArgumentException.
		if (serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With titleView null, updateControls also rewrites the title on its next run.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels a running track info fetch and drops the service reference before the activity goes.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys that onCreate reads back. The scroll offset is written only while the
		// dialog is showing, taken from the live view; otherwise no offset is stored.
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",  trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
									  startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
									  needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
									  playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks Audio497273_PlaylistManager to rebuild the playlist from the resource arrays. A
	 * playlist built without adding tracks, carrying the shared id, the current modes and this
	 * class name, is first registered as the manager's current list. The EXPAND intent then names
	 * the four arrays and the file name and asks for a save afterwards. The result returns as
	 * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent =
				new Intent("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.action.EXPAND", null,
						   this.getApplicationContext(),
						   Audio497273_PlaylistManager.class);


		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio497273/playlist_0";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Audio497273_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistManagerIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID",
									   R.array.Audio497273_track_files);
		playlistManagerIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID",
									   R.array.Audio497273_track_titles);
		playlistManagerIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									   R.array.Audio497273_track_descriptions);
		playlistManagerIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									   R.array.Audio497273_track_types);
		playlistManagerIntent.putExtra(
				"com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME",
				"Audio497273_playlist.json");
		playlistManagerIntent.putExtra(
				"com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(playlistManagerIntent);
		// The spinner shows now, or is deferred through startProgressWhenActionReady if the menu
		// does not exist yet.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * saved scroll. With a service connected it also performs a pending auto-play; without one the
	 * flags stay set for onServiceConnected.
	 */
	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio497273);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Check if user is already playing this playlist... if so
				// we don't want to auto-restart it.
				boolean playlistMatch =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					// Only auto-play the specific track if the audioService
					// is stopped or paused on a different playlist.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				// Check if user is already playing this playlist... if so
				// we don't want to auto-restart it.
				boolean playlistMatch =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					// Only auto-play the first track if the audioService
					// is stopped or paused on a different playlist.
					playTrack(0);
				}
			} else {
				// Nothing is pending, so return before touching autoPlayOnStart.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track as current, then starts it only if the adapter has an item at that index and
	 * the service is connected. In that case the service gets our playlist and a play intent
	 * carrying TRACK_INDEX. An unbound service is bound with the same intent; otherwise the
	 * controls refresh at once. playlistView must be set.
	 */
	private void playTrack(int trackIndex) {
		// Mark this as the current track index
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem =
				(adapter != null ? adapter.getItem(trackIndex) : null);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent playIntent =
						new Intent(audioService.getPlayAction(),
								null,this,
								audioService.getClass());
				playIntent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX",
						trackIndex);
				startService(playIntent);
				// Forces setTrackTitle to look up the title view again.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Preference file shared by the shuffle and repeat settings. The list scroll state uses
	 * getPreferences instead, a file private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev657132.app931897.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and to our playlist, updates the icon, and stores the
	 * enum name under REPEAT_MODE with a synchronous commit. The toast appears only for non-empty
	 * text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on our playlist, shuffling it for SHUFFLE, and then on the service's playlist.
	 * The service list is shuffled only when it is missing from our side or hasSameOrder reports a
	 * different order from ours, so a list already in our order is not shuffled again. The mode is
	 * stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toast) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// This local shadows the field; this.playlist below refers to the activity's list.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sources are tried in this order: stored preference, our playlist, the service, then OFF.
	 * readRepeatPref returns OFF when nothing was stored, so the later sources apply only when it
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		repeatMode = readRepeatPref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Sources are tried in this order: stored preference, our playlist, the service, then
	 * SEQUENTIAL. The preference read defaults to SEQUENTIAL, so the later sources apply only when
	 * it returns null.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode shuffleMode = null;
		shuffleMode = readShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playlistMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException if the
	 * stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode readRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		return repeatMode;
	}

	private Playlist.PlaylistMode readShuffleModePref() {
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode
			// name.
			shuffleMode = Playlist.PlaylistMode.valueOf(s);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls the list to the index saved by saveListState, or to 0 if none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the list scroll index in this activity's private preferences. When a playlist exists,
	 * it also stores the player state name and the current index.
	 */
	private void saveListState() {
		// Save the number of the first fully visible item
		if (layoutManager != null) {
			int fullyVisibleItem =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
			// list. 0 is stored instead, so restoreListScroll always gets a usable index.
			if (fullyVisibleItem == RecyclerView.NO_POSITION) {
				fullyVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", fullyVisibleItem);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
		
	/**
	 * The share item is pinned to the action bar or removed. The refresh item survives only when
	 * needRefreshAction is set, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries that match the current modes. Example: getRepeatMode returns
	 * ALL_TRACKS, so repeat_mode_all is checked; any shuffle mode other than SEQUENTIAL ticks
	 * shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				menuItem = submenu.findItem(
						getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					break;
				}
				menuItem = submenu.findItem(repeatId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. Shuffle items leave returnIt false, so super also receives them.
	 * Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnIt = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				returnIt = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				returnIt = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				returnIt = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent playIntent =
						new Intent(audioService.getStopAction(),
								null,this,
								audioService.getClass());
				startService(playIntent);
			}
			returnIt = true;
			break;
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			returnIt = true;
			break;
		// Saves the scroll position before the expansion replaces the list.
		case R.id.refresh: {
            saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

            returnIt = true;
			break;
		}
		// Share text is chosen in this order. First comes the service's now-playing text while it
		// is active, with the current item's URI appended when the item shows its URI. Next is our
		// playlist's current item formatted by buildNowPlayingText. If both give nothing,
		// listening_to is used with the app name.
		case R.id.share: {
			String shareString = "";
			if (audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					shareString = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.showsUri()) {
					if (shareString.length() > 0) {
						shareString += " ";
					}
					shareString += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentTrack = playlist.getCurrentItem();
				shareString = buildNowPlayingText(currentTrack);
			}
			if (shareString.length() == 0) {
				String appName = AppUtils.getAppName(this, themeId);
				shareString = getString(R.string.listening_to, appName);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(shareIntent);
			returnIt = true;
			break;
		}
		}

		if (returnIt) {
			return returnIt;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service is connected, we have a playlist, and isSameAs reports the service
	 * is on it. Most controls and all service broadcasts act on the service only in that case.
	 */
	private boolean isPlayingOurPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist())) ? true : false;
	}

	/**
	 * Builds the menu for one row. The group id names the action and the item id carries the row
	 * position, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound, 4 share. Track info needs an item at that position, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Did we get a valid position?
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isTelephonyAvailable()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the group id as the action and the item id as the track position. Groups 1 to 3 first
	 * make sure settings can be written, then storage; 6 opens the track info progress dialog; 4
	 * shares one track; 11 to 19 cover play, pause, stop, rewind and cache actions. Unknown groups
	 * go to super, and handled ones return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Did we get a valid position?
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: {
				if (!ringtoneEnabled) {
					break;
				}
				// Is the app allowed to write settings, yet?
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(1, position);
				} else {
					requestWriteSettingsThenSet(1, position);
				}
				break;
			}
			case 2: {
				if (!notificationSoundEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(2, position);
				} else {
					requestWriteSettingsThenSet(2, position);
				}
				break;
			}
			case 3: {
				if (!alarmSoundEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(3, position);
				} else {
					requestWriteSettingsThenSet(3, position);
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Stored before showDialog(3) because onPrepareDialog reads the item from
						// this field to start the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 4: {
				if (!shareEnabled) {
					break;
				}
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String shareString = buildNowPlayingText(audioItem);
						// buildNowPlayingText returns an empty string for an item with neither a
						// title nor a URI.
						if (shareString.length() == 0) {
							String appName = AppUtils.getAppName(this, themeId);
							shareString = getString(R.string.listening_to, appName);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			case 14: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // Pause the selected track if it is the current one
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(),
							null,this,
							audioService.getClass()));
				}
				break;
			case 17: // Stop the selected track if it is the current one
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(),
							null,this,
							audioService.getClass()));
				}
				break;
			case 18: // Reset the selected track to the beginning
				if (audioService != null && playlist != null) {
					// Counts as changed only when a cached position was reset or a seek was sent.
					// With no cache service and a track that is not current, nothing happens.
					boolean changedTrackIndex = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemValue(playlist.getUri(position), 0);
						}
						changedTrackIndex = true;
					} else if (cacheService != null) {
						cacheService.setItemValue(playlist.getUri(position), 0);
						changedTrackIndex = true;
					}
					if (changedTrackIndex) {
						RecyclerView.Adapter adapter =
								playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Queues a download of a cacheable, non-live track without playing it. It goes through
			// the bound cache service or, if none is bound, a DOWNLOAD intent with AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent serviceIntent =
									new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI",
									audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY",
									false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; without it this selection does
				// nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Downloads a track and plays it when ready. The PLAY intent carries the track, the
			// playlist id, the manager prefix, the title and a PendingIntent for a LOAD of the
			// saved playlist file. Each PendingIntent gets a fresh request code from IdGenerator,
			// so requests for different tracks stay separate instead of matching one another.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

						// Download the selected track and play it when ready
						final int requestCode = IdGenerator.next();

						Playlist currentList = playlist;
						String title = audioItem.title;

						Intent playIntent =
								new Intent("com.mivorio.dev657132.app931897.audio.action.PLAY",
										null,this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_ID",
									currentList.id);
						}
						playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_MANAGER_PREFIX",
								Audio497273_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev657132.app931897.extra.TITLE",
									title);
						}
						// Pass the load intent, so that the playlist
						// may be reloaded.
						Intent loadIntent =
								Audio497273_PlaylistManager.createLoadIntent(this, "Audio497273_playlist.json");

						PendingIntent loadPendingIntent =
								PendingIntent.getService(this, IdGenerator.next(),
										loadIntent,
										0);
						playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);
						PendingIntent pendingIntent =
								PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent serviceIntent =
										new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI",
										audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY",
										true);
								serviceIntent.
										putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY_INTENT",
												pendingIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service or, without one, a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent serviceIntent =
									new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DELETE",
											null, getApplicationContext(),
											AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI",
									audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			default:
					return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Second step of setting a sound; the group and track are recorded first so the result
	 * callbacks can finish the job. Without WRITE_EXTERNAL_STORAGE it requests the permission,
	 * after a rationale dialog if the system asks for one, using the group id as the request code.
	 * With the permission, the group maps to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and
	 * the sound is set at once.
	 */
	private void requestStoragePermissionThenSet(final int groupId, final int trackIndex) {
		pendingType = groupId;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				android.content.pm.PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.
												requestPermissions(Audio497273.this, new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												}, pendingType);

										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, or any button other than OK, drops the pending
										// request.
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, groupId);
			}
		} else {
			switch (groupId) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button value. Cancelling the
	 * dialog by other means goes to cancelListener instead.
	 */
	private void showPermissionDialog(final String rationale,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(rationale).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	/**
	 * Request codes 1 to 3 are the group ids passed to requestPermissions, so each grant sets the
	 * matching sound for pendingTrackIndex. Other codes go to super. The pending values are
	 * cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
									String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] ==
								android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] ==
								android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] ==
						android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step when settings are not writable. It records the pending action and offers the
	 * system write-settings screen for this package, started with request code 50, and
	 * onActivityResult continues from there.
	 */
	private void requestWriteSettingsThenSet(final int groupId, final int trackIndex) {
		pendingType = groupId;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse(
										"package:com.mivorio.dev657132.app931897"));
								startActivityForResult(writeSettingsIntent,
										50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * From API 23 on, the result is whatever Settings.System.canWrite reports; on older releases
	 * it is true.
	 */
	private boolean canWriteSettings() {
		boolean returnIt = true;
		// Earlier than Android 6.0? If so, we can write settings, already.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				returnIt = false;
			}
		}
		return returnIt;
	}

	/**
	 * Fills the track info values from the item and the shoutcast data, then opens dialog 2. Task
	 * and item are cleared at once so the fetch counts as finished. The rest is posted to the main
	 * thread, where progress dialog 3 is removed first. Only an object other than
	 * ShoutcastInfo.empty(), compared by reference, adds the song title and listener lines;
	 * artist, album and year are blanked.
	 */
	private void showTrackInfo(final AudioItem item,
					   final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String lineSep = System.getProperty("line.separator");
					if (shoutcastInfo == null ||
							shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item title "Radio" and song "Tune" give "Radio", two line
						// separators, then "Tune".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep +
									shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online. The five lines are status, current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
								getString(
										shoutcastInfo.status != 0
												? R.string.metadata_status_online
												: R.string.metadata_status_offline)
										+ lineSep +
										getString(
												R.string.metadata_current_listeners,
												shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
										lineSep +
										getString(
												R.string.metadata_peak_listeners,
												shoutcastInfo.peakListeners) +
										lineSep +
										getString(
												R.string.metadata_max_listeners,
												shoutcastInfo.maxListeners) +
										lineSep +
										getString(
												R.string.metadata_bitrate,
												shoutcastInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI other than lastBadHtml. Example: with lastBadHtml null, any non-null
	 * URI counts as new; after a failed lookup of a URI it returns false for that URI.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Dialog 2 shows track info from trackInfoView; dialog 3 is the indeterminate progress shown
	 * while that info is fetched. Both are managed dialogs, so onPrepareDialog runs each time one
	 * is shown, including after recreation.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog returnDialog = null;
		switch (dialogId) {
		case 2: {
			trackInfoView =
					LayoutInflater.from(this).
							inflate(R.layout.audio_track_info, null);
			returnDialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// With the flag clear, prepareTrackInfoDialog leaves the view alone
							// and the flag is saved as false.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(Audio497273.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a running task is cancelled and the dialog removed; with no task the
					// cancel just closes it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			returnDialog = progressDialog;
			break;
		}
		default:
			returnDialog = super.onCreateDialog(dialogId);
		}
		return returnDialog;
	}

	/**
	 * Dialog 2 is filled from the stored strings. Dialog 3 starts a fetch chosen by the item. No
	 * item posts an error; a live stream runs ShoutcastTask unless its URI is lastBadHtml; an
	 * asset runs AssetMetadataTask on a descriptor opened under the playlist folder; anything else
	 * runs HttpMetadataTask on its URI.
	 */
	@Override
	protected void onPrepareDialog(int dialogId,final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			prepareTrackInfoDialog();
		} else if (dialogId == 3) {
			// Get track info or cancel dialog if no item found
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(Audio497273.this));
				}
			} else if (audioItem.type.isLiveStream()) {
				if (isNewHtml(audioItem.uri)) {
					// Get updated metadata
					trackInfoItem = audioItem;
					final ShoutcastCallback callback = new ShoutcastCallback(this, audioItem);
					final ShoutcastTask task = new ShoutcastTask(callback);
					trackInfoTask = task;
					task.execute(audioItem.uri);
				} else {
					// A known-bad stream skips the lookup and shows only its title and
					// description.
					showTrackInfo(audioItem, ShoutcastInfo.empty());
				}
			} else {
				// Get updated metadata
				trackInfoItem = audioItem;
				final MetadataListener callback = new TrackInfoListener(this, audioItem);
				if (audioItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					trackInfoTask = task;
					try {
						String assetPath = audioItem.uri;
						// Asset paths are relative to the playlist folder. For example, folder
						// "audio" with uri "a.mp3" opens "audio/a.mp3". An empty folder leaves the
						// uri as it is.
						// A progress dialog restored after rotation comes before the playlist,
						// whose folder is its id.
						String directory = (playlist != null) ? playlist.folder : "Audio497273/playlist_0";
						if (directory != null && !"".equals(directory)) {
							assetPath = directory + "/" + assetPath;
						}
						// openFd throws an IOException for a missing asset, and also for one
						// stored compressed in the package.
						AssetFileDescriptor fd = getAssets().openFd(assetPath);
						task.execute(fd);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new ResetTrackInfoRunnable(Audio497273.this, audioItem));
						}
					}
				} else {
					HttpMetadataTask task = new HttpMetadataTask(callback);
					trackInfoTask = task;
					task.execute(audioItem.uri);
				}
			}
		}
	}

	// Ends the finished fetch and blanks the values of the previous track.
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	// New track info opens scrolled to the top.
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	// Fills the track info dialog from the six strings. Does nothing before showingTrackInfo is set.
	void prepareTrackInfoDialog() {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView =
					(TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			// Artist, album, year, shoutcast and description each show their heading, divider line
			// and text only when their string is non-empty, and hide all three otherwise.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView)trackInfoView.
					findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
							(ScrollView)trackInfoView.
									findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after layout. ScrollView clamps scrollTo to
						// its content, so scrolling before the text is measured would end at 0.
						scrollView.post(new Runnable() { 
							public void run() { 
								scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
	}

	/**
	 * Request 50 returns from the write-settings screen. The pending values set before launching
	 * it carry the action across. If writing is now allowed it moves on to the storage step;
	 * otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: {
			if (canWriteSettings()) {
				// We can write out the ringtone, if storage allows
				if (pendingType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionThenSet(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Carries the service's current track over to a newly loaded playlist
	// and hands that playlist to the service.
	private void syncServicePlaylist(Playlist newList) {
		// If the service's list is neither equal to our current playlist nor the same as the new
		// one, return without touching the service. Otherwise newList takes the service's current
		// position: the service list's index if its item matches, or else the service's current
		// item found by item, then by URI. Example: the service list reports -1 while playing item
		// X, and X sits at 5 in newList, so newList gets 5.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newList)) {
						// Returning here skips setPlaylist, so the service keeps its unrelated
						// playlist.
						return;
					}
					int serviceTrack = servicePlaylist.getCurrentIndex();
					if (serviceTrack == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(serviceTrack),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrack = newList.indexOf(currentItem);
							if (serviceTrack == -1) {
								// Try matching by URI
								serviceTrack = newList.indexOfUri(currentItem.uri);
							}
						} else {
							serviceTrack = -1;
						}
					}
					if (newList.isValidIndex(serviceTrack)) {
						newList.setCurrentIndex(serviceTrack);
					}
				} else if (newList.isValidIndex(servicePlaylist.getCurrentIndex())) {
					// An identical list takes over the service's place in it.
					newList.setCurrentIndex(servicePlaylist.getCurrentIndex());
				}
				// Reached whenever the service had a list and did not return above; newList is
				// then given to the service.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR".equals(action)) {
			}
		}


	}
	/**
	 * Handles the manager's results. LOADED and EXPANDED replace our playlist with the manager's
	 * current list, reapply the stored modes, sync it with the service and refresh the view.
	 * LOADED also saves the list and refreshes the controls, while EXPANDED hides the spinner.
	 * NOT_LOADED falls back to expansion, and ERROR hides the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Successfully loaded a playlist
				boolean playlistMatch = true;
				// Worked out against the old playlist before it is replaced. It is true when a
				// service exists with no playlist or with one that isSameAs ours, so a true value
				// guarantees audioService is non-null below.
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) {
					playlistMatch = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist loadedList =
						Audio497273_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistToFile();
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null) {
						if (isPlayingOurPlaylist()) {
							if (audioService.getState() ==
									AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
							}
						}
					}
				}
			} else if ("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Failed to load the playlist, so expand it again
				expandPlaylist();
			} else if ("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatch = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) {
					playlistMatch = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist expandedList =
						Audio497273_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when the manager had no list, so the spinner does not stay on.
				hideRefreshProgress();
			} else if ("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS holds a PlaylistStatus name; valueOf throws IllegalArgumentException for
				// anything else.
				String errorCode =
						intent.getStringExtra(
								"com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS");
				if (errorCode != null) {
					PlaylistStatus error =
							PlaylistStatus.valueOf(errorCode);
					switch (error) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
				Intent intent) {
		}
	}

	/**
	 * Acts on service broadcasts only while the service plays our playlist; anything else is
	 * dropped at once. STATE_CHANGED updates buttons, times, title and blinking for the new state,
	 * then redraws the rows. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets
	 * the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();
			boolean playlistMatch = isPlayingOurPlaylist();
			if (playlistMatch == false) {
				return;
			}
			if ("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra(
						"com.mivorio.dev657132.app931897.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev657132.app931897.extra.PLAYER_TYPE",
						0);
				// The STATE extra must be present and must be a PlaybackState name. valueOf throws
				// on null or on an unknown value.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(sState);
				switch (state) {
				case Stopped:
					// seekBar may be null after onStop, so it is looked up again.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
                    resetTimeBlink();
					// The title is cleared on stop unless it already shows the no_track text.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
                    resetTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updateControls();
					updatePlayButtons(true);
                    resetTimeBlink();
					break;
				case Paused:
					updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev657132.app931897.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev657132.app931897.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Example: while stopped with a real title showing,
				// new non-empty text is replaced by an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev657132.app931897.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, as on a device with no
	 * phone radio, reports false.
	 */
	private boolean isTelephonyAvailable() {
		final TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage and a valid track. Live streams are refused, as is a ringtone
	 * on a device without telephony; otherwise SetRingtoneService gets the item, the playlist
	 * folder and the RingtoneManager type. Each failure shows a toast.
	 */
	private void setAsRingtone(int trackIndex,
							   int ringtoneType) {
		if (isStorageMounted()) {
			// Check for valid playlist and view
			if (playlist == null) {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem audioItem =
				playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
					: null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String ringtoneTypeName =
							getRingtoneTypeName(ringtoneType);
					Toast.makeText(this,
							getString(
									R.string.unable_to_set_live_stream,
									ringtoneTypeName),
							Toast.LENGTH_LONG).show();
				} else if (!isTelephonyAvailable() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {

					final Intent intent =
							new Intent(Audio497273.this,
									SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName =
					getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three types that setAsRingtone receives have names; TYPE_ALL and any other value
	 * throw IllegalArgumentException. Every caller in this class passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_ALL:
		default:
			throw new IllegalArgumentException("Invalid type: " +
					String.valueOf(type));
		}
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only or missing storage gives false.
	 */
	private static boolean isStorageMounted() {
		boolean storageMounted = false;
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			storageMounted = true;
		}
		return storageMounted;
	}
	/**
	 * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". A web
	 * track also gets " " plus its URI appended. Without a title the URI alone is used, and with
	 * neither, or a null item, the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		String currentTrackTitle = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				currentTrackTitle = item.title;
				String albumTitle = item.album;
				String artistTitle = item.artist;
				String yearTitle = item.year;
				boolean hasAlbumTitle = (albumTitle != null &&
						albumTitle.length() > 0);
				boolean hasArtistTitle = (artistTitle != null &&
						artistTitle.length() > 0);
				boolean hasYearTitle = (yearTitle != null &&
						yearTitle.length() > 0);
				// Example: with only year "1999" the result is "Song (1999)"; with artist "B" and
				// that year it is "Song (B, 1999)".
				if (hasAlbumTitle || hasArtistTitle || hasYearTitle) {
					currentTrackTitle += " (";
					if (hasAlbumTitle) {
						currentTrackTitle += albumTitle;
						if (hasArtistTitle) {
							currentTrackTitle +=
									", " + artistTitle;

						}
						if (hasYearTitle) {
							currentTrackTitle +=
									", " + yearTitle;
						}
					} else if (hasArtistTitle) {
						currentTrackTitle += artistTitle;
						if (hasYearTitle) {
							currentTrackTitle +=
									", " + yearTitle;
						}
					} else if (hasYearTitle) {
						currentTrackTitle += yearTitle;
					}
					currentTrackTitle += ")";
				}
				if (item.showsUri()) {
					if (currentTrackTitle.length() > 0) {
						currentTrackTitle += " ";
					}
					currentTrackTitle += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				currentTrackTitle = item.uri;
			}
		}
		// Non-empty text is wrapped in the listening_to string.
		nowPlaying = (currentTrackTitle.length() == 0) ? "" : getString(R.string.listening_to,
				currentTrackTitle);
		return nowPlaying;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play hands our playlist to the service and starts at its current index. Prev and next go to
	 * the service when it plays our list; otherwise they move our own index and redraw the rows.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
	 * toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent =
						new Intent(audioService.getPlayAction(),
								null,this,
								audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					// getCurrentIndex can be -1, as the share code allows, and it is passed on as
					// is; without a playlist 0 is sent.
					trackIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra(
						"com.mivorio.dev657132.app931897.extra.TRACK_INDEX",
						trackIndex);
				playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE",
						0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null,this,
						audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null,this,
						audioService.getClass()));
			}
			break;
		case R.id.prev:
			if (isPlayingOurPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null,this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter =
						playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingOurPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null,this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter =
						playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			Playlist.PlaylistMode currentShuffleMode =
					getShuffleMode();
			if (currentShuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)); 
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			switch (currentRepeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Without the menu item, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Clears the deferred request as well, so a later menu build does not start the spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Looks up the seek bar on every call and returns if the layout lacks one. Unless the service
	 * plays our list, it shows the idle state: a disabled bar, zero times and the no_track title.
	 * Otherwise it sets the bar's range to the duration and refreshes title, position and total
	 * time, showing -1 as 0:00. It then starts the poller if the service is playing and installs a
	 * listener that seeks only on user drags.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingOurPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isActive()) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			// The title is replaced only when no view is cached, no title is recorded, or it shows
			// no_track, so a title set by a broadcast is kept.
			if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				String trackTitle = audioService.getNowPlayingText();
				setTrackTitle(trackTitle);
			}
			int position;
			// Deal with the time view's labels
			position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}

			// Start updating positions if playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar,
										  int progress,
										  boolean fromUser) {
				// Only user drags seek; the poller's setProgress calls arrive with fromUser false.
				if (fromUser && audioService != null) {
					if (isPlayingOurPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistAsync(long maxAgeMillis) {
		Intent intent =
				new Intent("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.action.LOAD", null,
						   this, Audio497273_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME",
				"Audio497273_playlist.json");
		intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistToFile() {
		// Use the default playlist filename
		Intent intent =
				new Intent("com.mivorio.dev657132.app931897.Audio497273.PlaylistManager.action.SAVE", null,
						   this, Audio497273_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME",
				"Audio497273_playlist.json");
		// The SAVE intent carries only the file name, so the list to save is registered with the
		// manager first.
		Audio497273_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * When both buttons exist, exactly one of play and pause is visible. Pause shows only when
	 * playing is true and the service is on our playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		int visibility = View.GONE;
		if (playing == true && isPlayingOurPlaylist()) {
			visibility = View.VISIBLE;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visibility == View.VISIBLE) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visibility == View.VISIBLE) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and takes the primary tint; other modes reset the
	 * drawable and take the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
		ImageButton imageButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in its own drawable. ONE_TRACK and ALL_TRACKS end with the primary tint, and
	 * OFF with the secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

    /**
     * statusText is recorded even when there is no view, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops blinking and leaves the time visible; does nothing before the time view has been
     * looked up.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	// Whether the cache service has a file for the given cached file name
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache records with files on disk and with the player, off the main thread;
	 * activity must be assigned before execute. For each cached track, a saved flag is cleared if
	 * its file is gone or keeping tracks is off, and a DOWNLOADED entry becomes saved or NONE.
	 * Queued tracks start downloading when allowed, and a PLAYING or STREAMING mark on any track
	 * but the current one becomes STOPPED. The current track then gets STREAMING, PLAYING or
	 * PAUSED from the service.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio497273 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean updateUi = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean saveTracks = CachePolicy.keepTracksInCache();
				boolean downloadAllowed = CachePolicy.downloadQueuedTracks();
				boolean playingCurrentPlaylist = false;
				AudioItem currentTrack = AudioItem.empty();

				if (activity.audioService != null) {
					playingCurrentPlaylist = activity.playlist.
							isSameAs(activity.audioService.getPlaylist());
					if (playingCurrentPlaylist) {
						currentTrack =
								activity.audioService.getCurrentItem();
					}

					int audioTrackCount = activity.playlist.size();
					// isCancelled is checked on every pass, so the cancel in onStop ends the loop
					// early.
					for (int h = 0; h < audioTrackCount && !isCancelled(); h++) {
						AudioItem audioItem = activity.playlist.getItem(h);
						if (audioItem != null) {
							String audioId = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

							if (activity.cacheService.isInCache(audioId)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioId);

								// Synchronize UI with cache state
								if (cacheItem.saved) {
									boolean fileExists = saveTracks &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if (!fileExists) {
										activity.cacheService.setItemFlag(audioId, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = saveTracks &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemFlag(audioId, true);
									} else {
										activity.cacheService.setItemStatus(audioId,
												CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Start queued downloads when allowed
								if (downloadAllowed &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!playingCurrentPlaylist ||
												!isCurrentTrack)) {
									activity.cacheService.
											setItemStatus(audioId, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}

							if (playingCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.
												setItemStatus(audioId, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.
												setItemStatus(audioId, CacheItem.CacheState.PLAYING);
									}
									updateUi = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.
											setItemStatus(audioId, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}

						}
					}
				} else {
					int audioTrackCount = activity.playlist.size();
					for (int h = 0; h < audioTrackCount && !isCancelled(); h++) {
						AudioItem audioItem = activity.playlist.getItem(h);
						if (audioItem != null) {
							String audioId = audioItem.uri;

							if (activity.cacheService.isInCache(audioId)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioId);

								// Without a player only the download state matters
								if (cacheItem.saved) {
									boolean fileExists = saveTracks &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if (!fileExists) {
										activity.cacheService.setItemFlag(audioId, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = saveTracks &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemFlag(audioId, true);
									} else {
										activity.cacheService.setItemStatus(audioId,
												CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// true tells onPostExecute to redraw the rows.
			return Boolean.valueOf(updateUi);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean updateUi = (Boolean) result;
			// A cancelled task, or one that changed nothing, leaves the list alone.
			if (!isCancelled() && updateUi && activity.playlistView != null) {
				RecyclerView.Adapter adapter =
						activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

    /**
     * Receives shoutcast lookup results for one item. Success opens the track info through
     * showTrackInfo. Errors with code -1 or -3 record the URI in lastBadHtml, so the next request
     * for that URI skips the lookup; other codes leave it unchanged.
     */
    static final class ShoutcastCallback implements ShoutcastTask.Callback {
        final Audio497273 activity;
        final AudioItem item;

        ShoutcastCallback(Audio497273 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
            activity.showTrackInfo(item, shoutcastInfo);
        }

        @Override
        public final void onError(String html, int responseCode) {
            if(responseCode == -3 || responseCode == -1) {
                activity.lastBadHtml = html;
            }
        }
    }

    /**
     * Posted when dialog 3 opens with no item; it closes the progress dialog and shows a toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio497273 activity;

        TrackInfoErrorRunnable(Audio497273 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // 3: track info progress dialog
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
