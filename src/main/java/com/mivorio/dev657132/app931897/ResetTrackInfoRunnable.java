/*
 * Dismisses dialog 3, refills the activity's track-info fields from the item alone, with artist,
 * album, year and shoutcast set to empty strings, then shows dialog 2.
 */
package com.mivorio.dev657132.app931897;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio497273 activity;
    final AudioItem item;

    ResetTrackInfoRunnable(Audio497273 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Prepared here before the fields are set, whereas TrackInfoListener prepares the dialog
        // after refreshing them.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Refresh runs once every field is assigned, and the flag is set before dialog 2 is shown.
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        // 2: track info dialog
        activity.showDialog(2);
    }
}
