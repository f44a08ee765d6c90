/*
 * Handles the metadata callback for one item by filling the activity's track-info fields, with
 * title and description from the item and artist, album and year from the TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev657132.app931897;

final class TrackInfoListener implements MetadataListener {
    final Audio497273 activity;
    final AudioItem item;

    TrackInfoListener(Audio497273 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3: track info progress dialog
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null info gives empty strings for artist, album and year instead of leaving the
        // cleared values.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast stays empty because TrackInfo supplies no value for it here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        // The dialog is prepared after the fields are set and refreshed, just before
        // showDialog(2).
        activity.prepareTrackInfoDialog();
        // 2: track info dialog
        activity.showDialog(2);
    }
}
