/*
 * Activity that lists a playlist of audio tracks and drives playback through a bound AudioService,
 * using direct calls as well as started-service intents. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio496631_PlaylistManager, which
 * answers with local broadcasts. AudioServiceReceiver and the service connection feed playback
 * state back into the seek bar, time labels, play and pause buttons and the blinking paused time.
 * A per-track context menu leads to track info, ringtone, notification and alarm sounds after
 * permission steps, sharing, and cache actions. Track info is fetched asynchronously behind a
 * progress dialog.
 */
package com.mivorio.dev657132.app931897;

import android.Manifest;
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

public class Audio496631 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    private static MivorioActivity.ParentChecker activityChecker = new MivorioActivity.ParentChecker();

    /**
     * Lower-cases the fixed id and appends "_event", so the result is always "audio_event".
     */
    private static String getPreferenceEvent() {
        String prefId = "Audio";
        return prefId.toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496631_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 until onCreate asks AppUtils for the theme. It is later passed to getAppName when a share
     * text has to fall back to the app name.
     */
    int themeId = -1;

    /**
     * Text and scroll offset of the track-info dialog. showTrackInfo and the metadata helpers fill
     * them. They are saved in onSaveInstanceState and read back in onCreate, so
     * prepareTrackInfoDialog can refill a dialog recreated after rotation. They are
     * package-private so helper classes in this package can assign them directly.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Request codes for the storage permission. They double as the sound type that
     * requestSoundPermission and onRequestPermissionsResult map to a RingtoneManager type, and
     * they are also the context menu group ids 1 to 3.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Remember which sound type and which track row started a permission flow, so the dialog,
     * settings and permission callbacks can finish it. -1 in both means nothing is pending, and
     * every branch that ends a flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Tints for the player controls. Both start with the same default until updateActivityColor
     * derives them from the toolbar theme or the toolbar swatch.
     */
    private int swatchColor;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Ids for the managed dialogs. DIALOG_SHOUTCAST is the indeterminate progress dialog, and
     * preparing it starts the metadata lookup. DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SHOUTCAST = 3;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private Audio496631.CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * metadataTask is the running lookup and pendingItem the item it serves. pendingItem is saved
     * across recreation so the re-shown progress dialog can start the lookup again. lastBadHtml is
     * volatile so a value written from any thread is seen by the thread that reads it next.
     */
    MetadataTask metadataTask;
    AudioItem pendingItem;
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the track resources need the playlist manager, and it is
     * saved across recreation. autoPlayPending is set only on a fresh launch that did not come
     * from a notification, and it is cleared once auto-play has been tried.
     * retainedForConfigChange is set while a configuration change keeps the instance and cleared
     * in onPause.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog should be on screen. Its OK and cancel handlers clear it,
     * and prepareTrackInfoDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. The strings must stay stable and
     * identical on both sides, or restored values silently come back as null, false or 0.
     * STATE_GETTING_TRACK_INFO holds the parcelable pendingItem, and only while a lookup is
     * running.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * These two keys store startProgressWhenReady and needRefresh respectively. The key texts
     * differ from the field names, so keep the pairing when editing.
     */
    private static final String STATE_REFRESH_VISIBLE = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_ENABLED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * refreshMenuItem is non-null only when needRefresh kept the refresh item in the options menu.
     * startProgressWhenReady records a request to show the spinner made before that item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound only once
     * onServiceConnected arrives. onStart binds only when both are false, and onStop unbinds
     * whenever serviceBinding is set, so a bind still in flight is also released.
     */
    private ServiceConnection audioServiceConnection;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * audioCacheService stays null until cacheServiceConnection connects. Every cache action below
     * checks it and, where one exists, falls back to a started-service intent to
     * AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private AdController cacheConnectionHolder;

    /**
     * Last text handed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide when the service's now-playing text may overwrite the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for the context menu entries and the share action bar item. All start enabled, and
     * each is checked again when its menu item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by every blink tick. The label's visibility is set from the old value before the
     * flip.
     */
    private boolean blinkVisible = false;

    /**
     * Created in the instance initializer on the thread that builds the activity. Callbacks use it
     * to post track-info and toast work back to that thread.
     */
    private final Handler handler;
    private int screenRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, otherwise -1. It is consumed
     * once by whichever of onServiceConnected or setupPlaylistView first has both the service and
     * the playlist.
     */
    private int autoPlayTrack = -1;

    private BlinkTimer blinker;
    private Runnable progressUpdater;

    {
        handler = new Handler();

        audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected( ComponentName className, IBinder service ) {
                // The binder only holds a reference to the service, and audioService becomes null
                // if that reference is empty. Every later use of audioService checks for null.
                audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
                serviceBound = true;
                refreshPlayerUi();
                // When this playlist is paused in the service, the current-time label starts
                // blinking straight away instead of waiting for the next state broadcast.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Reconciles the two playlists. If the service already holds a non-empty list that
                // isSameAs this one, the activity adopts the service's instance so both share the
                // index and player state. If the service holds nothing or an empty list, it is
                // given this playlist. A different non-empty list in the service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() != 0) {
                        if (playlist.isSameAs(activePlaylist)) {
                            playlist = activePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null){
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                    }
                    // As in setupPlaylistView, playback that runs, or is paused on this playlist,
                    // is not interrupted.
                    boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // Auto-play happens at most once. A requested track index takes priority over
                    // the default first track. Both flags are cleared even when the service was
                    // busy, so a later reconnect does not start playback again.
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
                // The indicators are redrawn here because getPlaylistMode and getRepeatMode may
                // now fall back to the connected service.
                setShuffleIndicator(getPlaylistMode());
                setRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected( ComponentName className ) {
                serviceBound = false;
            }
        };

        // The cache service connection points the service at the shared cache file name and passes
        // this activity's own cache file name to mergeAndDelete. On disconnect it clears the bound
        // flag and the holder.
        cacheServiceConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCacheFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio496631_cache.dat");
            }

            @Override public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheConnectionHolder = null;
            }
        };

        // Each tick toggles the current-time label between visible and invisible, which makes the
        // paused time blink. stopBlinking stops the timer and leaves the label visible.
        blinker = new BlinkTimer(new Runnable() {
            @Override public void run() {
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

        // Moves the seek bar to the service's position and re-posts itself after 1000 ms only
        // while the service reports playing, so the loop ends by itself on pause or stop. A
        // position of -1 is shown as "0:00".
        progressUpdater = new Runnable() {
            @Override public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int time = audioService.getPosition();
                        if (time != -1) {
                            seekBar.setProgress(time);
                            setCurrentTime(TimeFormatter.format(time));
                        } else {
                            seekBar.setProgress(time);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496631_activity_title);
        // Inflates the player controls into the stub. setInflatedId(View.NO_ID) lets the inflated
        // root keep its own id instead of taking the stub's. If nothing is inflated, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up only if not cached yet. setPlayingState uses the same lazy
        // lookup, so either order works.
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
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list is fixed-size, so adapter updates do not trigger a relayout of the RecyclerView
        // itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // showingDialog becomes true when, at save time, the info dialog was open or a lookup was
        // pending. It is used below to pick the playlist load's max age.
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            // Restores the dialog state before the framework shows the saved managed dialogs
            // again. onPrepareDialog then refills the info dialog from these fields, or restarts
            // the lookup for pendingItem.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // A saved status text is put back into the title at once, before the service connects
            // and refreshPlayerUi runs.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_REFRESH_VISIBLE);
            needRefresh = savedInstanceState.getBoolean(STATE_REFRESH_ENABLED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent sourceIntent = getIntent();
        if (sourceIntent != null) {
            // The auto-play extra counts only on a fresh start. Recreation after rotation
            // therefore does not replay the track, since the launching intent is still the same.
            autoPlayTrack = (savedInstanceState == null) ? sourceIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = sourceIntent.getBooleanExtra("fromNotification", false);
        }

        // Default auto-play of the first track applies only to a fresh launch that did not come
        // from a notification. Opening from a notification leaves running playback untouched.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading or expanding, this activity starts the work
        // itself. Otherwise it waits for the broadcast from the work in progress and only restores
        // the refresh state.
        if (!Audio496631_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio496631_track_types,
                    R.array.Audio496631_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Loads the saved playlist file, accepting a copy up to 86400000 ms (24 × 60 × 60
                // × 1000, one day) old. When a dialog is being restored, a max age of 0 is passed
                // instead.
                requestPlaylistLoad(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
            } else {
                // Non-expandable case: the playlist is built at once from the four resource
                // arrays, with the saved shuffle and repeat modes and this class name, and is
                // shown without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio496631/playlist_7";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio496631_track_files, R.array.Audio496631_track_titles, R.array.Audio496631_track_descriptions, R.array.Audio496631_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playlistMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                this.playlist = trackBuilder.build();

                this.setupPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here. After recreation, the values
            // restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio496631_track_types,
                        R.array.Audio496631_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already in progress shows the spinner, or schedules it if the menu does
            // not exist yet.
            if (Audio496631_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, not the
        // ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout;
        layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, layout);

        // The rotation at creation is recorded in screenRotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors, since no toolbar swatch is known yet.
        updateActivityColor(-1);
    }

    /**
     * -1 means: derive the primary color from the toolbar theme's contrast color, and keep the
     * previous value when the theme has no toolbar_theme. Any other value is used directly, but an
     * opaque white swatch text color (0xFFFFFFFF equals -1 as an int) also takes the theme path.
     * The secondary color is derived from the primary one through the toolbar theme, or equals it.
     * Play, pause, prev, next and the texts get the primary color, and the shuffle and repeat
     * indicators the secondary one.
     */
    private void updateActivityColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchTextColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch_rgb, int swatchTextColor) {
        // -1 means no swatch background. As with the text color, an opaque white swatch equals -1
        // and leaves the background as it is.
        if (swatch_rgb != -1) {
            swatchColor = swatch_rgb;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }

        updateActivityColor(swatchTextColor);
    }

    @Override
    public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor mid-binding, so repeated onStart calls do not stack
        // bindings. BIND_AUTO_CREATE creates the service if needed, and the START action and
        // player type 0 travel with the bind intent. serviceBinding is set before the call so
        // onStop can unbind even if the connection never arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startServiceIntent = new Intent(
                    "com.mivorio.dev657132.app931897.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);

            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop. The null checks
        // keep onStart safe to repeat, and a set field means the receiver is registered.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev657132.app931897.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Receives the playlist manager's results for this activity: loaded, not loaded, saved,
        // expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter plmFilter = new IntentFilter("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, plmFilter);
            }
        }

        // Draws the player immediately. Without a service this is the idle state, and
        // onServiceConnected redraws once the binding completes.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to the activity, an expandable playlist is brought up to date. An EXPANDED
        // status starts expansion again, and a SAVED status reloads the file with the one-day max
        // age. Any other status leaves the current list alone.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus state = Audio496631_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000);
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

      // The scroll row, player state and current index are stored in onPause, so they are written
      // before the process may be killed in the background.
      saveListPosition();

      // Cleared here, and set again by onRetainCustomNonConfigurationInstance when this pause is
      // part of a configuration change.
      retainedForConfigChange = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager reports that it is saving or
        // expanding already.
        if (playlistExpandable && !Audio496631_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was started, even if onServiceConnected has not come yet.
        // audioService itself is kept until onDestroy.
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
            setRingtoneReceiver =  null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver =  null;
        }

        // Both views are dropped so the next refresh looks them up again. A null trackTitleView
        // also makes refreshPlayerUi take the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed, and any pending request for it is forgotten.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so its result cannot reach a destroyed activity's dialogs.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only while a lookup is running. onCreate treats its presence as a
        // dialog to restore.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollableView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollableView != null) {
                trackInfoScrollY = scrollableView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_REFRESH_VISIBLE, startProgressWhenReady);
        outState.putBoolean(STATE_REFRESH_ENABLED, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers a playlist with the manager that carries only the id, the current modes and this
     * class name. It then starts the EXPAND action with the four resource-array ids and the JSON
     * file name, asking the manager to save after expanding. The outcome comes back to
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent plmExpandIntent = new Intent(
                "com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio496631_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio496631/playlist_7";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio496631_PlaylistManager.setCurrentPlaylist(builder.build());

        plmExpandIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496631_track_files);
        plmExpandIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496631_track_titles);
        plmExpandIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496631_track_descriptions);
        plmExpandIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496631_track_types);
        plmExpandIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496631_playlist.json");
        plmExpandIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(plmExpandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later only swaps in the playlist, then restores
     * the saved scroll row. Auto-play runs only when the service is bound: if the service is
     * stopped, or paused on another playlist, the requested index (or track 0 by default) is
     * played. Without a service the flags stay set for onServiceConnected.
     */
    private void setupPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496631));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getPreferenceEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index even when nothing can play, so the selected row still
     * moves. Playback needs both an adapter item and a service: the service is given this
     * playlist, a start position of 0 and no auto-resume, and a PLAY intent with the index is
     * started. If the binding has dropped, a new bind is made and onServiceConnected does the
     * refresh.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume( false );

            Intent playbackIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playbackIntent.putExtra( "com.mivorio.dev657132.app931897.extra.TRACK_INDEX", trackIndex );

            startService( playbackIntent );

            // Dropping the view makes refreshPlayerUi write the service's now-playing text into
            // the title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService( playbackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE. They are shared by any code using
     * this name and are separate from getPreferences, which stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev657132.app931897.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it with
     * commit. commit writes synchronously, so a following getRepeatMode already reads the new
     * value. A null or empty toast text shows nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The local list is shuffled first. The service's list is then shuffled only when there is no
     * local list or hasSameOrder reports that the two orders differ. The mode name is stored with
     * commit, like the repeat mode.
     */
    private void applyPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        setShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The fallbacks to the playlist, the service and OFF are used only when getSavedRepeatMode
     * returns null, which happens only without a preferences object. A missing key already yields
     * OFF, so the stored value normally wins.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
        if (newRepeatMode == null) {
            if (playlist != null) {
                newRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                newRepeatMode = audioService.getRepeatMode();
            } else {
                newRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return newRepeatMode;
    }

    /**
     * Same resolution as getRepeatMode. A missing key yields SEQUENTIAL, and the playlist, the
     * service and the SEQUENTIAL constant are consulted only when there is no preferences object.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a constant of RepeatMode.
     * The stored value is always written with name() in applyRepeatMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaylistMode getSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name()))
                : null;
   }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's private preferences, or to
     * row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). When a
     * playlist exists, its player state name and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share item is pinned to the action bar with its icon while shareMenuEnabled is set,
      // and removed otherwise.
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

      // The refresh item stays only when needRefresh. Once it exists, a spinner requested earlier
      // through startProgressWhenReady is shown on it.
      if (needRefresh) {
        refreshMenuItem = menu.findItem(R.id.refresh);
          if (startProgressWhenReady) {
              startRefreshProgress();
          }
      } else {
          refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the resolved modes.
     * Any repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                subItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idSelected = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        idSelected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idSelected = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(idSelected);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items whose result stays false go on to the superclass, and so do the two shuffle items
        // after their mode has been applied.
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.refresh:
            // The scroll row is saved before expansion replaces the list. PlaylistManagerReceiver
            // installs the new list and setupPlaylistView scrolls back to that row.
            saveListPosition();

            expandPlaylist();

            getPreferenceEvent();
            getActivityTitleForAnalytics();

            result = true;
            break;

        // Repeat items act only when a playlist exists. Otherwise result stays false and the
        // superclass sees the item.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.shuffle_mode_on:
            applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            result = false;
            break;

        case R.id.share:
            // While the service is active, the share text is its now-playing text (unless that is
            // the no_track string), followed after a space by the item's uri when showsUri is
            // true. Otherwise the local current item is described through buildListeningText. If
            // nothing was found, the text names the app, e.g. listening_to with the app name.
            String text = "";
            if (audioService != null && audioService.isActive()) {
              String trackNowPlayingText = audioService.getNowPlayingText();
              if (trackNowPlayingText != null && trackNowPlayingText.length() > 0) {
                  if (!trackNowPlayingText.equals(getString(R.string.no_track))) {
                        text += getString(R.string.listening_to, trackNowPlayingText);
                  }
              }
              AudioItem nowPlayingItem = audioService.getCurrentItem();

                if (nowPlayingItem != null && nowPlayingItem.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += nowPlayingItem.uri;
              }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    text += buildListeningText(playlist.getCurrentItem());
                }
            }

            if (text.length() == 0) {
            	text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
            }

        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
        	shareIntent.setType("text/plain");
        	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        	startActivity(shareIntent);
        	result = true;
        	break;
        case R.id.stop:
            // Stop goes through the service's stop action as a started intent. Without a service
            // nothing is sent, but the item still counts as handled.
            if (audioService != null) {
            	startService(new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
            }
            result = true;
        	break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * True only when both exist and the local playlist isSameAs the service's. Almost every UI
     * update checks it, so playback of another playlist does not drive this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id carries the track index.
     * onContextItemSelected reads them back with getGroupId and getItemId. Track info (group 6) is
     * offered only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuId) {
        if (playlist != null && playlist.isValidIndex(menuId)) {
            AudioItem item = playlist.getItem(menuId);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add( 1, menuId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add( 2, menuId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add( 3, menuId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add( 4, menuId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int menuId = item.getItemId();
      // -1 is treated as no track. Every handled group sets result to true, so the superclass sees
      // only unknown groups.
      if (menuId != -1) {
          int groupId = item.getGroupId();
        switch (groupId) {
        // Groups 1 to 3 set the ringtone, notification or alarm sound. Without WRITE_SETTINGS the
        // settings flow runs first and onActivityResult resumes it. Otherwise the storage
        // permission step follows directly.
        case 1:
            if (ringtoneEnabled) {
                if (!canWriteSettings()) {
                    requestSettingsPermission(REQUEST_PERMISSION_RINGTONE, menuId);
                } else {
                    requestSoundPermission(REQUEST_PERMISSION_RINGTONE, menuId);
                }
            }
            result = true;
            break;
        case 2:
            if (notificationEnabled) {
                if (!canWriteSettings()) {
                    requestSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, menuId);
                } else {
                    requestSoundPermission(REQUEST_PERMISSION_NOTIFICATION, menuId);
                }
            }
            result = true;
            break;
        case 3:
            if (alarmEnabled) {
                if (!canWriteSettings()) {
                    requestSettingsPermission(REQUEST_PERMISSION_ALARM, menuId);
                } else {
                    requestSoundPermission(REQUEST_PERMISSION_ALARM, menuId);
                }
            }
            result = true;
            break;
        case 4:
            if (shareEnabled) {
            	// Shares a single track. A null shareIntent means an error toast was shown
            	// instead, and nothing is started.
            	Intent shareIntent = null;
              if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(menuId);
                  if (audioItem != null) {
                      String text = buildListeningText(audioItem);
                      if (text.length() == 0) {
                          text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                      }

                      shareIntent = new Intent(Intent.ACTION_SEND);
                      shareIntent.setType("text/plain");
                      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                              .show();
                  }
              } else {
                Toast toast
                	= Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
              }
            }
        	result = true;
            break;
        // Stores the item and shows the progress dialog. onPrepareDialog reads pendingItem and
        // starts the matching lookup, and a restore after rotation takes the same path.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_SHOUTCAST);
                }
            }
            result = true;
            break;

        // Downloads a cacheable, non-live track and plays it when done. The PLAY PendingIntent for
        // the service carries the track index, player type 0, the playlist id, the manager's
        // action prefix, the title if any, and a PendingIntent that reloads the playlist file.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // A fresh request code keeps this PendingIntent separate. With flags 0, a
                    // second PendingIntent built with the same request code and an intent
                    // differing only in extras would return the existing one with its old extras.
                    int requestId = IdGenerator.next();

                    Playlist activePlaylist = playlist;
                    String title = audioItem.title;

                    Intent mediaIntent = new Intent("com.mivorio.dev657132.app931897.audio.action.PLAY", null, this, AudioService.class);
                    mediaIntent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", menuId);
                    mediaIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                    if (activePlaylist != null) {
                        mediaIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_ID", activePlaylist.id);
                    }
                    mediaIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio496631_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        mediaIntent.putExtra("com.mivorio.dev657132.app931897.extra.TITLE", title);
                    }

                    Intent refreshIntent = Audio496631_PlaylistManager.createLoadIntent(this, "Audio496631_playlist.json");
                    mediaIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, mediaIntent, 0);
                    if (pendingIntent != null) {
                        // The bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the PendingIntent starts AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }

                        getPreferenceEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        // A null PendingIntent means the play request could not be built, so the
                        // download is not started either.
                        Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            result = true;
            break;
        // Group 12 only downloads, with AUTOPLAY false when it goes through the started service.
        // Live streams and non-cacheable items are skipped.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            result = true;
            break;
        // Cancelling needs a bound cache service. Without one, nothing is sent.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(menuId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            result = true;
            break;
        // Groups 14 and 15 both play the track at the menu index.
        case 14:
            playTrack(menuId);

            getPreferenceEvent();
            getActivityTitleForAnalytics();
            result = true;
            break;
        case 15:
            playTrack(menuId);

            getPreferenceEvent();
            getActivityTitleForAnalytics();
            result = true;
            break;
        // Pause and stop (group 17) act only when the row is the current track of the playlist the
        // service is playing, so they never touch another playlist's playback.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ));
                }
            }
            result = true;
            break;
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent( audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            result = true;
            break;
        // Resets the cache service's stored value for this track to 0. If the track is current in
        // the service, playback also seeks to 0. The list redraws only when something was reset,
        // which needs the cache service unless the track is current.
        case 18:
            if (audioService != null && playlist != null) {
                boolean removed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(menuId), 0);
                    }
                    removed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemValue(playlist.getUri(menuId), 0);
                    removed = true;
                }
                if (removed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            result = true;
            break;
        // Deletes the cached file directly through the bound service, or with a DELETE intent when
        // it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                }
            }
            result = true;
            break;
        default:
            break;
        }
      }

      if (!result) {
          result = super.onContextItemSelected(item);
      }
      return result;
    }

    /**
     * Records the type and track so the asynchronous callbacks can finish the flow. Without
     * storage permission, a rationale dialog may come first: its OK requests the permission with
     * pendingPermissionRequest as the request code, and its cancel clears the pending state. With
     * permission already granted, the sound service starts at once and the pending state is
     * cleared.
     */
    private void requestSoundPermission(int type, int menuId) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = menuId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(
                            getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Audio496631.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                            break;
                                        default:
                                            pendingPermissionRequest = -1;
                                            pendingPermissionTrack = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                }
                            });
                } else {
                    // The request code is the sound type, so onRequestPermissionsResult knows
                    // which RingtoneManager type to set.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    startSetRingtoneService(menuId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION:
                    startSetRingtoneService(menuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM:
                    startSetRingtoneService(menuId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String description,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCloseListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCloseListener)
                .create()
                .show();
    }

    /**
     * Only the first grant result is checked, since exactly one permission is requested. The
     * pending state is cleared in every case, including requests that go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * OK opens the system WRITE_SETTINGS screen for this package with request code 50. The pending
     * type and track stay set until onActivityResult checks canWrite again.
     */
    private void requestSettingsPermission(int type, int menuId) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = menuId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev657132.app931897"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used by requestSettingsPermission. If write-settings access was
      // granted, the flow continues to the storage permission step with the stored type and track.
      // Otherwise it is dropped.
      if (requestCode == 50) {
        if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                requestSoundPermission(pendingPermissionRequest, pendingPermissionTrack);
            }
        } else {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
      }
      super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned. From
     * 23 on, Settings.System.canWrite checks it at runtime.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the lookup state at once, then posts the UI work to the handler so the dialog calls
     * run on its thread. A null result or the empty instance gives only the item title. Otherwise
     * the song title is appended after two line separators, e.g. "Radio" and "Tune" give
     * "Radio\n\nTune" where the separator is "\n". The Shoutcast text lists status, listeners,
     * peak, max and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo now){
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_SHOUTCAST);

                    ShoutcastInfo noInfo = ShoutcastInfo.empty();
                    if (now == null || now == noInfo) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (now.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + now.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(now.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, now.currentListeners, now.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, now.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, now.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, now.bitrate);
                    }

                    // Shoutcast results carry no tag fields, so artist, album and year are blanked
                    // rather than left over from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top of the scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. A null uri counts as not new.
     */
    private boolean isNewHtml(String mp3Url) {
        return mp3Url != null && !mp3Url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and cached until removeDialog, after which the next
     * showDialog creates a new one. The info dialog keeps its inflated view in trackInfoView,
     * which prepareTrackInfoDialog and onSaveInstanceState read. OK and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog    = null;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which){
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
        }

        case DIALOG_SHOUTCAST: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup and removes the dialog.
            // The next showDialog then builds a fresh dialog and onPrepareDialog starts a new
            // lookup.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_SHOUTCAST);
                    }
                }
            });
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
         }
         return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, including the automatic re-show after
     * recreation. That is why the lookup starts here rather than where showDialog is called.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
          prepareTrackInfoDialog();
          break;

        case DIALOG_SHOUTCAST:
            // With no pending item, a toast runnable is posted instead of starting a lookup.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new AudioActivityToastRunnable(this));
                }
                break;
            }
            MetadataListener listener;
            // Live streams use the Shoutcast lookup unless isNewHtml reports that the uri matches
            // lastBadHtml, in which case the empty info is shown at once. Other items read tags
            // either from an asset file descriptor or over HTTP, with the same listener.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    final ShoutcastTask shoutcastTask = new ShoutcastTask(new AudioActivityShoutcastCallback(this, item));
                    metadataTask = shoutcastTask;
                    shoutcastTask.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                pendingItem = item;
                listener = new AudioActivityTrackInfoListener(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        // A progress dialog restored after rotation comes before the playlist,
                        // whose folder is its id.
                        final String foldername = (playlist != null) ? playlist.folder : "Audio496631/playlist_7";
                        // Prefixes a non-empty folder, e.g. folder "Audio496631/playlist_7" and
                        // uri "a.mp3" give "Audio496631/playlist_7/a.mp3".
                        if (foldername != null && !"".equals(foldername)) {
                            assetPath = foldername + '/' + assetPath;
                        }
                        // openFd throws when the asset cannot be opened as a file descriptor. The
                        // catch then clears the lookup and posts a runnable for the item alone, so
                        // the progress dialog is not left running without a task.
                        assetTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new AudioActivityInfoRunnable(this, item));
                        }
                    }
                } else {
                    final HttpMetadataTask task = new HttpMetadataTask(listener);
                    metadataTask = task;
                    task.execute(item.uri);
                }
            }
            break;
        }
    }

    /**
     * Drops the lookup and the pending item and empties every text field. showingTrackInfo and the
     * scroll offset are left as they are.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Only resets the scroll offset, so the next prepareTrackInfoDialog scrolls to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Does nothing unless the info dialog view exists and showingTrackInfo is set. For each
     * section the heading, divider and text are shown together when the field is non-empty and
     * hidden together otherwise. An empty title shows the track_has_no_title string instead.
     */
    void prepareTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView text;
            View line;
            View label;
            TextView description;

            text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text.setText(trackInfoTitle);
                } else {
                    text.setText(getString(R.string.track_has_no_title));
                }
            }

            label = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            description = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoArtist);
                    description.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }

            label = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            description = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoAlbum);
                    description.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }

            label = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            description = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoYear);
                    description.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }

            label = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            description = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoShoutcast);
                    description.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }

            label = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout. Before layout the ScrollView
                    // has no content height and would clamp the offset to 0. The offset is
                    // restored only when a description is shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                             @Override
                             public void run() {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                             }
                        });
                    }
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports a
     * device without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid with an item, that the item is not a live stream, and, for the ringtone type, that the
     * device has telephony. Each failure has its own toast. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
                if (playlist != null) {
                    AudioItem item = null;
                    if (playlist.isValidIndex(trackIndex)) {
                        item = playlist.getItem(trackIndex);
                    }
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                                serviceIntent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_ITEM", item);
                                serviceIntent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                serviceIntent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                startService(serviceIntent);
                            }
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. Callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, e.g. title "Song", artist
     * "Ann" and year "1999" give "Song (Ann, 1999)". It then appends the uri after a space when
     * showsUri is true. Without a title the bare uri is used. The text is wrapped in listening_to,
     * or "" is returned so callers can fall back.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this playlist to the service with start position 0 and sends the current index,
      // or 0 without a playlist, with player type 0. Without a service the id checks simply
      // continue and no later branch matches.
      if (id == R.id.play) {
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;

              Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
              playIntent.putExtra( "com.mivorio.dev657132.app931897.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
              playIntent.putExtra( "com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0 );
              startService( playIntent );

              getPreferenceEvent();
              getActivityTitleForAnalytics();
              return;
          }
      }
      if (id == R.id.pause) {
          if (audioService != null) {
              startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
              return;
          }
      }
      if (id == R.id.stop) {
          if (audioService != null) {
              startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
              return;
          }
      }
      // When this playlist is playing, the service changes the track. Otherwise only the local
      // index moves and the list redraws to show the new selection.
      if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  toast.show();
                }
            }
      }
      if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  toast.show();
                }
            }
      }

      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode and shows a
      // toast naming the new state.
      if (id == R.id.indicator_shuffle) {
        if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
            applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
            applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }

      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        	break;
        case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        	break;
        case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        default:
            break;
        }
      }
    }
  }

    /**
     * Shows an indeterminate spinner as the refresh item's action view. Before that item exists,
     * only startProgressWhenReady is set, which onCreateOptionsMenu and the saved state pick up.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner if there is a refresh item and always clears the pending request, so a
     * menu created later does not show a stale spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears it. If the service is missing
     * or plays another playlist, everything is reset to the idle "0:00" and no_track state and the
     * list redraws. Otherwise the maximum and progress follow the service's duration and position,
     * with -1 shown as 0:00. The progress loop starts while playing, and a new seek listener is
     * attached.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if ( audioService.isActive() ) {
                this.seekBar.setMax( audioService.getDuration() );
                // The title is taken from the service only after the view was looked up again,
                // when no text is known, or while no_track is shown. A message already put there
                // by a broadcast is therefore not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                time = audioService.getDuration();
                if (time != -1) {
                    setTotalTime(TimeFormatter.format(time));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
            else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged( SeekBar seekBar, int time, boolean byUser ) {
                    // Only user drags seek, and only while this playlist is playing. The time
                    // label follows the thumb in any case.
                    if (byUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(time);
                        }
                        setCurrentTime(TimeFormatter.format(time));
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar seek ) {
                }

                @Override
                public void onStopTrackingTouch( SeekBar seek ) {
                }
            } );

            setPlayingState(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given max age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long timeout) {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.action.LOAD",
                null,
                this,
                Audio496631_PlaylistManager.class);

        playlistIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496631_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);

        startService(playlistIntent);
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action with the JSON file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.action.SAVE",
                null,
                this,
                Audio496631_PlaylistManager.class);

        playlistIntent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496631_playlist.json");
        Audio496631_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Play and pause are shown one at a time. Pause appears only when playing and the service's
     * playlist is this one, so playback of another playlist still shows play here.
     */
    private void setPlayingState(final boolean playing) {
        boolean playingHere = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingHere) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the primary color. Every other
     * mode sets the shuffle drawable with the secondary color.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the repeat drawable and
     * differ only by the primary or secondary tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the timer and forces the label visible, since a blink may have left it invisible.
     * Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Prepares a freshly loaded list before it replaces the service's. If the service's list is
     * not equal to the local one, the new list takes over the position only when isSameAs holds,
     * and otherwise the method returns without touching the service. The service's index is kept
     * if it still points at the service's current item. Otherwise the item is searched by identity
     * and then by uri, e.g. found at 5 gives index 5. The new list then takes the service's player
     * state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else if (newPlaylist.isValidIndex(servicePlaylist.getCurrentIndex())) {
                    // An identical list takes over the service's place in it.
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list or the position was carried over. The service
            // always ends up holding the new list, with start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores every broadcast unless this playlist is the one the service plays, so another
     * playlist's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED".equals( intentAction )) {
            	String stateToken = intent.getStringExtra( "com.mivorio.dev657132.app931897.extra.STATE" );
            	intent.getIntExtra( "com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0 );

                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateToken);
                switch (playerState) {
                // Preparing shows the new track's text and the pause button and resets the time
                // and progress to zero before the real position is known.
                case Preparing:
                    if (audioService != null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayingState(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    refreshPlayerUi();
                    setPlayingState(true);
                    stopBlinking();
                    break;
                // Paused keeps the position and starts the blinking time. Playing and Preparing
                // stop it again.
                case Paused:
                    setPlayingState(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Stopped resets the progress and time. The title becomes empty only when it is
                // not already the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    setPlayingState(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
          }else if ("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED".equals( intentAction )) {
                // Position updates are applied only while a seek bar is known, since onStop clears
                // it.
                if (seekBar != null) {
            	    int time = intent.getIntExtra( "com.mivorio.dev657132.app931897.extra.SEEK_POSITION", 0 );
              	    seekBar.setProgress( time );
                    setCurrentTime(TimeFormatter.format(time));
                }
          }else if ("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentAction )) {
                // An empty or missing text becomes no_track. A non-empty text arriving while the
                // service is stopped is blanked whenever the title shows something other than
                // no_track.
                String currentTrack = intent.getStringExtra( "com.mivorio.dev657132.app931897.extra.NOW_PLAYING_TEXT" );
                if (currentTrack != null && currentTrack.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        currentTrack = "";
                    }
                } else {
                    currentTrack = getString(R.string.no_track);
                }
                setTrackTitle(currentTrack);
          }else if ("com.mivorio.dev657132.app931897.broadcast.ERROR".equals( intentAction )) {
              // Service errors are shown in the title line and stay there until the next title
              // update.
              String notificationText = intent.getStringExtra( "com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE" );
              if (notificationText != null) {
                  setTrackTitle(notificationText);
              }
          }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET".equals( intentAction )) {
            } else if ("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR".equals( intentAction )) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background and brings each cached track's saved flag and state in
     * line with the cache policy and the file on disk. With a service, the track it is playing is
     * also marked as streaming, playing or paused. The task returns whether anything changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio496631 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            Playlist currentList = activity.playlist;
            if (currentList != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.keepTracksInCache();
                boolean queueEnabled = CachePolicy.downloadQueuedTracks();
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem nowPlayingItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so onStop's cancel ends the walk
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mp3url = item.uri;

                            boolean activeFile = item.isSameTrack(nowPlayingItem);

                            if (activity.audioCacheService.isInCache(mp3url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mp3url);

                                // A saved item whose file is missing, or whose caching is off,
                                // loses its saved flag. A downloaded but unsaved item becomes
                                // saved when the file exists and caching is on, and is otherwise
                                // reset to NONE.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(mp3url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(mp3url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mp3url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when the queue policy allows. A
                                // PLAYING or STREAMING mark on an item that is not the service's
                                // current track becomes STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !activeFile)) {
                                    activity.audioCacheService.setItemStatus(mp3url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The service's current item is marked by what the service is doing.
                            // When it is neither playing nor paused, its state is left unchanged.
                            if (activePlaylist && activeFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(mp3url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mp3url, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(mp3url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved-flag and DOWNLOADED reconciliation runs.
                    // continue skips items that are already consistent, so playlistChanged is set
                    // only when something was actually changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mp3url = item.uri;

                            if (activity.audioCacheService.isInCache(mp3url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mp3url);

                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(mp3url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(mp3url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mp3url, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            return playlistChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
           }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the local playlist is replaced: the service follows the new list
                // only if it had none or held the old version of this list.
                boolean autoLoadServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The user's modes are read before the list is swapped, so the loaded list takes
                // them over instead of its stored ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio496631_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio496631.this.playlist = playlist;
                    Audio496631.this.playlist.repeatMode = repeatMode;
                    Audio496631.this.playlist.playlistMode = playlistMode;

                    syncServicePlaylist(Audio496631.this.playlist);

                    setupPlaylistView();

                    setShuffleIndicator(getPlaylistMode());
                    setRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back straight away with the modes just applied.
                    savePlaylist();

                    if (autoLoadServicePlaylist) {
                        audioService.setPlaylist(Audio496631.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing could be loaded, so the list is rebuilt from the resources. The
                // PLAYLIST_EXPANDED branch below then finishes the job.
                expandPlaylist();

            } else if ("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same steps as a load, except that nothing is saved here because the expansion
                // was asked to save itself. The spinner is stopped even when the manager returned
                // no playlist.
                boolean autoLoadServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio496631_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio496631.this.playlist = playlist;
                    Audio496631.this.playlist.repeatMode = repeatMode;
                    Audio496631.this.playlist.playlistMode = playlistMode;

                    syncServicePlaylist(Audio496631.this.playlist);

                    setupPlaylistView();
                    setShuffleIndicator(getPlaylistMode());
                    setRepeatIndicator(getRepeatMode());

                    if (autoLoadServicePlaylist) {
                        audioService.setPlaylist(Audio496631.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();

            } else if ("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev657132.app931897.Audio496631.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // valueOf throws for a status name that is not a PlaylistStatus. Only
                // ERROR_EXPANDING has an effect, which is to remove the spinner started by
                // expandPlaylist.
                String stateToken = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS");
                if (stateToken != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateToken);
                    switch (state) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
