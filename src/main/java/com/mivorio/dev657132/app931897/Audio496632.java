/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by binding to AudioService and sending it intents. The playlist is built
 * directly from string-array resources, or, when those resources mark it as expandable, it is
 * loaded, expanded and saved by Audio496632_PlaylistManager in the background, which reports back
 * through local broadcasts. onStart binds the player service and registers the receivers, and
 * onStop undoes both, so the service and receiver fields are only live between those two calls.
 * Shuffle and repeat choices are kept in shared preferences and pushed to both the local and the
 * service playlist. A long-press menu per track can set it as a ringtone, notification or alarm
 * sound after a permission flow, share it, or fetch its metadata into a dialog.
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

public class Audio496632 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ContextMenuListener {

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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * -1 means the theme has not been looked up yet; onCreate fills it once through
     * AppUtils.getThemeId, and the share code later passes it to AppUtils.getAppName for the
     * fallback share text.
     */
    int themeId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496632_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * pendingType and pendingTrackIndex hold the context-menu group (1 ringtone, 2 notification, 3
	 * alarm) and the track while a rationale dialog, the system permission prompt or the
	 * write-settings screen is open. -1 in both means nothing is pending. The group number doubles
	 * as the permission request code, which is how onRequestPermissionsResult knows which sound
	 * type to set.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Color.TRANSPARENT is zero, so the OR leaves the literal unchanged; applyColors replaces both
	 * colours from the toolbar theme in onCreate before any control is tinted.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private int primaryColor = Color.TRANSPARENT | 0xDFFFFFFF;
	@SuppressWarnings("FieldCanBeLocal")
	private int secondaryColor = Color.TRANSPARENT | 0xDFFFFFFF;
	private int accentColor;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
	 * recreation and compared with R.string.no_track to decide whether a new title may overwrite
	 * the shown one.
	 */
	private String statusText;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
	 * as bindService is called; onStart checks both so it never binds twice, and onStop unbinds
	 * only when serviceBinding is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Null until the player connection completes and again after onDestroy; almost every user
	 * checks for null first because clicks, broadcasts and menu actions can arrive in either
	 * window.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;
	/**
	 * These fields hold the content of the track-info dialog (id 2) so it can be rebuilt after the
	 * activity is recreated; onSaveInstanceState writes them and onCreate reads them back.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch for the progress dialog (id 3) is under way; it is parcelled
	 * into the saved state so the fetch can be restarted after recreation.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared by isNewHtml with a live stream's uri; when they match, the progress dialog shows
	 * empty info instead of starting a status fetch. Saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private PlaylistCacheSyncTask cacheTask;
	private Playlist playlist;
	/**
	 * True when the track resources say the playlist must be expanded by the playlist manager; it
	 * decides whether onRestart reloads and whether onStop saves the list to its JSON file.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Set only on a fresh start that did not come from a notification; the first track is then
	 * auto-played once the playlist and the service are both available, whichever arrives last.
	 */
	private boolean autoPlayOnStart = false;
	private boolean configChanging = false;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once it has captured the item.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; only expandable playlists get it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread;
	 * showTrackInfo and onPrepareDialog use it to move dialog work there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh creation; -1 means none. It is
	 * cleared after its first use so playback is not restarted later.
	 */
	private int autoPlayTrack = -1;
	private AdController cacheHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * On connection the activity reconciles its playlist with the one the service already holds
	 * and performs any pending auto-play, so the service may be bound before or after the playlist
	 * is ready.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is reached through the binder's serviceReference; the result
			// can be null, which is why the following steps test audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Controls are refreshed first so the seek bar, times and buttons match the service
			// even when no playlist is ready yet.
			updateControls();
			// When the service is paused on this activity's playlist, the current-time label
			// starts blinking to signal the pause.
			if (audioService != null && isPlayingOurPlaylist()) {
				if (audioService.getState() ==
						AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
				}
			}
			// The service keeps its own playlist. If it already holds a non-empty list that
			// isSameAs ours, the activity adopts the service's instance so both share one current
			// index and order; if the service has no list or an empty one, ours is handed over. A
			// different non-empty service list is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// As in updatePlaylistView, playback that runs, or is paused on this playlist, is
				// not interrupted.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit auto-play track wins over auto-play-on-start. Both flags are cleared
				// even when the service is busy, so auto-play is tried at most once per creation.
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
			// The icons follow the stored preferences, which may differ from the values in the
			// adopted service playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connection the cache service is pointed at the shared "audio_cache.dat" file and then
	 * mergeAndDelete is called with the activity-specific file name; setCacheFile must come first
	 * so the merge has its target.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio496632_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};
	/**
	 * Each tick flips the current-time label between visible and invisible; resetTimeBlink stops
	 * the timer and leaves the label visible.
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
	 * Polls the playback position once a second. It reschedules itself only while the service
	 * reports playing, so pausing or stopping ends the loop without any explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none to give, so the label falls back to
				// "0:00".
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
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
	 * Builds the controls, restores saved state, decides how the playlist is obtained and sets up
	 * auto-play; the player service itself is bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio496632_activity_title);
		// The control bar lives in a ViewStub; with NO_ID as inflated id the inflated layout keeps
		// the id from its own layout file.
		ViewStub mainStub = (ViewStub) findViewById(R.id.music_controls);
		if (mainStub != null) {
			mainStub.setLayoutResource(R.layout.music_controls);
			mainStub.setInflatedId(ViewStub.NO_ID);
			View view = mainStub.inflate();
			if (view == null) {
				mainStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayButtons toggles their
		// visibility on every state change.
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

		playlistView = (RecyclerView)findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
        // -1 marks the theme id as not yet read; the check keeps it from being read twice.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
		// trackInfoActive is true when the info dialog was showing or a metadata fetch was in
		// progress before recreation; the playlist reload below then passes a max age of 0 instead
		// of one day.
		boolean trackInfoActive = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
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
			// The extra is only read on a fresh creation; after a rotation savedInstanceState is
			// non-null and -1 is used, so the track is not restarted.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = (savedInstanceState == null &&
						  !startedFromNotification);

        // When the playlist manager is idle, the resources decide the source. Expandable lists are
        // loaded asynchronously with a max age of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day);
        // other lists are built right here and shown at once.
        if (!Audio496632_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                               R.array.Audio496632_track_types,
                               R.array.Audio496632_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !trackInfoActive) {
					maxAgeMillis = 1000 * 60 * 60 * 24;
				}
                loadPlaylistAsync(maxAgeMillis);
            } else {
				// The id given here matches the one expandPlaylist uses, so isSameAs can match
				// this list with the service's list across activity instances.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio496632/playlist_8";
				builder = builder.addTracks(this,
						R.array.Audio496632_track_files,
						R.array.Audio496632_track_titles,
						R.array.Audio496632_track_descriptions,
						R.array.Audio496632_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // The manager is already loading or expanding, for instance after a rotation, so the
            // list will arrive through a broadcast. On a fresh start the expandable flag is
            // recomputed; on recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                   R.array.Audio496632_track_types,
                                   R.array.Audio496632_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running must show its spinner again; if the menu item does not
            // exist yet, showRefreshProgress only records the request.
            if (Audio496632_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded at creation; getDefaultDisplay can return null, hence the
		// check.
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Color.WHITE is the signal for applyColors to take the contrast colour from the toolbar
		// theme.
		applyColors(Color.WHITE);
	}

	/**
	 * Derives primaryColor and secondaryColor and tints every control with them. White means use
	 * the theme's contrast colour (keeping the old value if the theme attribute is missing); any
	 * other colour is used as it is. The shuffle and repeat indicators get the secondary colour,
	 * the rest the primary; updateShuffleIcon and updateRepeatIcon later switch to primary for
	 * active modes.
	 */
	private void applyColors(int pickedColor) {
		if (pickedColor == Color.WHITE) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this,theme));
			}
		} else {
			primaryColor  = pickedColor;
		}
		// secondaryColor defaults to primaryColor and is replaced by the theme's secondary text
		// colour only when the toolbar theme attribute resolves.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this,theme), primaryColor);
		}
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
     * A white swatch leaves the control-bar background alone, but the text colour is always
     * applied to the controls.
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
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player service and registers the three local receivers. Each step checks its own
	 * flag or field, so calling onStart again without onStop registers nothing twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is re-read on every start so a change made elsewhere takes
		// effect when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev657132.app931897.audio.action.START",
					null,this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach them; onStop unregisters them and sets the fields back to null so the next onStart
		// registers again.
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
					new IntentFilter("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * After the activity has been stopped, an expandable playlist is refreshed from the manager's
	 * recorded status: EXPANDED triggers a new expansion, SAVED a reload with a one-day max age,
	 * and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus plStatus =
                    Audio496632_PlaylistManager.readStatus(this);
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
	 * The list scroll position and the current track are written to the activity's preferences
	 * every time it leaves the foreground.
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
	 * Releases everything onStart acquired and writes an expandable playlist back to its file.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The save is skipped while the manager is already saving or expanding, so two writes of
		// the same file do not overlap.
		if (playlistExpandable &&
				!Audio496632_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding depends on serviceBinding rather than serviceBound, so a bind that has not
		// connected yet is also released; clearing both flags lets the next onStart bind again.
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

		// Cached views are dropped so they are looked up again; a null titleView also lets
		// updateControls overwrite the title with the service's now-playing text.
		titleView = null;
		seekBar = null;

		// The refresh spinner is cleared and startProgressWhenActionReady reset, so a stale
		// spinner does not reappear later.
		hideRefreshProgress();
	}

	/**
	 * Cancels any metadata fetch and drops the item and service references before the activity
	 * goes away.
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

	/**
	 * Marks that the activity is being torn down for a configuration change; onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here mirror those read in onCreate; the dialog scroll offset is captured only while
	 * the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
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
	 * Starts the playlist manager's EXPAND action with the four track resource arrays and the JSON
	 * file name, and asks it to save afterwards; the result arrives as a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent =
				new Intent("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.action.EXPAND", null,
						   this.getApplicationContext(),
						   Audio496632_PlaylistManager.class);


		// The seed playlist carries no tracks, only the id, shuffle and repeat modes and class
		// name; it is stored in the manager's loaded-playlist slot before the service is started.
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio496632/playlist_8";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Audio496632_PlaylistManager.setLoadedPlaylist(expander.build());

		playlistManagerIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID",
									   R.array.Audio496632_track_files);
		playlistManagerIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID",
									   R.array.Audio496632_track_titles);
		playlistManagerIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									   R.array.Audio496632_track_descriptions);
		playlistManagerIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									   R.array.Audio496632_track_types);
		playlistManagerIntent.putExtra(
				"com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME",
				"Audio496632_playlist.json");
		playlistManagerIntent.putExtra(
				"com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// The spinner is shown right away; if the menu item does not exist yet, the request is
		// kept until onCreateOptionsMenu.
		startService(playlistManagerIntent);
		showRefreshProgress();
	}

	/**
	 * Binds the current playlist to the RecyclerView, creating the adapter once and swapping its
	 * playlist afterwards, then restores the scroll position and performs any pending auto-play.
	 */
	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio496632);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		// Auto-play only happens when both the playlist and the service exist; otherwise the flags
		// stay set and onServiceConnected performs it when the service arrives.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean playlistMatch =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}
			} else {
				// Neither auto-play flag is set, so there is nothing left to do.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Plays the tapped row; negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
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
	 * Makes trackIndex current in the local playlist and, when the adapter has an item there and a
	 * service exists, hands the playlist to the service and sends it a play intent for that index.
	 * Nothing is sent when audioService is null.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is fetched through the adapter only to confirm the index maps to a track before
		// anything is sent to the service.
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
				// Clearing titleView makes the next updateControls overwrite the title with the
				// new track's now-playing text.
				titleView = null;
				// If the service is not bound yet, the play intent is reused to bind it;
				// onServiceConnected then refreshes the controls.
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
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
	 * getPreferences, which stores the list scroll position and current track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev657132.app931897.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist, the icon and the stored
	 * preference, then shows the optional toast; commit writes the preference synchronously.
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
	 * Applies the shuffle mode to the local playlist and to the service's playlist, stores it and
	 * updates the icon. Switching to SHUFFLE reshuffles the local list.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toast) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// This local variable shadows the field, so the field is reached through this.playlist
		// below.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// The service's list is only shuffled again when its order differs from the local
				// list, so one that already matches the freshly shuffled local list keeps that
				// order.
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
	 * The stored preference wins. readRepeatPref falls back to OFF when the key is absent, so the
	 * chain below is used only when the preferences object is null.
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
	 * The stored string must name a RepeatMode constant; valueOf throws IllegalArgumentException
	 * for any other value.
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
			shuffleMode = Playlist.PlaylistMode.valueOf(s);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListState under "listIndex", or to row 0
	 * when nothing was saved.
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
	 * Saves the first completely visible row, the playlist's player state and current index to the
	 * activity's preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int fullyVisibleItem =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is returned when no row is fully visible, for instance with an empty
			// list, so row 0 is stored instead.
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
	 * The share item is forced into the action bar or removed, and the refresh item is kept only
	 * when needRefreshAction is set.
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
		// The refresh item is captured here so showRefreshProgress can attach its spinner; a
		// spinner requested before the menu existed is started now.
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
	 * Ticks the shuffle and repeat submenu entries that match the current modes each time the menu
	 * opens.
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
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS keeps the "off" entry.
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
	 * Handles the options menu; items that leave returnIt false are passed on to the superclass.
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
			// The repeat choices are applied only when a playlist exists; without one they fall
			// through to the superclass.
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
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			returnIt = true;
			break;
		// The scroll position is saved first because expansion replaces the list and
		// updatePlaylistView restores it afterwards.
		case R.id.refresh: {
            saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

            returnIt = true;
			break;
		}
		// Builds share text from the active track when the service is busy, otherwise from the
		// local current track, and falls back to the app name.
		case R.id.share: {
			String shareString = "";
			// Example: now-playing text "Song" with a track that shows its uri gives the
			// listening_to text for "Song", a space, then the uri; a now-playing text equal to
			// R.string.no_track is ignored.
			if (audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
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
				// The service is idle, so the local playlist's current item is described through
				// buildNowPlayingText.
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
	 * True only when a service and a local playlist exist and the service's playlist isSameAs this
	 * one; most controls and broadcasts act only in that case.
	 */
	private boolean isPlayingOurPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist())) ? true : false;
	}

	/**
	 * Builds the per-track context menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the track position, which
	 * onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		// Invalid positions get no menu at all, so the item id can later be used as a track index.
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

		// The ringtone entry appears only on devices that report a phone type.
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
	 * Decodes the group id into an action and the item id into a track position, and returns true
	 * for every handled group, even when the action was disabled or skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu items created elsewhere with no item id (-1) go to the superclass.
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
				// Setting a sound needs two grants on API 23 and later: write-settings first, then
				// storage. Example: without write-settings, the settings screen opens;
				// onActivityResult with code 50 then calls requestStoragePermissionThenSet with
				// the saved group and track.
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
			// The item is stored in trackInfoItem before showDialog(3) because onPrepareDialog
			// reads it to start the fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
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
			// Pause and stop act only when the position is the service's current track on this
			// same playlist.
			case 16:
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
			case 17:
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
			// Resets the remembered position of a track to zero: the current track on our list is
			// also sought to 0, and another track only has its cache value reset when the cache
			// service is bound. The list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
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
			// Queues a download of a cacheable, non-live track, directly through the bound cache
			// service or, when it is not bound, through a DOWNLOAD intent with autoplay off.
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
			// Cancelling needs the bound cache service; without it nothing is done.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Downloads a track and plays it once the download is done. The play request is
			// wrapped in a PendingIntent that also carries a second PendingIntent able to reload
			// this playlist from its JSON file.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

						// Each PendingIntent gets a fresh request code from IdGenerator.next();
						// PendingIntents whose intents match are told apart by request code, so a
						// later download does not replace an earlier one's play request.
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
								Audio496632_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev657132.app931897.extra.TITLE",
									title);
						}
						// The load intent names the playlist file, so the service can restore the
						// playlist when playback starts after this activity has gone.
						Intent loadIntent =
								Audio496632_PlaylistManager.createLoadIntent(this, "Audio496632_playlist.json");

						PendingIntent loadPendingIntent =
								PendingIntent.getService(this, IdGenerator.next(),
										loadIntent,
										0);
						playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);
						// getService can return null; the user is then told the audio service
						// could not be started.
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
			// Deletes the cached copy of a track through the bound cache service, or with a DELETE
			// intent when the service is not bound.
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
	 * Sets the sound at once when storage permission is already granted; otherwise records the
	 * request and asks for permission, with a rationale dialog first when the system says one is
	 * due. The group id is used as the request code.
	 */
	private void requestStoragePermissionThenSet(final int groupId, final int trackIndex) {
		pendingType = groupId;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				android.content.pm.PackageManager.PERMISSION_GRANTED) {
			// A negative answer or a cancel clears the pending fields, so a later permission
			// result does nothing.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.
												requestPermissions(Audio496632.this, new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												}, pendingType);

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
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, groupId);
			}
		} else {
			// The group id maps onto the RingtoneManager type; unknown groups do nothing, and the
			// pending fields are cleared either way.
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
	 * Both buttons share one listener, which tells them apart by the button argument; a back press
	 * or outside tap goes to the cancel listener.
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
	 * Request codes 1 to 3 match the context-menu groups and so the sound type. An empty
	 * grantResults array, which Android reports for an interrupted request, counts as a denial.
	 * The pending fields are cleared after every result, including ones passed on to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
									String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] ==
								android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] ==
								android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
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
	 * Records the request and asks the user to open the system write-settings screen for this
	 * package; the result comes back through onActivityResult with request code 50.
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
	 * Before API 23 there is no runtime write-settings grant, so the answer is always true there.
	 */
	private boolean canWriteSettings() {
		boolean returnIt = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				returnIt = false;
			}
		}
		return returnIt;
	}

	/**
	 * Composes the info-dialog fields from the item and optional live-stream status, then
	 * dismisses the progress dialog and shows the info dialog. Clearing trackInfoTask and
	 * trackInfoItem first ends the fetch state, so a later cancel of the progress dialog has
	 * nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item,
					   final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The work is posted to the main-thread handler so the dialogs are changed on the main
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String lineSep = System.getProperty("line.separator");
					// ShoutcastInfo.empty() stands for "no status data", so only the item's title
					// is used and the status section stays blank.
					if (shoutcastInfo == null ||
							shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item title "Station" and song title "Tune" give "Station", a
						// blank line, then "Tune".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep +
									shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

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
					// Artist, album and year are cleared, which hides those sections in
					// prepareTrackInfoDialog.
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
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Creates the managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
	 * shown while metadata is fetched. The activity creates each once and reuses it until
	 * removeDialog is called.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog returnDialog = null;
		switch (dialogId) {
		// The info view is inflated without a parent because the AlertDialog supplies its own
		// container; the reference is kept so prepareTrackInfoDialog and onSaveInstanceState can
		// reach it.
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
			ProgressDialog progressDialog = new ProgressDialog(Audio496632.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog so the next
			// showDialog(3) builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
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
	 * Runs every time a managed dialog is about to be shown: dialog 2 is filled from the saved
	 * fields, and dialog 3 starts a metadata fetch for trackInfoItem, including after recreation
	 * when the item was restored from the saved state.
	 */
	@Override
	protected void onPrepareDialog(int dialogId,final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			prepareTrackInfoDialog();
		} else if (dialogId == 3) {
			// Without an item there is nothing to fetch, so an error runnable is posted instead.
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(Audio496632.this));
				}
			} else if (audioItem.type.isLiveStream()) {
				// Live streams get a status fetch unless their uri equals lastBadHtml, in which
				// case empty info is shown straight away.
				if (isNewHtml(audioItem.uri)) {
					trackInfoItem = audioItem;
					final ShoutcastCallback callback = new ShoutcastCallback(this, audioItem);
					final ShoutcastTask task = new ShoutcastTask(callback);
					trackInfoTask = task;
					task.execute(audioItem.uri);
				} else {
					// showTrackInfo posts its work, so the info dialog appears after this method
					// returns.
					showTrackInfo(audioItem, ShoutcastInfo.empty());
				}
			} else {
				trackInfoItem = audioItem;
				final MetadataListener callback = new MetadataCallback(this, audioItem);
				// Bundled assets are read through a file descriptor; any other uri is fetched over
				// HTTP.
				if (audioItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					trackInfoTask = task;
					try {
						String assetPath = audioItem.uri;
						// A progress dialog restored after rotation comes before the playlist,
						// whose folder is its id.
						String directory = (playlist != null) ? playlist.folder : "Audio496632/playlist_8";
						// Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or
						// empty folder leaves the uri as the path.
						if (directory != null && !"".equals(directory)) {
							assetPath = directory + "/" + assetPath;
						}
						AssetFileDescriptor fd = getAssets().openFd(assetPath);
						task.execute(fd);
					} catch (IOException e) {
						// When the asset cannot be opened, the fetch state is cleared and empty
						// info for the item is posted, so the progress dialog still closes.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new ShowEmptyInfoRunnable(Audio496632.this, audioItem));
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

	/**
	 * Resets every info field to empty, so the next prepareTrackInfoDialog shows the no-title text
	 * and hides all optional sections.
	 */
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

	/**
	 * Resets the saved scroll offset so the next prepare scrolls the description to the top.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Copies the saved fields into the info view. Each optional section's heading, divider and
	 * text are shown only when its value is non-empty and hidden otherwise.
	 */
	void prepareTrackInfoDialog() {
			// Nothing is filled when the dialog is not meant to be showing or the view has not
			// been inflated yet.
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
						// The scroll is posted so it runs after the view has been laid out;
						// scrolling before layout would have no content height to move through.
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
	 * Code 50 comes from the write-settings screen. The result code is not used; the grant is
	 * checked again, and if it is there the saved request moves on to the storage-permission step,
	 * otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: {
			if (canWriteSettings()) {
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

	/**
	 * Aligns a newly loaded list with the service's playlist, carrying over the service's track
	 * index and player state, and then gives the list to the service.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				// At both call sites the field playlist already refers to newList, so this asks
				// whether the service's list equals the new one; if it does, only the current
				// index is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing some other playlist is not touched at all.
					if (!servicePlaylist.isSameAs(newList)) {
						return;
					}
					// The service's index is trusted only when it still points at the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item and then by uri. Example: a current track that moved from index 3 to
					// index 5 is found at 5.
					int serviceTrack = servicePlaylist.getCurrentIndex();
					if (serviceTrack == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(serviceTrack),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrack = newList.indexOf(currentItem);
							if (serviceTrack == -1) {
								serviceTrack = newList.indexOfUri(currentItem.uri);
							}
						} else {
							serviceTrack = -1;
						}
					}
					// An index not found in the new list (-1) leaves newList's own current index
					// unchanged.
					if (newList.isValidIndex(serviceTrack)) {
						newList.setCurrentIndex(serviceTrack);
					}
				} else if (newList.isValidIndex(servicePlaylist.getCurrentIndex())) {
					// An identical list takes over the service's place in it.
					newList.setCurrentIndex(servicePlaylist.getCurrentIndex());
				}
				// The new list takes the service's playback state so the adapter can mark the
				// playing row.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Both ringtone-service results are recognised but cause no visible change.
	 */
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
	 * Receives the playlist manager's results: loaded or expanded lists replace the local one, a
	 * failed load triggers an expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();

			// A loaded list replaces the local one, takes the stored repeat and shuffle modes, is
			// aligned with the service, shown and written back to the file.
			if ("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The match is tested against the old list before it is replaced. A service with
				// no playlist counts as a match; no service at all does not.
				boolean playlistMatch = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) {
					playlistMatch = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist loadedList =
						Audio496632_PlaylistManager.getLoadedPlaylist();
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
			} else if ("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so it is rebuilt from the resources by the manager.
				expandPlaylist();
			} else if ("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded list, except the file is not written here because
				// expandPlaylist already asked the manager to save after expanding.
				boolean playlistMatch = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) {
					playlistMatch = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist expandedList =
						Audio496632_PlaylistManager.getLoadedPlaylist();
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
				// The spinner is hidden even when no expanded list was available.
				hideRefreshProgress();
			} else if ("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorCode =
						intent.getStringExtra(
								"com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS");
				if (errorCode != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// for anything else; only an expansion error changes the UI.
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
	 * Mirrors the player service's state, position, title and errors in the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another playlist's activity never drives these controls.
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
				// The state extra must name a PlaybackState constant; valueOf throws for anything
				// else.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(sState);
				switch (state) {
				// A stop resets the seek bar and times; the title is blanked only when something
				// other than the no-track text is shown.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
                    resetTimeBlink();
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
				// updateControls also restarts the one-second progress polling when the service
				// reports playing.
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
				// The list is redrawn after every state change so the row markers match the new
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only while the seek bar is cached; a null seekBar after
				// onStop skips them.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev657132.app931897.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev657132.app931897.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows the no-track string; a new text arriving while the
				// service is stopped and a real title is shown blanks the title instead.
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
				// An error message replaces the title; a broadcast without one changes nothing.
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * True when no TelephonyManager is returned, and otherwise unless the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean isTelephonyAvailable() {
		final TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Validates the request and hands the track, its folder and the sound type to
	 * SetRingtoneService; the outcome arrives as a SetRingtoneReceiver broadcast.
	 */
	private void setAsRingtone(int trackIndex,
							   int ringtoneType) {
		// The checks run in order: external storage mounted, a playlist present, a valid index,
		// not a live stream, and telephony present for the ringtone type; each failure shows its
		// own toast.
		if (isStorageMounted()) {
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
							new Intent(Audio496632.this,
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
	 * Maps a RingtoneManager type to its display name for error toasts; TYPE_ALL and any other
	 * value throw IllegalArgumentException, so callers pass only ringtone, notification or alarm.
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
	 * True only when external storage reports MEDIA_MOUNTED; a read-only mount counts as not
	 * mounted.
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
	 * Builds "listening to" text for one item, or an empty string when it has neither title nor
	 * uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		String currentTrackTitle = "";
		if (item != null) {
			// Example: title "Intro" with artist "Band" gives "Intro (Band)"; adding album "Live"
			// gives "Intro (Live, Band)". Album comes before artist, then year.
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
				// Items that show their uri get it appended after a space.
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
		// Empty text stays empty so callers can detect it and use the app-name fallback.
		nowPlaying = (currentTrackTitle.length() == 0) ? "" : getString(R.string.listening_to,
				currentTrackTitle);
		return nowPlaying;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Routes clicks from the transport and mode buttons to the service or the local playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		// Play hands the local playlist to the service and starts it at the playlist's current
		// index, or at 0 when there is no playlist.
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
			// When the service plays our list, previous and next go to the service; otherwise only
			// the local cursor moves and the list is redrawn, without starting playback.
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
		// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
		// mode.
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
		// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
	 * Attaches an indeterminate progress view to the refresh item, or records the request when the
	 * item does not exist yet.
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
	 * Removes the progress view and always clears the pending request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Refreshes the seek bar, times, title and buttons from the service. The seek bar is looked up
	 * on every call because onStop drops the cached one.
	 */
	void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// Without a service playing our list, every control is reset to the idle look and the list
		// is redrawn.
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
		// Durations and positions come straight from the service and are used as the seek bar's
		// range and progress.
		if (audioService.isActive()) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			// The title is overwritten only when the view is not cached yet or shows the no-track
			// text, so an error or status text set by a broadcast survives.
			if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				String trackTitle = audioService.getNowPlayingText();
				setTrackTitle(trackTitle);
			}
			int position;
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

			// Progress polling is started only while playing; progressUpdater stops itself when
			// playback ends.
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
				// Only user drags seek, and only when the service plays our list; programmatic
				// progress updates are ignored.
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
	 * Asks the playlist manager to load the saved JSON list if it is not older than maxAgeMillis;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistAsync(long maxAgeMillis) {
		Intent intent =
				new Intent("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.action.LOAD", null,
						   this, Audio496632_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME",
				"Audio496632_playlist.json");
		intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistToFile() {
		Intent intent =
				new Intent("com.mivorio.dev657132.app931897.Audio496632.PlaylistManager.action.SAVE", null,
						   this, Audio496632_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME",
				"Audio496632_playlist.json");
		// The playlist to save is placed in the manager's loaded-playlist slot before the SAVE
		// action starts.
		Audio496632_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and the
	 * service plays our list.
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
	 * Shuffle on is tinted with the primary colour, off and unknown modes with the secondary
	 * colour; the SHUFFLE case keeps whatever drawable is already set.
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
	 * Active repeat modes are tinted with the primary colour, OFF with the secondary; ONE_TRACK
	 * alone switches to the repeat-one drawable.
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
	 * One Toast is created and then reused, so repeated toggles update its text rather than
	 * creating a new toast each time.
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

	/**
	 * The label is looked up once and cached; a missing view makes the call do nothing.
	 */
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
     * statusText is recorded even when no title view exists, so it is still saved and compared
     * later.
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
     * The blink is stopped only when the time label has been cached; the label is then forced
     * visible in case it was hidden mid-blink.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * False when there is no bound cache service or no file name; otherwise checks the file at the
	 * path the cache service reports.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Background pass that reconciles each playlist track's cache entry with the files on disk and
	 * with what the player service is doing, and redraws the list if any entry changed. It reads
	 * the activity's fields from a worker thread.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground dereferences it without a check.
		 */
		Audio496632 activity;

		/**
		 * Returns Boolean.TRUE when any cache entry was changed; the loops stop early once the
		 * task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean updateUi = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With keepTracksInCache off, every saved file counts as missing, so the saved
				// flags are cleared and downloaded entries fall back to NONE.
				boolean saveTracks = CachePolicy.keepTracksInCache();
				boolean downloadAllowed = CachePolicy.downloadQueuedTracks();
				boolean playingCurrentPlaylist = false;
				// A placeholder current track, so isSameTrack always has an argument when the
				// service is not playing this list.
				AudioItem currentTrack = AudioItem.empty();

				// With a player service present, queued downloads are started and playback states
				// are corrected; without one only the file checks run.
				if (activity.audioService != null) {
					playingCurrentPlaylist = activity.playlist.
							isSameAs(activity.audioService.getPlaylist());
					if (playingCurrentPlaylist) {
						currentTrack =
								activity.audioService.getCurrentItem();
					}

					int audioTrackCount = activity.playlist.size();
					for (int h = 0; h < audioTrackCount && !isCancelled(); h++) {
						AudioItem audioItem = activity.playlist.getItem(h);
						if (audioItem != null) {
							String audioId = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

							if (activity.cacheService.isInCache(audioId)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioId);

								// Example: an entry flagged saved whose file is gone loses its
								// flag; a DOWNLOADED entry whose file exists gains the flag, and
								// one whose file is missing goes back to NONE.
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

								// Queued tracks start downloading only when the policy allows it
								// and the track is cacheable and not a live stream.
								if (downloadAllowed &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!playingCurrentPlaylist ||
												!isCurrentTrack)) {
									// An entry still marked playing or streaming that is not the
									// service's current track on this list is set to STOPPED.
									activity.cacheService.
											setItemStatus(audioId, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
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
					// No player service: only the saved-flag and downloaded-file checks run.
					int audioTrackCount = activity.playlist.size();
					for (int h = 0; h < audioTrackCount && !isCancelled(); h++) {
						AudioItem audioItem = activity.playlist.getItem(h);
						if (audioItem != null) {
							String audioId = audioItem.uri;

							if (activity.cacheService.isInCache(audioId)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioId);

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
			return Boolean.valueOf(updateUi);
		}

		/**
		 * The list is redrawn only when the pass changed something, was not cancelled and the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean updateUi = (Boolean) result;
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
}
