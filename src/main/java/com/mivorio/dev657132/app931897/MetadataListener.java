package com.mivorio.dev657132.app931897;

/**
 * Receives the tags read by AssetMetadataTask or HttpMetadataTask.
 */
public interface MetadataListener {

    /** info is null when no tags could be read. */
    void onTrackInfo(TrackInfo info);
}
