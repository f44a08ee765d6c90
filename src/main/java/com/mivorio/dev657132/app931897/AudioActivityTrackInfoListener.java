package com.mivorio.dev657132.app931897;

final class AudioActivityTrackInfoListener implements InfoCallback {
    final Audio496631 audio;
    final AudioItem item;
    
    AudioActivityTrackInfoListener(Audio496631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(MediaInfo trackInfo) {
        audio.removeDialog(3);
        Audio496631.access$4500(audio);
        
        audio.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year left empty, so the title
        // and description still appear.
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
        Audio496631.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio496631.access$4700(audio);
        audio.showDialog(2);
    }
}
