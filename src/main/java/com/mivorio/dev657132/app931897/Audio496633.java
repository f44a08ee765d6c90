/*
 * Runs a screen that lists one audio playlist and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle and repeat controls, a seek bar and a track title. The
 * playlist is built from resource arrays in onCreate. When it is expandable,
 * Audio496633_PlaylistManager loads or expands it and announces the result through local
 * broadcasts, which PlaylistManagerReceiver hands on to the service and the list. onStart binds
 * the service and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the service-dependent code runs only between those two calls. Each track's
 * context menu can set the track as a ringtone, notification or alarm sound after a two-step
 * permission flow, share it, or show a track info dialog filled by background metadata tasks.
 * Shuffle and repeat modes persist in SharedPreferences, and instance state keeps the dialog and
 * progress state across recreation.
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
 * The activity is its own click listener for every music control, the adapter's row-click listener
 * and its context-menu listener. Every control click goes to onClick, every row tap to
 * onItemClick, and every long press to onCreateContextMenu.
 */
public class Audio496633 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    private static boolean firstRun = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496633_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Null until playerConnection connects; onDestroy sets it to null again. Every service call
     * below is guarded by a null check on it.
     */
    private AudioService audioService;    // The currently bound AudioService
    /**
     * The list shown by the adapter. Depending on the path through onCreate, it comes from the
     * resource arrays, from the playlist manager, or from the service's copy adopted in
     * onServiceConnected.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays say the list must be expanded by the playlist manager
     * rather than built in place. It gates saving in onStop and reloading in onRestart, and it is
     * kept in the instance state bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared once a
     * first playback decision is made, either in refreshPlaylistView or onServiceConnected, so
     * playback starts at most once per launch.
     */
    private boolean startPlayback;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retained;

    protected RecyclerView recyclerView;    // The list of playlist items
    protected LinearLayoutManager layoutManager;

    /**
     * Held only while the options menu keeps the refresh item. startProgress and stopProgress swap
     * its action view, and it is null before the menu exists or when no refresh action is wanted.
     */
    private MenuItem refreshItem;
    /**
     * Records that a progress request came before refreshItem existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is set true only
     * for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it, and
     * prepareTrackInfoDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied by a post in prepareTrackInfoDialog, and it is reset to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle; // Also includes ShoutCast text
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before the progress dialog opens, read by
     * onPrepareDialog to choose a fetch task, and cleared when the result arrives or the fetch is
     * cancelled. It is parcelled into the bundle so a rotation during a fetch can restart it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. It is cancelled in onDestroy and when the progress dialog is cancelled,
     * and nulled when results arrive.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live stream's uri in isNewHtml: an equal uri skips the Shoutcast fetch and
     * shows empty info at once. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // True if this activity's ActionBar should have a menu option
    // to share info about what song is playing, false if it should not.
    private boolean shareMenuEnabled = true;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    /**
     * The last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a fresh now-playing text may replace it, and it is saved so the title
     * survives recreation.
     */
    private String statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart, because onStart and onStop register and unregister
        // every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496633_activity_title);

        // The stub is replaced by the music controls layout. setInflatedId(-1) passes View.NO_ID,
        // so the inflated root keeps the id from its own layout, which later
        // findViewById(R.id.music_controls) calls depend on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        View v;
        // Play and pause are cached in fields because setPlayButtonsVisible toggles them often.
        // The other controls are only wired to onClick here.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        v= findViewById(R.id.prev);
        if (v != null)
            v.setOnClickListener(this);

        v = findViewById(R.id.next);
        if (v != null)
            v.setOnClickListener(this);

        v= findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setOnClickListener(this);

        v= findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setOnClickListener(this);

        // The layout is expected to contain R.id.recycler; later code calls
        // recyclerView.getAdapter() without a null check on recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Resolved once; share and buildNowPlayingText fallbacks use it to look up the app name.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        // Every key read here is written in onSaveInstanceState under the same string, including
        // the unusual "LastBad7Html". A renamed key silently restores null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushing the saved text back through setTrackTitle refills the title view and keeps
            // statusText consistent with it.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is taken only on a fresh create. After rotation it is -1, so the
            // track is not restarted, and -1 also means "no auto-play" everywhere else.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: launched from the launcher gives true; opened from the notification gives
        // false; recreated after rotation gives false because savedInstanceState is non-null.
        startPlayback = (savedInstanceState == null) && !fromNotification;

        // When the manager is already busy, no second load is started. This branch only recomputes
        // expandability on a fresh start, and the progress indicator is shown only for an
        // expansion, not a plain load.
        if (Audio496633_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio496633_track_types, R.array.Audio496633_track_files);

            // startProgress may run before the menu exists, in which case it only sets
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio496633_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            // The manager is idle here, so this activity decides itself whether to load the saved
            // playlist or build it now.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496633_track_types, R.array.Audio496633_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or being fetched, any saved playlist age is accepted.
                long maxAgeMillis = (showingTrackInfo || pendingItem != null) ? 0L : 86400000L;
                // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
                // PlaylistManagerReceiver. The second case falls back to expandPlaylist. The
                // 86400000 ms limit is 24 hours.
                loadPlaylist(maxAgeMillis);
            } else {
                // Builds the list synchronously from the parallel resource arrays of files,
                // titles, descriptions and types. The id must match the one in expandPlaylist so
                // both paths produce playlists with the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio496633/playlist_9";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio496633_track_files, R.array.Audio496633_track_titles, R.array.Audio496633_track_descriptions, R.array.Audio496633_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                // Shuffle and repeat modes come from the activity's preferences, so a rebuilt list
                // keeps the user's last choice.
                playlist = trackBuilder.build();
                // audioService is still null in onCreate, because binding starts in onStart. This
                // call therefore only installs the adapter, and any auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ll);

        // getDefaultDisplay may return null; rotation then stays -1.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 means the control colors are derived from the toolbar theme until
        // onToolbarSwatchReady passes a real color.
        applyColors(-1);
    }

    // Colors of the music controls; -1 as main color means "derive from the toolbar theme".
    private int toolbarSwatch;
    /**
     * Starting colors, kept until applyColors assigns theme-derived or swatch-derived ones.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Sets primaryColor from mainColor, or from the toolbar theme's contrast color when mainColor
     * is -1. It then derives secondaryColor from the theme and tints every control. If the theme
     * attribute is missing and mainColor is -1, primaryColor keeps its previous value.
     */
    private void applyColors(int mainColor) {
        if (mainColor == -1) {
            int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context themed = ThemeUtils.createThemedContext(this, attr);
                // Get a contrasting color to the theme color.
                // This will be used for text of the music controls.
                primaryColor = ThemeUtils.getContrastColor(themed);
            }
        } else {
            primaryColor = mainColor;
        }
        // Without a toolbar theme, secondaryColor equals primaryColor, so shuffle and repeat
        // indicators look the same as the other controls.
        secondaryColor = primaryColor;

        int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context themed = ThemeUtils.createThemedContext(this, attr);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themed, primaryColor);
        }

        // Play, pause, previous, next and the texts take primaryColor. Shuffle and repeat start in
        // secondaryColor; updateShuffleIcon and updateRepeatIcon switch them to primaryColor when
        // their mode is on.
        ImageView v= (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);
        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        // -1 means no swatch; the controls' background is then left unchanged while text colors
        // still fall back to the theme.
        if (mainColor != -1) {
            toolbarSwatch = mainColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarSwatch);
        }
        // The swatch's text color becomes the main color of the controls, and -1 again means "use
        // the theme".
        applyColors(textColor);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference change takes effect the next time the screen
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while one is outstanding or active. Only onStop resets
        // it, after unbinding.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running. playerConnection then
            // fills audioService and makes the first playback decision.
            Intent intent = new Intent("com.mivorio.dev657132.app931897.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null. onStop unregisters them and sets them back to
        // null, so each start and stop pair registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev657132.app931897.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so the filter also requires broadcasts to
            // carry no category other than the default one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Run now so the controls show the idle state until the service connects and updates them
        // again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the saved file if it is at most 24 hours old.
        if (playlistExpandable) {
            AdLoader.refresh();
            // Other statuses, for example while a load is still running, leave the list as it is.
            PlaylistStatus status = Audio496633_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist's state so restoreListScroll can
        // return to the same place.
        saveListState();
        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ll);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so a second save does not
        // start alongside one already running.
        if (playlistExpandable) {
            if (!Audio496633_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // The cache audit runs in the background against this activity's fields and must not
        // outlive the visible screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindPending stays true from the bind request until here, even after connecting, so this
        // unbinds every bind made in onStart or playTrack.
        if (bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached title view and seek bar forces fresh lookups on the next start. A
        // null trackTitleText also lets updatePlayerUi write the service's title again.
        trackTitleText = null;
        seekBar = null;
        // Clears any progress spinner and the deferred-start flag.
        stopProgress();
    }

    @Override
    public void onDestroy() {
        // A fetch still running must not deliver results to a destroyed activity. pendingItem is
        // cleared with it so no fetch restarts.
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Absent when no fetch is pending; the restore then reads null, which is the same state.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored offset is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Uses the application context, so the manager service is not tied to this activity's
        // lifetime.
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio496633_PlaylistManager.class);

        // A playlist with only id, modes and class name, and no tracks, is handed to the manager
        // as its current playlist. The tracks come from the four resource ids passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio496633/playlist_9";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio496633_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496633_track_files);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496633_track_titles);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496633_track_descriptions);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496633_track_types);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496633_playlist.json");
        // Asks the manager to save the expanded result to the same file that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner on the refresh item. PLAYLIST_EXPANDED or an ERROR_EXPANDING status in
        // PlaylistManagerReceiver stops it.
        startProgress();
    }

    // Call whenever the playlist changes.
    // Note that this does NOT save the playlist, so if it should be
    // saved to disk, the caller should do so by calling savePlaylist.
    private void refreshPlaylistView() {
        // With no recycler view, nothing is shown and no auto-play decision is made.
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener. Later calls only hand the same adapter the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496633));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Reapplies the row index saved by saveListState, so a reloaded list keeps its scroll
            // position.
            restoreListScroll();

            // The decision needs both the list and the service, so it waits for onServiceConnected
            // when the service is not bound yet.
            if (playlist != null && audioService != null) {
                // Example: auto-play track 2, service stopped, so track 2 plays. If the service is
                // paused on another playlist it also plays. If it is paused on this list or
                // playing anything, nothing changes. In every case the request is used up.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist= playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startPlayback) {
                    boolean samePlaylist= playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play or first-launch playback requested, nothing more is done.
                    return;
                }

                // Reached after the auto-play or first-launch branch, so playback is attempted at
                // most once per launch.
                startPlayback = false;
            }
        }
    }

    //============================================
    //  PlaylistAdapter.ItemClickListener methods
    //============================================

    @Override
    public final void onItemClick(int which) {
        // A negative position means the adapter has no valid row for the tap.
        if (which < 0)
            return;

        playTrack(which);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int track) {
        // The playlist's current index moves even when the service is missing, so the list can
        // still mark the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item;
        // The item is taken from the adapter at the same index. A null item, or no service, leaves
        // playback unchanged.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(track);
        else
            item = null;
        // The service is given our playlist and a start position of 0, with auto-resume off,
        // before the play intent starts the chosen track.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The intent targets the service's own class and play action, so it also works for a
            // service subclass.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", track);
            startService(intent);
            trackTitleText = null; // otherwise, can't tell new title in updatePlayerUi
            // serviceBound is false after onServiceDisconnected, so the same play intent is used
            // to bind again. Otherwise the controls are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts for load, not-loaded, expand, save and error, and
     * moves the resulting playlist into this activity, the service and the list view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one. The service is restarted on the new list only when it had none
                // or was on ours.
                boolean restartService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The current modes are read before the swap so the loaded list cannot change the
                // user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist pl = Audio496633_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Keep previous repeat and shuffle modes
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // Order matters here: the service gets the list and current index first, then
                    // the view is refreshed, which may auto-play, and then the icons follow the
                    // modes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Loaded lists are saved back at once, and savePlaylist also makes this list
                    // the manager's current one.
                    savePlaylist();
                    // The position is reset so the service starts the new list from the beginning
                    // of a track.
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this list, the current time starts blinking
                    // again as it does after a pause broadcast.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState newState = audioService.getState();
                            if (newState == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for saving, which the manager was asked to
                // do itself through SAVE_AFTER_EXPANDING.
                boolean restartService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist pl = Audio496633_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Keep previous repeat and shuffle modes
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when the manager has no current playlist.
                stopProgress();
            } else if ("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus constant name; any other string makes
                // valueOf throw IllegalArgumentException.
                String s = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // Only a failed expansion ends the spinner. Load and save failures leave the
                    // screen unchanged.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Go to activity's SharedPreferences
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, apart from the per-activity file that
        // restoreListScroll and saveListState use.
        return getSharedPreferences("com.mivorio.dev657132.app931897.AudioActivity", 0);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default when nothing is stored. A stored name that is not a RepeatMode
            // constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The new mode is applied to the service, our playlist, the icon and the preferences, in
        // that order, and a toast is shown only when a message is given.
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
                // commit writes synchronously, so getRepeatMode reads the new value immediately
                // after.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.PlaylistMode loadSavedShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default; an unknown stored name throws like the repeat mode.
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        Playlist playlistToBeModified;
        // Our list is reshuffled each time SHUFFLE is chosen, even if it was already shuffled.
        if (playlist != null) {
            // Keep all replicas synchronized
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different playlist object; it gets the same mode so both stay in
        // step.
        if (audioService != null) {
            playlistToBeModified = audioService.getPlaylist();
        } else {
            playlistToBeModified = null;
        }
        if (playlistToBeModified != null) {
            // Keep all replicas synchronized
            playlistToBeModified.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's copy is not shuffled again when hasSameOrder reports it already
                // matches ours. The service's copy is also shuffled when we have no playlist.
                if (playlist == null || !playlistToBeModified.hasSameOrder(playlist))
                    playlistToBeModified.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns null only when getPrefs does. In practice the stored value,
        // or its OFF default, wins, and the playlist and service fallbacks rarely run.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    private Playlist.PlaylistMode getShuffleMode() {
        // Same order as getRepeatMode: preferences first, then the playlist, then the service, and
        // finally SEQUENTIAL.
        Playlist.PlaylistMode mode = loadSavedShuffleMode();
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

    private void restoreListScroll() {
        // Uses the activity's private preferences file, which saveListState writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // 0 by default, so a first visit starts at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Example: when row 3 is only partly visible and row 4 is the first full one, 4 is
            // stored. With no fully visible row, -1 becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored next to the
                        // scroll position.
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
        // When enabled, sharing is always on the toolbar with its own icon; otherwise the item is
        // removed from the menu.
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
        // Store reference to refresh item so we can show progress indicator.
        if (needRefreshAction) {
            // Kept so startProgress and stopProgress can swap its action view. A progress request
            // made before the menu existed is replayed here.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            // The reference is dropped together with the item, so startProgress only records the
            // flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked radio item follows modes changed by the
        // on-screen buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks "shuffle on".
                int subItemId = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                // Example: ONE_TRACK checks repeat_mode_single. An unlisted mode keeps the
                // repeat_mode_off default.
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // handled decides whether super also sees the item. Shuffle items return false after
        // acting, and repeat items count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is stored first so the rebuilt list can return to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.share: {
                handled = true;
                // Built from the service while it is active, else from our playlist's current
                // item, else from the app name. Example: now-playing "Song" with a shown uri gives
                // the listening_to text for "Song", a space and the uri.
                String description = "";
                if (audioService != null && audioService.isActive()) {
                    // Build text string of what's playing
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a song title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.showsUri()) {
                            if (description.length() > 0)
                                description += " ";
                            description += currentTrack.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is idle but our list has a current track.
                    description = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to text with the app's name.
                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio496633.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }
        // Items not consumed here go to the parent activity's handler.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's playlist isSameAs ours. Most service-dependent UI work
        // below is limited to that case.
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    //========================================================
    // PlaylistAdapter.ContextMenuListener methods
    //========================================================

    private static final int GROUP_INFO = 6;

    // Add ContextMenus to tracks in the list.
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int track) {
        // The menu encodes the action in the group id and the track in the item id: 1 ringtone, 2
        // notification, 3 alarm, 4 share, GROUP_INFO track info. onContextItemSelected decodes the
        // same numbers.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                // The info entry is offered only when the item exists; otherwise a generic header
                // is shown.
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices that report a phone radio.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts as handled, and only the default case or a -1 id clears it.
        boolean handled = true;
        int trackIndex;
        // The context menu item id carries the track index and the group id carries the action
        // (see onCreateContextMenu). The two must stay in step.
        trackIndex = item.getItemId();
        // An id of -1 carries no track and is passed to the parent handler.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // For ringtone, notification and alarm, the system WRITE_SETTINGS permission
                    // comes first, then storage. The action numbers 1 to 3 also serve as the
                    // permission request codes that onRequestPermissionsResult decodes.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermission(1, trackIndex);
                        } else {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermission(2, trackIndex);
                        } else {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermission(3, trackIndex);
                        } else {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    // Sharing builds text for the chosen row, not for the playing track. A missing
                    // item or playlist shows an error toast instead.
                    if (shareItemEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String description = buildNowPlayingText(audioItem);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
                }
                case GROUP_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the metadata task.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download item, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only cacheable, non-live items are downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Two separate request codes keep the play PendingIntent and the
                            // nested load PendingIntent distinct, so neither replaces the other.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            Intent autoIntent = new Intent("com.mivorio.dev657132.app931897.audio.action.PLAY", null,
                                    Audio496633.this, AudioService.class);
                            autoIntent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", trackIndex);
                            autoIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                                autoIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_ID", pl.id);
                            autoIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio496633_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                autoIntent.putExtra("com.mivorio.dev657132.app931897.extra.TITLE", title);
                            Intent loadIntent = Audio496633_PlaylistManager.createLoadIntent(this, "Audio496633_playlist.json");
                            // The nested intent loads the saved playlist file, so the play request
                            // can be served once the download finishes.
                            autoIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Carries the track index, playlist id, manager action prefix and
                            // title, and is handed to the cache service, which can start playback
                            // after the download.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same uri and play request.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY_INTENT", autoPlayIntent);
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
                }
                case 12: {
                    // Download item without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Same as group 11 but with no play request.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups simply play the chosen row.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause, if this is the current track
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        // Pause and stop act only when the row is the service's current track on
                        // this playlist; other rows are ignored.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop, if this is the current track
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Reset the play position of the track
                    if (audioService != null && playlist != null) {
                        // On the current track, the service seeks to 0 and the cache's stored
                        // value is zeroed. On other rows, only the cache value is zeroed, and only
                        // if the cache service is bound.
                        boolean positionReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(trackIndex), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(trackIndex), 0);
                            positionReset = true;
                        }
                        // The list is redrawn only when something was actually reset.
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete cached item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the uri.
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = false;
                }
            }
        } else {
            handled = false;
        }

        // Unhandled items go on to the parent activity's handler.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Remembers the action and track while a permission dialog or system screen is open. -1 in
     * either field means nothing is pending, and every exit path sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrack = -1;

    // Check whether permission to write sounds is granted.
    // If so, call setAsSound() immediately.
    // If not, then ask for it.
    private void checkWritePermission(int ringtoneType, final int trackIndex) {
        // Store this info for later,
        // in case the user has to ask for the permission.
        pendingPermissionType = ringtoneType;
        // Both values must be stored before any dialog, because the permission result arrives
        // later in another callback.
        pendingTrack = trackIndex;

        // See if we have the needed permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Both buttons share this listener and are told apart by which; any
                            // other value counts as cancelling.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel
                                        pendingPermissionType = -1;
                                        pendingTrack = -1;
                                        break;
                                    // Re-requests with pendingPermissionType as the request code,
                                    // so onRequestPermissionsResult can map 1, 2 or 3 back to a
                                    // sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Try Again
                                        ActivityCompat.requestPermissions(Audio496633.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already granted: action 1 maps to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, and 3 to TYPE_ALARM. The pending values are then cleared because
            // no callback will follow.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrack = -1;
        }
    }

    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The positive and negative buttons share one listener. Back or a touch outside the dialog
        // goes to the cancel listener, which also clears the pending values.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action numbers from onContextItemSelected. An empty result
        // array means the request was cancelled, and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including ones passed to super, because at most one
        // request is pending at a time.
        pendingPermissionType = -1;
        pendingTrack = -1;
    }

    private void requestSettingsPermission(final int ringtoneType, final int trackIndex) {
        // Stored before the dialog so onActivityResult can resume with the same action and track.
        pendingPermissionType = ringtoneType;
        pendingTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingPermissionType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen for the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Points the system settings screen at this package. The result
                                // returns to onActivityResult with
                                // PERMISSION_REQUEST_CODE_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.mivorio.dev657132.app931897"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * 50 stays apart from the permission request codes 1 to 3.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install time, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Shows the track info dialog on the main thread once the metadata is known.
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The fetch state is cleared at once on the calling thread. Dialog work is posted to the
        // handler, so it runs on the thread that created the activity.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing, not just dismissing, means the progress dialog is created fresh
                    // for the next fetch.
                    removeDialog(DIALOG_PROGRESS);
                    // ShoutcastInfo.empty() is compared by identity and marks "no metadata".
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune". An empty song title leaves just "Radio".
                        String nl = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Non-zero status is shown as online. The listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast =
                                getString(shoutcastInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + nl
                                        + getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                        + nl
                                        + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                        + nl
                                        + getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + nl
                                        + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Live stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Opens at the top, not at a scroll offset left over from earlier info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and fills it
                    // through onPrepareDialog each time it opens.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Return true if we should try to fetch metadata,
    // false if we already tried with no results.
    private boolean isNewHtml(String html) {
        // A null uri returns false. Example: lastBadHtml "u1" and uri "u2" return true; uri "u1"
        // returns false.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept, because prepareTrackInfoDialog fills it and
                // onSaveInstanceState reads its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // reopen the dialog.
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
            case DIALOG_PROGRESS:
                // An indeterminate spinner that stays up until onTrackInfoReady or a failure path
                // removes it.
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel metadata retrieval.
                        if (metadataTask != null) {
                            // Cancelling stops the task and drops the pending item. The dialog is
                            // removed so the next request starts with a new one.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                // Other ids go to the parent activity.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so a fetch starts each time the progress
        // dialog opens, including after restoration.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                prepareTrackInfoDialog();
                break;
            case DIALOG_PROGRESS:
                // Live streams go to a Shoutcast fetch. Other items go to an asset metadata task
                // when packaged as assets, and to an HTTP metadata task otherwise.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live-stream uri already recorded in lastBadHtml is not fetched again;
                    // empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            // The task is stored in metadataTask first, so cancelling the dialog
                            // can stop it.
                            ShoutcastTask shoutcastTask = new ShoutcastTask(new Audio496633_ShoutcastCallback(this, item));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // ShoutcastInfo.empty() is the value onTrackInfoReady treats as "no
                            // metadata".
                            onTrackInfoReady(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The listener for asset and HTTP fetches is created once and shared by
                        // both branches.
                        MetadataListener callback = new Audio496633_TrackInfoListener(this, item);
                        // Assets are read through a file descriptor from the app's own asset
                        // manager.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                final String baseName = item.uri;
                                // The asset path is the playlist folder plus the item name.
                                // Example: folder "F" and name "a.mp3" give "F/a.mp3", and an
                                // empty folder gives "a.mp3".
                                // A progress dialog restored after rotation comes before the
                                // playlist, whose folder is its id.
                                String prefix = (playlist != null) ? playlist.folder : "Audio496633/playlist_9";
                                String assetName = prefix != null && !"".equals(prefix)
                                        ? prefix + "/" + baseName : baseName;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch branch.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure, the fetch state is cleared and empty info is posted
                                // for the item, so the progress dialog does not stay open.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio496633_EmptyInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                            metadataTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing is pending, for example after a restore with the fetch already
                    // finished. The progress dialog is posted for removal, with the failure toast,
                    // after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Audio496633_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    // Ends the finished fetch and blanks the values of the previous track.
    void clearTrackInfo() {
        // Also ends the fetch, so onDestroy and the cancel handler find nothing to cancel.
        metadataTask = null;
        pendingItem = null;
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
        // The title always shows, using the track_has_no_title string when empty. Each of the five
        // other sections (artist, album, year, ShoutCast, description) shows its heading, divider
        // and text only when its string is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
            TextView tv;
            // Item title
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // Example: an empty title shows the track_has_no_title string instead of a blank
                // line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }
            // Artist
            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Hiding the heading and divider with the text keeps empty sections from leaving gaps.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            // Album
            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            // Year
            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            // ShoutCast
            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            // Description
            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            // Only the description section restores the scroll offset, because it is the one
            // expected to overflow.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Restore the scroll position once the view has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
    }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The settings screen's result code is ignored and canWriteSettings is checked again. If
        // it passes, the flow goes on to the storage permission with the remembered action and
        // track.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
                // Both pending values must still be set. A cancel earlier in the flow sets them to
                // -1, and nothing resumes.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrack != -1) {
                        checkWritePermission(pendingPermissionType, pendingTrack);
                    }
                } else {
                    // We couldn't get permission.
                    pendingPermissionType = -1;
                    pendingTrack = -1;
                }
            // With no break, the settings case continues into default, so super.onActivityResult
            // runs for every request code.
            default:
                super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(final int trackIndex, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and a phone radio for ringtones. Each failure shows a toast naming the
        // sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot be stored as a sound, so the flow stops here.
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without a phone.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type. Its outcome arrives at SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Only the three RingtoneManager types used in this class are valid.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                // Any other type throws. Every caller here passes one of the three types above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes are received and deliberately ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev657132.app931897.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or missing storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText;
        // Starts empty, so an item with no title and no uri yields "".
        nowPlayingText = "";
        // Build Now Playing text based on AudioItem
        if (audioItem != null) {
            String title = audioItem.title;
            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
            // Title "Song" with only album "B" gives "Song (B)".
            if (title != null && title.length() > 0) {
                // The following has no effect if song has no artist, no album and no year
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended after a space when the item says to show it.
                if (audioItem.showsUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                // Without a title, the bare uri is used when it is non-empty.
                String s = audioItem.uri;
                if (s != null && s.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }
        // Empty text stays empty, so callers fall back to the app name.
        return (nowPlayingText.length() == 0) ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    // Called when one of our buttons is clicked.
    @Override
    public void onClick(View view) {
        // All control buttons share this handler and are told apart by view id.
        if (view != null) {

            switch (view.getId()) {
                case R.id.play:
                    // Play hands the service our list and starts at its current index, or at 0
                    // with no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", playlist != null
                                ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, previous and next go to the service.
                    // Otherwise only our list's current index moves and the rows are redrawn, with
                    // no sound.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Moves the highlighted row without starting playback.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast. Any mode
                    // other than SEQUENTIAL is treated as on.
                    Playlist.PlaylistMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            // Off ⇒ One
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            // One ⇒ All
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            // All ⇒ Off
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
            }
        }
    }

    // Starts the progress indicator on the action bar item if it has been created.
    // If the item has not been created, this method sets the appropriate flag so the
    // item uses the progress method to begin.
    private void startProgress() {
        if (refreshItem != null) {
            // The refresh item's action view becomes an indeterminate progress layout.
            // stopProgress clears it by setting the action view back to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Stops the progress indicator on the action bar item.
    // Since stop is always the end of the progress, the flag is always reset.
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Find our controls and update their status.
    private void updatePlayerUi() {
        // The seek bar is looked up each time, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state: the seek bar is disabled and zeroed, times show "0:00", the title shows
            // no_track, blinking stops and rows are redrawn without a current mark.
            if (audioService == null || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Music isn't playing, so indicate nothing is selected
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                // An active service sets the seek bar range from the track duration. An inactive
                // one only zeroes the progress.
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached, no status exists
                    // or the status is no_track. playTrack nulls trackTitleText to force this.
                    if (trackTitleText == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the position is unknown and is shown as "0:00".
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int playbackTime = audioService.getDuration();
                    if (playbackTime != -1) {
                        setTotalTime(TimeFormatter.format(playbackTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater, which keeps rescheduling itself
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only perform these actions if user initiated.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            // The time label follows the finger even when the service is on
                            // another list, although seeking happens only on this one.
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
                // setPlayButtonsVisible also requires this playlist, so another list's playback
                // still shows the play button.
                setPlayButtonsVisible(audioService.isPlaying());
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute read every
         * field through it.
         */
        Audio496633 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute gets doInBackground's Boolean. The list is redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            // If the task was cancelled at the last moment, skip the UI update,
            // else update the UI if changed
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread but reads the activity's playlist, service and cache
            // service directly.
            Playlist playlist = activity.playlist;
            boolean needsChanged = false;
            // Without a bound cache service, nothing is audited and false is returned.
            if (playlist != null && activity.cacheService != null) {
                // Read once per run, so a policy change takes effect on the next audit.
                boolean saveTracks = CachePolicy.keepTracksInCache();
                boolean downloadAllowed = CachePolicy.downloadQueuedTracks();
                if (activity.audioService != null) {
                    // Decides whether the service's current item can mark one of our rows as
                    // playing.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (currentPlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, an empty item is compared instead
                        // of its current one. The checks below also require currentPlaylist before
                        // treating a row as current.
                        currentAudioItem = AudioItem.empty();
                    }
                    int numTrack = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int whichTrack = 0; whichTrack < numTrack && !isCancelled(); whichTrack++) {
                        AudioItem audioItem = activity.playlist.getItem(whichTrack);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        // Computed for every row but used only together with currentPlaylist.
                        boolean thisIsCurrentTrack = audioItem.isSameTrack(currentAudioItem);
                        // Audit the download list, maybe remove a broken item
                        if (activity.cacheService.isInCache(uri)) {
                            // Only uris the cache knows are audited.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Example: a saved item whose file is gone, or a saved item while
                            // keeping is off, loses its saved flag. A DOWNLOADED item becomes
                            // saved when kept and present, and returns to NONE otherwise.
                            if (cacheItem.saved) {
                                if (!(saveTracks && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    needsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Either outcome changes the item, so needsChanged is set in both.
                                if (saveTracks && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsChanged = true;
                            }
                            // The state read before the audit decides whether queued downloads
                            // start or stale playing marks are cleared.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylist || !thisIsCurrentTrack)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                needsChanged = true;
                            }
                        }
                        // The current row of the service's list gets STREAMING, PLAYING or PAUSED
                        // from the live service. A stopped service leaves it unchanged.
                        if (currentPlaylist && thisIsCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                needsChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                needsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only saved flags and downloaded states are audited; no
                    // playback marks are touched.
                    int numTrack = activity.playlist.size();
                    for (int whichTrack = 0; whichTrack < numTrack && !isCancelled(); whichTrack++) {
                        AudioItem audioItem = this.activity.playlist.getItem(whichTrack);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A saved item that is kept and still on disk needs no change and is
                            // skipped.
                            if (cacheItem.saved) {
                                if (saveTracks && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                // Only DOWNLOADED items can be promoted to saved or reset to NONE.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (saveTracks && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needsChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            // True when any cache item was changed, so onPostExecute redraws the list.
            return needsChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView trackTitleText;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    private int autoPlayTrack = -1;

    private SeekBar seekBar;

    private TextView currentTimeText;

    private TextView totalTimeText;

    private boolean progressVisible = false;

    /**
     * Updates the seek bar and time label, then reposts itself every 1000 ms while the service
     * plays. It stops reposting once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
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
    };

    /**
     * Each tick shows or hides the current time label and flips progressVisible. stopBlinking
     * stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                if (progressVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    private AudioServiceReceiver audioServiceReceiver;

    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. A null result leaves audioService
            // null, and the later null checks skip the playlist steps.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // If the service is paused on this list, the time label starts blinking at once.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState newState = audioService.getState();
                if (newState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // The playlist hand-over needs both sides. An empty service list takes ours, and an
            // equal one replaces ours so both share index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing list and an empty list are treated the same.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy of our playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // As in refreshPlaylistView, playback that runs, or is paused on this playlist, is
                // not interrupted.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Same rule as refreshPlaylistView: auto-play goes first, then first-launch
                // playback. Both flags are cleared whether or not a track starts.
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (idle)
                        playTrack(0);
                    startPlayback = false;
                }

            }
            // The icons are refreshed after any hand-over, so they match the modes now in effect.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // audioService is kept. The false serviceBound makes playTrack bind again on the next
        // play.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean serviceBound =false;

    private boolean cacheBound;

    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when a bind is requested and cleared only in onStop after unbinding.
     */
    private boolean bindPending = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Once connected, the cache service is pointed at the shared "audio_cache.dat" file
            // and given this activity's own cache file name through mergeAndDelete.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio496633_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private AdController cacheHandle;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheTask;

    ///////////////////////////
    //
    // The following are inner classes
    //
    ///////////////////////////

    // This class is used to process broadcasts from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are dropped, so the controls show only this list's
            // playback.
            String action = intent.getAction();

            // If this playlist isn't the one playing, do nothing
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.STATE");
                intent.getIntExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; null or an unknown name
                // makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (newState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the progress before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    // The seek bar may be null after onStop, so it is looked up again before it is
                    // zeroed.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // Stopped blanks a real title but keeps the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current row's mark follows the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev657132.app931897.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and a real title is
                // already shown, the new text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev657132.app931897.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev657132.app931897.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    ///////////////////////////
    //
    // The following are helper methods for initializing things.
    //
    ///////////////////////////

    // Update UI icons to match our current Shuffle Mode.
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // SHUFFLE changes only the tint to primaryColor. SEQUENTIAL and any other mode reset
            // the icon and use secondaryColor.
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is not changed here, so the shuffle icon set by SEQUENTIAL remains.
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Update UI icons to match our current Repeat Mode.
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF uses the plain repeat icon in secondaryColor. ONE_TRACK uses the repeat-one icon
            // and ALL_TRACKS the plain icon, both in primaryColor.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Custom toast-based wrapper function to show message, update as needed.
    private Toast toast = null;

    /**
     * Reuses one Toast, so successive messages replace its text rather than creating new toasts.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ///////////////////////////
    //
    // The following are primitive UI methods.
    //
    ///////////////////////////

    private void setTotalTime(String timeText) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    private void setPlayButtonsVisible(boolean playing) {
        // Example: playing is true but the service is on another playlist, so visible is false and
        // the play button shows.
        boolean visible = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the title view cannot be found, so the saved state still
        // matches the latest title.
        statusText = trackTitle;
        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(trackTitle);
    }

    private void stopBlinking() {
        // Nothing happens until the time label has been looked up, so a blink never starts or
        // stops before the label exists.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // True if the cache service knows the file and it exists on disk.
    private boolean isCachedFilePresent(String fileName) {
        // Example: a null or empty file name returns false without asking the cache service for a
        // path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    ///////////////////////////
    //
    // The following are playlist methods.
    //
    ///////////////////////////

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so the isEqualTo check compares the service's
        // list with the new one. The service always ends up holding newPlaylist with a start
        // position of 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // An unequal list is taken over only when isSameAs matches; otherwise the method
                // returns and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 and item 3 is its current item, so index
                    // 3 carries over. If they differ, the current item is searched in the new
                    // list, first as an item and then by uri.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // -1 from both searches leaves the new list's index unchanged, because
                            // -1 fails isValidIndex.
                            track = newPlaylist.indexOf(current);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // Only an index valid in the new list is applied.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                } else if (newPlaylist.isValidIndex(servicePlaylist.getCurrentIndex())) {
                    // An identical list takes over the service's place in it.
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                // The new list takes the service's playback state, so saveListState stores the
                // live state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached even when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.action.LOAD", null, this, Audio496633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496633_playlist.json");
        // A saved file older than this age is not used. 0 is passed while track info is shown or
        // being fetched.
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496633.PlaylistManager.action.SAVE", null, this, Audio496633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496633_playlist.json");
        // The manager reads the list to save from its current playlist, so that must be set before
        // the service starts.
        Audio496633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    ///////////////////////////
    //
    // The following are feature switches.
    //
    ///////////////////////////

    // True if per-song ring tone can be set.
    private boolean ringtoneEnabled = true;

    // True if per-song notification sound can be set.
    private boolean notificationEnabled = true;

    // True if per-song alarm sound can be set.
    private boolean alarmEnabled = true;

    // True if info about a song can be posted via a share intent.
    private boolean shareItemEnabled = true;

    /**
     * Dialog ids for showDialog and removeDialog. They must match the cases in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // The default value of -1 means it hasn't been set yet.
    int themeId = -1;

    /**
     * STREAM until onStart reads the player type from preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
}
