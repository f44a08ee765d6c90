/*
 * A MetadataListener that fills the Audio496631 track info from the AudioItem's title and
 * description and from the received TrackInfo, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev657132.app931897;

final class AudioActivityTrackInfoListener implements MetadataListener {
    final Audio496631 audio;
    final AudioItem item;
    
    AudioActivityTrackInfoListener(Audio496631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with blank artist, album and year beside the
        // item's title and description.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum =  trackInfo.album;
            audio.trackInfoYear =   trackInfo.year;
        }else{
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum =  "";
            audio.trackInfoYear =   "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set and refreshed, unlike
        // AudioActivityInfoRunnable, which prepares it before filling them.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
