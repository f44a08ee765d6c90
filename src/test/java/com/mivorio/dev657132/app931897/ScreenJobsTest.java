/*
 * Checks the jobs each screen offers by launching it through ScreenHarness, so it reaches its
 * playlist manager, AudioService and SetRingtoneService as on a device. Tests wait with h.until on
 * conditions read from the screen's RecyclerView rows, toolbar menu and dialogs, and from
 * AudioService's state, never on fixed delays. The live entry sits in row 3 of the four-row list,
 * and its info comes from a ShoutcastStation or an HttpServer bound to the station's default port.
 * Rotation tests switch the w360dp-h640dp portrait configuration to landscape and recreate the
 * screen through its controller. The helpers at the end find rows, menus, dialogs and shared
 * intents, and pick context menu items.
 */
package com.mivorio.dev657132.app931897;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every screen offers, each through the screen as the app joins it (ScreenHarness): its
 * playlist manager, AudioService, SetRingtoneService and the stand-in station on localhost:8700.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenJobsTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each class is one screen, run through every test below.
        return Arrays.asList(new Object[][] {
            { Audio496624.class },
            { Audio496627.class },
            { Audio496628.class },
            { Audio496633.class },
            { Audio496626.class },
            { Audio496631.class },
            { Audio496632.class },
            { Audio496634.class },
            { Audio496625.class },
            { Audio497273.class },
        });
    }

    private final Class<? extends Activity> screen;
    private final String name;
    private final String prefix;
    private ScreenHarness h;

    public ScreenJobsTest(Class<? extends Activity> screen)
    {
        this.screen = screen;
        this.name = screen.getSimpleName();
        // The same prefix form as the playlist managers', so count can listen for this screen's
        // manager broadcasts.
        this.prefix = "com.mivorio.dev657132.app931897." + name + ".PlaylistManager.";
    }

    @Before
    public void setUp()
    {
        // A new harness per test gives fresh services, so playback state starts over each time.
        h = new ScreenHarness();
    }

    @After
    public void tearDown()
    {
        h.close();
    }

    @Test
    public void listExpandsAndSavesOnFirstLaunchLoadsTheFileNextTimeAndRefreshReexpands() throws Exception
    {
        // The receiver is registered before the launch so the save that follows the first
        // expansion is counted.
        int[] saves = count(prefix + "broadcast.PLAYLIST_SAVED");
        ActivityController<?> first = launch(new Bundle());
        // Row 3 reads "Local station" once the four rows are shown. At least one save must also
        // have arrived.
        h.until(() -> "Local station".equals(rowTitle(first.get(), 3)) && saves[0] > 0);
        int before = saves[0];
        // Finishing the screen leads to one more save, which is awaited before the file is edited.
        h.finish(first);
        h.until(() -> saves[0] > before);
        File file = new File(h.app.getFilesDir(), name + "_playlist.json");
        // Renaming the first track in the file shows whether the next launch loaded the file:
        // "Saved tone" can only come from it, while a fresh expansion gives "Low tone".
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), UTF_8).replace("Low tone", "Saved tone").getBytes(UTF_8));

        Activity a = launch(new Bundle()).get();
        h.until(() -> "Saved tone".equals(rowTitle(a, 0)));
        // The item is kept so its action view can be checked during and after the refresh.
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        assertTrue(menu(a).performIdentifierAction(R.id.refresh, 0));
        // A ProgressBar stands in the item while re-expanding; it goes back to null when done, and
        // the list then shows the titles from resources again.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        h.until(() -> "Low tone".equals(rowTitle(a, 0)) && refresh.getActionView() == null);
    }

    @Test
    public void launchAutoPlaysTrackZeroAndARowTapPlaysItsTrack() throws Exception
    {
        ActivityController<?> c = launch(new Bundle());
        // A plain launch starts track 0 with no tap.
        h.until(() -> playing(0));
        assertTrue(row(c.get(), 2).performClick());
        h.until(() -> playing(2));
        h.finish(c);
        // The stop intent is only queued here; the next until delivers it to AudioService.
        h.app.startService(new Intent(audio().getStopAction(), null, h.app, AudioService.class));

        Bundle fromNotification = new Bundle();
        fromNotification.putBoolean("fromNotification", true);
        // With fromNotification set the screen shows the list but leaves playback stopped.
        ActivityController<?> back = launch(fromNotification);
        h.until(() -> rowTitle(back.get(), 3) != null);
        assertTrue(audio().isStopped());
        h.finish(back);

        Bundle track = new Bundle();
        // AutoPlayTrack picks the track played on launch, here index 1.
        track.putInt("AutoPlayTrack", 1);
        ActivityController<?> t = launch(track);
        h.until(() -> playing(1));
        // Recreated, the screen does not play the requested track again.
        assertTrue(menu(t.get()).performIdentifierAction(R.id.stop, 0));
        h.until(() -> audio().isStopped());
        RuntimeEnvironment.setQualifiers("+land");
        // Adding "+land" and passing the new configuration recreates the screen.
        t.configurationChange(h.app.getResources().getConfiguration()).visible();
        h.until(() -> rowTitle(t.get(), 0) != null);
        assertTrue(audio().isStopped());
    }

    @Test
    public void controlsDriveTheServiceAndFollowIt() throws Exception
    {
        Activity a = launch(new Bundle()).get();
        // "2:00" is the 120000 ms length that the harness gives every MediaPlayer.
        h.until(() -> playing(0) && "2:00".equals(text(a, R.id.time_total)));
        assertEquals("Low tone", text(a, R.id.track_title));

        a.findViewById(R.id.pause).performClick();
        // Pausing swaps the buttons: play shows and pause is hidden.
        h.until(() -> audio().isPaused() && a.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        a.findViewById(R.id.play).performClick();
        h.until(() -> playing(0) && a.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        a.findViewById(R.id.next).performClick();
        h.until(() -> playing(1) && "Middle tone".equals(text(a, R.id.track_title)));
        a.findViewById(R.id.prev).performClick();
        h.until(() -> playing(0) && "Low tone".equals(text(a, R.id.track_title)));

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as when dragging; 61000 ms shows as
        // "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        h.until(() -> seekBar.getProgress() == 61000 && "1:01".equals(text(a, R.id.time_current)));
        assertTrue(audio().getPosition() >= 61000);

        assertTrue(menu(a).performIdentifierAction(R.id.stop, 0));
        h.until(() -> audio().isStopped() && a.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        // Stop returns the shown position to "0:00" and brings back the play button.
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossLaunches() throws Exception
    {
        ActivityController<?> c = launch(new Bundle());
        Activity a = c.get();
        h.until(() -> playing(0));
        // Each click on the repeat indicator announces the new mode in a toast. The menu then sets
        // a mode directly.
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertTrue(menu(a).performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getPlaylistMode());
        menu(a).performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio().getPlaylistMode());
        // Shuffle ends on, so the relaunch below checks that the last choice is the one kept.
        menu(a).performIdentifierAction(R.id.shuffle_mode_on, 0);
        h.finish(c);

        Activity again = launch(new Bundle()).get();
        h.until(() -> rowTitle(again, 3) != null);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // The menu's check marks follow the modes kept by the service.
        assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception
    {
        // Every file descriptor, assets included, maps to the data source "asset", so the artist
        // added below is returned for any asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Activity a = launch(new Bundle()).get();
        h.until(() -> rowTitle(a, 3) != null);
        contextItem(a, 0, "Track info");
        h.until(() -> infoDialog() != null);
        assertEquals("Low tone", text(infoDialog(), R.id.title_text));
        assertEquals("Tone Maker", text(infoDialog(), R.id.artist_text));
        assertEquals("One second at 440 Hz.", text(infoDialog(), R.id.description_text));
        // The station line is hidden for a track that is not the live entry.
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveEntryShowsTheStationStatus() throws Exception
    {
        Activity a = launch(new Bundle()).get();
        h.until(() -> rowTitle(a, 3) != null);
        ShoutcastStation station = new ShoutcastStation(new File(ShoutcastStation.DEFAULT_FOLDER));
        // bind retries while another test still holds the port.
        bind(() -> station.start(ShoutcastStation.DEFAULT_PORT));
        try {
            contextItem(a, 3, "Track info");
            h.until(() -> infoDialog() != null);
        }
        finally {
            // Stopping in finally frees the port even when the dialog never shows.
            station.stop();
        }
        // The title joins "Local station" and the station's current tone name, separated by
        // whitespace.
        assertTrue(text(infoDialog(), R.id.title_text).matches("Local station\\s+tone_\\w+"));
        assertTrue(text(infoDialog(), R.id.shoutcast_text).startsWith("Station online"));
    }

    @Test
    public void trackInfoFailuresShowTheEntryAloneOrTheFailureToast() throws Exception
    {
        Activity a = launch(new Bundle()).get();
        h.until(() -> rowTitle(a, 3) != null);
        // A server without pages answers the status page with 404.
        HttpServer server = bind(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ShoutcastStation.DEFAULT_PORT), 0));
        server.start();
        try {
            contextItem(a, 3, "Track info");
            h.until(() -> infoDialog() != null);
        }
        finally {
            server.stop(0);
        }
        // With no status page the dialog shows the entry's own title and hides the station line.
        assertEquals("Local station", text(infoDialog(), R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // The progress dialog restored with no track pending, as after a finished fetch.
        a.showDialog(3);
        // The restored progress dialog closes itself and the failure toast appears.
        h.until(() -> shadowOf(a).getDialogById(3) == null);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundsGoThroughThePermissionPromptsToSetRingtoneServiceButNotForTheLiveEntry() throws Exception
    {
        // External storage must be mounted for the sound jobs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = shadowOf(h.app.getSystemService(AppOpsManager.class));
        // MODE_DEFAULT leaves write-settings access ungranted, so the first sound job must go
        // through the settings prompt.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Activity a = launch(new Bundle()).get();
        h.until(() -> rowTitle(a, 3) != null);

        contextItem(a, 0, "Set as ringtone");
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request), text(prompt, android.R.id.message));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the work queued by the button, so the settings screen has been started.
        h.until(() -> true);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // Access is granted before the result arrives, so the screen sees it when it resumes the
        // job.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the settings result the screen asks for storage. Granting it here lets the pending
        // job and the two below reach SetRingtoneService.
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

        contextItem(a, 1, "Set as notification sound");
        contextItem(a, 2, "Set as alarm sound");
        // All three defaults are set only once SetRingtoneService has handled each of the three
        // jobs.
        h.until(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE) != null
            && RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION) != null
            && RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM) != null);

        contextItem(a, 3, "Set as alarm sound");
        // The live entry is refused with a toast and no job is sent.
        assertEquals("A live stream cannot be used as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() throws Exception
    {
        Activity a = launch(new Bundle()).get();
        h.until(() -> playing(0));
        assertTrue(menu(a).performIdentifierAction(R.id.share, 0));
        // The menu shares the playing track, while the context menu shares the row's own track.
        assertEquals("Listening to Low tone", sharedText(a));
        contextItem(a, 1, "Share");
        assertEquals("Listening to Middle tone", sharedText(a));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogTheListAndTheControls() throws Exception
    {
        ActivityController<?> c = launch(new Bundle());
        h.until(() -> playing(0) && rowTitle(c.get(), 3) != null);
        contextItem(c.get(), 1, "Track info");
        h.until(() -> infoDialog() != null);

        RuntimeEnvironment.setQualifiers("+land");
        // The track info dialog was open for row 1, so dialog 2 must show "Middle tone" even
        // though track 0 is playing.
        c.configurationChange(h.app.getResources().getConfiguration()).visible();
        Activity a = c.get();
        // Android re-creates and prepares the showing dialog after recreation; Robolectric leaves that to the test.
        a.showDialog(2);
        h.until(() -> "Low tone".equals(rowTitle(a, 0)) && "Low tone".equals(text(a, R.id.track_title)));
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, a.getResources().getConfiguration().orientation);
        assertEquals("Middle tone", text(shadowOf(a).getDialogById(2), R.id.title_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertTrue(playing(0));
    }

    @Test
    public void rotationKeepsAPlayingTrackOtherThanTheFirstCurrent() throws Exception
    {
        ActivityController<?> c = launch(new Bundle());
        h.until(() -> playing(0));
        // A tap on row 2 makes a track other than the first the current one, which recreation must
        // keep.
        assertTrue(row(c.get(), 2).performClick());
        h.until(() -> playing(2));
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(h.app.getResources().getConfiguration()).visible();
        h.until(() -> rowTitle(c.get(), 0) != null);
        assertTrue(playing(2));
    }

    @Test
    public void rotationWhileTheTrackInfoOfAnAssetTrackLoadsShowsItOnceRecreated() throws Exception
    {
        ActivityController<?> c = launch(new Bundle());
        h.until(() -> rowTitle(c.get(), 3) != null);
        // The tags are still being read when the screen rotates.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(c.get(), 0, "Track info");
        ShadowPausedAsyncTask.overrideExecutor(null);

        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(h.app.getResources().getConfiguration()).visible();
        // As Android re-creates and prepares the progress dialog that was showing.
        c.get().showDialog(3);
        // The recreated screen runs the read again and shows the result.
        h.until(() -> infoDialog() != null);
        assertEquals("Low tone", text(infoDialog(), R.id.title_text));
    }

    /** Binds the station's port, waiting while another test holds it. */
    private static <T> T bind(Callable<T> server) throws Exception
    {
        // Up to 100 tries, 100 ms apart, which is about ten seconds. Only BindException is
        // retried; other failures propagate at once.
        for (int tries = 1; ; tries++) {
            try {
                return server.call();
            }
            catch (BindException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private ActivityController<? extends Activity> launch(Bundle extras)
    {
        return h.launch(screen, extras);
    }

    private AudioService audio()
    {
        return h.service(AudioService.class);
    }

    private boolean playing(int index)
    {
        // Paused or stopped playback on the right index does not count.
        return audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == index;
    }

    /** Counts the local broadcasts of an action. */
    private int[] count(String action)
    {
        // An array so the anonymous receiver can change the count the test reads.
        int[] count = { 0 };
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT lets broadcasts that carry that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                count[0]++;
            }
        }, filter);
        return count;
    }

    private static String text(Object parent, int id)
    {
        // The parent must be an Activity or a Dialog and the view must be a TextView, or a
        // ClassCastException is thrown.
        View v = (parent instanceof Activity) ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** A row of the list once laid out, or null. */
    private static View row(Activity a, int position)
    {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Rows not laid out yet have no view holder, which until conditions treat as not ready.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return (holder == null) ? null : holder.itemView;
    }

    private static String rowTitle(Activity a, int position)
    {
        View row = row(a, position);
        return (row == null) ? null : ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    /** The action bar's menu, as the screen built it. */
    private static Menu menu(Activity a)
    {
        // The screen's toolbar has the id action_bar; its menu holds refresh, stop, share and the
        // mode items.
        return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    }

    /** Long-presses the row and picks the labelled item of the context menu that opens. */
    private void contextItem(Activity a, int position, String label) throws Exception
    {
        // The row must already be laid out, or row returns null and this throws.
        assertTrue(row(a, position).performLongClick());
        // The long press opens an AlertDialog whose list adapter holds the context MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                // Drains any services the item started before the caller checks the result.
                h.until(() -> true);
                return;
            }
        }
        throw new AssertionError("no context item " + label);
    }

    /** The showing track info dialog, or null. */
    private static Dialog infoDialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at; it counts only while showing and only if it has the
        // info layout's title view.
        return (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) ? d : null;
    }

    private static String sharedText(Activity a)
    {
        // Takes the next started activity off the queue, so each call reads a new share.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
