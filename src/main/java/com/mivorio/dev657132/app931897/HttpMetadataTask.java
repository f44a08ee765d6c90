/*
 * Reads artist, album and year from a remote URL on a background thread with
 * MediaMetadataRetriever. The result, or null, goes to the listener on the main thread, and tag
 * reading and release use the MetadataTask helpers.
 */
package com.mivorio.dev657132.app931897;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track; the listener gets null when the URL can't be read.
 */
public class HttpMetadataTask extends MetadataTask<String, TrackInfo> {

    private final MetadataListener listener;

    public HttpMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map adds no request headers; a source that can't be opened makes
            // setDataSource throw a RuntimeException, which becomes the null result.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path, after readTags has built its result.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
