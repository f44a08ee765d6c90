package com.mivorio.dev657132.app931897;

final class MetadataCallback implements MetadataListener {
    final Audio496634 audio;
    final AudioItem item;
    MetadataCallback(Audio496634 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is the wait dialog, dialog 2 shows the track info
        audio.removeDialog(3);
        // Reset first so fields from an earlier track do not linger.
        Audio496634.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // With null info the dialog still opens, with empty artist, album and year.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio496634.prepareTrackInfo(audio);
        audio.showingTrackInfo = true;
        // Unlike TrackInfoDisplayTask, the refresh comes after the fields are filled.
        Audio496634.refreshTrackInfo(audio);
        audio.showDialog(2);
    }
}
