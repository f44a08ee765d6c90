/*
 * These tests start SetRingtoneService from an intent, wait for its local broadcast, and then
 * check which action arrived and what the shadow content resolver recorded. Each test starts the
 * service with an intent that carries the audio item, the folder and the ringtone type. It then
 * runs the main looper until the service's RINGTONE_SET or ERROR broadcast is delivered. An asset
 * tone should become one inserted MediaStore row marked as an alarm, with the asset's bytes
 * written to that row. An HTTP link that answers with an HTML page should give ERROR, with no row
 * inserted and no file left in the cache directory.
 */
package com.mivorio.dev657132.app931897;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Action names and extra keys both take the service's class name and a dot as their prefix, so
     * the filter and the intent build every key from this.
     */
    private static final String PREFIX = "com.mivorio.dev657132.app931897.SetRingtoneService.";
    /**
     * The asset folder the service is told to use; the first test opens the same path to compare
     * the copied bytes.
     */
    private static final String FOLDER = "Audio496624/playlist_2";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main looper in the order the broadcasts arrive; the wait loop
     * stops at the first entry, and the tests expect exactly one.
     */
    private final List<String> actions = new ArrayList<>();

    /** Starts the service as the screens do and waits for its broadcast. */
    private void setSound(AudioItem item, int type) throws InterruptedException {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter matches an intent only if it holds every category the intent carries, so this
        // also lets through broadcasts that carry the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1 on the test thread;
        // the work may end on another thread, which is why the loop below polls.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits at most 1000 × 10 ms, about 10 s, and idles the main looper on each pass so that
        // posted broadcasts get delivered; on timeout actions stays empty and the assertions
        // report it.
        for (int i = 0; i < 1000 && actions.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void assetBecomesAlarmRow() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver hands this stream to whoever opens EXTERNAL_CONTENT_URI/1 for
        // writing, so the test expects the inserted row to come back with id 1.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        // A FILE item with a bare file name, which the service is expected to read as an asset
        // from FOLDER.
        setSound(new AudioItem("tone_low.wav", "Low tone", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);

        assertEquals(Collections.singletonList(PREFIX + "RINGTONE_SET"), actions);
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Expected row: the file name as display name, the item's title, audio/x-wav for a .wav,
        // the Alarms relative path for TYPE_ALARM, and only IS_ALARM set.
        assertEquals(Arrays.asList("tone_low.wav", "Low tone", "audio/x-wav", "Alarms", true, false, false),
                Arrays.asList(row.get(MediaStore.MediaColumns.DISPLAY_NAME), row.get(MediaStore.MediaColumns.TITLE),
                        row.get(MediaStore.MediaColumns.MIME_TYPE), row.get(MediaStore.MediaColumns.RELATIVE_PATH),
                        row.get(MediaStore.Audio.AudioColumns.IS_ALARM), row.get(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                        row.get(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        // The written bytes must equal the asset byte for byte, so the copy must not alter the
        // data.
        try (InputStream tone = app.getAssets().open(FOLDER + "/tone_low.wav")) {
            assertArrayEquals(tone.readAllBytes(), written.toByteArray());
        }
    }

    @Test
    public void pageInsteadOfAudioIsAnError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Length -1 sends no body; the status is 200, so only the text/html Content-Type shows
            // that this is not audio.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The path ends in .mp3, so the service cannot tell from the name alone that it is a
            // page.
            setSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/login.mp3", "Login", "",
                    AudioItem.TrackType.FILE), RingtoneManager.TYPE_RINGTONE);
        } finally {
            // Stops the server in finally so that the port is freed even if setSound throws.
            server.stop(0);
        }
        assertEquals(Collections.singletonList(PREFIX + "ERROR"), actions);
        assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
        // After the error no download may remain in the cache directory.
        assertEquals(0, app.getCacheDir().list().length);
    }
}
