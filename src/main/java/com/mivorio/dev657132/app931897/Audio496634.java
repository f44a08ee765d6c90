package com.mivorio.dev657132.app931897;

import android.Manifest;
import android.app.Activity;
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

/**
 * Receives taps from the control bar through onClick, and row clicks and context menu requests
 * from PlaylistAdapter through onItemClick and onCreateContextMenu; a row click plays that track
 * through playTrack.
 */
public class Audio496634 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Theme resource id, -1 until onCreate asks AppUtils for it; it is passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeId = -1;
    /**
     * The set-as request waiting on a permission: pendingKind is the context menu group (1
     * ringtone, 2 notification, 3 alarm) and pendingIndex the track position. Both are -1 when
     * nothing waits, and every path that ends a request resets both.
     */
    private int pendingKind = -1;
    private int pendingIndex = -1;
    /**
     * Last toolbar swatch color, painted onto the control bar; only onToolbarSwatchReady calls
     * whose color is not -1 change it.
     */
    private int swatchColor;

    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the list and controls show. It can be swapped for the service's own instance
     * when the two are the same list, or for the playlist manager's result after a load or
     * expansion, so code must not keep an older reference to it.
     */
    private Playlist playlist;
    /**
     * The three receivers are non-null only between onStart and onStop; onStart registers each one
     * that is null and onStop unregisters and nulls it, so each start registers each receiver
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * Colors for the control bar: primaryColor tints buttons, texts and an active shuffle or
     * repeat indicator, secondaryColor an inactive indicator. applyToolbarColors always derives
     * secondaryColor from primaryColor, and primaryColor keeps this start value only when that
     * method gets -1 and no toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true only while audioConnection is connected; bindRequested is set as soon
     * as bindService is called, so onStart does not bind again while a connection is pending and
     * onStop knows there is a binding to release.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Gates for the context menu's ringtone, notification, alarm and share entries;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when Playlist.isExpandable says the resource tracks must go through the playlist
     * manager. It decides whether onStop saves the playlist file and whether onRestart reloads or
     * re-expands it, and it survives recreation through the instance state.
     */
    private boolean playlistExpandable;


    /**
     * One-shot auto-play requests, non-default only after a fresh onCreate. autoPlayTrack (from
     * the AutoPlayTrack extra, -1 for none) wins over autoPlayFirst (true unless opened from the
     * notification). Whichever of onServiceConnected and refreshList first has both a playlist and
     * a service consumes and clears them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    /**
     * The menu's refresh item, or null before the menu is built or when needRefresh removed it;
     * startRefreshAnimation needs it to show the spinner.
     */
    private MenuItem refreshItem;

    /**
     * startRefreshWhenReady remembers a spinner asked for before refreshItem existed, so
     * onCreateOptionsMenu can start it; needRefresh keeps the refresh item in the menu. Both
     * survive recreation through the instance state.
     */
    private boolean startRefreshWhenReady;
    private boolean needRefresh;
    private AdController adController;

    /**
     * The field is static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496634_activity_title);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void onUserLeaveHint() {}

    /**
     * A mainColor of -1 means no swatch and leaves the control bar background as it is; the
     * toolbar colors are applied either way, and a textColor of -1 makes applyToolbarColors fall
     * back to the theme.
     */
    @Override protected void onToolbarSwatchReady(int mainColor, int textColor) {
        if (mainColor != - 1) {
            swatchColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Connection to AudioService. On connect it first shows the service's state, then reconciles
     * the service's playlist with the local one, then runs any pending auto-play, in that order so
     * auto-play works on the settled playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from a reference held by the binder; the null checks below allow
            // for get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Drawn before the playlists are reconciled, so the bar first reflects whatever the
            // service is already doing.
            refreshPlayerUi();

            // A service already paused on this playlist gets the same blinking time display that a
            // Paused broadcast starts.
            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks takes the local playlist but is not told to play:
                // startPosition is reset to 0 and auto-resume is turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance, so the current track and player state shown are the
                    // service's, and the adapter is pointed at that instance.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // As in refreshList, playback that runs, or is paused on this playlist, is not
                // interrupted.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack takes precedence over autoPlayFirst. Both are cleared even when
                // idle is false, so a request that found playback already running is dropped
                // rather than retried later.
                if (autoPlayTrack >= 0) {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (idle) playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators follow getShuffleMode and getRepeatMode, which prefer the saved
            // preferences over the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference and bindRequested
        // stays set, so onStop still unbinds.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, giving the context menu and CacheSyncTask direct calls into
     * it; while it is null, several context menu actions send intents to that service instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio496634_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adController = null;
        }
    };

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * View references looked up lazily by the setters below; titleView and seekBar are nulled in
     * onStop, and titleView also in playTrack, so the next update looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Flips on each BlinkTimer tick; starting at false makes the first tick hide the time and the
     * second show it again.
     */
    private boolean blinkVisible = false;
    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the UI thread, so runnables posted here from metadata callbacks
     * touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and elapsed time once a second. It reschedules itself only while the
     * service reports playing, so it stops by itself on pause or stop; a position of -1 shows
     * 0:00.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * The text last given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private int displayRotation = -1;

    /**
     * Builds the control bar and list, restores saved state, then picks how the playlist is
     * obtained: wait for a load or expansion already running, start a load from the saved file, or
     * build it from resources at once.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496634_activity_title);

        // The control bar is a ViewStub inflated from music_controls. With the inflated id set to
        // View.NO_ID, the inflated view keeps the id given in its own layout instead of taking the
        // stub's; if nothing is inflated the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        
        // The null checks keep buttons already found; every control bar button routes its taps to
        // onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The list view is required: it is used here and in several methods without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) themeId = AppUtils.getThemeId(this);

        // Set when a track-info request was in flight at save time; it forces a max age of 0 for
        // the playlist load below, as an open track info dialog does.
        boolean needExpand = false;
        if (savedInstanceState != null) {
            // Keys read here are written by onSaveInstanceState and must stay identical on both
            // sides, LastBad7Html included.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) needExpand = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view at once, before the service
            // connects.
            if (statusText != null) setTrackTitle(statusText);

            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play is read only on a fresh start, so a rotation or other recreation does not
            // start playback again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true, a start with fromNotification true gives false,
        // and any recreation gives false.
        autoPlayFirst = savedInstanceState == null ? !fromNotification : false;

        // If the playlist manager is already loading or expanding, no new request is sent and the
        // result arrives through PlaylistManagerReceiver. On a fresh start expandability is worked
        // out here; on recreation it was restored above.
        if (Audio496634_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio496634_track_types,
                        R.array.Audio496634_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner; before the menu exists this only
            // sets startRefreshWhenReady.
            if (Audio496634_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio496634_track_types,
                    R.array.Audio496634_track_files);
            if (playlistExpandable) {
                // 86,400,000 ms is 24 hours. With an open track info dialog or a pending track
                // info request the max age passed is 0 instead.
                long maxAge = showingTrackInfo || needExpand ? 0L : 86400000L;
                needRefresh = true;
                // The load answers through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
                // PlaylistManagerReceiver start an expansion.
                loadPlaylist(maxAge);
            }
            else {
                // Tracks that need no expansion are built synchronously from the four parallel
                // resource arrays, under the same id expandPlaylist uses, with the saved shuffle
                // and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio496634/playlist_10";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio496634_track_files,
                        R.array.Audio496634_track_titles,
                        R.array.Audio496634_track_descriptions,
                        R.array.Audio496634_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is the activity's, the same one expandPlaylist uses, so
                // playlists built either way carry the same id and class name.
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs the adapter. audioService is still null in a new instance, since it is
                // set only in onServiceConnected after onStart binds, so auto-play waits for that
                // callback.
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this call for the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch text
        // color.
        applyToolbarColors(-1);
    }

    /**
     * With -1, primaryColor becomes the contrast color of the toolbar_theme attribute's theme, or
     * stays as it is when no such theme resolves; any other value is used directly. secondaryColor
     * is then that theme's secondary text color for primaryColor, or equal to primaryColor without
     * a theme. Every view lookup is null-checked because the control bar can be missing.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeRef = ThemeUtils.createThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getContrastColor(themeRef);
            }
        }
        else primaryColor = toolbarColor;

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeRef = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themeRef, primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView currentTextView = (TextView)findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(primaryColor);
        }
        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive color here whatever the mode; updateShuffleIndicator
        // and updateRepeatIndicator repaint an active mode with primaryColor.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView)findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Track info state shared by the fetch callbacks, onPrepareDialog and prepareTrackInfoDialog;
     * it is saved in onSaveInstanceState so an open info dialog can be refilled after recreation.
     * showingTrackInfo is true from a successful fetch until the info dialog is dismissed.
     */
    boolean showingTrackInfo;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * The track whose info is being fetched; non-null from the context menu choice until the fetch
     * ends or is cancelled, and kept across recreation.
     */
    AudioItem trackInfoItem;

    /**
     * The running fetch, kept so the spinner dialog or onDestroy can cancel it; null when none
     * runs.
     */
    MetadataTask metadataTask;
    /**
     * Set by ShoutcastCallback.onError and compared with a stream's uri by isNotLastBad before a
     * new fetch; volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Saved scroll offset of the info dialog, restored after layout when a description is shown; 0
     * opens at the top.
     */
    int trackInfoScrollY;

    /**
     * Reads the player type, binds the audio service unless it is bound or a bind is pending,
     * registers the three local receivers and redraws the control bar.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and a player type extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev657132.app931897.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts the control bar follows; AudioServiceReceiver dispatches each by
            // its action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Answers to the playlist manager's load, save and expand requests.
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Drawn before the new binding connects. audioService is set to null only in onDestroy, so
        // after a restart this still uses the reference from the earlier binding until
        // onServiceConnected replaces it.
        refreshPlayerUi();
    }

    /**
     * Only an expandable playlist is refreshed here: a manager status of EXPANDED starts a new
     * expansion, SAVED a load with a 24-hour max age, and any other status nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio496634_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist file is written only while the manager is neither saving nor expanding, so this
     * does not start a second write while one runs.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio496634_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        // Cancels any cache sync so it stops working on the list once the screen is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is released whether or not it has connected; the flags are reset so onStart
        // binds again.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces fresh lookups on the next start; stopping the spinner also drops a
        // deferred start request.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and forgets the pending item; this is the only place
     * audioService is set back to null.
     */
    @Override public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being kept over a configuration change; onPause resets the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The info dialog's scroll offset is taken from its
     * scroll view, and stored in trackInfoScrollY as well, only while that dialog is showing.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) outState.putInt("TrackInfoScrollY",
                    trackInfoScrollY = scrollView.getScrollY());
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the resource tracks. The manager's current playlist is
     * set to a playlist with no tracks that carries the id, modes and class name, while the intent
     * carries the resource ids and file name. The manager is told to save the result and answers
     * with PLAYLIST_EXPANDED; the spinner runs until that or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio496634_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio496634/playlist_10";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio496634_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio496634_track_files);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio496634_track_titles);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio496634_track_descriptions);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio496634_track_types);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496634_playlist.json");
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards hands it the current playlist, then scrolls
     * to the saved position and consumes any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio496634));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        // Auto-play needs both a playlist and a connected service; without the service it waits
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                // Auto-play happens when the service is stopped, or paused on a different playlist.
                // A paused service on this playlist stays paused. The flags are cleared either
                // way, so auto-play is tried once.
                if (audioService.isStopped()) playTrack(autoPlayTrack);
                else if (audioService.isPaused() && !same) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()) playTrack(0);
                else if (audioService.isPaused() && !same) playTrack(0);
                autoPlayFirst = false;
            }
        }
    }


    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override public final void onItemClick(final int pos) {
        if (pos < 0) return;

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        // The track is selected locally even when the steps below return early.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        // Playback needs an adapter item at that position and a connected service; without them
        // nothing more happens.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter == null) return;

        AudioItem item = adapter.getItem(trackIndex);
        if (item == null) return;
        if (audioService == null) return;

        // The service receives this playlist and starts from position 0 without auto-resume before
        // the play intent names the track.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Nulling titleView makes refreshPlayerUi replace the title with the service's now-playing
        // text.
        titleView = null;

        // Without a binding the play intent is also used to bind, and the control bar is then
        // redrawn by onServiceConnected instead of here.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else refreshPlayerUi();
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position lives in this
     * activity's own preferences from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev657132.app931897.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and local playlist, repaints the indicator and stores the
     * mode name with a synchronous commit. Menu choices pass null text, so only the control bar
     * button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (showText != null && showText.length() > 0) showToast(showText);
    }

    /**
     * The local playlist is reshuffled first. The service's playlist is shuffled only when
     * hasSameOrder says it differs from the local one.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String showText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            // Each switch to SHUFFLE reshuffles the local list; SEQUENTIAL only changes the mode.
            if (mode == Playlist.PlaylistMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // With no local playlist the service's list is always shuffled.
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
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

        if (showText != null && showText.length() > 0) showToast(showText);
    }

    /**
     * The saved value wins whenever preferences exist, because loadSavedRepeatMode falls back to
     * OFF rather than null; the playlist and service values are reached only if getPrefs returns
     * null. Example: nothing saved gives OFF even when the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved name, or SEQUENTIAL when none is stored, comes first,
     * so the playlist and service modes apply only when there are no preferences.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.playlistMode;
            else if (audioService != null) shuffleMode = audioService.getPlaylistMode();
            else shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode loadSavedShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * With nothing saved the list scrolls to the top, index 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // Player state and current index are stored with the list position only
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced onto the action bar with its own icon. The refresh item is kept
     * only while needRefresh is true, and a spinner deferred by startRefreshAnimation starts once
     * refreshItem is known.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before the menu is shown, so the checked shuffle and repeat entries follow changes made
     * from the control bar too.
     */
    @Override public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu shuffleMenu = mi.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem ri = menu.findItem(R.id.repeat_mode);
        if (ri != null) {
            SubMenu repeatMenu = ri.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
                // and OFF or any other value checks repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices need a playlist and otherwise fall to the superclass; shuffle choices apply
     * without one but leave result false, so the superclass also sees them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.share: {
                // Share text, in order of preference: the service's now-playing text plus the
                // current item's uri when the service is active; otherwise the local current
                // item's text; otherwise the listening_to text with the app name. Example:
                // now-playing "Song" with an item that shows its uri gives the listening_to text
                // for Song, a space and the uri.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.showsUri()) {
                        if (text.length() > 0) text += " ";
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) text = getString(
                        R.string.listening_to, AppUtils.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            // The scroll position is saved before the expansion replaces the playlist, so
            // refreshList can restore it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The stop intent is sent only with a connected service, but the item counts as
            // handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            default:
                break;
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True when the connected service holds a playlist that isSameAs the local one; most control
     * bar and broadcast handling is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the track position and its group id the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing
     * is added for an invalid position.
     */
    @Override public final void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as judged by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 is left to the superclass.
        int pos = item.getItemId();
        if (pos == -1) return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId()) {
            // Storing the item before showDialog(3) lets onPrepareDialog start the fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;                        
                        showDialog(3);
                    }
                }
                break;
            // Set-as entries first need permission to write system settings on API 23 and later;
            // requestSetAs then checks storage permission. Example: without write-settings
            // permission requestWriteSettings shows its dialog, and onActivityResult resumes with
            // requestSetAs once the user allows it.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) requestSetAs(item.getGroupId(), pos);
                    else requestWriteSettings(item.getGroupId(), pos);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) requestSetAs(item.getGroupId(), pos);
                    else requestWriteSettings(item.getGroupId(), pos);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) requestSetAs(item.getGroupId(), pos);
                    else requestWriteSettings(item.getGroupId(), pos);
                }
                break;
            case 4:
                // Shares one track; an empty text falls back to the app name, and a missing item
                // or playlist gets a toast instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            if (text.length() == 0) text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) startActivity(intent);
                }
                break;
            // Pause here and stop below act only when pos is the current index of the playlist the
            // service is playing; otherwise the selection is consumed without effect.
            case 16:
            {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Resets a track's stored position: seeks the service to 0 if it is this playlist's
            // current track, and sets the cache value for the track's uri to 0 when the cache
            // service is bound. The list is redrawn when either step ran.
            case 18:
            {
                if (audioService != null && playlist != null) {
                    boolean result = false;
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(pos), 0);
                        }
                        result = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(pos), 0);
                            result = true;
                        }
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Both groups start the chosen track through playTrack.
            case 15:
            {
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 14:
            {
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Download then play, only for cacheable tracks that are not live streams. A PLAY
            // intent naming the track index, playlist id, manager prefix, title and a pending load
            // of the playlist file is wrapped in piPlay and given to the cache service, directly
            // or through the DOWNLOAD intent's AUTOPLAY_INTENT extra.
            case 11:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh IdGenerator request codes keep the play and load
                            // PendingIntents from being matched to an existing PendingIntent
                            // carrying other extras.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev657132.app931897.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) playIntent.putExtra(
                                    "com.mivorio.dev657132.app931897.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio496634_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev657132.app931897.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio496634_PlaylistManager.createLoadIntent(this,
                                    "Audio496634_playlist.json");
                            playIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent piPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                            // A null piPlay is reported with a toast instead of starting the
                            // download.
                            if (piPlay != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, piPlay);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY_INTENT", piPlay);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Download without playing, for the same cacheable, non-live tracks.
            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev657132.app931897.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; there is no intent path for it.
            case 13:
            {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent.
            case 19:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection, even when its checks kept it from acting.
        return true;
    }

    /**
     * Starts the set-as action once storage permission is granted. kind doubles as the permission
     * request code, so onRequestPermissionsResult can tell ringtone (1), notification (2) and
     * alarm (3) apart, while pendingIndex carries the track over. When permission is already
     * granted the action runs now and the pending pair is cleared.
     */
    private void requestSetAs(int kind, int pos) {
        pendingKind = kind;
        pendingIndex = pos;
        final int permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, a rationale dialog comes first; OK requests the
            // permission, while Cancel, any other button or cancelling the dialog clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio496634.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingKind);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingKind = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingKind = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingKind = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio496634.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kind);
            }
        } else {
            switch (kind) {
                case 1:
                    startSetAs(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetAs(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetAs(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingKind = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel, so each caller's listener switches on the button it
     * receives.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Uses the pendingIndex stored by requestSetAs; a denied or empty result does nothing. The
     * pending pair is cleared for every request code, including those passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);                
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingKind = -1;
        pendingIndex = -1;
    }

    /**
     * Keeps the pending pair and asks the user to allow writing system settings; OK opens the
     * system screen for this package with request code 50, whose return onActivityResult handles.
     * Cancel, any other button or cancelling clears the pair.
     */
    private void requestWriteSettings(int kind, int pos) {
        this.pendingKind = kind;
        this.pendingIndex = pos;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Intent to start settings activity where we can pass our permission request
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                Uri packageUri = Uri.parse("package:com.mivorio.dev657132.app931897");
                                intent.setData(packageUri);

                                // The result is checked in onActivityResult below.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingKind = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingKind = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingKind = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean ok;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        else {
            ok = true;
        }
        return ok;
    }

    /**
     * Called from ShoutcastCallback and from the cached-failure path in onPrepareDialog; the
     * dialog and field work is posted to handler so it runs on the UI thread. It ends the fetch,
     * drops the spinner, builds the title and stream status, then shows dialog 2.
     */
    private void onTrackInfoLoaded(final AudioItem item,
                                   final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as having no info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackTitle = item.title + sep + sep + shoutcastInfo.getSongTitle();
                        }
                        else trackTitle = item.title;
                        // Status lines: online when status is non-zero, else offline, then current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        trackShoutcast =
                                getString(shoutcastInfo.status != 0?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        sep +
                                        getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners,
                                                shoutcastInfo.uniqueListeners) +
                                        sep +
                                        getString(R.string.metadata_peak_listeners,
                                                shoutcastInfo.peakListeners) +
                                        sep +
                                        getString(R.string.metadata_max_listeners,
                                                shoutcastInfo.maxListeners) +
                                        sep +
                                        getString(R.string.metadata_bitrate,
                                                shoutcastInfo.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Stream info has no artist, album or year; the empty strings hide those
                    // sections in prepareTrackInfoDialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    private View trackInfoView;

    /**
     * False for a null value; otherwise true unless it equals lastBadHtml. Example: with
     * lastBadHtml null, any non-null value gives true.
     */
    private boolean isNotLastBad(final String html) {
        boolean notBad;
        if (html == null) notBad = false;
        else notBad = !html.equals(lastBadHtml);
        return notBad;
    }


    /**
     * Dialog 2 shows the track info and dialog 3 is the wait spinner; other ids go to the
     * superclass. The activity creates each managed dialog once and reuses it until removeDialog,
     * so per-show work belongs in onPrepareDialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == 2) {
            LayoutInflater li = LayoutInflater.from(this);
            // trackInfoView is kept so prepareTrackInfoDialog and onSaveInstanceState can reach
            // its views.
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the info dialog clears showingTrackInfo, so it is neither
                        // refilled nor saved as open.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
            dialog = b.create();
        }
        else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the fetch and removes the dialog so the next request
            // builds it afresh; with no fetch running nothing else happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
        }
        else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            prepareTrackInfoDialog();
        }
        else if (id == 3) {
            // Each time the spinner is shown, a new metadata fetch starts for trackInfoItem. With
            // no item, the spinner is dismissed and the failure toasted.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are asked for stream status unless the uri matches lastBadHtml, in
                // which case the info dialog opens straight away with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNotLastBad(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastTask task = new ShoutcastTask(new ShoutcastCallback(this, item));
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    final MetadataListener listener = new MetadataCallback(this, item);
                    // Asset tracks are read through a descriptor opened from the assets folder;
                    // other tracks are fetched by uri over HTTP.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = item.uri;
                            // A progress dialog restored after rotation comes before the playlist,
                            // whose folder is its id.
                            String filename = (playlist != null) ? playlist.folder : "Audio496634/playlist_10";
                            // Example: folder "Audio496634/playlist_10" and uri "t1.mp3" open
                            // "Audio496634/playlist_10/t1.mp3"; a null or empty folder opens the
                            // uri as given.
                            if (filename != null && !"".equals(filename)) {
                                filename += "/" + url;
                            }
                            else filename = url;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // A file that cannot be opened ends the fetch and posts
                            // TrackInfoDisplayTask for the item.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoDisplayTask(this, item));
                            }
                        }
                    }
                    else {
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        metadataTask = httpTask;
                        httpTask.execute(item.uri);
                    }
                }
            }
            else {
                // No item to fetch: TrackInfoErrorTask is posted to remove the spinner and show a
                // toast.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Ends the finished track-info fetch and blanks the old values.
     */
    void clearTrackInfo() {
        metadataTask = null;
        trackInfoItem = null;
        trackTitle = "";
        trackAlbum = "";
        trackArtist = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
    }

    /**
     * New track info opens at the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views. Does nothing until showingTrackInfo is set.
     */
    void prepareTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            String value;
            TextView valueView;

            // The title section is always shown, with a placeholder when there is no title; the
            // artist, album, year, stream and description sections each show heading, divider and
            // text only when their value is non-empty.
            valueView = ((TextView)trackInfoView.findViewById(R.id.title_text));
            if (valueView != null) {
                if (trackTitle != null && trackTitle.length() > 0) {
                    value = trackTitle;
                }
                else {
                    value = getString(R.string.track_has_no_title);
                }
                valueView.setText(value);
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            valueView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
            if (trackArtist != null && trackArtist.length() > 0) {
                value = trackArtist;
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(value);
                    valueView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            valueView = ((TextView)trackInfoView.findViewById(R.id.album_text));
            if (trackAlbum != null && trackAlbum.length() > 0) {
                value = trackAlbum;
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(value);
                    valueView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            valueView = ((TextView)trackInfoView.findViewById(R.id.year_text));
            if (trackYear != null && trackYear.length() > 0) {
                value = trackYear;
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(value);
                    valueView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                value = trackShoutcast;
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(value);
                    valueView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            valueView = ((TextView)trackInfoView.findViewById(R.id.description_text));
            if (trackDescription != null && trackDescription.length() > 0) {
                value = trackDescription;
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(value);
                    valueView.setVisibility(View.VISIBLE);

                    // The scroll is posted to the scroll view so it runs after the new text is
                    // laid out; it is restored only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) scrollView.post(new Runnable() {
                        @Override public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Request 50 is the write-settings screen; the permission is checked again directly instead of
     * reading resultCode. If granted and a request is pending, requestSetAs goes on to the storage
     * check; if not granted the pending pair is cleared.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingKind != -1 && pendingIndex != -1) {
                    requestSetAs(pendingKind, pendingIndex);
                }
            } else {
                pendingKind = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a device without
     * a phone radio, makes this false.
     */
    private boolean hasTelephony() {
        boolean ok;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        ok = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return ok;
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams are refused,
     * as is a ringtone on a device without telephony; anything else goes to SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetAs(int pos, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringType = getTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringType),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringType = getTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringType),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by startSetAs are named; any other value throws.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return typeName;
    }

    /**
     * True only in state MEDIA_MOUNTED; read-only media count as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The uri is
     * appended when showsUri() is true, and an item without a title uses its uri alone.
     */
    private String getListeningToText(AudioItem item) {
        // Further examples: title "Song" with only album "B" gives "Song (B)", and a title with no
        // artist, album or year gives "Song" without brackets. An empty result comes back as "",
        // so callers can substitute the app name.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        String value = artist;
                        text += value;
                        if (hasAlbum) {
                            value = album;
                            text += ", " + value;
                        }
                        value = year;
                        if (hasYear) {
                            text += ", " + value;
                        }
                    }
                    else if (hasAlbum) {
                        String value = album;
                        text += value;
                        value = year;
                        if (hasYear) {
                            text += ", " + value;
                        }
                    }
                    else if (hasYear) {
                        String value = year;
                        text += value;
                    }
                    text += ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Dispatches control bar taps by view id; play, pause and stop need a connected service and do
     * nothing without one.
     */
    @Override public void onClick(View view) {
        if (view == null) return;
        int bid = view.getId();
        Intent intent;
        if (bid == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service and starts its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (bid == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (bid == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (bid == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise they just move the local current index and redraw the list, without
            // playing anything.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(previousIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (bid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (bid == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the mode through
            // getShuffleMode so a saved choice counts.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (bid == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
     * Swaps the refresh icon for an indeterminate progress view; before the menu exists the
     * request is kept in startRefreshWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startRefreshWhenReady = false;
        }
        else startRefreshWhenReady = true;
    }

    /**
     * Restores the refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startRefreshWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. Only when the service holds this playlist is the
     * seek bar enabled and, if the service is active, filled with duration, position and title;
     * otherwise everything is reset to the no-track placeholder and 0:00 and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);

                    // The title is replaced only when the view needs looking up, no status is
                    // known or the placeholder is shown, so a message set by a broadcast stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) 
                        setTrackTitle(audioService.getNowPlayingText());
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
                    // The once-a-second position updater is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. A user drag seeks only while
                // the service holds this playlist, but the elapsed time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override public void onStopTrackingTouch(SeekBar seekBar) {}

                            @Override public void onProgressChanged(SeekBar seekBar,
                                                                    int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.STATE");
                intent.getIntExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other value, null included.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Stopped resets the seek bar and time and blanks a real title, leaving the
                    // placeholder as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused blinks the time view.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // Playing redraws the whole bar, which also restarts the position updater.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Preparing already shows the pause button and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev657132.app931897.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: an empty text shows the no_track placeholder; a text arriving while the
                // service is Stopped and a real title is shown blanks the title instead.
                String text = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev657132.app931897.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE");
                if (msg != null) setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager answers. Loaded and expanded playlists replace the local one, take
     * the current shuffle and repeat modes, are synced with the service, and are handed to the
     * service when it had no playlist or the old local one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is worked out before playlist is replaced, so it compares the service's
                // list with the old local one.
                boolean same = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio496634_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back to the file; an expanded one is not, since
                    // the expansion request asked the manager to save it.
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking time.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the resource tracks.
                expandPlaylist();
            } else if ("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio496634_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; save and load errors are not acted on
                // here.
                String statusStr = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's place over to a new playlist and hands it to the service. Callers have
     * already assigned newPlaylist to playlist, so the equality test compares the service's list
     * with the new one. A service list that is neither equal nor the same list leaves the service
     * untouched.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if (audioService == null) return;
        if (newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.init();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) return;
                // The service's index is kept only if its item is the service's current item;
                // otherwise that item is searched in the new list, first as an item, then by uri.
                // Example: index 3 whose item differs from the current item, which sits at 5 in
                // the new list, gives 5; not found gives -1 and no change.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || 
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                    currentIndex = -1;
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = newPlaylist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            } else if (newPlaylist.isValidIndex(servicePlaylist.getCurrentIndex())) {
                // An identical list takes over the service's place in it.
                newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
            }
            // The service's state is copied so the new list shows the same play, pause or stop
            // state.
            newPlaylist.playerState = audioService.getState();
        }
        // Also reached when the service had no playlist; startPosition is reset to 0 as in the
        // other hand-overs.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    } 

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * With both buttons present, one of them is visible: pause only when playing is true and the
     * service holds this playlist, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean play = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                play = true;
            }
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; SEQUENTIAL and any other mode show
     * the shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {        
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending in
     * primaryColor; OFF and any other mode show the repeat icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps change its text instead of stacking messages;
     * empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String time) {
        // Each lookup is cached after it first succeeds; a missing view makes the call do nothing.
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so later checks and saved state still
     * see the last text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Stops the blink and shows the time, once currentTimeView has been looked up through
     * setCurrentTime.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to load the JSON file, passing maxAgeMillis as the max age extra;
     * the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.action.LOAD", null,
                this, Audio496634_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME",
                "Audio496634_playlist.json");
        intent.putExtra(
                "com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, set before the
     * service starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev657132.app931897.Audio496634.PlaylistManager.action.SAVE", null,
                this, Audio496634_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME",
                "Audio496634_playlist.json");
        Audio496634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that brings the cache entries of the playlist's tracks in line with files on
     * disk and with what the service plays; onPostExecute redraws the list if anything changed and
     * the task was not cancelled. The activity field must be set before execute, as every step
     * reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio496634 activity;

        @Override protected void onCancelled() {
        }
        
        @Override protected void onPostExecute(Boolean cacheChanged) {
            boolean result = !isCancelled() && cacheChanged;
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            // Nothing is done without both a playlist and the bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePolicy.keepTracksInCache();
                boolean autoDownload = CachePolicy.downloadQueuedTracks();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // serviceAudioItem is the service's current item only when it plays this
                    // playlist, and AudioItem.empty() otherwise.
                    AudioItem serviceAudioItem =
                            playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled for each track, so a cancel from onStop ends it
                    // early.
                    for (int i=0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean same = item.isSameTrack(serviceAudioItem);
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A saved entry loses its saved flag when tracks are not kept, its
                            // file name is missing or empty, or the file is gone. Example:
                            // keepCache true, file name "a.mp3" and that file present leave the
                            // flag alone.
                            if (cacheItem.saved) {
                                if (!keepCache || (activity.cacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() <= 0 ||
                                        !(new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists())))
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry drops back to NONE under the same conditions,
                                // or is flagged saved when its file is kept; either way the list
                                // needs a redraw.
                                if (!keepCache || (activity.cacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() <= 0 ||
                                        !(new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists())))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                else {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Entries marked PLAYING or STREAMING for a track the service is not
                            // on become STOPPED; QUEUED entries are downloaded only when
                            // auto-download is on and the track is cacheable and not live.
                            if (!autoDownload || (state != CacheItem.CacheState.QUEUED)) {
                                if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)) {
                                    if (!playing || !same) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            else {
                                if (item.isCacheable() &&
                                        !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                        }
                        // The service's current track is then marked STREAMING or PLAYING while it
                        // plays, or PAUSED, whether or not it had a cache entry.
                        if (playing && same) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run; continue skips entries left
                    // unchanged, so changed is set only for entries that were altered.
                    int count = activity.playlist.size();
                    for (int i=0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.saved) {
                                if (!keepCache || (activity.cacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() <= 0 ||
                                        !(new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists())))
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else continue;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!keepCache || (activity.cacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() <= 0 ||
                                        !(new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists())))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                else {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                            }
                            else continue;
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }
    }

    /**
     * Forwards stream status to onTrackInfoLoaded for the item it was built with, holding a strong
     * reference to the activity.
     */
    static final class ShoutcastCallback implements ShoutcastTask.Callback {
        final Audio496634 audio;
        final AudioItem item;
        ShoutcastCallback(Audio496634 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo returnInfo) {
            audio.onTrackInfoLoaded(item, returnInfo);
        }

        @Override
        public final void onError(String html, int error) {
            // Keep the response text for these error codes
            if (error == -3 ||
                    error == -1) {
                // Stored so that onPrepareDialog, through isNotLastBad, skips the next fetch for
                // the same value.
                audio.lastBadHtml = html;
            }
        }
    }

    /**
     * Receives file metadata for one item and fills the info dialog from it.
     */
    static final class MetadataCallback implements MetadataListener {
        final Audio496634 audio;
        final AudioItem item;
        MetadataCallback(Audio496634 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is the wait dialog, dialog 2 shows the track info
            audio.removeDialog(3);
            // clearTrackInfo ends the fetch and blanks the fields before the new values are set; a
            // null info leaves artist, album and year empty.
            audio.clearTrackInfo();
            audio.trackTitle = item.title;
            if (info != null) {
                audio.trackArtist = info.artist;
                audio.trackAlbum = info.album;
                audio.trackYear = info.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.refreshTrackInfo();
            audio.showingTrackInfo = true;
            // Filling before showDialog updates a dialog that already exists; onPrepareDialog
            // fills it again as it is shown.
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }
    }

    /**
     * Posted by onPrepareDialog when there is no item to fetch info for.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audio496634 audio;

        TrackInfoErrorTask(Audio496634 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is the wait dialog
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
