/*
 * These tests check ShoutcastTask and AssetMetadataTask. ShoutcastTask runs against a local HTTP
 * server whose /7.html answer takes its status code and body from fields the test changes between
 * runs. Every callback is written into calls as one string, so a single list comparison checks
 * both the order and the content. AssetMetadataTask gets an asset that Robolectric's metadata
 * retriever has been told to reject.
 */
package com.mivorio.dev657132.app931897;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** ShoutcastTask's status page parse and error codes, and AssetMetadataTask on an unreadable asset. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Callbacks from all runs in order; errors and empty infos each add one entry.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Both fields are volatile because the test thread writes them and the server's handler thread
     * reads them.
     */
    private volatile int code;
    private volatile String body;

    /** Runs the task and delivers its onPostExecute. */
    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to 15 s for doInBackground, and otherwise throws TimeoutException.
        // onPostExecute is posted to the main looper, so the idle call delivers it.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shoutcast(String url) throws Exception {
        run(new ShoutcastTask(new ShoutcastTask.Callback() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo i) {
                // empty() is compared by identity. A full info is written as its six numbers
                // joined by commas, then "|" and the song title, e.g. "3,1,5,100,2,128|Artist -
                // Song, Part 2".
                calls.add(i == ShoutcastInfo.empty() ? "empty" : i.currentListeners + "," + i.status + "," + i.peakListeners
                        + "," + i.maxListeners + "," + i.uniqueListeners + "," + i.bitrate + "|" + i.getSongTitle());
            }

            @Override
            public void onError(String html, int errorCode) {
                calls.add(errorCode + " " + html);
            }
        }).execute(url));
    }

    @Test
    public void statusLineParseAndErrorCodes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, while the task is given /stream. The task has to derive the
        // status page from the stream URL's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Errors report this stream URL as given, not the /7.html address.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        code = 200;
        // Includes a space before the 1 and a comma inside the title. The expected result shows
        // that the spaced field still parses as 1 and that everything after the sixth comma stays
        // in the title.
        body = "<HTML><BODY>3, 1,5,100,2,128,Artist - Song, Part 2</BODY></HTML>";
        shoutcast(url);
        // A page without the status line gives error -1 and then the empty info, two entries.
        body = "<html><body>Station is down</body></html>";
        shoutcast(url);
        // Same body with HTTP 404, which gives -3 and then empty.
        code = 404;
        shoutcast(url);
        // With the server stopped the connection is refused, which gives -2 and then empty.
        server.stop(0);
        shoutcast(url);
        assertEquals(Arrays.asList("3,1,5,100,2,128|Artist - Song, Part 2", "-1 " + url, "empty", "-3 " + url, "empty",
                "-2 " + url, "empty"), calls);
    }

    @Test
    public void unreadableAssetGivesNoTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio496624/playlist_2/tone_low.wav");
        // Registers the exception for the data source built from the same descriptor, offset and
        // length, so the retriever throws when the task sets that source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new IllegalArgumentException("not a media file"));
        // The task reports null when the source cannot be read; String.valueOf turns it into
        // "null".
        run(new AssetMetadataTask(info -> calls.add(String.valueOf(info))).execute(afd));
        assertEquals(Arrays.asList("null"), calls);
    }
}
