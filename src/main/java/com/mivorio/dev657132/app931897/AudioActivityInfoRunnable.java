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
        audio.removeDialog(3);
        Audio496631.access$4500(audio);
        Audio496631.access$4700(audio);
        // Same fields as the track-info listener with no track info: only the title and
        // description carry data.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio496631.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
