/*
 * Fetches a Shoutcast server's status line for a stream URL. doInBackground derives the
 * status-page URL from the stream's protocol, host and port, reads the whole body and parses it.
 * On failure it returns null and records an error code. onPostExecute turns null into onError
 * followed by onShoutcastInfo with the empty instance, so the callback gets exactly one info per
 * completed run. The fields streamUrl and errorCode carry the run's state from doInBackground to
 * onPostExecute.
 */
package com.mivorio.dev657132.app931897;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page (/7.html) of a Shoutcast stream's server.
 */
public class ShoutcastTask extends MetadataTask<String, ShoutcastInfo> {

    /**
     * Both methods are called from onPostExecute, never from the background step.
     */
    public interface Callback {
        /** Once per run that is not cancelled; ShoutcastInfo.empty() after a failure. */
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * On failure, before onShoutcastInfo. url is the stream URL; errorCode is -1 when the
         * body is not a status line, -2 on an I/O failure, -3 on an HTTP status other than 200.
         */
        void onError(String url, int errorCode);
    }

    private static final int TIMEOUT_MS = 10000;

    private final Callback callback;
    private String streamUrl;
    private int errorCode;

    public ShoutcastTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        streamUrl = params[0];
        try {
            URL stream = new URL(streamUrl);
            // Drops the stream's path and query. A stream on port 8000 with path /stream gives
            // /7.html on the same host and port, and a URL without a port passes -1, which keeps
            // the protocol's default.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                // Shoutcast servers answer other agents with the audio stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // getResponseCode sends the request; any status other than 200 is reported as -3
                // before the body is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                // parse returns null for a body that is not a status line, giving -1. A malformed
                // URL or a failed read throws an IOException, which the catch below records as -2.
                ShoutcastInfo info = parse(read(connection.getInputStream()));
                if (info == null) {
                    errorCode = -1;
                }
                return info;
            } finally {
                // Runs after either return as well as after an exception.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(streamUrl, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onShoutcastInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * inside the body; the song title may hold commas. Null when the text is not such a line.
     */
    private static ShoutcastInfo parse(String page) {
        // The tags are searched in a lower-cased copy, so <BODY> matches too. Without both tags in
        // order, the whole trimmed text is parsed.
        String text = page.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start >= 0 && end > start) {
            text = text.substring(start + "<body>".length(), end);
        }
        // The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,Song, Part 2" gives 12
        // listeners, status 1, bitrate 128 and the title "Song, Part 2".
        String[] parts = text.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Each counter is trimmed before parsing; any field that is not an int makes the
                // line invalid. The title is kept untrimmed.
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], parts[6]);
    }
}
