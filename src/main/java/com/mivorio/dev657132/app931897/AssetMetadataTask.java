/*
 * Reads a track's metadata tags from an asset file descriptor on a background thread and hands the
 * result to the listener on the UI thread. The descriptor and the retriever are always closed and
 * released, whether reading succeeds or throws.
 */
package com.mivorio.dev657132.app931897;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; the listener gets null when the asset can't be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataListener listener;

    public AssetMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can describe a region
            // inside a larger file, and only that slice must be read.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure in setDataSource or readTags gives null, which onPostExecute
            // passes on unchanged.
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
