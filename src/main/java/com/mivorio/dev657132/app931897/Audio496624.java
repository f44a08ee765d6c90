/*
 * An Android activity that lists a playlist's audio tracks in a RecyclerView and drives a bound
 * playback service through start intents, mirroring its state from local broadcasts. On create it
 * either builds a fixed playlist from resource arrays or asks a playlist manager service to load
 * or expand a saved one; the manager's broadcasts then replace the playlist field and sync it into
 * the playback service. onStart binds the playback service and registers three local receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the two must stay paired.
 * Shuffle and repeat modes are kept in preferences and pushed to both the screen's playlist and
 * the service's playlist. A per-track context menu leads to track-info dialogs filled by
 * background tasks, to cache actions, and to setting a track as a ringtone, notification or alarm
 * sound after a write-settings and storage permission chain.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev657132.app931897.AudioService.PlaybackState;
import com.mivorio.dev657132.app931897.Playlist.AdvanceReason;
import com.mivorio.dev657132.app931897.Playlist.LoadMode;
import com.mivorio.dev657132.app931897.Playlist.PlaylistMode;
import com.mivorio.dev657132.app931897.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio496624 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog id for the filled track-info dialog; onPrepareDialog fills its views through
     * prepareTrackInfoDialog each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; showing it is what starts a
     * metadata fetch, because onPrepareDialog launches the task for pendingItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Lowercasing "Audio" gives the name "audio_event".
     */
    private static final String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static boolean initialized = true;
    /**
     * Static, so one ParentChecker serves every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static ParentChecker helper = new ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio496624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it is in place before any registration.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Empty body with no super call, so MivorioActivity's own handling of this hint does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor)
    {
        // -1 means no toolbar color was found; the previous toolbarColor and the controls
        // background then stay as they were.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // music_controls is the root of the layout inflated from the ViewStub in onCreate,
            // which keeps that id because the stub was given View.NO_ID as its inflated id.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // A statusColor of -1 makes applyColorScheme fall back to the toolbar theme's contrast
        // color.
        applyColorScheme(statusColor);
    }

    /**
     * Starting tint for the player controls; it survives only when applyColorScheme finds neither
     * a status color nor a toolbar theme.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyColorScheme sets it equal to
     * primaryColor first and then derives it from the toolbar theme when one exists.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop clears it by hand
     * because an explicit unbind does not deliver onServiceDisconnected.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection callback, so a second onStart
     * does not bind twice and onStop knows an unbind is owed even if the connection never arrived.
     */
    private boolean bindRequested = false;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * These flags gate context-menu entries in onCreateContextMenu and are checked again in
     * onContextItemSelected, so a stale selection of a disabled entry does nothing.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
     */
    private boolean shareMenuAllowed = true;

    /**
     * Null until cacheConnection connects; the cache actions in onContextItemSelected fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set by playbackConnection and cleared in onDestroy; nearly every playback action checks it
     * for null first and does nothing or falls back when the service is absent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Reconciles the cache entry of each playlist track with the files on disk and, when the
     * playback service is present, with its live play state, off the UI thread. It returns whether
     * any entry changed so onPostExecute can redraw the list. owner must be set before execute,
     * because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio496624 owner;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Becomes true on any change to a cache entry, which is what makes onPostExecute
            // redraw the rows.
            boolean updated = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both policies are read once per run so the whole pass uses the same values.
                boolean keepTracksInCache = CachePolicy.keepTracksInCache();
                boolean checkQueuedTracks = CachePolicy.downloadQueuedTracks();
                // With the service present the pass also mirrors playback state onto cache
                // entries; the else branch further down only checks files.
                if (owner.audioService != null) {
                    // Only when the service plays this very playlist can a track here be the
                    // service's current one.
                    boolean playlistIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack = playlistIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, lim = owner.playlist.size(); i < lim && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        // currentTrack is AudioItem.empty() when the service plays another
                        // playlist, so isCurrent only matters when playlistIsCurrent is true.
                        boolean isCurrent = item.isSameTrack(currentTrack);
                        // Tracks unknown to the cache skip the file checks but can still get a
                        // playback status in the block after this one.
                        if (owner.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // A saved entry keeps its flag only while keepTracksInCache is on and
                            // its file exists; with the policy off, exists stays false and the
                            // flag is cleared on this pass.
                            if (cacheItem.saved) {
                                // Has been cached - check to see whether it should be removed from the cache
                                boolean exists = false;
                                if (keepTracksInCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filename = owner.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filename);
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (keepTracksInCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filename = owner.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filename);
                                    exists = file.exists();
                                }
                                if (exists) {
                                    owner.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;

                            // QUEUED tracks are asked for again only when the policy allows it and
                            // the track can be cached and is not a live stream.
                            if (checkQueuedTracks && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a track that is no longer
                                // the service's current one in this playlist is turned into
                                // STOPPED.
                                if (!playlistIsCurrent || !isCurrent) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The service's current track gets its status from the live service state;
                        // a stopped service leaves the status as it is.
                        if (playlistIsCurrent && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                // Streaming playback is recorded as STREAMING and local playback
                                // as PLAYING, so a row can tell the two apart.
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run; no track is marked as
                    // playing, paused or stopped here.
                    for (int i = 0, lim = owner.playlist.size(); i < lim && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (owner.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.saved) {
                                boolean exists = false;
                                if (keepTracksInCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filename = owner.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filename);
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepTracksInCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = owner.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filename);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated)
        {
            // A task cancelled by onStop does not touch the views.
            if (!isCancelled()) {
                if (updated && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        // The whole list is redrawn, since the pass can touch any number of rows.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Receives the playback service, adopts or hands over the playlist, and runs any pending
     * auto-play once both the playlist and the service are ready.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // audioService is checked for null by the code below, so a binder whose reference
            // yields null leaves the screen in its idle state.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist handover below, so it reflects the service's state at
            // connect time.
            updatePlaybackUi();

            // Blink the elapsed time while the current track is paused
            if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three outcomes: the service already plays a list that isSameAs this one and that
            // instance is adopted; the service has no list or an empty one and is given this one;
            // or the service plays another non-empty list and is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // UI list of tracks is the same playlist as the service is playing
                        playlist = currentPlaylist;
                        // Resets the start offset and turns auto-resume off, the same pair set at
                        // the other handovers in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null ) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // Service has no playlist or empty one - give it the UI playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // As in refreshPlaylistView, playback that runs, or is paused on this playlist, is
                // not interrupted.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index wins over the plain pending start; both flags are
                // consumed even when the service is busy, so a later reconnect does not replay.
                // With AutoPlayTrack 3 and a stopped service, track 3 plays; with the service
                // playing this playlist, nothing starts and the index becomes -1.
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn after connecting because getShuffleMode and getRepeatMode can fall
            // back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; its callbacks only record the reference and the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The cache file is set before mergeAndDelete is called with the activity's own file
            // name.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio496624_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache handle is dropped together with the binding.
            cacheHandle = null;
        }
    };

    /**
     * Mirrors playback broadcasts onto the player controls, but only while the service plays this
     * activity's playlist, so playback started from another screen cannot overwrite this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev657132.app931897.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.STATE");
                intent.getIntExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlaybackState constant: Enum.valueOf throws on a
                // null or unknown name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track text, which is left untouched.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh re-reads duration and position and starts the
                        // once-a-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing shows the pause button, as during playback, while the new track's
                    // position starts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The elapsed time blinks for as long as playback stays paused; the other
                        // states stop it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev657132.app931897.broadcast.POSITION_CHANGED".equals(action)) {
                // Unlike the Stopped case, no lookup happens here, so position updates are dropped
                // while seekBar is null.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev657132.app931897.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev657132.app931897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.NOW_PLAYING_TEXT");
                // A null or empty title falls back to no_track; a non-empty title that arrives
                // while the service is stopped blanks the title, unless it currently shows
                // no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev657132.app931897.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE");
                // An error without a message leaves the title unchanged.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496624_activity_title);

        // Convert the viewstub to a real view
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields so updatePlayPauseButtons can toggle
        // them without new lookups.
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

        // Previous, next, shuffle and repeat all send their clicks to onClick, which tells them
        // apart by view id.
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

        // recyclerView is used without a null check here and in several other methods, so
        // audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme id yet; the id is also used for the app name in share text.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // True when a track-info dialog was showing or a fetch was in progress; either case gives
        // the saved playlist a max age of 0 in the load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_BAD7_HTML);
            // A parcelled pendingItem means the progress dialog was up; keeping the item lets
            // onPrepareDialog start the fetch again when the dialog is restored.
            if ((pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO)) != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POSITION, 0);
            // The restored title is shown at once, before the playback service has connected.
            statusText = savedInstanceState.getString(STATE_TITLE_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These two flags put back the refresh item and its spinner when the options menu is
            // rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Check whether we need to enable auto-play
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means no track was requested, or the screen was recreated. Otherwise the index is
            // played once both the playlist and the service are ready.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Opened from the playback notification, the screen must not start a track of its own.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification asks for auto-play; a
        // relaunch from the notification gives false, so running playback is not restarted at
        // track 0.
        autoPlayPending = (savedInstanceState == null && !fromNotification) ? true : false;

        // While the manager is already loading or expanding, no new request is sent; the running
        // job's broadcast will deliver the playlist.
        if (!Audio496624_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist comes from the manager or is built here is decided by the
            // track-type and track-file resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio496624_track_types,
                    R.array.Audio496624_track_files);
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh item in the options menu.
                needRefreshAction = true;

                // Reload a saved playlist only if it is younger than a day, unless track info is being restored
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver expand the playlist instead.
                loadPlaylistAsync(maxAge);
            }
            else {
                // Fixed list of built-in tracks
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used in expandPlaylist and as the asset-folder fallback in
                // onPrepareDialog; all three must stay equal.
                builder.id = "Audio496624/playlist_2";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this,
                    R.array.Audio496624_track_files,
                    R.array.Audio496624_track_titles,
                    R.array.Audio496624_track_descriptions,
                    R.array.Audio496624_track_types);
                // Shuffle and repeat come from preferences, so the built list starts in the user's
                // modes.
                loaded.loadMode = LoadMode.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                // The service is normally not bound yet in onCreate, because binding happens in
                // onStart, so any auto-play here is left to onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the flags restored from the bundle stand; only a fresh create works
            // them out again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio496624_track_types,
                        R.array.Audio496624_track_files);
            }

            // An expansion still running shows the spinner right away, or once the menu exists.
            if (Audio496624_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume defaults
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-based colors come first; onToolbarSwatchReady can replace them later with swatch
        // colors.
        applyColorScheme(-1);
    }

    /**
     * Picks the control tints. A statusColor other than -1 becomes primaryColor directly;
     * otherwise the toolbar theme's contrast color is used, if that theme exists. secondaryColor
     * starts equal to primaryColor and, with a toolbar theme, becomes that theme's secondary text
     * color for primaryColor.
     */
    private void applyColorScheme(int statusColor)
    {
        if (statusColor != -1) {
            primaryColor = statusColor;
        }
        else {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themed = ThemeUtils.createThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getContrastColor(themed);
            }
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themed = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themed, primaryColor);
        }

        // Play, pause, title, elapsed time, previous and next take the primary tint; shuffle and
        // repeat take the secondary tint until updateShuffleIcon or updateRepeatIcon mark them
        // active.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

	}

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one on only one side loses
     * that value across recreation.
     */
    private static final String STATE_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private static final String STATE_TITLE_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Vertical scroll of the track-info dialog, saved with the instance state and reapplied after
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts the track-info dialog shows; filled by showTrackInfo or MetadataCallback and read by
     * prepareTrackInfoDialog, where an empty or null value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending; it is parcelled into the instance state so the
     * fetch can start again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or stream task, kept so a cancelled progress dialog or onDestroy can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Written by ShoutcastCallback.onError and compared in isDifferentFromLastHtml; volatile makes
     * the latest write visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable chooses between manager-backed and built-in playlists; autoPlayPending
     * asks for track 0 to start once the playlist and the service are both ready.
     */
    private boolean playlistExpandable, autoPlayPending;

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding waits for the connection callback; bindRequested keeps a second onStart from
        // binding again before that.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev657132.app931897.audio.action.START", null, this, AudioService.class);
            // The start intent carries player type 0.
            intent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // them, so a start/stop pair registers each once.
        if (audioReceiver == null) {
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
            // These actions come from the playlist manager and reach PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state: disabled seek bar, zero times and
        // no_track.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-backed playlists are refreshed when the user comes back to the screen.
        if (playlistExpandable) {
            AdLoader.refresh();
            // An expansion that finished while stopped is run again; a saved playlist is reloaded
            // when younger than 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
            PlaylistStatus status = Audio496624_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistAsync(86400000L);
            }
        }
    }

    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu.
     */
    private boolean needRefreshAction;

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
    public void onPause()
    {
        super.onPause();
        // Scroll position and the current track are written on every pause, and
        // restoreListPosition reads the scroll position back.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, since that job will
        // write the file itself.
        if (playlistExpandable && !Audio496624_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind that has not connected yet, which still needs its
        // unbind.
        if (bindRequested) {
            unbindService(playbackConnection);
            // Cleared by hand: onServiceDisconnected is only delivered when the service is lost,
            // not after an explicit unbind.
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are nulled after unregistering so the next onStart registers fresh ones.
        if (audioReceiver != null) {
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

        // The cached views are dropped so the next lookups find the views again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A running metadata task is cancelled before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Equals RecyclerView.NO_POSITION, which findFirstCompletelyVisibleItemPosition returns when
     * no item is fully visible.
     */
    private static final int NOT_SET = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved as its item, so onCreate can tell that the progress dialog
        // was up.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(STATE_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll is captured only while it is showing; otherwise the last
        // trackInfoScrollY is left out.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_TITLE_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        // All restoring happens in onCreate from the same bundle; this override adds nothing.
        super.onRestoreInstanceState(state);
    }

    boolean showingTrackInfo;
    /**
     * Null until onCreate builds it or a manager broadcast supplies it; many methods check it
     * before use.
     */
    private Playlist playlist;
    private AdController cacheHandle;

    /**
     * Asks the manager service to expand the playlist from the resource arrays and save it to
     * Audio496624_playlist.json afterwards. A playlist built with only the id, load mode, modes
     * and class name is handed to the manager first. The result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496624_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio496624/playlist_2";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The template must be set before startService, because the manager reads the current
        // playlist when it handles the intent.
        Audio496624_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496624_track_files);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496624_track_titles);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496624_track_descriptions);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496624_track_types);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496624_playlist.json");
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, or until an ERROR with ERROR_EXPANDING
        // arrives.
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist later, restores the scroll position, and, when the service is already there, runs
     * any pending auto-play. Auto-play starts only when the service is stopped, or paused on a
     * different playlist, so running playback here is never cut off.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496624);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean currentEqualsService;
            if (autoPlayTrackIndex >= 0) {
                currentEqualsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentEqualsService)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The explicit index is consumed even when playback was not started.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                currentEqualsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentEqualsService)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was requested, so the flags stay as they are.
                return;
            }

            // Reached after either auto-play branch, so a start request is used once at most.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the screen's playlist even without a service, so the choice stands for
     * a later play. With a service, the whole playlist is handed over and a play intent names the
     * index. The item is looked up through the adapter, so index must be an adapter position.
     */
    private void playTrackAt(int index)
	{
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);
        if (item == null || audioService == null) {
            return;
        }

        // The service always gets the screen's playlist before playing, replacing any other list
        // it held.
        audioService.setPlaylist(playlist);

        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", index);
        startService(intent);

        // Forces setTrackTitle to look the title view up again.
        titleView = null;

        // audioService is non-null here, so this branch runs only after the connection dropped
        // while the reference remained; binding again with the play intent restores it.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
	}

    /**
     * Named preference file for the shuffle and repeat modes; it differs from the per-activity
     * file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev657132.app931897.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the screen's playlist, the icon and
     * preferences, then shows message when it is non-empty. commit writes synchronously, so
     * getRepeatMode reads the new value at once.
     */
    private void updateRepeatIcon(RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, then the icon
     * and preferences. The service's list is shuffled only when its order differs from the
     * screen's; when both are one object, the first shuffle already made the orders equal, so it
     * is not shuffled twice.
     */
    private void updateShuffleIcon(PlaylistMode mode, String message)
    {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingList = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingList != null) {
            playingList.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist == null || !playingList.hasSameOrder(playlist)) {
                    playingList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences come first: loadRepeatMode defaults to OFF, so the playlist and service
     * fallbacks apply only when no preference object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Preferences come first with a SEQUENTIAL default, so the playlist and service fallbacks
     * apply only when no preference object is returned.
     */
    private PlaylistMode getShuffleMode()
    {
        PlaylistMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored string that is not a RepeatMode constant name makes valueOf throw.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    private PlaylistMode loadShuffleMode()
    {
        PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored string that is not a PlaylistMode constant name makes valueOf throw.
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                PlaylistMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls back to the first fully visible row saved by saveListPosition, or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, position 0 is stored rather than -1.
            if (index == NOT_SET) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    // The player state and current index are stored alongside the scroll position
                    // when a playlist exists.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its share icon; with sharing off it is
        // removed from the menu.
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem is kept so showRefreshAction and hideRefreshAction can swap its action
            // view.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload in MivorioActivity finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private MenuItem refreshItem;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                PlaylistMode mode = getShuffleMode();
                MenuItem selectedItem = submenu.findItem(
                    (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int selectedId;
                // ONE_TRACK and ALL_TRACKS map to their entries; OFF and anything else check the
                // "off" entry.
                switch(mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                }
                MenuItem selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) { 
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_all: {
                    // Repeat entries act only with a playlist; without one, handled stays false
                    // and the item goes to the superclass.
                    if (playlist != null) {
                        updateRepeatIcon(RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        updateRepeatIcon(RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    updateRepeatIcon(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // handled stays false for both shuffle entries, so super.onOptionsItemSelected
                // also receives them.
                updateShuffleIcon(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                updateShuffleIcon(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.refresh: {
                    // The scroll position is saved before expanding, so refreshPlaylistView can
                    // scroll back to it when the new list arrives.
                    saveListPosition();
    
                    expandPlaylist();
    
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

            case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    // The stop item counts as handled even when no service is bound.
                    handled = true;
                }
                break;

            case R.id.share: {
                    String describedSelection = "";
                    // Active playback supplies the share text: listening_to around the now-playing
                    // text, then the item's uri after a space when the item shows it. Otherwise
                    // the playlist's current item is described with describeTrack, and an empty
                    // result falls back to the app name.
                    if (audioService != null && audioService.isActive()) {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null
                            && trackName.length() > 0 
                            && !trackName.equals(getString(R.string.no_track))
                            ) {
                            describedSelection = getString(R.string.listening_to, trackName);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.showsUri()) {
                            if (describedSelection.length() > 0) {
                                describedSelection = describedSelection + " ";
                            }
                            describedSelection = describedSelection + currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        describedSelection = describeTrack(currentItem);
                    }

                    if (describedSelection.length() == 0) {
                        describedSelection = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, describedSelection);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
        }

        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------- Context menu management
    private boolean isPlaylistActive()
    {
        // True only when the service exists and plays a list that isSameAs this one; receivers,
        // buttons and seeking use it to ignore another screen's playback.
        return (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions add no entries, so no context menu items appear for them.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id names the action and the item id carries the position;
            // onContextItemSelected decodes both.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, which hasMobileNetwork reports.
        if (ringtoneAllowed && hasMobileNetwork()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Items with id -1 carry no position and go to the superclass.
        if (id == -1) return super.onContextItemSelected(item);

        int group = item.getGroupId();
        Intent intent;
        // The group id picks the action, and the item id carries the playlist position set in
        // onCreateContextMenu. Groups 1, 2 and 3 double as permission request codes and map to
        // ringtone, notification and alarm in requestStoragePermission and
        // onRequestPermissionsResult. These three switches must stay in step.
        switch (group) {
            case 1:
                if (!ringtoneAllowed) {
                    break;
                }
                // Write-settings permission comes first; requestStoragePermission runs now if
                // already granted, or from onActivityResult after the settings screen.
                if (canWriteSettings()) {
                    requestStoragePermission(1, id);
                }
                else {
                    requestWriteSettingsPermission(1, id);
                }
                break;

            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(2, id);
                }
                else {
                    requestWriteSettingsPermission(2, id);
                }
                break;

            // Returns directly, which has the same effect as the break and final return true of
            // the other cases.
            case 3: {
                    if (!alarmAllowed) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }

            case 4: {
                    if (!shareAllowed) break;
                    intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // id is the position stored in onCreateContextMenu.
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            String describedSelection = describeTrack(selected);
                            if (describedSelection.length() == 0) {
                                describedSelection = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, describedSelection);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the fetch.
                            pendingItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

            case 11:
                // Download and play when ready
                {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem selected = playlist.getItem(id);
                    if (selected == null) {
                        break;
                    }
                    // Tracks that cannot be cached and live streams are not downloaded.
                    if (!selected.isCacheable() || selected.type.isLiveStream()) {
                        break;
                    }

                    // Fresh request codes keep these PendingIntents distinct, since PendingIntent
                    // matching ignores extras but not the request code.
                    int notificationId = IdGenerator.next();

                    String title = selected.title;
                    Intent startIntent = new Intent("com.mivorio.dev657132.app931897.audio.action.PLAY", null, this,
                        AudioService.class);
                    startIntent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", id);
                    startIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        startIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_ID", playlist.id);
                    }
                    startIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio496624_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        startIntent.putExtra("com.mivorio.dev657132.app931897.extra.TITLE", title);
                    }

                    // A nested PendingIntent asks the playlist manager to load the saved playlist,
                    // so the play intent fired after the download can find its playlist.
                    Intent loadIntent = Audio496624_PlaylistManager.createLoadIntent(this,
                        "Audio496624_playlist.json");
                    startIntent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    // This PendingIntent starts playing the track once the cache service finishes
                    // the download.
                    PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, startIntent, 0);

                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A bound cache service is called directly; otherwise an intent carries
                        // the same uri, auto-play flag and PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(selected.uri, false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Cache for offline
                {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem selected = playlist.getItem(id);
                    if (selected == null) {
                        break;
                    }
                    // Same eligibility rule as download-and-play.
                    if (!selected.isCacheable() || selected.type.isLiveStream()) {
                        break;
                    }

                    // Downloads for offline use without auto-play.
                    if (cacheService != null) {
                        cacheService.download(selected.uri);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev657132.app931897.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                // Cancel download
                {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist == null || cacheService == null) break;
                    AudioItem selected = playlist.getItem(id);
                    if (selected == null) break;
                    cacheService.cancelDownload(selected.uri);
                }
                break;

            case 14: {
                    // Both this group and the next play the track at the stored position.
                    playTrackAt(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case 15: {
                    playTrackAt(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case 16: {
                    // Pause track
                    if (audioService != null && playlist != null 
                        && playlist.isSameAs(audioService.getPlaylist()) 
                        && playlist.isCurrentIndex(id) 
                        ) {

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: {
                    // Stop track
                    if (audioService != null && playlist != null 
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id) 
                        ) {

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18: {
                    // Reset the track's playback position
                    boolean removed = false;
                    // The current track of an active playlist is also rewound in the service; any
                    // other track only gets its stored cache value set to 0 when the cache service
                    // is bound.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(id), 0);
                            }
                            removed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(id), 0);
                            removed = true;
                        }
                        // The rows are redrawn only when something was reset.
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19:
                // Remove from cache
                {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem selected = playlist.getItem(id);
                    if (selected == null) {
                        break;
                    }
                    if (cacheService != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent is
                        // sent to AudioCacheService.
                        cacheService.deleteCached(selected.uri);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev657132.app931897.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", selected.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group that breaks out of the switch counts as handled.
        return true;
    }

    /**
     * The sound request waiting on a permission answer: code 1, 2 or 3 for ringtone, notification
     * or alarm, and the track position, with -1 meaning none. They outlive the dialogs and the
     * settings screen.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Sets a sound once storage permission is granted: when it already is, setSound runs at once;
     * when a rationale is due, a confirm dialog asks first; otherwise the system request goes out
     * with code as its request code. The answer arrives in onRequestPermissionsResult, where code
     * 2, for example, leads to TYPE_NOTIFICATION.
     */
    private void requestStoragePermission(int code, int index)
    {
        pendingPermissionCode = code;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionCode at click
                                // time, which still holds the code set above.
                                ActivityCompat.requestPermissions(Audio496624.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            default: {
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        }
        else {
            // The three codes map to the RingtoneManager sound types, matching
            // onRequestPermissionsResult.
            switch (code) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                    // grantResults can be empty when the request was interrupted, so its length is
                    // checked before reading it.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after any result, including codes passed on to the
        // superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings; the positive button opens the system screen
     * for this package, and onActivityResult picks the chain back up on return.
     */
    private void requestWriteSettingsPermission(int code, int index)
    {
        pendingPermissionCode = code;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package in this uri must match the app's package, or the
                            // settings screen opens for another app.
                            manageIntent.setData(Uri.parse("package:com.mivorio.dev657132.app931897"));
                            startActivityForResult(manageIntent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    default: {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Request code for the settings screen; it differs from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio496624.this);
        }
        return true;
    }

    /**
     * Shows stream or item info and ends the pending fetch at once. The view work is posted to the
     * handler, so it runs on the thread that created the handler. A song title adds two line
     * separators after the item title: item "Radio" with song "Live" gives "Radio", two line
     * breaks, then "Live".
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String line = System.getProperty("line.separator");

                // No stream info, or the shared empty one, leaves just the title and hides the
                // stream section.
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + line + line + shoutcastInfo.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // A non-zero status reads as online, zero as offline, followed by listeners,
                    // peak, maximum and bitrate, one per line.
                    trackInfoShoutcast = new StringBuilder()
                        .append(getString(shoutcastInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                        .append(line)
                        .append(getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                        .append(line)
                        .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                        .append(line)
                        .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                        .append(line)
                        .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                        .toString();
                }

                // Streams have no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // New info opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastHtml(item.uri);
            }
        });
    }

    /**
     * True only for a non-null url that differs from the value ShoutcastCallback.onError last
     * stored; when false, onPrepareDialog skips the network fetch and shows empty stream info.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private View trackInfoView;

    /**
     * Managed dialogs are built once per id and then prepared on every show; the inflated
     * track-info view is kept so prepareTrackInfoDialog can fill it and onSaveInstanceState can
     * read its scroll.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the dialog either way clears the flag, so onSaveInstanceState
                        // stops saving it as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops only a running task; with none
                        // running, the pending item stays set.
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

    /**
     * Preparing the track-info dialog fills it; preparing the progress dialog starts the fetch for
     * pendingItem, so restoring the progress dialog after recreation starts the fetch again with
     * the restored item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            prepareTrackInfoDialog();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item == null) {
                // With nothing to fetch, the dialog is removed and the failure toasted in a posted
                // call that runs after this prepare returns.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
            else if (item.type.isLiveStream()) {
                // A stream is queried over the network unless its uri matches the value stored by
                // the last error report, in which case empty info is shown.
                if (isDifferentFromLastHtml(item.uri)) {
                    pendingItem = item;
                    // Callbacks are static nested classes that hold the activity and item
                    // explicitly.
                    ShoutcastTask.Callback listener = new ShoutcastCallback(this, item);

                    ShoutcastTask task = new ShoutcastTask(listener);
                    // Recorded before execute so cancelling the dialog can reach the task.
                    pendingTask = task;
                    task.execute(new String[] { item.uri });
                }
                else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            }
            else {
                pendingItem = item;
                MetadataListener listener = new MetadataCallback(this, item);

                // Bundled assets are read through a file descriptor; other items go to the HTTP
                // task.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try {
                        String uri = item.uri;
                        String assetFile = uri;
                        // Assets sit under the playlist folder when one is set: folder "tracks"
                        // and uri "a.mp3" give "tracks/a.mp3".
                        // A progress dialog restored after rotation comes before the playlist,
                        // whose folder is its id.
                        String srcDirectory = (playlist != null) ? playlist.folder : "Audio496624/playlist_2";
                        if (srcDirectory != null && !"".equals(srcDirectory)) {
                            assetFile = srcDirectory + "/" + uri;
                        }
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch below then drops the pending fetch.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // The follow-up is posted rather than run, so it happens after this
                            // prepare returns.
                            handler.post(new ClearTrackInfoTask(this, item));
                        }
                    }
                }
                else {
                    HttpMetadataTask task = new HttpMetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[] { item.uri });
                }
            }
        }
    }

    /**
     * Fills the track info dialog from the six trackInfo strings. Does nothing until
     * showingTrackInfo is set; showDialog(DIALOG_TRACK_INFO) fills the views then.
     */
    void prepareTrackInfoDialog()
    {
        if (showingTrackInfo && trackInfoView != null) {
            final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                }
                else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section's heading, rule and text are shown together when the value is
            // non-empty and hidden with GONE otherwise, so empty fields leave no gaps.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout; only the description section
                        // restores the saved scroll, as it is the one that can grow long.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the finished fetch and blanks the previous track info.
     */
    void clearTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New track info opens at the top of the dialog.
     */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * On return from the settings screen the grant is checked again directly; resultCode is not
     * used, and a pending request continues to the storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE; without a TelephonyManager a radio is
     * assumed.
     */
    private boolean hasMobileNetwork()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }

        switch (manager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio for ringtones, showing a toast and stopping at the first that fails.
     * SetRingtoneService then gets the item, the playlist folder and the sound type.
     */
    private void setSound(int index, int type)
    {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTrackTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTrackTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasMobileNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev657132.app931897.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three sound types, which are the only values setSound
     * receives.
     */
    private String getTrackTypeLabel(int type)
    {
        switch (type)
        {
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

    private static boolean isStorageMounted()
    {
        // Compares the storage state with MEDIA_MOUNTED; a read-only mount does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text wrapped in listening_to. With a title, any non-empty album, artist and
     * year follow in parentheses in that order: title "Song", album "Best" and artist "Band" give
     * "Song (Best, Band)". A title alone gives "Song". Without a title the URI is used alone, and
     * with neither, or a null item, the result is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String s = "";
        if (item != null) {
            String name = item.title;
            if (name == null || name.length() <= 0) {
                String nameFromFile = item.uri;
                if (nameFromFile != null && nameFromFile.length() > 0) {
                    s = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String yearReleased = item.year;
                boolean DISPLAY_ALBUM = album != null && album.length() > 0;
                boolean DISPLAY_ARTIST = artist != null && artist.length() > 0;
                boolean DISPLAY_YEAR = yearReleased != null && yearReleased.length() > 0;
                if (DISPLAY_ALBUM || DISPLAY_ARTIST || DISPLAY_YEAR) {
                    s = name + " (";
                    if (DISPLAY_ALBUM) {
                        s = s + album;
                        if (DISPLAY_ARTIST) {
                            s = s + ", " + artist;
                        }
                        if (DISPLAY_YEAR) {
                            s = s + ", " + yearReleased;
                        }
                    }
                    else if (DISPLAY_ARTIST) {
                        s = s + artist;
                        if (DISPLAY_YEAR) {
                            s = s + ", " + yearReleased;
                        }
                    }
                    else if (DISPLAY_YEAR) {
                        s = s + yearReleased;
                    }
                    s = s + ")";
                }
                else {
                    s = name;
                }

                // When the item shows its uri, the uri follows after a space.
                if (item.showsUri()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }

                    s = s + item.uri;
                }
            }
        }

        // An empty description stays empty so callers can apply their app-name fallback.
        return (s.length() == 0) ? "" : getString(R.string.listening_to, s);
    }

    // Blinks the elapsed time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings the controls in line with the service. The seek bar is looked up again on every call.
     * Without a service, or while it plays another list, everything resets to idle. Otherwise max,
     * position, total time and the title (only when none is shown) come from the service, and
     * playback schedules progressUpdater.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isActive()) {
            seekBar.setMax(audioService.getDuration());

            // A title already shown is kept; only a missing view, a null title or the no_track
            // text takes the service's now-playing text.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int position = audioService.getPosition();
            // -1 means the position is not known, which shows as zero.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Polling starts one second later and keeps itself going while playback lasts.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on every call; only user drags seek, and only on an active
        // playlist, while the elapsed text follows the drag in any case.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        };
        seekBar.setOnSeekBarChangeListener(listener);

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Refreshes the elapsed time every 1000 ms while playing; the chain ends on the first tick
     * after playback stops or after onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                // ProgressBar clamps the -1 to its minimum.
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list there is nothing to sync.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist actualPlaylist = audioService.getPlaylist();
        if (actualPlaylist != null) {
            // init must run before isEqualTo. Callers assign the playlist field
            // first, so playlist and newPlaylist are the same object here.
            Playlist.init();
            if (!actualPlaylist.isEqualTo(playlist)) {
                // A different list that is not isSameAs the service's is never pushed into the
                // service.
                if (!actualPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's own index is kept when its item still matches the playing item.
                // Otherwise the playing item is searched for in the new list, first as an item and
                // then by uri: a current track with uri U at position 4 of the new list gives
                // index 4.
                int testIndex = actualPlaylist.getCurrentIndex();
                if (testIndex == -1
                        || !AudioItem.areSame(actualPlaylist.getItem(testIndex), audioService.getCurrentItem())) {
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        testIndex = newPlaylist.indexOf(track);
                        if (testIndex == -1) {
                            // Not found by item - try by URI
                            testIndex = newPlaylist.indexOfUri(track.uri);
                        }
                    }
                    else {
                        testIndex = -1;
                    }
                }
                // A -1 or out-of-range result leaves the new list's index unchanged.
                if (newPlaylist.isValidIndex(testIndex)) {
                    newPlaylist.setCurrentIndex(testIndex);
                }
            }
            else if (newPlaylist.isValidIndex(actualPlaylist.getCurrentIndex())) {
                // An identical list takes over the service's place in it.
                newPlaylist.setCurrentIndex(actualPlaylist.getCurrentIndex());
            }
            // The new list takes over the service's player state so rows show the right status.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Takes results from the playlist manager and makes the delivered playlist the screen's,
     * carrying over the user's shuffle and repeat modes and keeping the service's place in it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the old list of this screen.
                boolean needRestart = (audioService != null) && (audioService.getPlaylist() == null 
                    || audioService.getPlaylist().isSameAs(playlist));

              	RepeatMode repeatMode = getRepeatMode();
               	PlaylistMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static field instead of the
                // intent.
                Playlist newPlaylist = Audio496624_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Maintain user's shuffle and repeat settings
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back with the user's modes applied.
                    savePlaylist();

                    // The new list goes to the service whenever needRestart is true, whatever
                    // syncServicePlaylist decided.
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this list resumes blinking the elapsed time.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: expanding from the resource arrays follows, and its
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without a save, since expandPlaylist asked
                // the manager to save after expanding.
                boolean needRestart = (audioService != null) && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

            	RepeatMode repeatMode = getRepeatMode();
            	PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio496624_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Maintain user's shuffle and repeat settings
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.STATUS");
                if (status != null){
                	// status must be a PlaylistStatus constant name, or valueOf throws; only
                	// ERROR_EXPANDING has an effect, hiding the spinner.
                	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        			switch(playlistStatus) {
        				case ERROR_SAVING:
        					 break;

        				case ERROR_EXPANDING:
        					hideRefreshAction();
        					break;

        				case ERROR_LOADING:
        					break;

        				default:
        					break;
        			}
                }

            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over the screen's playlist and plays its current index, or index 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev657132.app931897.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev657132.app931897.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // On an active playlist, previous and next go through the service; otherwise only the
            // selection moves in the screen's playlist and the rows are redrawn.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            PlaylistMode mode = getShuffleMode();
            if (mode == PlaylistMode.SEQUENTIAL) {
                updateShuffleIcon(PlaylistMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                updateShuffleIcon(PlaylistMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (mode) {
                case OFF:
                    updateRepeatIcon(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    updateRepeatIcon(RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    updateRepeatIcon(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the spinner on the refresh item, or, before the menu exists, marks it to start when
     * onCreateOptionsMenu runs; the mark also survives recreation in the bundle.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view and any start still waiting.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Views found lazily on first use; onStop nulls seekBar and titleView so they are looked up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMilliseconds limits
     * how old the saved file may be, and onCreate passes 0 when restoring track info.
     */
    private void loadPlaylistAsync(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.action.LOAD", null, this, Audio496624_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496624_playlist.json");
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev657132.app931897.Audio496624.PlaylistManager.action.SAVE", null, this, Audio496624_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app931897.PlaylistManager.extra.FILENAME", "Audio496624_playlist.json");
        // The manager reads the static current playlist, so it is set before the intent is sent.
        Audio496624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ImageButton playButton, pauseButton;

    /**
     * show true asks for the pause button, meaning playback is on; it is dropped when this
     * screen's playlist is not the active one. Exactly one of play and pause is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        if (show) {
            show = isPlaylistActive();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(PlaylistMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable with the primary tint; every other mode resets
            // the drawable and uses the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK swaps in the repeat-one drawable; active modes get the primary tint and
            // OFF the secondary tint.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The PorterDuff filter on the next line replaces this one, so the primary
                    // tint is what shows.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * One toast is reused so quick toggles replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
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

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * The last title set; several methods compare it with the no_track text, and it is saved in
     * the bundle.
     */
    private String statusText;
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * -1 until onCreate reads the theme id.
     */
    int themeId = -1;
    private int lastRotation = -1;

    /**
     * Track index to auto-play once the playlist and service are ready; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Stopping is skipped while the elapsed-time view has not been found; otherwise the timer
     * stops and the view is left visible.
     */
    private void stopBlinking()
    {
        if (blinker != null) {
            View view = currentTimeView;
            if (view != null) {
                blinker.stop();
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Receives stream info from ShoutcastTask; info is shown through showTrackInfo, which posts
     * the view work to the activity's handler.
     */
    static final class ShoutcastCallback implements ShoutcastTask.Callback {
        final Audio496624 outer;
        final AudioItem item;

        ShoutcastCallback(Audio496624 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo info) {
            outer.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int tag) {
            // Only tags -3 and -1 store the html, which isDifferentFromLastHtml then compares with
            // a stream's uri before fetching again.
            if (tag == -3 || tag == -1)
                outer.lastBadHtml = html;
        }
    }

    /**
     * Receives tags read from an asset or over HTTP and fills the track-info fields for the item
     * whose fetch started it.
     */
    static final class MetadataCallback implements MetadataListener
    {
        final Audio496624 outer;
        final AudioItem    item;

        MetadataCallback(Audio496624 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // The progress dialog is removed before the info dialog opens, and clearTrackInfo also
            // drops the pending task and item.
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.outer.clearTrackInfo();
            this.outer.trackInfoTitle = this.item.title;
            // Missing tags leave artist, album and year empty, which hides those sections.
            if (info != null)
            {
                this.outer.trackInfoArtist = info.artist;
                this.outer.trackInfoAlbum = info.album;
                this.outer.trackInfoYear = info.year;
            }
            else
            {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.refreshTrackInfo();
            this.outer.showingTrackInfo = true;
            this.outer.prepareTrackInfoDialog();
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when there is no item to fetch: removes the progress dialog and tells the user that
     * track info could not be loaded.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audio496624 outer;

        TrackInfoErrorTask(Audio496624 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
