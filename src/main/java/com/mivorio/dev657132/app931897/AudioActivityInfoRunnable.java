/*
 * A Runnable that fills the track info fields of Audio496631 from an AudioItem's title and
 * description alone. It blanks the artist, album, year and shoutcast fields, refreshes, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev657132.app931897;

final class AudioActivityInfoRunnable implements Runnable {
    final Audio496631 audio;
    final AudioItem item;
    
    AudioActivityInfoRunnable(Audio496631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first so only dialog 2 is shown at the end.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
