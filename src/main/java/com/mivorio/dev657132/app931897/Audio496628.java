/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, sending it play,
 * pause, stop, next and previous intents and mirroring its state from local broadcasts. The list
 * is built on the spot from four parallel resource arrays, or, when expandable, loaded or expanded
 * by Audio496628_PlaylistManager, whose broadcast results pass through syncServicePlaylist and
 * refreshPlaylistView. onStart binds the service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so broadcasts only arrive in between. Context-menu actions set
 * ringtones after a permission chain, share tracks, manage cache entries or fetch track info into
 * managed dialogs that survive recreation through the saved-state bundle.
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
 * Audio activity
 * requires MivorioActivity
 */
public class Audio496628 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Preference in a preference container to store the list view
     * position
     */
    protected static final String LIST_INDEX_PREF = "listIndex";

    // Permission request codes
    protected static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * Together with the code above, these request codes go out through requestPermissions and come
     * back in onRequestPermissionsResult, where each one selects the RingtoneManager type to set;
     * they are also stashed in permissionRequest while the write-settings screen is open, and
     * onActivityResult passes the stashed one back to requestRingtonePermission.
     */
    protected static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    protected static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    // Preference keys
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both mode keys store an enum constant's name(); the loaders turn it back with valueOf, so
     * renaming a RepeatMode or PlaylistMode constant makes an already stored value throw
     * IllegalArgumentException on the next read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Maximum age of a loaded playlist
    private static final long ONE_DAY = 86400000L;

    /**
     * -1 marks "not looked up yet"; onCreate fills it once from AppUtils.getThemeId, and it is
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int themeIndex = -1;

    // stashed info for pending permission request
    private int permissionRequest = -1;
    /**
     * permissionRequest and permissionTrackIndex are set together and reset together to -1, which
     * means no request is pending. They carry the chosen action and playlist position across the
     * rationale dialog, the system permission prompt and the write-settings screen, whose
     * callbacks do not carry the track position.
     */
    private int permissionTrackIndex = -1;

    // preference for player type
    private PlayerType playerType = PlayerType.STREAM;

    // toast instance
    private Toast toast = null;

    // colors
    private int accentColor = 0xdfffffff;
    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1, and then painted onto the
     * music_controls background.
     */
    private int controlsColor;
    /**
     * Tint for inactive indicators such as shuffle off or repeat off. applyThemeColors starts it
     * at accentColor and replaces it with the theme's secondary text color when the toolbar theme
     * attribute resolves.
     */
    private int dimColor = 0xdfffffff;

    // service binding
    private boolean cacheBound;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * checks it to decide between binding again and just refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared only in onStop, so it means "bindService
     * has been called and not yet undone" rather than "connection pending". onStop keys the
     * unbindService call on it, which also covers a binding whose onServiceConnected never
     * arrived.
     */
    private boolean bindingInProgress = false;

    // activity settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context-menu entries are added and whether the share action stays
     * in the options menu; onContextItemSelected checks the same flags again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;

    // track info dialog restore data
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. It is saved under "GettingTrackInfo", its presence
     * after recreation makes onCreate treat the track info as being restored, and onPrepareDialog
     * reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running Shoutcast or metadata task, kept so the progress dialog's cancel listener and
     * onDestroy can call cancel(true) on it; showTrackInfo, clearTrackInfo and the asset-open
     * failure path set it back to null.
     */
    MetadataTask pendingTask;
    /**
     * True from the moment track info is filled in until the dialog's OK or cancel; it is saved
     * across recreation and gates prepareTrackInfoDialog, which does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info ScrollView. onSaveInstanceState reads it from the
     * live view and prepareTrackInfoDialog scrolls back to it; refreshTrackInfo and showTrackInfo
     * reset it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's sections. A null or empty value hides that section's
     * heading, divider and text, and all six are saved and restored by key in the instance-state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    // services
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null, cache actions fall back to startService
     * intents for AudioCacheService, except cancelling a download, which then does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled with interruption and dropped in onStop; the task checks isCancelled between
     * playlist items.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver reference is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and nulls it so the next onStart registers
     * a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // playlist-related
    private boolean playlistExpandable;
    /**
     * The list shown in the RecyclerView. It can be replaced by the ad hoc build in onCreate, by
     * the manager's list on a LOADED or EXPANDED broadcast, or by the service's own instance when
     * onServiceConnected finds the two are the same list.
     */
    private Playlist playlist;
    /**
     * True only for a fresh launch that did not come from the notification; the first auto-play
     * attempt, in refreshPlaylistView or onServiceConnected, clears it so later playlist refreshes
     * do not restart playback.
     */
    private boolean shouldAutoPlay;
    /**
     * Playlist position requested through the "AutoPlayTrack" extra, or -1. It takes precedence
     * over shouldAutoPlay and is consumed, reset to -1, by the first auto-play attempt whether or
     * not a track was played.
     */
    private int autoPlayIndex = -1;

    // ads
    private AdController adController;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    // UI elements
    private ImageButton playButton;
    /**
     * The control views are found lazily and cached; each setter looks its view up again when the
     * cached reference is null, which onStop forces for trackTitleView and seekBar.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // ListView used to show playlist
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreListPosition and savePlaybackState, which scroll to and read back the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // refresh button
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation because onCreate may skip recomputing it.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested while refreshMenuItem was null; onCreateOptionsMenu
     * starts the animation once the item exists, and both animation methods clear the flag.
     */
    private boolean startProgressWhenReady;

    // metadata in title bar
    private String statusText;
    /**
     * Phase of the paused-time blink; the blink runnable applies the current phase and then flips
     * it.
     */
    private boolean blinkVisible = false;

    // progress updating
    private final Handler handler = new Handler();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Parent activity stuff

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MivorioActivity implementation

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource the toolbar shows.
        return getString(R.string.Audio496628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean firstLaunch = true;
    /**
     * Display rotation read at the end of onCreate; it stays -1 until then, or when no default
     * display is returned.
     */
    private int lastRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found, so controlsColor and the controls background keep
        // their values and only the text color is applied. The text color is passed straight on,
        // so a text color of -1 also makes applyThemeColors derive the accent from the theme.
        if (swatchColor != -1) {
            controlsColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(controlsColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496628_activity_title);

        // setup playback control view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when the layout holds no view stub with that id.
        // setInflatedId(View.NO_ID) keeps whatever id the music_controls layout gives its root
        // instead of overriding it, and a null inflate result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons not found in the layout stay null and get no listener; the activity itself is
        // the single click handler and dispatches by view id in onClick.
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

        // The layout must contain R.id.recycler, because the next line uses the view without a
        // null check. setHasFixedSize tells the RecyclerView that adapter changes do not alter its
        // own size, so it can skip a relayout on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeId(this);
        }

        // restore instance state
        boolean restoringTrackInfo = false;
        // Every key read here must match the one written in onSaveInstanceState.
        // restoringTrackInfo becomes true when the dialog was showing or a fetch was pending, and
        // it later forces the playlist load below to use a maximum age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // Read under the key written in onSaveInstanceState; hasNewStatus compares stream URLs
            // against this value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // get track info restore data
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            // get shoutcast data
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset is only written while the dialog is showing, so the default 0
            // applies otherwise.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // other stuff
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text again and writes it to the title view if the controls
            // are already inflated.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // This bundle value survives only when the playlist manager is busy; otherwise the
            // branch below recomputes playlistExpandable.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean savedInstance = savedInstanceState != null;
        boolean startedFromNotification = false;

        // are we handling notification?
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested, or the screen was recreated. Any value of 0 or more
            // is taken as a playlist position.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Launch intents from the playback notification carry "fromNotification", which
            // suppresses the default auto-play of track 0 below.
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a first creation not opened from the notification. A rotation
        // supplies a bundle and so sets shouldAutoPlay false, leaving any running playback alone.
        if (savedInstance || startedFromNotification) {
            shouldAutoPlay = false;
        } else {
            shouldAutoPlay = true;
        }

        // Load the most recent playlist, ad hoc if playlist manager not in use; to check, ask if the manager is already loading or expanding.
        if (!Audio496628_PlaylistManager.isLoadingOrExpanding(this)) {

            // See if the playlist is expandable before we do any loading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496628_track_types, R.array.Audio496628_track_files);

            // If the new playlist is expandable, queue up metadata-expanded version.
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable lists.
                needRefreshAction = true;

                // Load the playlist through the playlist manager; use a max age of zero while track info is shown.
                long maxAge = ONE_DAY;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                // Only sends a LOAD request; playlist stays null here and is set when the
                // PLAYLIST_LOADED broadcast arrives after onStart has registered the receiver,
                // while PLAYLIST_NOT_LOADED leads to expandPlaylist.
                loadPlaylistIfStale(maxAge);
            }

            // Otherwise, build a simple ad hoc playlist.
            else {

                // Build a playlist of audio items.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is given to the template in expandPlaylist and used as the fallback
                // asset folder in onPrepareDialog.
                builder.id = "Audio496628/playlist_6";
                // addTracks reads four parallel string arrays, files, titles, descriptions and
                // types, and returns a builder, which is assigned back before the remaining fields
                // are set.
                builder = builder.addTracks(this, R.array.Audio496628_track_files, R.array.Audio496628_track_titles, R.array.Audio496628_track_descriptions, R.array.Audio496628_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Both modes come from the activity's preferences first; with nothing stored the
                // lookups yield SEQUENTIAL and OFF.
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                // Set up to use the new playlist.
                playlist = builder.build();

                // Update the view.
                refreshPlaylistView();
            }
        }

        // The playlist manager is already loading or expanding; only note whether the playlist is expandable.
        else {
            // On recreation the values restored from the bundle are kept; on a fresh start they
            // are computed here so the menu can show the refresh item.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio496628_track_types, R.array.Audio496628_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If a playlist refresh is already underway, show a progress bar
            if (Audio496628_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, in which case startRefreshAnimation only
                // records startProgressWhenReady for onCreateOptionsMenu to replay.
                startRefreshAnimation();
            }
        }

        // Set up to control the device's music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay may return null, and the rotation then stays -1.
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme; onToolbarSwatchReady
        // repaints later with the swatch's text color.
        applyThemeColors(-1);
    }

    /**
     * Two colors drive the controls: accentColor for play, pause, prev, next, the title and both
     * times, and dimColor for the shuffle and repeat indicators. -1 is the "derive it" sentinel,
     * and because opaque white, 0xFFFFFFFF, is also -1 as an int, passing that color takes the
     * derive path as well.
     */
    private void applyThemeColors(int textColor) {

        // set accent color
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the toolbar_theme attribute did not resolve; accentColor
            // then keeps its previous value, 0xdfffffff on first use.
            if (themeResId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            accentColor = textColor;
        }

        // Starts from accentColor so it has a value even when the theme attribute is missing.
        dimColor = accentColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
        }

        // set play/pause color
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // set title color
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        // set current time color
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        // set prev/next color
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // set shuffle/repeat mode indicator colors
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // switch an active mode to accentColor afterward.
        if (iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        // set total time color
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Returns "audio_event": the type name lowercased with "_event" appended.
     */
    private static String eventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a change made to the preference while the activity was
        // stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind the service if service doesn't exist yet
        if (!serviceBound && !bindingInProgress) {
            // Set before bindService so that a second onStart, or playTrack, does not bind again
            // before onServiceConnected arrives on the main thread.
            bindingInProgress = true;
            // The explicit component class makes this an explicit intent; the START action and a
            // PLAYER_TYPE of 0 go along with the binding.
            Intent service = new Intent("com.mivorio.dev657132.app931897.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while bound; the
            // binder reaches audioConnection asynchronously.
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receiver for audio server events.
        if (audioReceiver == null) {
            // Listens for the five AudioService broadcasts: state, now-playing text, position,
            // track change and error. LocalBroadcastManager delivers only intents sent inside this
            // process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // register ringtone setting receiver
        if (ringtoneReceiver == null) {
            // Listens for SetRingtoneService's success and error broadcasts after setRingtone has
            // started it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up receiver for playlist manager events.
        if (playlistReceiver == null) {
            // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts, which carry the outcome of loadPlaylistIfStale, expandPlaylist and
            // savePlaylist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update player UI.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // onRestart runs only after onStop, where savePlaylist may have handed the list to the
        // manager; the ad is refreshed and the manager's persisted status decides what to reload.
        super.onRestart();

        // Re-expand the playlist if we were expandable and a new one exists.
        if (playlistExpandable) {
            AdLoader.refresh();

            // EXPANDED triggers a fresh expansion and SAVED a reload if the file is older than
            // ONE_DAY, 86,400,000 ms or 24 hours; any other status leaves things as they are.
            PlaylistStatus status = Audio496628_PlaylistManager.readStatus(this);

            // Expand again if the playlist was already expanded.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            // The playlist has been saved, reload it if it's older than a day.
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(ONE_DAY);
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

        // Runs after super.onPause and writes the list position and playback state before the
        // activity can be stopped or killed.
        super.onPause();

        // Store our most recent playlist stuff in preferences so we'll have it when coming back.
        savePlaybackState();

        // Cleared so that only a retention request made after this pause counts.
        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {

        super.onStop();

        // Save the current playlist if it's expandable and the playlist manager isn't busy
        if (playlistExpandable && (!Audio496628_PlaylistManager.isSavingOrExpanding(this))) {
            // Skipped while the manager is already saving or expanding, so a save does not overlap
            // one of its own jobs.
            savePlaylist();
        }

        // cancel cache task if running
        if (cacheTask != null) {
            // cancel(true) may interrupt the worker; doInBackground checks isCancelled before each
            // playlist item, and onPostExecute does not run for a cancelled task.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from audio service, also while the connection is still pending
        if (bindingInProgress) {
            // Keyed on bindingInProgress rather than serviceBound, because unbindService throws
            // IllegalArgumentException for a connection that was never bound, and a bind may still
            // be pending with serviceBound false. audioService is not nulled here, and
            // onServiceDisconnected is not called for a normal unbind.
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Unregister all broadcast receivers
        if (audioReceiver != null) {
            // Nulling each reference lets the next onStart register a fresh receiver; no
            // broadcasts are handled while stopped.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgotten views are found again on next use; a null trackTitleView also makes
        // updatePlaybackUi fetch the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Drops the progress action view and any pending start request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // On recreation onSaveInstanceState runs before onDestroy, so the bundle already holds
        // pendingItem when it is cleared here, and the new instance can resume the fetch from it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The service reference outlives unbinding in onStop and is dropped only here.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; the base
        // class's return value is passed through unchanged.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Only a non-null item is written; onCreate treats the key's presence as a fetch to
        // resume.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // save track info restore data
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view, so the position the user scrolled to is
        // restored rather than the last value prepareTrackInfoDialog applied.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Null strings are stored as null and read back as null, which prepareTrackInfoDialog
        // treats like empty.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // other stuff
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Saved because onCreate skips recomputing these when the playlist manager is already
        // busy.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // All restoring happens in onCreate; this override only keeps the base class behavior.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist handling

    private void loadPlaylistIfStale(long stalePeriod) {

        // The manager is addressed by an explicit intent with the file name and the maximum age in
        // milliseconds as parameters. The outcome comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the receiver expands the playlist in the latter case.
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.action.LOAD", null, this, Audio496628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496628_playlist.json");
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", stalePeriod);

        startService(intent);
    }

    private void expandPlaylist() {

        // Set up the intent to expand the existing playlist. We create a new one here to set additional parameters used
        // after expanding the new playlist.
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496628_PlaylistManager.class);

        // The template carries no tracks, only the id, modes and class name; it reaches the
        // manager through the static setLastPlaylist, while the intent below carries resource ids.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio496628/playlist_6";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio496628_PlaylistManager.setLastPlaylist(builder.build());

        // The four parallel arrays are passed by resource id, so the manager works from the same
        // files, titles, descriptions and types that the ad hoc build in onCreate uses.
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496628_track_files);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496628_track_titles);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496628_track_descriptions);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496628_track_types);

        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496628_playlist.json");
        // The EXPANDED branch of the receiver, unlike LOADED, does not call savePlaylist; saving
        // is requested here instead.
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING, or until
        // onStop clears it.
        startRefreshAnimation();
    }

    // Hands the new playlist to the audio service, keeping the service's current track and playback state.
    private void syncServicePlaylist(Playlist newList) {
        // Without a bound service or a new list, nothing is handed over.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            // A service with no list just receives newList as it is, with no index or player state
            // copied.
            if (oldList != null) {
                Playlist.init();
                // Callers assign playlist = newList first, so this compares the service's list
                // with the new one. An equal list copies the service's index across; a different
                // list that isSameAs the new one has its current track located; any other list
                // returns early, and the service keeps its own playlist and start position.
                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    // Example: the service's list has index 3 and still plays the item at 3, so
                    // the new list gets index 3. If the service instead plays item X, X is looked
                    // up in the new list by item and then by uri; found at 5 it gives index 5, and
                    // not found gives -1.
                    int currentTrack = oldList.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(oldList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newList.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                } else if (newList.isValidIndex(oldList.getCurrentIndex())) {
                    // An identical list takes over the service's place in it.
                    newList.setCurrentIndex(oldList.getCurrentIndex());
                }
                // Copies the service's state so savePlaybackState stores what the service is
                // actually doing.
                newList.playerState = audioService.getState();
            }

            // Sync up the playlist with the service, reset to start track.
            audioService.setPlaylist(newList);
            // A fresh list starts its next track from the beginning.
            audioService.startPosition = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // UI configuration

    private void refreshPlaylistView() {

        // If the list view is not present, bail.
        if (recyclerView == null) {
            // Nothing to draw before onCreate has found the RecyclerView.
            return;
        }

        // See if we have an adapter.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with the activity as context, item-click listener and
            // context-menu listener; later lists only replace its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496628));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the list to the last position used.
        restoreListPosition();

        // Auto-play either a requested track or the first track.
        if (playlist != null && audioService != null) {
            // An explicit index wins over the default track 0. Either plays only when the service
            // is stopped, or paused on a different list; running playback or a pause on this same
            // list is left alone. Example: AutoPlayTrack 2 with the service paused on this list
            // plays nothing, and the index is still consumed.
            if (autoPlayIndex >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                } else if (audioService.isPaused() && !isSame) {
                    playTrack(autoPlayIndex);
                }
                // One-shot: the request is dropped whether or not it played.
                autoPlayIndex = -1;
            } else if (shouldAutoPlay) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            } else {
                // No pending request, so shouldAutoPlay is already false and there is nothing to
                // clear.
                return;
            }
            // With no service yet the whole block is skipped, and the request waits for
            // onServiceConnected, which applies the same rule.
            shouldAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {

        // in case called from context menu
        if (position < 0) return;

        // Negative positions are ignored before any index is changed.
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    // Asks the audio service to play the indicated track.
    private void playTrack(int position) {

        // Set the selected track as the current track.
        if (playlist != null) {
            // The playlist's current index changes even when no service is bound yet; the next
            // Play press sends this index.
            playlist.setCurrentIndex(position);
        }

        // Get the requested item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which holds the same playlist unless setPlaylist has
        // swapped it.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Without an item or a bound service no intent is sent.
        if (item != null && audioService != null) {

            // Start playing immediately.
            audioService.setPlaylist(playlist);
            // startPosition is reset to 0 and auto-resume turned off before the play intent goes
            // out.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The intent uses the service's own play action and class, with the playlist position
            // as TRACK_INDEX; startService makes the service a started one, so it keeps running
            // after the activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", position);
            startService(intent);

            // Forgetting the title view makes updatePlaybackUi take the now-playing text from the
            // service instead of keeping the old title.
            trackTitleView = null;

            // When not bound yet, the play intent is also used to bind, and onServiceConnected
            // then refreshes the UI.
            if (!serviceBound) {

                // Bind to the service with the same intent.
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {

                // Update player UI.
                updatePlaybackUi();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Preference management

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes, separate from
        // getPreferences, which holds the list position and player state.
        return getSharedPreferences("com.mivorio.dev657132.app931897.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity's playlist, repaints the indicator,
     * persists the mode name and then shows the toast, which is skipped when null or empty. commit
     * writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            // Switching to SHUFFLE reorders the activity's list right away; switching back to
            // SEQUENTIAL only changes the mode field.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            // The service's list is shuffled only if its order still differs from the activity's.
            // When both are the same instance, as after onServiceConnected adopts it, the shuffle
            // above already reordered it, hasSameOrder is true and it is not shuffled twice; with
            // no activity playlist it is always shuffled.
            if ((shuffleMode == Playlist.PlaylistMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The stored preference wins. The playlist and service fallbacks apply only when getPrefs
     * returns null, since the stored lookup already yields OFF when nothing was saved.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

        Playlist.PlaylistMode shuffleMode = loadSavedShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored name is not a current constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaylistMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the row index savePlaybackState wrote, defaulting to 0, and scrolls there without
     * animation.
     */
    private void restoreListPosition() {

        // Set the list to the last position used.
        int position;
        SharedPreferences playPrefs = getPreferences(MODE_PRIVATE);
        if (playPrefs != null) {
            position = playPrefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // Saves the list position and playback state in the activity's preferences.
    private void savePlaybackState() {

        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager != null) {

            // Get the first fully visible list position, or 0 if there is none.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example with an empty list, and is
            // stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Remember the saved list position.
            SharedPreferences playPrefs = getPreferences(MODE_PRIVATE);
            if (playPrefs != null) {
                SharedPreferences.Editor editor = playPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, position);

                    // Save the playback state.
                    if (playlist != null) {
                        // The player state and current index are written with the list position in
                        // one commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is always shown as an action; without shareActionEnabled it is removed
        // from the menu.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so startRefreshAnimation can put the progress view on it; a
        // start requested before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, later animation requests only set startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, checking the radio entries that match the current
        // modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = submenu.findItem((mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A false value passes the item on to super.onOptionsItemSelected.
        boolean handled = false;

        // A list item was selected. Figure out which one.
        switch (item.getItemId()) {

            // Stop goes to the service's own stop action; without a service the item is still
            // reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;

            // The shuffle cases leave handled false, so super.onOptionsItemSelected runs for them
            // as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // Without a playlist the repeat items are not handled here and fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // While the service is active, share text is its now-playing text, unless empty or the
            // no_track placeholder, plus the item's uri when showsUri is true; otherwise the
            // playlist's current item is formatted by getNowPlayingText. Example: text "Song" and
            // uri "song.mp3" with showsUri give the listening_to string for "Song" followed by "
            // song.mp3".
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String broadcastText = audioService.getNowPlayingText();
                    if ((broadcastText != null) && (broadcastText.length() > 0) && !broadcastText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, broadcastText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }
                // Empty text falls back to listening_to with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                // A plain-text ACTION_SEND intent started directly, without a chooser.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send);
                handled = true;
                break;

            // Always just a toast; no jump to the current track happens here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the bound service plays a list that isSameAs the activity's; playback
     * controls, incoming broadcasts and the play/pause swap are all gated on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Context menu

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // Entries are built only for a valid position; each encodes its action in the group id and
        // the playlist position in the item id, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {

            // Get the item under context click.
            AudioItem item = playlist.getItem(position);

            // Set up a context menu for the item.
            if (item != null) {
                // A null item still gets the ringtone, notification, alarm and share entries, but
                // no track-info entry and a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and telephony; setRingtone checks telephony
            // again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the playlist position as their item id and the action as their group
        // id, as set up in onCreateContextMenu. An id of -1 is not one of these.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int type = item.getGroupId();
        boolean handled = true;
        switch (type) {
            // Ringtone, notification sound and alarm sound share one path. When system settings
            // can't be written yet, the write-settings screen is requested first with action and
            // position stashed, and onActivityResult resumes through requestRingtonePermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                    }
                }
                break;

            // Shares the chosen row's item, not the one playing; a missing playlist or item gives
            // an error toast instead.
            case 4:
                if (contextShareEnabled) {
                    Intent send = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null) {
                            String nowPlaying = getNowPlayingText(itemToShare);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (send != null) {
                        startActivity(send);
                    }
                }
                break;

            // pendingItem must be set before showDialog, because onPrepareDialog for the progress
            // dialog reads it to start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(position);
                    if (itemToPlay != null) {
                        pendingItem = itemToPlay;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;


            // Downloads the item to the cache and plays it once done; uncacheable items and live
            // streams are skipped without feedback. The autoplay PendingIntent targets
            // AudioService's PLAY action with the position, player type, playlist id, the
            // manager's action prefix, the title if any, and a nested PendingIntent that reloads
            // the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(position);
                    if (itemToPlay != null) {
                        if (itemToPlay.isCacheable()) {
                            if (!itemToPlay.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from matching an
                                // earlier one with the same action, which with flags 0 would be
                                // returned as it is instead of a new one.
                                int intentId = IdGenerator.next();

                                // Set up our autoplay intent.
                                String autoplayName = itemToPlay.title;
                                Intent callback = new Intent("com.mivorio.dev657132.app931897.audio.action.PLAY", null, this, AudioService.class);
                                callback.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", position);
                                callback.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    callback.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_ID", playlist.id);
                                }
                                callback.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_MANAGER_PREFIX", Audio496628_PlaylistManager.getActionPrefix());
                                if (autoplayName != null && !autoplayName.isEmpty()) {
                                    callback.putExtra("com.mivorio.dev657132.app931897.extra.TITLE", autoplayName);
                                }

                                // Reload the current playlist if any.
                                Intent loaderIntent = Audio496628_PlaylistManager.createLoadIntent(this, "Audio496628_playlist.json");
                                // The nested PendingIntent gets its own fresh request code for the
                                // same reason.
                                callback.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));

                                // Make it all PendingIntent-y.
                                PendingIntent autoplay = PendingIntent.getService(this, intentId, callback, 0);
                                if (autoplay != null) {
                                    // A bound cache service receives the request directly;
                                    // otherwise an explicit DOWNLOAD intent carries the uri, the
                                    // autoplay flag and the PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(itemToPlay.uri, false, true, autoplay);
                                    } else {
                            // Queue up this item for caching, set up to start
                            // playing when the item's been downloaded.
                                        Intent cache = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cache.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", itemToPlay.uri);
                                        cache.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", true);
                                        cache.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY_INTENT", autoplay);
                                        startService(cache);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {

                                    // Couldn't start the autoplay service, something went badly wrong.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Same checks as the case above, but the download starts without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(position);
                    if (itemToPlay != null) {
                        if (itemToPlay.isCacheable()) {
                            if (!itemToPlay.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(itemToPlay.uri);
                                } else {

                                    // Queue up this item for caching.
                                    Intent cache = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cache.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", itemToPlay.uri);
                                    cache.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", false);
                                    startService(cache);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling works only through a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                }
                break;

            // Both ids simply play the track, as a row click does.
            case 14:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing; other rows are ignored.
            case 16:
                if (audioService != null) {
                    if (isPlaylistActive() && (playlist != null ? playlist.isCurrentIndex(position) : false)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if (isPlaylistActive() && (playlist != null ? playlist.isCurrentIndex(position) : false)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;

            // Rewinds a row: the current track seeks to 0, and the cache records a value of 0 for
            // the row's uri; rows redraw only if one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = isPlaylistActive() && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                    }
                    if (isCurrent || cacheService != null) {
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or an explicit DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(position);
                    if (itemToDelete != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(itemToDelete.uri);
                        } else {
                            Intent deleteFromCache = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteFromCache.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", itemToDelete.uri);
                            startService(deleteFromCache);
                        }
                    }
                }
                break;

            // Unknown groups go to super.
            default:
                handled = false;
                break;
        }

        return handled ? true : super.onContextItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Other stuff

    // stuff for storage permissions requests
    private void requestRingtonePermission(int typeCode, int trackIndex) {
        // Stashed first because the dialog and permission callbacks read the fields, not the
        // arguments.
        permissionRequest = typeCode;
        permissionTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE, either a rationale dialog leads to the request or the
        // request is made directly; either way the code comes back in onRequestPermissionsResult,
        // which reads the stashed position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stashed code, which equals typeCode unless another
                                // request replaced it while the dialog was up.
                                ActivityCompat.requestPermissions(Audio496628.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the stash so a later result cannot act on it.
                                permissionRequest = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
            }
        } else {
            // Permission already held: the code maps directly to RINGTONE, NOTIFICATION or ALARM,
            // and the stash is cleared right after.
            switch (typeCode) {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which switches on the button id; onCancel covers back
        // presses and outside touches, which press neither button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int typeCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as for an interrupted request, counts as denied; only the
        // first result is read since a single permission is requested.
        switch (typeCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(typeCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to super.
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    private void requestWriteSettingsPermission(int typeCode, int trackIndex) {
        // Stashed so onActivityResult can resume the same action for the same row.
        this.permissionRequest = typeCode;
        this.permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev657132.app931897"));
                        // The result code is not used; onActivityResult re-checks canWriteSettings
                        // instead.
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // From API 23, Build.VERSION_CODES.M, writing system settings needs the user's grant, read
        // through Settings.System.canWrite; earlier versions grant it at install time, so true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Managed dialog ids: onCreateDialog builds a dialog once per id, onPrepareDialog runs on each
     * show, and removeDialog discards it so the next show builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * May be called from a task callback. Pending state is cleared at once, and the dialog work is
     * posted to handler, which was created on the main thread together with the activity.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null info, or the empty() instance, yields only the item title and no
                    // stream section.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String nl = System.getProperty("line.separator");
                        // The stream's song title follows two line breaks: item "Radio" with song
                        // "Tune" gives "Radio", a blank line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, followed by lines for current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be true before showDialog, since prepareTrackInfoDialog fills nothing
                    // while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url unless it equals lastBadHtml, the error text
     * ShoutcastCallback.onError stores for codes -3 and -1; a matching value makes onPrepareDialog
     * skip the stream query.
     */
    private boolean hasNewStatus(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            // The inflated view is kept in trackInfoView so prepareTrackInfoDialog and
            // onSaveInstanceState can reach its children; OK and cancel both clear
            // showingTrackInfo so the dialog is not restored after recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // An indeterminate spinner; cancelling it stops and forgets the running task and
            // removes the dialog so the next request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                dialog = gettingTrackInfo;
                gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);
                gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop the task.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_GETTING_TRACK_INFO:
                // The item set by the context menu, or restored from the bundle after recreation.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for Shoutcast status unless hasNewStatus reports a
                    // match with the last error, in which case the dialog opens with empty stream
                    // info.
                    if (item.type.isLiveStream()) {
                        if (hasNewStatus(item.uri)) {
                            pendingItem = item;
                            ShoutcastTask shoutcastClient = new ShoutcastTask(new ShoutcastCallback(this, item));
                            pendingTask = shoutcastClient;
                            // The task runs with the stream uri; ShoutcastCallback passes its
                            // result to showTrackInfo.
                            shoutcastClient.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other items have their tags read by a metadata task, and
                        // MetadataCallback fills the dialog.
                        pendingItem = item;
                        MetadataListener metadataListener = new MetadataCallback(this, item);

                        // Asset items need an AssetFileDescriptor instead of a URL for a path
                        // to be sent to execute().
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                            pendingTask = task;
                            String uri = item.uri;
                            // A progress dialog restored after rotation comes before the playlist,
                            // whose folder is its id.
                            String audioDir = (playlist != null) ? playlist.folder : "Audio496628/playlist_6";
                            String path = uri;
                            // An empty or null folder leaves the asset path as the bare uri.
                            // For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                            if (audioDir != null && !"".equals(audioDir)) {
                                path = audioDir + "/" + uri;
                            }
                            try {
                                // openFd throws an IOException for a missing asset or one stored
                                // compressed in the package; the fetch state is then cleared and a
                                // runnable is posted to the handler.
                                AssetFileDescriptor afd = getAssets().openFd(path);

                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoResetRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are not assets are read from their uri.
                            HttpMetadataTask task = new HttpMetadataTask(metadataListener);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With nothing to query, the progress dialog is removed and the failure toasted
                    // in a posted runnable rather than here. This method is still running as part of
                    // showing that dialog.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;

            // Filled on every show, so a reused dialog shows the latest values.
            case DIALOG_TRACK_INFO:
                prepareTrackInfoDialog();
                break;
        }
    }

    /**
     * Ends the finished track-info fetch and blanks the old values.
     */
    void clearTrackInfo() {
        // MetadataCallback calls this before writing new values, so sections from an earlier track
        // do not linger; showingTrackInfo and the scroll offset are left as they are.
        pendingTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New track info opens at the top.
     */
    void refreshTrackInfo() {
        // prepareTrackInfoDialog scrolls to this value after layout.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views. Does nothing until showingTrackInfo is set.
     */
    void prepareTrackInfoDialog() {
        TextView view;

        // trackInfoView exists only after onCreateDialog has built DIALOG_TRACK_INFO once, so a
        // call before the first show does nothing and onPrepareDialog fills the views instead.
        if (showingTrackInfo && trackInfoView != null) {
            view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                // An empty title shows the track_has_no_title placeholder rather than a blank
                // line.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    view.setText(trackInfoTitle);
                } else {
                    view.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each section is a heading, a divider line and a text view, shown together for a
            // non-empty value and all set to GONE otherwise, so an absent field leaves no gap.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll is restored only when a description exists; posting runs it after
                    // layout, when the content is tall enough for the offset to apply.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here; super runs for every request code.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                // The grant is read from canWriteSettings because the result code is not used;
                // with both stashed values set, the same action resumes with the
                // storage-permission check.
                if (canWriteSettings()) {
                    if ((permissionRequest != -1) && (permissionTrackIndex != -1)) {
                        requestRingtonePermission(permissionRequest, permissionTrackIndex);
                    }
                } else {
                    // Still not allowed: the pending action is dropped.
                    permissionRequest = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, a device
        // without a phone radio, counts as absent.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and telephony for the ringtone type only. Each failure shows its own toast; success hands
     * the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types this activity uses have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Any state other than MEDIA_MOUNTED, including a read-only mount, counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, so title "Song", artist "A" and
     * album "B" give "Song (A, B)", plus a space and the uri when showsUri is true. With no title,
     * the uri alone is used and showsUri is not consulted. The result is wrapped in listening_to,
     * or "" when nothing was found.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    title = item.uri;
                    nowPlaying = title;
                }
            } else {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }

                nowPlaying = title;
            }
        }
        return (nowPlaying.length() == 0) ? "" : getString(R.string.listening_to, nowPlaying);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // UI click handlers

    // Handles UI button clicks
    @Override
    public void onClick(View control) {

        // A null view is ignored.
        if (control == null) return;

        int id = control.getId();

        // Play hands the activity's list to the service every time and starts it at the list's
        // current index, or 0 without a playlist; nothing happens before the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                startService(play);

                eventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }

        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track; otherwise
            // only the activity's own index moves and the rows redraw to show it. Next below works
            // the same way forward.
            if (isPlaylistActive()) {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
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

        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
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

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    /**
     * The progress layout replaces the refresh icon as an action view; without a menu item yet the
     * request is only remembered.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings back the refresh icon; the View cast selects the
     * setActionView overload that takes a view.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    // Updates the UI with buffering indicator, progress, and play/pause button.
    private void updatePlaybackUi() {

        // Get the seek bar. If we can't find it, presumably the layout isn't ready yet on this thread cycle, bail.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Returns early while the controls are not in the layout.
        if (seekBar == null) {
            return;
        }

        // Only meddle with the player GUI if we have a service and it's providing the current playlist.
        if ((audioService != null) && isPlaylistActive()) {
            // Only when the service plays this activity's list are the controls filled from it;
            // otherwise the else branch resets everything to the idle look.
            seekBar.setEnabled(true);
            if (audioService.isActive()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed from the service only when the title view was forgotten,
                // no title is known, or the no_track placeholder is shown, so an error title set
                // from a broadcast survives.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 means the service has no position, shown as 0:00.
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

                // Set up our progress updating.
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop; progressUpdater reposts itself while
                    // playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Set up seek bar changes.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekControl, int progress, boolean fromUser) {
                    // Only user drags seek the service, and only for the active list; programmatic
                    // setProgress calls arrive with fromUser false, so they never cause seeks.
                    if (fromUser && (audioService != null)) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekControl) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekControl) {
                }
            });

            // Adjust the play/pause button.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle look: disabled seek bar, zero times, play button, no_track title, steady time
            // display and redrawn rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Reset blink.
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The list goes through the static setLastPlaylist before the SAVE intent is sent with the
        // file name.
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.action.SAVE", null, this, Audio496628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496628_playlist.json");
        Audio496628_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button shows only when asked and the service plays this list; when both
        // buttons exist, exactly one of them is visible.
        showPause = showPause && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only tints the current image with the accent; SEQUENTIAL also resets the
            // image to the plain shuffle icon and dims it.
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // the accent; OFF dims the plain icon. In ALL_TRACKS the second setColorFilter
            // replaces the first.
            switch (repeatMode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is created lazily and reused, so quick toggles replace its text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Updaters

    private void setTotalTime(String time) {
        // The view is looked up only when not cached yet; a missing view makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a view, so the text is saved in the bundle and
        // compared against the no_track placeholder elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Updates the view to match the current or most recent position.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's handler every 1000 ms while the service reports playing; it
            // stops once playback stops or pauses, or once onStop has nulled seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeek = audioService.getPosition();
                    if (currentSeek != -1) {
                        seekBar.setProgress(currentSeek);
                        setCurrentTime(TimeFormatter.format(currentSeek));
                    } else {
                        // -1 goes to setProgress, which clamps it to 0, while the time reads 0:00.
                        seekBar.setProgress(currentSeek);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder audioBinder) {
            // The binder is cast to ServiceBinder and the service taken from its serviceReference,
            // which may yield null, hence the checks below.
            audioService = (AudioService) ((ServiceBinder) audioBinder).serviceReference.get();
            serviceBound = true;

            // Get the player UI into an appropriate state.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistActive()) {
                    // Paused playback of this list starts the blinking time display.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the activity's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When both are the same list the activity adopts the service's instance, so
                    // both share one object and changes such as shuffling apply to both.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // This deferred auto-play covers the case where the playlist was ready before the
                // binding. As in refreshPlaylistView, playback that runs, or is paused on this
                // playlist, is not interrupted.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayIndex);
                    }
                    // Both requests are consumed here whether or not playback started.
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (idle) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Indicators are repainted now that the service can supply modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called when the service's process is lost; audioService keeps its old reference
            // until a new connection or onDestroy.
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The cache binder yields the service through the same serviceReference pattern.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            // Switches to the shared cache file, then passes the older per-activity file name to
            // mergeAndDelete.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio496628_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adController = null;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Blinking of the current time while paused

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current phase and flips it: starting from false, ticks go
            // invisible, visible, invisible and so on. Without a time view the phase does not
            // advance.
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

    private void stopBlinking() {
        // Stops the timer and forces the time visible, so a blink never leaves it hidden; skipped
        // until the time view has been found.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes

    // Receiver for callbacks from audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action from the intent.
            String action = intent.getAction();

            // Slough off stale broadcasts.
            if (!isPlaylistActive()) {
                // Broadcasts about another playlist are ignored, leaving the controls alone.
                return;
            }

            // Processing depends on what happened.
            if ("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws for a missing or unknown state name.
                String state = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.STATE");
                intent.getIntExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused swaps to the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing shows the new title and the pause button and resets progress to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and the play button; a real title is blanked while
                    // the no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows redraw after every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Detailed playback progress has changed.
            else if ("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev657132.app931897.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Metadata (now playing) text has changed.
            else if ("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. When the service is stopped and a
                // real title is shown, the new text is replaced by "", blanking the title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }

            // Playback track changed; nothing to do.
            else if ("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Uh-oh
            else if ("com.mivorio.dev657132.app931897.broadcast.ERROR".equals(action)) {
                // The error text replaces the title until the next title update.
                String error = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE");
                if (error != null) {

                    // Show the error type as transient info.
                    setTrackTitle(error);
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
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback for every playlist item, off the main thread. It reads state through its activity
     * field, which must be set before execute, and returns whether anything changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio496628 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // See if we have a playlist instance.
            if (activity.playlist != null) {

                // Go through the playlist items and bring their cache states up to date.
                if (activity.cacheService != null) {

                    // keepTracksInCache decides whether saved files may count at all;
                    // downloadQueuedTracks whether QUEUED items start downloading.
                    boolean allowOffline = CachePolicy.keepTracksInCache();
                    boolean autoDownload = CachePolicy.downloadQueuedTracks();

                    // If the audio service is alive, resolve the current track and its status.
                    if (activity.audioService != null) {
                        boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        // With the service on another list, an empty item stands in so no row
                        // counts as current.
                        AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int c = activity.playlist.size();
                        // isCancelled is checked before each item, so a cancel from onStop takes
                        // effect between items.
                        for (int i = 0; !isCancelled() && (i < c); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrent = item.isSameTrack(currentItem);

                                // See if there's a cache entry.
                                if (activity.cacheService.isInCache(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    // A saved entry stays saved only if offline use is allowed and
                                    // its file exists; otherwise its flag is cleared and a change
                                    // recorded.
                                    if (cacheItem.saved) {
                                        boolean okay = false;
                                        if (allowOffline) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    if (f.exists()) {
                                                        okay = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (!okay) {
                                            activity.cacheService.setItemFlag(uri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A DOWNLOADED entry with its file present is flagged
                                        // saved, and one without drops back to NONE; with
                                        // allowOffline false it becomes NONE even if the file
                                        // exists.
                                        boolean okay = false;
                                        if (allowOffline) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    if (f.exists()) {
                                                        okay = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (okay) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                    // State as read from the entry: QUEUED items start downloading
                                    // when allowed and cacheable, and a PLAYING or STREAMING entry
                                    // that is not the current track becomes STOPPED.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                        if (item.isCacheable()) {
                                            if (!item.type.isLiveStream()) {
                                                    activity.cacheService.download(item.uri);
                                            }
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistIsPlaying || !isCurrent) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (playlistIsPlaying && isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }

                        // Otherwise, if audio services aren't alive, just sync cache content.
                    } else {
                        // Without a service only the file checks run; downloads and playback
                        // statuses are left untouched.
                        int c = activity.playlist.size();
                        for (int i = 0; !isCancelled() && (i < c); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;

                                // See if there's a cache entry.
                                if (activity.cacheService.isInCache(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.saved) {
                                        boolean okay = false;
                                        if (allowOffline) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    if (f.exists()) {
                                                        okay = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (!okay) {
                                            activity.cacheService.setItemFlag(uri, false);
                                            result = true;
                                        } else {
                                            continue;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean okay = false;
                                        if (allowOffline) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    if (f.exists()) {
                                                        okay = true;
                                                        activity.cacheService.setItemFlag(uri, true);
                                                    }
                                                }
                                            }
                                        }
                                        if (!okay) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    } else {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; rows redraw only when
            // something changed.
            if (!isCancelled()) {
                if (((Boolean)result)) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Receiver for callbacks from the ringtone setter.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both results are received and not acted on.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action from the intent.
            String action = intent.getAction();

            // Processing depends on what happened.
            if ("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR".equals(action)) {

                // The service reported an error.
            }
        }
    }

    // Receiver for callbacks from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action from the intent.
            String action = intent.getAction();

            // Processing depends on what happened.
            if ("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Playlist loaded okay. See if its in-sync, find current play position and play state.
                boolean isInSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) ? true : false);
                // isInSync above is computed against the old playlist, true for example when the
                // service has no list, and the modes are read before the list is replaced, so the
                // stored modes carry over to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager hands its result through the static getLastPlaylist; null leaves
                // everything as it was.
                Playlist newList = Audio496628_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // Syncing before refreshPlaylistView lets the auto-play check there compare
                    // against the service's updated list.
                    syncServicePlaylist(playlist);

                    // Set the list view to the position we used for the old list.
                    refreshPlaylistView();

                    // Refresh the UI.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    // Sync up the playlist between the service and the app.
                    if (isInSync) {
                        // When the service held no list, or the old one, it now takes the loaded
                        // instance, starting its next track from the beginning.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Blink the current time if playback is paused
                    if (audioService != null) {
                        // Paused playback of this list restarts the blink.
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist couldn't be loaded, so expand it again.
                expandPlaylist();
            } else if ("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Playlist expansion finished okay. See if its in-sync, find current play position and play state.
                boolean isInSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) ? true : false);
                // Same steps as LOADED, but without savePlaylist and with the refresh spinner
                // stopped at the end.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newList = Audio496628_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Set the list view to the position we used for the old list.
                    refreshPlaylistView();

                    // Refresh the UI.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sync up the playlist between the service and the app.
                    if (isInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Wrap up whatever we were doing.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev657132.app931897.Audio496628.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names which job failed; only ERROR_EXPANDING has a visible effect.
                String stringStatus = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_LOADING: {
                            // Nothing to see here. Move along.
                        } break;

                        case ERROR_SAVING: {
                        } break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        } break;
                    }
                }
            }
        }
    }

    /**
     * Carries ShoutcastTask results back to the activity for one item.
     */
    static final class ShoutcastCallback implements ShoutcastTask.Callback {
        final Audio496628 activity;
        final AudioItem item;

        ShoutcastCallback(Audio496628 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
            // Results go through showTrackInfo, which posts its work to the main thread.
            this.activity.showTrackInfo(this.item, shoutcastInfo);
        }

        @Override
        public final void onError(String error, int errorCode) {
            // Error codes -3 and -1 store the error text in lastBadHtml, which hasNewStatus
            // compares against; other codes store nothing.
            if (errorCode == -3 || errorCode == -1) {
                this.activity.lastBadHtml = error;
            }
        }
    }

    /**
     * Fills the track info fields from a metadata result and shows the dialog.
     */
    static final class MetadataCallback implements MetadataListener {
        final Audio496628 activity;
        final AudioItem item;

        MetadataCallback(Audio496628 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Order matters: the progress dialog goes first, old values are cleared, new ones set,
            // and showingTrackInfo is true before prepareTrackInfoDialog and showDialog read it.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.clearTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            // A null result shows only the title and description.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.refreshTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when there is no pending item: removes the progress dialog and toasts the failure.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio496628 activity;

        TrackInfoErrorRunnable(Audio496628 activity) {
            this.activity = activity;
        }
        @Override
        public final void run() {
            // removeDialog, rather than dismiss, discards the dialog so the next request builds it
            // again.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
