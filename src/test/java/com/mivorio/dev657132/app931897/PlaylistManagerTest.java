/*
 * Runs the same three tests against every AudioNNN_PlaylistManager service, which it loads by name
 * through reflection and starts with Robolectric's ServiceController. Each test builds an intent
 * whose action carries the manager's own prefix and whose extras carry the shared EXTRA prefix. It
 * hands the intent over through send, then collects the manager's local broadcasts in received
 * until the expected count arrives. The manager's static playlist is reached only through
 * staticPlaylist, and setUp clears it so no test sees a playlist left by another. Results are
 * checked in three places: the broadcasts' STATUS extra, the STATUS string in the manager's shared
 * preferences, and the JSON file in the app's private files.
 */
package com.mivorio.dev657132.app931897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The eleven playlist managers share one template; each is driven through its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use one fixed prefix for every manager, while actions and broadcasts use the
     * per-manager prefix built in the constructor.
     */
    private static final String EXTRA = "com.mivorio.dev657132.app931897.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * The same playlist id is used whichever manager is under test, so the expanded and saved
     * playlist always carries this id.
     */
    private static final String ID = "Audio496624/playlist_2";

    /**
     * The name pattern labels each run with its manager name, for example "Audio496623".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        for (String n : new String[] {"496623", "496624", "496625", "496626", "496627", "496628",
                "496631", "496632", "496633", "496634", "497273"}) {
            // Each suffix becomes one test instance whose only argument is the screen name, such
            // as "Audio496624".
            list.add(new Object[] {"Audio" + n});
        }
        return list;
    }

    private final String name;
    private final String prefix;
    private Context context;
    private ServiceController<? extends IntentService> controller;
    /**
     * Filled by the receiver on the main looper and cleared at the start of every send, so it only
     * ever holds the broadcasts of the latest command.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Incremented before every startCommand, so each command gets its own start id, as Android
     * would give it.
     */
    private int startId;

    public PlaylistManagerTest(String name) {
        this.name = name;
        // For "Audio496623" this is
        // "com.mivorio.dev657132.app931897.Audio496623.PlaylistManager.", to which send appends
        // "action." and setUp appends "broadcast.".
        this.prefix = "com.mivorio.dev657132.app931897." + name + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // create() only runs onCreate. Intents are delivered later, one at a time, by send through
        // startCommand.
        controller = Robolectric.buildService(managerClass()).create();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent matches a filter only if all of its categories are in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The playlist is static and so outlives a test; passing Void.class with a null value
        // calls the setter with null to clear it.
        staticPlaylist(Void.class, null);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends IntentService> managerClass() throws Exception {
        // For "Audio496624" this loads Audio496624_PlaylistManager. The unchecked cast holds only
        // if that class extends IntentService, which create() relies on.
        return (Class<? extends IntentService>) Class.forName(
                "com.mivorio.dev657132.app931897." + name + "_PlaylistManager");
    }

    /** Calls the manager's static setter (value non-null or type Void) or getter. */
    private Playlist staticPlaylist(Class<?> set, Playlist value) throws Exception {
        // A null set selects a no-argument static method returning Playlist; anything else selects
        // a static method taking one Playlist. The first match wins, so the manager is expected to
        // declare one of each.
        for (Method m : managerClass().getDeclaredMethods()) {
            boolean setter = m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class;
            boolean getter = m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class;
            if (Modifier.isStatic(m.getModifiers()) && (set == null ? getter : setter)) {
                // The accessors may be private, so access checks are switched off before the call.
                m.setAccessible(true);
                return (Playlist) m.invoke(null, set == null ? new Object[0] : new Object[] {value});
            }
        }
        throw new AssertionError("no static playlist accessor");
    }

    /** Sends the intent to the manager and waits for the given number of broadcasts. */
    private List<Intent> send(String action, int broadcasts, Object... extras) throws Exception {
        Intent intent = new Intent(prefix + "action." + action);
        // Extras come in key and value pairs, so an odd count would overrun the array. Values that
        // are not String, Integer or Long are cast to Boolean, and any other type fails that cast.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object v = extras[i + 1];
            if (v instanceof String) intent.putExtra(key, (String) v);
            else if (v instanceof Integer) intent.putExtra(key, (Integer) v);
            else if (v instanceof Long) intent.putExtra(key, (Long) v);
            else intent.putExtra(key, (Boolean) v);
        }
        received.clear();
        // The IntentService handles the command on its own worker thread and returns at once, so
        // the broadcasts it sends must be waited for.
        controller.withIntent(intent).startCommand(0, ++startId);
        long end = System.currentTimeMillis() + 10000;
        // LocalBroadcastManager delivers on the main looper, so the looper is idled every 5 ms
        // until enough broadcasts arrive or 10 seconds pass. With an expected count of 0 the loop
        // does not run at all.
        while (received.size() < broadcasts && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An exact count both reports a timeout and catches a burst of extra broadcasts that
        // arrived within the same idle.
        assertEquals(broadcasts, received.size());
        // The list is copied because the next send clears received.
        return new ArrayList<>(received);
    }

    private void assertBroadcast(Intent intent, String action, String status) {
        assertEquals(prefix + "broadcast." + action, intent.getAction());
        // A null status asserts that the broadcast has no STATUS extra.
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    private String storedStatus() {
        // The preferences file is named after the manager prefix without its trailing dot. A mode
        // of 0 is MODE_PRIVATE.
        return context.getSharedPreferences("com.mivorio.dev657132.app931897." + name
                + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private void writeFile(String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content, so each call leaves exactly the given text in
        // the file.
        FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private Playlist seed() {
        // The seed carries no tracks; EXPAND fills them from the resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.className = "com.mivorio.dev657132.app931897.Audio496624";
        return builder.build();
    }

    @Test
    public void expandSavesThenLoadsFresh() throws Exception {
        staticPlaylist(Playlist.class, seed());
        // SAVE_AFTER_EXPANDING makes one command produce two broadcasts in order,
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        List<Intent> out = send("EXPAND", 2, "FILES_RES_ID", R.array.Audio496624_track_files,
                "TITLES_RES_ID", R.array.Audio496624_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio496624_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio496624_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
        assertBroadcast(out.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals(ID, out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(out.get(1), "PLAYLIST_SAVED", null);
        assertEquals("SAVED", storedStatus());
        Playlist expanded = staticPlaylist(null, null);
        // Four tracks come from the four parallel resource arrays.
        assertEquals(4, expanded.size());
        assertEquals("Low tone", expanded.getItem(0).title);

        // The file is read directly rather than through the manager, to check the stored id, the
        // track count and a timestamp from the last minute.
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                context.getFileStreamPath(FILE).toPath()), "UTF-8"));
        assertEquals(ID, json.getString("id"));
        assertEquals(4, json.getJSONArray("tracks").length());
        assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < 60000);

        // Clearing the static playlist makes the LOAD below depend on the file alone.
        staticPlaylist(Void.class, null);
        // 86400000 ms is one day; the file was written moments ago, so it counts as FRESH.
        out = send("LOAD", 1, "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        assertBroadcast(out.get(0), "PLAYLIST_LOADED", null);
        assertEquals("FRESH", storedStatus());
        Playlist loaded = staticPlaylist(null, null);
        assertTrue(loaded.isEqualTo(expanded));
        // After a load the folder equals the playlist id and the current index starts at 0.
        assertEquals(ID, loaded.folder);
        assertEquals(0, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(3).type.isLiveStream());
        assertEquals("One second at 440 Hz.", loaded.getItem(0).description);
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        context.deleteFile(FILE);
        // With the file deleted the manager reports NOT_FOUND and does not fall back to anything
        // else.
        assertBroadcast(send("LOAD", 1, "FILENAME", FILE).get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        writeFile("{\"id\":\"" + ID + "\",\"timestamp\":1000,\"tracks\":[]}");
        // With no MAX_AGE_MILLISECS extra the manager's default age applies, and a timestamp of
        // 1000 ms after the epoch is older than that default.
        assertBroadcast(send("LOAD", 1, "FILENAME", FILE).get(0), "PLAYLIST_NOT_LOADED", "STALE");
        assertEquals("STALE", storedStatus());
        // A maximum age of 0 takes any age.
        assertBroadcast(send("LOAD", 1, "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L).get(0),
                "PLAYLIST_LOADED", null);

        // A file that is not a playlist fails without an exception.
        writeFile("[1, 2]");
        // A JSON array instead of an object counts as a load error, recorded both in the broadcast
        // and in the preferences.
        assertBroadcast(send("LOAD", 1, "FILENAME", FILE).get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals("ERROR_LOADING", storedStatus());

        // An empty file name gives the general ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertBroadcast(send("LOAD", 1, "FILENAME", "").get(0), "ERROR", "ERROR_LOADING");
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsLaterWork() throws Exception {
        // setUp cleared the static playlist, so saving with nothing to save fails with
        // ERROR_SAVING.
        assertBroadcast(send("SAVE", 1, "FILENAME", FILE).get(0), "ERROR", "ERROR_SAVING");

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Title");
        builder.author = "Author";
        // The four arrays are parallel, one entry per track: file, title, description and type.
        staticPlaylist(Playlist.class, builder.addTracks(new String[] {"a.wav"},
                new String[] {"A"}, new String[] {""}, new String[] {"FILE"}).build());
        List<Intent> out = send("SAVE", 1, "FILENAME", FILE);
        assertBroadcast(out.get(0), "PLAYLIST_SAVED", null);
        // The saved broadcast echoes the file name that was passed in.
        assertEquals(FILE, out.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", storedStatus());
        // Reading the file back through PlaylistFile checks the round trip. The link was never
        // set, so it comes back null.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        Playlist saved = file.toPlaylist(context);
        assertEquals("Title", saved.title);
        assertEquals("Author", saved.author);
        assertNull(saved.link);
        assertEquals("a.wav", saved.getUri(0));

        // The cancelled flag stays set, so work that reaches the queue afterwards is cancelled.
        send("CANCEL", 0);
        // The LOAD arrives after CANCEL and reports CANCELLED_LOADING instead of reading the file
        // that was just saved.
        assertBroadcast(send("LOAD", 1, "FILENAME", FILE).get(0), "ERROR", "CANCELLED_LOADING");
        assertEquals("CANCELLED_LOADING", storedStatus());
        assertBroadcast(send("EXPAND", 1, "FILES_RES_ID", R.array.Audio496624_track_files).get(0),
                "ERROR", "CANCELLED_EXPANDING");
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }
}
