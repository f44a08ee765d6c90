/*
 * Holds the helpers the track-info tasks share: readTags turns a retriever's artist, album and
 * year into a TrackInfo, and release frees a retriever without letting its checked exception
 * escape. HttpMetadataTask sets the data source, calls readTags, then calls release in a finally
 * block.
 */
package com.mivorio.dev657132.app931897;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track-info tasks. Each delivers its result to its callback in
 * onPostExecute, on the main thread; a cancelled task delivers nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Artist, album and year of the retriever's source, "" for an absent tag. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The IOException is caught here so callers can use this inside a finally block
            // without a throws clause.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent tag; mapping it to "" keeps every TrackInfo
        // field non-null.
        return value == null ? "" : value;
    }
}
