/*
 * Drives a playlist screen for a list of tracks defined in resource arrays. It builds or loads the
 * playlist, shows it in a RecyclerView, and relays play, pause, seek, shuffle and repeat requests
 * to a bound AudioService, mirroring the service's state in the transport controls. A list that is
 * not expandable is built directly from the arrays. An expandable one comes from a playlist
 * manager service, which loads a saved JSON file or expands from source and answers with local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop undoes both. The playlist field and the autoPlayTrack and autoPlayPending
 * flags are shared by the connection callback, refreshAdapter and the receivers, so whichever of
 * them first sees both the service and the list starts any pending autoplay. The track context
 * menu sets sounds through a chain of permission requests, and track info is fetched by tasks
 * shown through managed dialogs 2 and 3.
 */
package com.mivorio.dev657132.app931897;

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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener, so the adapter passes raw row positions back to
 * onItemClick and onCreateContextMenu.
 */
public class Audio496625 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private Toast toast = null;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getThemeId. The share actions then pass it to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Both are -1 while no sound request is in flight. requestStoragePermission and
     * requestWriteSettings set them, and every end of a request clears them. The answers that
     * arrive later, through the dialog listeners, onRequestPermissionsResult or onActivityResult
     * with code 50, use them to know which sound type and which track to set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * activeColor tints enabled controls and inactiveColor tints the idle shuffle and repeat
     * indicators. applyThemeColors recomputes both, and the indicator updaters read them each time
     * they redraw.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding turns true when bindService is called, and serviceBound turns true when the
     * connection reports in. onStart binds only when both are false. onStop unbinds when
     * serviceBinding is set and clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both the matching context menu entry and its handler in
     * onContextItemSelected; all four start out true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource arrays describe a list that goes through the playlist manager. It
     * decides whether onStop saves, onRestart reloads and onCreate builds directly. It is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. It is consumed by
     * whichever of onServiceConnected or refreshAdapter first has both the service and the
     * playlist.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Visibility the next blink tick applies; each tick flips it after use.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so it is bound to the main looper; runnables posted from
     * fetch callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Refresh menu item, or null while the menu has not been built or has no refresh action.
     * setRefreshVisible and clearRefreshVisible act on it only when it is set.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu replays it.
     * It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is true for expandable lists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView titleText;
    /**
     * State and content of the track info dialog. They are written to the instance state bundle so
     * that the dialog text survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved only while the dialog shows and
     * is reset to 0 for each new info.
     */
    int trackInfoScrollY;
    private SeekBar seekBar;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AdController cacheObserver;
    private CacheSyncTask analysisTask;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, otherwise -1. It returns to -1
     * once a service-aware path has consumed it.
     */
    private int autoPlayTrack = -1;
    /**
     * Swatch color from the toolbar, applied as the background of the music controls.
     */
    private int primaryColor;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether newer now-playing text may replace it.
     */
    private String statusText;

    /**
     * Set by ShoutcastCallback.onError for statuses -1 and -3, and saved across recreation.
     * isNewTrackInfo treats a URI equal to this value as not new, so dialog 3 then shows empty
     * station info without a fetch.
     */
    volatile String lastBadHtml;
    /**
     * The running track info fetch, or null. It is cancelled in onDestroy and when the progress
     * dialog is cancelled, and cleared when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Item whose info is being fetched. It is non-null while dialog 3 works and is saved, so a
     * recreated activity knows a fetch was in progress and skips the one-day max age on load.
     */
    AudioItem trackInfoItem;

    /**
     * On connect, reconciles this screen's playlist with the service's. A service without tracks
     * takes ours. When the service holds the same list, this screen adopts the service's instance.
     * A different list is left alone, so the playback of another screen keeps running.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder to be a ServiceBinder; the checks below still allow for
            // audioService being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever list
            // the service already held.
            refreshPlayerState();
            // When this list's track is paused, the time blinks.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's instance means index changes made by the service show
                    // directly in this screen's adapter rows.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A track index from the launch intent wins over the generic first-track autoplay.
                // Both are cleared so the request fires only once. As in refreshAdapter, playback
                // that runs, or is paused on this playlist, is not interrupted.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators show the effective modes, which come from the stored preferences
            // before the playlist or the service is asked.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. While audioCacheService is null, the download and delete
     * menu actions fall back to starting that service with an explicit intent.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Gives the cache service the shared cache file and merges this screen's file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio496625_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Started when a track of this list pauses and stopped by stopBlink; the interval between
     * ticks is set inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time text between visible and invisible; stopBlink
            // leaves it visible. Ticks do nothing until currentTimeText has been looked up.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, reposting itself on the seek bar. The chain
     * ends when playback stops, when audioService is null or when onStop has dropped the seek bar.
     * refreshPlayerState starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none yet. The bar is given -1 as is,
                    // while the label reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Continue updating position
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496625_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 means no swatch: the controls keep their background, and
     * applyThemeColors derives the tint from the toolbar theme instead of from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            primaryColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(primaryColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Tints the transport controls. An actionColor of -1 derives the color from the toolbar
     * theme's contrast color. If the theme attribute resolves to resource id 0, activeColor keeps
     * its previous value. Play, pause, prev, next, the title and both times take activeColor,
     * while only the shuffle and repeat indicators take inactiveColor.
     */
    private void applyThemeColors(int actionColor) {
        if (actionColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            activeColor = actionColor;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's secondary text color
        // only when the toolbar theme attribute is present.
        inactiveColor = activeColor;
        ImageView imageView;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio496625_activity_title);

        // The stub is swapped for the music_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout, which onToolbarSwatchReady then finds.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(android.view.View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                // if the music controls could not be inflated, hide the stub
                controlStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons toggles them. The other
        // buttons are wired here once and not kept.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeId(this);
        }

        boolean isGettingTrackInfo = false;
        // Reads back the keys that onSaveInstanceState wrote. A non-null GettingTrackInfo item
        // marks a fetch that was in progress when the activity was torn down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isGettingTrackInfo = true;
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
                // Shows the last title at once, instead of the empty view that remains until the
                // service reports.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (null != intent)
        {
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is pending only on a fresh launch that did not come from the notification. A
        // recreated activity or a notification tap resumes without starting playback, and a
        // recreated one does not read AutoPlayTrack again.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, for example across recreation, no new
        // request is sent, because its pending broadcast will deliver the list.
        if (!Audio496625_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496625_track_types,
                    R.array.Audio496625_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. When the info
                // dialog is open or a fetch was running, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !isGettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Non-expandable lists are built straight from the resource arrays. Id and
                // className match those used in expandPlaylist, so both paths give the list the
                // same id and class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio496625/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio496625_track_files,
                        R.array.Audio496625_track_titles, R.array.Audio496625_track_descriptions,
                        R.array.Audio496625_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh launch recomputes expandability here; a recreated activity already
            // restored it, and needRefreshAction, from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio496625_track_types, R.array.Audio496625_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio496625_PlaylistManager.isExpanding(this))
            {
                // Requests the spinner. Before the menu exists, this only sets
                // startProgressWhenReady, which onCreateOptionsMenu honours.
                setRefreshVisible();
            }
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // An argument of -1 derives the colors from the toolbar theme; onToolbarSwatchReady can
        // repaint them later with a swatch text color.
        applyThemeColors(-1);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers each local receiver only if not already done, so repeated
     * starts do not double-register. It then syncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev657132.app931897.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioServiceConnection finishes the
            // setup once it connects.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Only broadcasts sent through LocalBroadcastManager reach these receivers, and onStop
            // unregisters all three.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev657132.app931897.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        // On a fresh bind the service is not connected yet, so this shows the idle controls until
        // the connection callback runs refreshPlayerState again.
        refreshPlayerState();
    }

    /**
     * On return from the background, an expandable list follows the manager's recorded status.
     * EXPANDED starts a new expansion and SAVED a load with a one-day max age, while any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio496625_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    @Override
    public void onPause() {
        super.onPause();

        // Save position of the list
        saveScrollPosition();

        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Mirrors onStart. An expandable list is saved unless the manager is busy with it, then the
     * unfinished analysis task is cancelled, the service is unbound and the receivers are
     * unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio496625_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (analysisTask != null) {
            analysisTask.cancel(true);
            analysisTask = null;
        }
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With titleText null, the next refreshPlayerState takes the service's now-playing text.
        // With seekBar null, progressUpdater stops rescheduling.
        titleText = null;
        seekBar = null;

        // Turns the spinner off and forgets any pending spinner request, so a stopped screen does
        // not bring it back.
        clearRefreshVisible();
    }

    @Override
    public void onDestroy() {
        // The running info fetch is cancelled before the activity is destroyed; trackInfoItem and
        // audioService are then dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. TrackInfoScrollY is written only while the info
     * dialog shows, so otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void expandPlaylist() {
        // Expansion runs in the playlist manager. The playlist handed over carries only id,
        // modes and class name; the tracks come from the four resource array ids in the extras.
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio496625_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio496625/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The manager receives the list shell through this static slot and not through the intent,
        // so the slot must be set before startService.
        Audio496625_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio496625_track_files);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio496625_track_titles);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio496625_track_descriptions);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio496625_track_types);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496625_playlist.json");
        // Asks the manager to save the expanded list into Audio496625_playlist.json, the same file
        // that loadPlaylist and savePlaylist name.
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status clears it.
        setRefreshVisible();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it. It then
     * restores the saved scroll position and settles any pending autoplay. With a null playlist or
     * no service the adapter is still set up, but autoplay waits for a later call or for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio496625));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Pending autoplay is consumed only once the service is present. Playback starts if the
        // service is stopped, or paused on a different list; otherwise the request is dropped. For
        // example, when paused on this same list, nothing restarts but the flags are still
        // cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before anything
     * changes.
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
     * Moves the list's current index, then starts the service with its play action and position in
     * TRACK_INDEX. If the service is not bound, it also binds with the same intent, and the
     * connection callback then refreshes the controls. When the adapter has no item at the
     * position or the service is null, nothing is sent, although the index has already moved.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets this list with startPosition 0 and autoplay off; the track to play
            // travels in TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so that refreshPlayerState, or the next one, replaces the title with the new
            // track's now-playing text.
            titleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is distinct from
     * getPreferences, which holds this activity's scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev657132.app931897.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, this playlist and the indicator, then stores it.
     * getRepeatMode reads the stored value first, so this write decides what later reads return.
     * commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu entries pass null and stay silent; only the indicator button passes a message
        // to toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's list. The service's list is shuffled
     * only when its order differs from this list's, so two lists whose orders already match are
     * not shuffled a second time.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.playlistMode = mode;
            // With no playlist here, a SHUFFLE mode always shuffles the service's list.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Prefers the stored preference. readSavedRepeatMode returns null only when getPrefs does,
     * because getString falls back to OFF, so the playlist and service fallbacks are reached only
     * then.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, comes first,
     * and the playlist and service are asked only when no preferences object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.PlaylistMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's own preferences; the default of 0 puts a first visit at
     * the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int index = 0;
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, where NO_POSITION (-1, for example with an empty list)
     * becomes 0. With a playlist it also stores the player state name and the current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index == RecyclerView.NO_POSITION ? 0 : index;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Removes share and refresh when they are disabled. refreshItem is captured here, so a spinner
     * requested earlier through startProgressWhenReady appears as soon as the menu exists.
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                setRefreshVisible();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens. Any mode other than SEQUENTIAL checks the shuffle-on entry,
     * and any repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Restore selected checked value
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle entries, for repeat entries without a playlist and for
     * unknown ids, so those reach the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            // Only reports that there is no current track; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expansion replaces the list, so that
                // refreshAdapter can restore it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // While the service is active, the text is "listening to" its now-playing text, unless
            // that equals the no-track string, plus the current item's URI when showsUri is true.
            // Otherwise this list's current item is described. If neither yields text, "listening
            // to" is followed by the app name.
            case R.id.share:
                String subject = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its text in R.string.listening_to and returns an
                    // empty string when the item has neither title nor URI.
                    subject = describeTrack(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        // position is the track position. Group ids choose the action in onContextItemSelected (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info), and the item id carries the
        // position. Invalid positions get no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio; hasPhoneService also answers yes when no
        // TelephonyManager is available.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track index; the group id tells us what was selected
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: // Set Ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs WRITE_SETTINGS (from Android M on) and then storage
                    // permission. position, the track position, travels on as the second argument
                    // and is kept in pendingTrackIndex.
                    if (hasPermissionToWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // Set Notification
                if (notificationEnabled) {
                    if (hasPermissionToWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // Set Alarm
                if (alarmEnabled) {
                    if (hasPermissionToWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String subject = describeTrack(item);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Show track info dialog
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // reads trackInfoItem to decide what to fetch.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Builds a pending play intent for this track and hands it to the cache service with
            // autoplay on. The nested load intent lets the play side reload the playlist from
            // Audio496625_playlist.json. Each PendingIntent gets its own request code from
            // IdGenerator.next, so the two do not match and replace each other. Live streams and
            // items that cannot be cached are skipped without a message.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev657132.app931897.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio496625_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev657132.app931897.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio496625_PlaylistManager.createLoadIntent(this, "Audio496625_playlist.json");
                        playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service is called directly. Otherwise an explicit
                            // DOWNLOAD intent starts it with the same URI and autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download to cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Queues a plain download without autoplay. Live streams and items that
                        // cannot be cached are skipped without a message.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14: // play track
                // Groups 14 and 15 both play the track exactly as a row click would.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause current track
                // Pause and stop act only when this list is the service's and the position is
                // the current index.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop current track
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For this list's current track, the service rewinds to 0. In every case the stored
            // cache value for the URI is reset to 0 when the cache service is bound. The rows are
            // redrawn whenever either change happened.
            case 18: // seek to start and reset the cached item value
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) ?
                            true : false;
                    boolean needsNotify = false;

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        needsNotify = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                            needsNotify = true;
                        }
                    }
                    if (needsNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cache file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy through the bound service or, when unbound,
                            // through a DELETE intent carrying the same URI.
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The pending fields let the asynchronous answers (rationale dialog,
        // onRequestPermissionsResult, onActivityResult) carry on with the same request. requestCode
        // is 1, 2 or 3 (ringtone, notification, alarm). The second argument carries the track
        // position, not a sound type.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to external storage
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio496625.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // user has refused to give us permission to WRITE_EXTERNAL_STORAGE
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // user has canceled granting us permission to WRITE_EXTERNAL_STORAGE
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted, so the action runs now. Request codes 1 and 2 map
            // to sound types 1 and 2, but code 3 (alarm) maps to type 4, the only values
            // getRingtoneTypeName accepts.
            switch (requestCode) {
                case 1:
                    // Set Ringtone
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    // Set Notification
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    // Set alarm
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // completed requested operation: reset our pending variables
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument; only
     * BUTTON_POSITIVE proceeds, and a back press goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults (interrupted request) counts as denied. pendingTrackIndex holds
        // the track position from the original request. The pending state is cleared in every
        // case, unknown codes included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set Ringtone
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set Notification
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set alarm
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                // unknown request code; let superclass handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset our pending variables
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50. onActivityResult checks the permission again on return and continues from the
     * pending fields.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev657132.app931897"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // user has refused to give us permission to WRITE_SETTINGS
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // user has canceled granting us permission to WRITE_SETTINGS
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M (API 23), writing system settings needs no runtime grant, so this reports
     * true.
     */
    private boolean hasPermissionToWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Ends the fetch and, on a later pass of the main looper, swaps the progress dialog 3 for the
     * info dialog 2 after filling the info fields. Posting lets it be called from the task
     * callback as well as from inside onPrepareDialog for dialog 3.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    // New info opens scrolled to the top; onSaveInstanceState records any later
                    // scrolling.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastBadHtml.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Only an info that is not the same object as ShoutcastInfo.empty() (compared by
        // reference) fills in the station details; otherwise just title and description appear.
        // getSongTitle must not return null.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            String songTitle = info.getSongTitle();
            if (songTitle.length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + songTitle;
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. The block joins five lines with the
            // platform line separator: status, current and unique listeners, peak, maximum and
            // bitrate.
            int str_id = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoShoutcast = getString(str_id) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when the device has a phone radio, and also when no TelephonyManager is returned; false
     * only for PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * ringtoneType is 1, 2 or 4 (ringtone, notification, alarm). The checks run in order: storage
     * mounted, a playlist, a valid item, not a live stream, and for type 1 a phone radio, each
     * failure showing its own toast. On success, the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to display names; any other value throws IllegalArgumentException, so every
     * caller must pass one of these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only media, MEDIA_MOUNTED_READ_ONLY, is treated as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", plus a space and
     * the URI when showsUri() is true; the result is then wrapped in R.string.listening_to. A
     * track without a title is described by its URI alone; with neither, the result is empty.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts follow artist, album, year order, joined by ", ". For example, album "B"
                // and year "2001" without an artist give " (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                title = "";
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        title = (title.length() == 0) ? "" : getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Dispatches the control buttons by view id. Play hands this list to the service and plays its
     * current index. Prev and next go to the service only while it holds this list; otherwise they
     * move this list's index and redraw the rows without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, track 0 is requested.
                intent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode, which is
            // usually the stored preference.
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and toasts each new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts the indeterminate progress view in place of the refresh action. While the menu does not
     * exist yet, it only records the request for onCreateOptionsMenu.
     */
    private void setRefreshVisible() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view if the menu exists and always forgets a pending request.
     */
    private void clearRefreshVisible() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up again on every call,
     * because onStop nulls it. When the service holds this list and is active, max, progress, both
     * times and the title come from it, and progressUpdater starts if it plays. A service that
     * holds this list but is not active leaves progress at 0.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle display when nothing is bound or the service holds another list: disabled bar,
            // play button, "0:00" times, no-track title and a steady time. No seek listener is
            // installed in this case.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isActive()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no title was ever set,
                // or the no-track string is shown, so a restored title or an error text is not
                // overwritten otherwise.
                if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this list is the service's. The time
                    // label follows the thumb for any user drag while a service is bound.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        // update the time text immediately
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON no older than maxAgeMillis. It answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.action.LOAD", null,
                this, Audio496625_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496625_playlist.json");
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the playlist through the manager's static slot, which must be set before
     * startService, and asks the manager to write it to the shared JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.action.SAVE", null,
                this, Audio496625_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496625_playlist.json");
        Audio496625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playVisible is true and the
     * service holds this list. For example, playVisible true while the service plays another list
     * still shows play.
     */
    private void updatePlayButtons(boolean playVisible) {
        boolean isPlaying = playVisible && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes only the active tint; every other mode resets
     * the shuffle icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the plain icon; both end with
     * the active tint, while OFF and any other mode use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast for every message, so rapid toggles replace the shown text instead of
     * queueing new toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }


    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);

        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Looks the view up on first use and caches it; stopBlink and the blink tick work only after
     * this cache is filled.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Records the text in statusText even before the title view exists, so it is still saved and
     * restored across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void stopBlink() {
        // Needs currentTimeText, which setCurrentTime looks up; before that, nothing is done.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded or expanded playlist to the audio service, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new list. When the service holds no list,
        // the new one is handed over as is. When the service holds an unrelated list, one neither
        // equal to nor the same as the new one, the method returns early and the service keeps its
        // own list.
        if (audioService != null && newPlaylist != null) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.init();
                // Both callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the incoming one. When isEqualTo holds, the index
                // recovery below is skipped and the new list takes the service's index as it is.
                if (!savedPlaylist.isEqualTo(playlist)) {
                    if (!savedPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldIndex = savedPlaylist.getCurrentIndex();
                    // The service's saved index is trusted only while it still points at the item
                    // the service is playing. Otherwise that item is searched in the new list, by
                    // item first and then by URI. For example, a track that moved from index 3 to
                    // 5 during expansion is found at 5.
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(savedPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            oldIndex = newPlaylist.indexOf(serviceItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                } else if (newPlaylist.isValidIndex(savedPlaylist.getCurrentIndex())) {
                    // An identical list takes over the service's place in it.
                    newPlaylist.setCurrentIndex(savedPlaylist.getCurrentIndex());
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the SetRingtoneService results; both the success and the error action return
     * without any visible effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set intent completed
                return;
            }
            if ("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR".equals(action)) {
                // Could not set setting
                return;
            }
        }
    }

    /**
     * Completes requests to the playlist manager. LOADED and EXPANDED adopt the manager's current
     * playlist, reapply the effective repeat and shuffle modes, sync it into the service and
     * redraw. NOT_LOADED falls back to expansion, and among the errors only ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // restartPlayback is computed before playlist is replaced, so it compares the
            // service's list with the old list; it is also true when the service holds no list.
            if ("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist load intent completed; refresh the playlist
                boolean restartPlayback =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)))
                                ? true : false;
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio496625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    // Same rule as in onServiceConnected: a paused track of this list blinks.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
                return;
            }
            if ("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was stale or did not exist; expand from source
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was expanded from source
                boolean isCurrentList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)))
                        ? true : false;
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio496625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                clearRefreshVisible();
                return;
            }
            if ("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved
                return;
            }
            if ("com.mivorio.dev657132.app931897.Audio496625.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Could not expand, load or save the playlist
                String result = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS");

                if (result != null) {
                    // valueOf throws IllegalArgumentException when STATUS is not a PlaylistStatus
                    // name; a missing STATUS skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            clearRefreshVisible();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the controls, but only while the service holds this screen's
     * list; any broadcast for another list returns before its action is compared.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.STATE");
                intent.getIntExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                // valueOf throws when STATE is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A real title is blanked on stop, while the no-track string stays as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerState();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayButtons(false);
                        blinker.start();
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Positions are applied only when a seek bar is cached; a missing extra reads as
            // position 0.
            if ("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev657132.app931897.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text that arrives while the
                // service is stopped blanks the title, unless the title already shows no-track, in
                // which case the new text replaces it.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
                return;
            }
            if ("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
                return;
            }
            if ("com.mivorio.dev657132.app931897.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE");
                // An error message replaces the title and, through setTrackTitle, is also kept in
                // statusText.
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during a fetch.
     * Dialog 2 keeps its inflated view in trackInfoView, which prepareTrackInfoDialog fills.
     * Closing it by OK or cancel clears showingTrackInfo, so onSaveInstanceState no longer reports
     * it as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Cancelling stops the fetch and removes the dialog only while a fetch is still
                // running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            prepareTrackInfoDialog();
        } else if(id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem. Live items use ShoutcastTask; other
            // items read tags from the asset or over HTTP. With no item, the progress dialog is
            // removed and the failure toasted on the next pass of the message loop.
            final AudioItem playingItem = trackInfoItem;
            if (playingItem != null) {
                if (playingItem.type.isLiveStream()) {
                    // SHOUTcast stream metadata
                    if (isNewTrackInfo(playingItem.uri)) {
                        trackInfoItem = playingItem;
                        ShoutcastTask shoutcastTask = new ShoutcastTask(new ShoutcastCallback(this, playingItem));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { playingItem.uri });
                    } else {
                        showShoutcastInfo(playingItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = playingItem;
                    // The callback runs on the main thread: it clears the task fields and swaps the
                    // dialogs. Unreadable tags fall back to the item's own title and description.
                    final MetadataListener metadataListener = new TrackInfoCallback(this, playingItem);

                    if (playingItem.isAsset()) {
                        // Asset metadata
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        metadataTask = assetTask;
                        try {
                            String name = playingItem.uri;
                            // A progress dialog restored after rotation comes before the playlist,
                            // whose folder is its id.
                            String folder = (playlist != null) ? playlist.folder : "Audio496625/playlist_3";
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed. The catch then clears the fetch fields and posts
                            // TrackInfoFallback on the main looper.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler!= null) {
                                handler.post(new TrackInfoFallback(this, playingItem));
                            }
                        }
                    } else {
                        // Remote file metadata
                        HttpMetadataTask httpTask = new HttpMetadataTask(metadataListener);
                        metadataTask = httpTask;
                        httpTask.execute(new String[] { playingItem.uri });
                    }
                }
            } else if (handler!= null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Ends the finished fetch and blanks the values of the previous track.
     */
    void clearTrackInfo() {
        metadataTask = null;
        trackInfoItem = null;
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New info opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info views of dialog 2 from the trackInfo fields. Does nothing until the
     * dialog has been created and showingTrackInfo is set.
     */
    void prepareTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each optional section (artist, album, year, station, description) shows its heading,
            // divider and text only when its value is non-empty, and otherwise hides all three.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after layout, when the
                        // description's height is known, and it restores trackInfoScrollY as it
                        // was before recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. Its result code is
     * ignored and the permission is checked directly. When it is granted and a request is still
     * pending, the flow continues to the storage step with the saved code and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: // Permission for WRITE_SETTINGS returned, make sure it succeeded
                if (hasPermissionToWriteSettings()) {
                    if (pendingRequestCode == -1 || pendingTrackIndex == -1) {
                        // stale request code; ignore this result
                        break;
                    }
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    // user has refused to give us permission to WRITE_SETTINGS
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass over the playlist that reconciles cache records with the files on disk and
     * with the service's playback state, and returns whether any row needs redrawing. It reads
     * activity fields from the worker thread, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio496625 activity;

        @Override
        protected Object doInBackground(Object[] objectArray) {
            boolean updateList = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return updateList;
            }
            // CachePolicy decides whether kept files count at all and whether queued items are
            // downloaded again.
            boolean keepTracksInCache = CachePolicy.keepTracksInCache();
            boolean checkQueuedTracks = CachePolicy.downloadQueuedTracks();

            boolean isCurrentList = false;
            AudioItem playingTrack = null;
            if (activity.audioService != null) {
                isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is not on this list, playingTrack is AudioItem.empty(), so no
                // item counts as playing.
                playingTrack = !isCurrentList ? AudioItem.empty() :
                        activity.audioService.getCurrentItem();
                int sz = activity.playlist.size();
                for (int i = 0; i < sz && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        boolean isPlayingUri = item.isSameTrack(playingTrack);
                        // update cached file flag
                        if (activity.audioCacheService.isInCache(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            // A pinned (saved) record stays only if kept files are allowed and its
                            // file exists; otherwise it is unpinned. A DOWNLOADED record with a
                            // readable file becomes pinned, while one whose file is gone returns
                            // to NONE, and both outcomes mark the list for redraw.
                            if (cacheItem.saved) {
                                boolean canRead = keepTracksInCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!canRead) {
                                    // cache file missing, reset pinned flag
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    updateList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canRead = keepTracksInCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!canRead) {
                                    // cache file missing, reset downloaded state
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                else {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                }
                                updateList = true;
                            }
                            // QUEUED remote, non-live items are downloaded again only when
                            // CachePolicy.downloadQueuedTracks() is true.
                            if (checkQueuedTracks && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                    cacheItem.state == CacheItem.CacheState.STREAMING) {
                                // A record marked PLAYING or STREAMING that is not the service's
                                // current item on this list is set to STOPPED, for example after
                                // playback moved on to another track.
                                if (!isCurrentList || !isPlayingUri) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                        }
                        // update status flag for current list and track
                        if (isCurrentList && isPlayingUri) {
                            // The current item gets STREAMING or PLAYING while it plays and PAUSED
                            // while paused; a stopped service leaves its record as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                updateList = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                updateList = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service, only the file checks run, and no playback state is touched.
                int sz = activity.playlist.size();
                for (int i = 0; i < sz && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        // update cached file flag
                        if (activity.audioCacheService.isInCache(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            if (cacheItem.saved) {
                                boolean canRead = keepTracksInCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!canRead) {
                                    // cache file missing, reset pinned flag
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    updateList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canRead = keepTracksInCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!canRead) {
                                    // cache file missing, reset downloaded state
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            }

            return updateList;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Redraws the rows only when the pass changed something and was not cancelled.
            boolean updateList = (Boolean)o;
            if (!isCancelled() && updateList) {
                if (activity.recyclerView != null) {
                    android.support.v7.widget.RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Carries ShoutcastTask results back to the owning screen for one item.
     */
    static final class ShoutcastCallback implements ShoutcastTask.Callback {

        /** The owner. */
        final Audio496625 owner;

        /** The item. */
        final AudioItem item;

        /**
         * Instantiates a new shoutcast callback. Created using owner and item.
         *
         * @param owner     the owner
         * @param item      the item
         */
        ShoutcastCallback(Audio496625 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo result) {
            // Successful results go through showShoutcastInfo, which ends the fetch and posts the
            // dialog swap to the main looper.
            owner.showShoutcastInfo(this.item, result);
        }

        @Override
        public final void onError(String error, int status) {
            // only these status codes keep the returned text
            if (status == -3 || status == -1) {
                owner.lastBadHtml = error;
            }
        }
    }

    /**
     * Posted by onPrepareDialog when dialog 3 opens without an item to fetch; it removes the
     * progress dialog and reports the failure in a toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        /** The owner. */
        final Audio496625 owner;

        /**
    	 * Instantiates a new track info error runnable. Created using owner.
    	 *
    	 * @param owner     the owner
    	 */
        TrackInfoErrorRunnable(Audio496625 owner) {
        	this.owner = owner;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
    		// progress dialog
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    }
}
