/*
 * Plays one playlist item at a time on a MediaPlayer and reports every change as a local
 * broadcast. Commands arrive as start intents through onStartCommand, while bound screens read the
 * state and change the playlist, repeat mode and position through the public methods. play builds
 * a fresh player for each item and prepares it asynchronously; onPrepared starts it, and
 * onCompletion moves on according to the repeat mode. Failures go through fail, which ends in
 * Stopped plus ERROR. setState alone updates the state, mirrors it into the playlist, broadcasts
 * it and moves the service into or out of the foreground.
 */
package com.mivorio.dev657132.app931897;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over, one item at a time on a MediaPlayer, and tells the
 * screens about it with local broadcasts. Screens bind to it in this process; PLAY starts it, so
 * playback outlives the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev657132.app931897.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    /** The channel AudioCacheService creates, so the app has one. */
    private static final String CHANNEL = "audio_cache";

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** Where the next track started by PLAY, NEXT or PREV begins, in ms; reset once used. */
    public int startPosition;

    /**
     * Main-looper handler onto which onPlaylistLoaded moves work from the managers' worker thread.
     * onDestroy clears it, so no late post plays on a destroyed service.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    /**
     * Null when stopped or waiting; play makes a new one for each item. The PAUSE command,
     * getDuration, getPosition and seekTo use it only in Playing or Paused, states reached only
     * after play created it.
     */
    private MediaPlayer player;
    /**
     * Value taken from START or PLAY and echoed in every STATE_CHANGED broadcast; it is 0 when the
     * extra is absent.
     */
    private int playerType;
    /**
     * Fallback that getRepeatMode uses when no playlist is set or the playlist has no mode of its
     * own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set when a transient focus loss paused playback, so the next focus gain resumes it.
     */
    private boolean autoResume;
    private String nowPlayingText;
    /** Set while a PLAY waits for its playlist to be loaded by the screen's manager. */
    private String awaitedPlaylistId;
    /**
     * Index handed to play once the awaited list arrives; -1 means the playlist's current index.
     */
    private int awaitedIndex;
    /**
     * Non-null only while a wait is active, which is when stopWaiting has a receiver to
     * unregister.
     */
    private BroadcastReceiver loadFailedReceiver;

    /**
     * Called by the managers on their worker thread once a source list is expanded. The screens
     * hand the expanded list over themselves, so there is nothing to do.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    /**
     * Called by the managers on their worker thread after a fresh load. Plays the list if a PLAY
     * waits for it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Takes one read of instance, so a destroy after the check cannot null it here. The posted
        // task still compares the awaited id, which stopWaiting clears.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ignores loads of other lists, and loads that arrive after the wait has
                    // ended.
                    if (playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                        service.stopWaiting();
                        service.setPlaylist(playlist);
                        service.play(service.awaitedIndex, true);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the static hook and drops pending posts first, so no queued onPlaylistLoaded task
        // runs afterwards; then ends any wait and frees the player.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        stopWaiting();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same service object.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        } else if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            // -1 when absent, which play reads as the playlist's current index.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // No id, or the id of the list already held, plays at once: a PLAYLIST_ID equal to
            // playlist.id with TRACK_INDEX 3 plays item 3. Any other id starts a wait for that
            // list.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                play(index, true);
            } else {
                awaitPlaylist(playlistId, index, intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE outside Playing is ignored, which also keeps a null player from being touched.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Ends playback and the started state; bound screens keep the service alive until they
            // unbind.
            stop();
            stopSelf();
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            // The playlist moves its own index; with no playlist, play below reports the error.
            if (playlist != null) {
                if (ACTION_PREV.equals(action)) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
            }
            // resume is false, so PREV or NEXT onto the paused track restarts it instead of
            // resuming it.
            play(-1, false);
        }
        // The system does not restart the service after killing it, so commands are not replayed.
        return START_NOT_STICKY;
    }

    /**
     * Plays the item at index, or at the playlist's current index when index is negative. With
     * resume, an item paused at that index goes on where it paused.
     */
    private void play(int index, boolean resume) {
        // A command that plays ends any wait for another screen's playlist.
        stopWaiting();
        if (playlist == null) {
            // Stops first, so screens see Stopped before ERROR.
            stop();
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // A negative current index, meaning none is chosen yet, falls back to the first item.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When getItem gives null, only the error is sent; the current player and state stay as
        // they were.
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Resumes the paused player, keeping its position, instead of preparing again. This needs
        // the same URI, so a different item at that index is prepared afresh.
        if (resume && state == PlaybackState.Paused && item.isSameTrack(currentItem)) {
            startPlayer();
            return;
        }
        playlist.setCurrentIndex(index);
        // Computed before currentItem is replaced. Replaying the same URI, as with ONE_TRACK,
        // sends no TRACK_CHANGED.
        boolean changed = !AudioItem.areSame(item, currentItem);
        releasePlayer();
        currentItem = item;
        // Falls back to the URI when the title is missing or empty.
        nowPlayingText = item.title == null || item.title.isEmpty() ? item.uri : item.title;
        // Broadcasts Preparing and enters the foreground before the new player exists.
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        if (changed) {
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        player = new MediaPlayer();
        // The player holds a partial wake lock while it plays, so playback goes on with the screen
        // off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Assets open relative to the playlist folder: folder "intro" and uri "a.mp3" open
            // "intro/a.mp3". Other URIs go to the player as they are.
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has it.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Asynchronous, so onPrepared or onError follows later through the listeners set
            // above.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed open or data source goes to Stopped with an ERROR that names the track.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applies the pending position once and then resets it, so only the first prepared track
        // starts mid-way: 30000 starts at 30 s, and the next track starts from 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        startPlayer();
    }

    private void startPlayer() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the item again; otherwise the next one, and OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Only OFF stops here: with OFF and size 5, completing index 3 plays the next item, while
        // completing index 4 stops.
        if (playlist == null || (mode == Playlist.RepeatMode.OFF
                && playlist.getCurrentIndex() >= playlist.size() - 1)) {
            stop();
            return;
        }
        // ONE_TRACK keeps the index, so play restarts the same item on a new player.
        if (mode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        play(-1, false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not follow.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // Reports where the player actually landed, which may differ from the requested position.
        intent.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
        send(intent);
    }

    /** A transient loss pauses with auto-resume; the gain resumes if that is still wanted. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain clears autoResume in every case, so a second gain never resumes.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlaybackState.Paused) {
                startPlayer();
            }
            autoResume = false;
        } else if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // A permanent loss pauses for good; transient and ducking losses resume on the next
            // gain.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    /** The player failed on the current item: Stopped, then ERROR. */
    private void fail() {
        // Saved before stop clears nowPlayingText, so the message still names the failed track.
        String text = nowPlayingText;
        stop();
        sendError(getString(R.string.error_playing_track, text));
    }

    /**
     * Also the reset after every error. It ends any wait, drops the player and audio focus, then
     * broadcasts Stopped, which leaves the foreground.
     */
    private void stop() {
        stopWaiting();
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * A PLAY for another screen's list: the screen's manager reloads it from its file, and
     * onPlaylistLoaded plays it.
     */
    private void awaitPlaylist(String playlistId, int index, Intent intent) {
        // Discards the current playback; the old playlist stays set until the awaited one arrives.
        stopWaiting();
        releasePlayer();
        currentItem = null;
        awaitedPlaylistId = playlistId;
        awaitedIndex = index;
        // Shows the title given by the caller while the list loads.
        nowPlayingText = intent.getStringExtra(EXTRA + "TITLE");
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        // Failure actions are built from the manager's prefix: the prefix "x." gives
        // "x.broadcast.ERROR". Either failure action ends the wait with Stopped and an error.
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is triggered, so a failure broadcast caused by the send below
        // reaches it.
        loadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                stop();
                sendError(getString(R.string.error_no_playlist));
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(loadFailedReceiver, filter);
        // Asks the owning screen's manager to reload the list, and onPlaylistLoaded finishes the
        // wait; a cancelled PendingIntent fails the wait at once.
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            stop();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void stopWaiting() {
        // Clearing the id stops onPlaylistLoaded from matching; repeated calls do nothing more.
        awaitedPlaylistId = null;
        if (loadFailedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The only writer of state; it also stores the state on the playlist object that the
        // screens share.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
        // Stopped removes the notification. Paused leaves the foreground but keeps a dismissable
        // notification, updated by id. Preparing and Playing enter the foreground or refresh its
        // notification.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(R.id.audio_playback_notification, buildNotification());
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /** Opens the screen that owns the playlist, without restarting what plays. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setOngoing(state == PlaybackState.Playing);
        Playlist list = playlist;
        // Without a className, an id such as "Screen/x" gives PREFIX + "Screen"; an id without '/'
        // gets no content intent.
        String className = list == null ? null : list.className;
        if (className == null && list != null && list.id != null && list.id.contains("/")) {
            className = PREFIX + list.id.substring(0, list.id.indexOf('/'));
        }
        if (className != null) {
            Intent intent = new Intent().setClassName(this, className);
            // SINGLE_TOP reuses the screen when it is already on top, and the extra marks the
            // launch as coming from the notification.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromNotification", true);
            // Request code 0 with UPDATE_CURRENT makes every notification share one PendingIntent,
            // whose extras are refreshed.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        // A null text is sent as "", so receivers always get a non-null string.
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText == null ? "" : nowPlayingText);
        send(intent);
    }

    /** Sent after STATE_CHANGED, so the Stopped handler does not blank the message. */
    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, to match the receivers' filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The very object last set, shared with the screens; may be null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist; the item in the player stays current until the next command. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Callers pass false to cancel a resume pending after a transient loss of audio focus. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Null when Stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms; -1 when not prepared or for a live stream. */
    public int getDuration() {
        AudioItem item = currentItem;
        // Live streams report -1; the player is set in both of these states.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused)
                && !item.type.isLiveStream() ? player.getDuration() : -1;
    }

    /** In ms; -1 when Stopped or Preparing. */
    public int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** There is a current track. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /** The current item plays from a network URI, not from an asset. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && !item.isAsset();
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // The playlist's own mode wins; the service field is the fallback.
        return list != null && list.repeatMode != null ? list.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in both places, so it still applies when a later playlist has no mode of its own.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        Playlist list = playlist;
        // SEQUENTIAL when there is no playlist, or when the playlist has no mode.
        return list != null && list.playlistMode != null
                ? list.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These getters expose the private action strings for building the start intents that
        // onStartCommand handles.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Sends POSITION_CHANGED once the seek completes; ignored unless Playing or Paused. */
    public void seekTo(int ms) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(ms);
        }
    }
}
