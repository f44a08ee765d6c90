/*
 * Robolectric tests of AudioService driven by its action intents and direct calls, on a four-track
 * playlist built from Audio496624's resource arrays. ShadowMediaPlayer reports every source as
 * 1000 ms long and ready at once, and keeps the shadow of the last player created so tests can
 * fire completion and error. Every local broadcast is logged as "NAME:extra". command and run
 * return only the events of one step after the main looper has been idled, so tests compare exact
 * event sequences. The last test makes the service reload its playlist through
 * Audio496624_PlaylistManager.
 */
package com.mivorio.dev657132.app931897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** AudioService started with PLAY on the asset tracks of Audio496624's list. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's actions, extras and broadcasts.
     */
    private static final String A = "com.mivorio.dev657132.app931897.";
    /**
     * Playlist id used for the built list and for the reload through the manager.
     */
    private static final String ID = "Audio496624/playlist_2";

    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private ShadowMediaPlayer player;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so every source
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the shadow of the newest player, so completion and error are fired on the one
        // playing.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(A + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Strips the prefix, leaving names such as STATE_CHANGED.
                String name = i.getAction().substring(A.length() + "broadcast.".length());
                // Takes the first extra present, in the order state, now-playing text, error
                // message, seek position; otherwise the event ends in an empty string, as in
                // "TRACK_CHANGED:".
                String extra = i.getStringExtra(A + "extra.STATE") != null ? i.getStringExtra(A + "extra.STATE")
                        : i.getStringExtra(A + "extra.NOW_PLAYING_TEXT") != null ? i.getStringExtra(A + "extra.NOW_PLAYING_TEXT")
                        : i.getStringExtra(A + "extra.ERROR_MESSAGE") != null ? i.getStringExtra(A + "extra.ERROR_MESSAGE")
                        : i.hasExtra(A + "extra.SEEK_POSITION") ? "" + i.getIntExtra(A + "extra.SEEK_POSITION", 0) : "";
                events.add(name + ":" + extra);
            }
        }, filter);
        // The service is created but never started; setPlaylist gives it the list directly.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = ID;
        builder.className = A + "Audio496624";
        // Four tracks, indices 0 to 3; index 4 is used later as an invalid choice.
        playlist = builder.addTracks(context, R.array.Audio496624_track_files,
                R.array.Audio496624_track_titles, R.array.Audio496624_track_descriptions,
                R.array.Audio496624_track_types).build();
        service.setPlaylist(playlist);
    }

    /** Clears the static instance the managers' hooks reach. */
    @After
    public void tearDown() {
        controller.destroy();
    }

    private List<String> command(String action, int index) {
        Intent intent = new Intent(A + "audio.action." + action);
        // A negative index leaves TRACK_INDEX out, as PAUSE, NEXT, PREV and STOP need.
        if (index >= 0) {
            intent.putExtra(A + "extra.TRACK_INDEX", index);
        }
        // Every command uses start id 1.
        return run(() -> controller.withIntent(intent).startCommand(0, 1));
    }

    private List<String> run(Runnable step) {
        // Clearing first and returning a copy give each step only its own events.
        events.clear();
        step.run();
        // Idling runs posted player callbacks and delivers queued local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(events);
    }

    /**
     * Polls for work that finishes outside the current step, up to 10 seconds, idling the main
     * looper between checks.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(index, playlist.getCurrentIndex());
        // Identity shows the service plays the playlist's own item object.
        assertSame(playlist.getItem(index), service.getCurrentItem());
    }

    /**
     * Walks one track through play, seek, pause, resume, audio-focus changes and stop, checking
     * the exact broadcasts of each step.
     */
    @Test
    public void playPausesSeeksResumesAndStops() {
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Low tone",
                "TRACK_CHANGED:", "STATE_CHANGED:Playing"), command("PLAY", 0));
        assertPlaying(0);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // Comes from the media info provider set in setUp.
        assertEquals(1000, service.getDuration());
        // The foreground notification opens Audio496624 and marks the launch as coming from the
        // notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(A + "Audio496624", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        assertEquals(Arrays.asList("POSITION_CHANGED:500"), run(() -> service.seekTo(500)));
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), command("PAUSE", -1));
        // Pausing while already paused broadcasts nothing.
        assertEquals(Arrays.asList(), command("PAUSE", -1));
        // Playing the paused track resumes without Preparing and keeps the 500 ms position.
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), command("PLAY", 0));
        assertEquals(500, service.getPosition());

        // A transient loss of audio focus pauses; the gain resumes unless a screen cancelled it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The gain after a transient loss resumes playback while auto-resume is left on.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoResume(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        // A new track starts at startPosition, which then goes back to 0.
        service.startPosition = 300;
        // Track 1 is new, so it starts at the preset position.
        command("PLAY", 1);
        assertEquals(300, service.getPosition());
        assertEquals(0, service.startPosition);

        // STOP clears the current item, falls back to the no_track text and stops the service.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), command("STOP", -1));
        assertNull(service.getCurrentItem());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Covers the ends of the list under each repeat mode, then NEXT after an in-place shuffle.
     */
    @Test
    public void nextPreviousAndEndOfTrackFollowTheRepeatMode() {
        command("PLAY", 2);
        // Completion of track 2 moves to track 3, a stream, whose duration reads -1.
        run(player::invokeCompletionListener);
        assertPlaying(3);
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        // With the default repeat mode, NEXT on the last track stays there, and completion of the
        // last track stops playback.
        command("NEXT", -1);
        assertPlaying(3);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), run(player::invokeCompletionListener));
        command("PLAY", 0);
        // PREV on the first track stays on it.
        command("PREV", -1);
        assertPlaying(0);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // ALL_TRACKS wraps in both directions: PREV from 0 goes to 3, NEXT from 3 and completion
        // of 3 go to 0.
        command("PREV", -1);
        assertPlaying(3);
        command("NEXT", -1);
        assertPlaying(0);
        command("PLAY", 3);
        run(player::invokeCompletionListener);
        assertPlaying(0);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same track on completion, so no TRACK_CHANGED is sent.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Low tone",
                "STATE_CHANGED:Playing"), run(player::invokeCompletionListener));
        assertPlaying(0);
        // NEXT still moves on under ONE_TRACK.
        command("NEXT", -1);
        assertPlaying(1);

        // The screens shuffle the service's list in place: the playing item stays current.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        AudioItem playing = service.getCurrentItem();
        List<AudioItem> before = Arrays.asList(playlist.getItem(0), playlist.getItem(1),
                playlist.getItem(2), playlist.getItem(3));
        // The shuffle keeps the same four items and the same current item.
        playlist.shuffle();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertSame(playing, playlist.getCurrentItem());
        assertEquals(new HashSet<>(before), new HashSet<>(Arrays.asList(playlist.getItem(0),
                playlist.getItem(1), playlist.getItem(2), playlist.getItem(3))));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The modulo wraps from the last index to 0; NEXT then follows the shuffled order.
        AudioItem following = playlist.getItem((playlist.getCurrentIndex() + 1) % 4);
        command("NEXT", -1);
        assertSame(following, service.getCurrentItem());
    }

    @Test
    public void playReportsMissingPlaylistsTracksAndPlayerFailures() {
        // Without a playlist, PLAY reports Stopped and then the no_playlist error.
        service.setPlaylist(null);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:" + context.getString(R.string.error_no_playlist)),
                command("PLAY", 0));
        service.setPlaylist(playlist);
        // Index 4 is past the four tracks, so only the error is sent and the state is not changed.
        assertEquals(Arrays.asList("ERROR:" + context.getString(R.string.error_could_not_get_selected_item)),
                command("PLAY", 4));

        // The shadow throws IOException when the station's URL is set as the source, after
        // Preparing, the title and TRACK_CHANGED have gone out.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8700/"), new IOException());
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Local station",
                "TRACK_CHANGED:", "STATE_CHANGED:Stopped", "ERROR:Unable to play Local station"),
                command("PLAY", 3));
        command("PLAY", 0);
        // A player error while track 0 plays stops it and reports its title.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Low tone"),
                run(() -> player.invokeErrorListener(1, 0)));
    }

    @Test
    public void downloadPlayWaitsForTheManagerToReloadThePlaylist() throws Exception {
        // Writes the playlist to the file the manager will load.
        new Playlist.PlaylistFile(playlist).save(context, "Audio496624_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent(A + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(A + "extra.TRACK_INDEX", 1);
        play.putExtra(A + "extra.PLAYLIST_ID", ID);
        play.putExtra(A + "extra.PLAYLIST_MANAGER_PREFIX", Audio496624_PlaylistManager.getActionPrefix());
        play.putExtra(A + "extra.TITLE", "Middle tone");
        // The service has no playlist, so PLAY must start this load intent and wait for the
        // manager.
        play.putExtra(A + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio496624_PlaylistManager.createLoadIntent(context, "Audio496624_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        // Before the load finishes, the service shows Preparing with the TITLE extra as the
        // now-playing text.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Middle tone"),
                run(() -> controller.withIntent(play).startCommand(0, 1)));
        // The load intent the service started is taken from the shadow and delivered to a manager
        // built here.
        Intent load = shadowOf(context).getNextStartedService();
        Robolectric.buildService(Audio496624_PlaylistManager.class, load).create().startCommand(0, 1);
        // The load finishes later, so the test polls until the service plays.
        waitFor(service::isPlaying);
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("tone_middle.wav", service.getCurrentItem().uri);

        // With the file gone, the load fails and the service ends stopped with the no_playlist
        // error.
        context.deleteFile("Audio496624_playlist.json");
        service.setPlaylist(null);
        run(() -> controller.withIntent(play).startCommand(0, 2));
        load = shadowOf(context).getNextStartedService();
        Robolectric.buildService(Audio496624_PlaylistManager.class, load).create().startCommand(0, 1);
        waitFor(() -> events.contains("ERROR:" + context.getString(R.string.error_no_playlist)));
        assertTrue(service.isStopped());
    }
}
