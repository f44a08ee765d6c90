/*
 * A Runnable that dismisses wait dialog 3 and then shows track info dialog 2 of the given
 * Audio496634, filled from one AudioItem. Only the title and description come from the item;
 * artist, album, year and shoutcast are blanked so values from an earlier track are not shown.
 */
package com.mivorio.dev657132.app931897;

final class TrackInfoDisplayTask implements Runnable {
    final Audio496634 audio;
    final AudioItem item;

    TrackInfoDisplayTask(Audio496634 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the wait dialog, dialog 2 shows the track info
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
