package com.mivorio.dev657132.app931897;

final class Audio496627_TrackInfoListener implements MetadataListener
{
    final AudioItem item;

    final Audio496627 audio;

    Audio496627_TrackInfoListener(Audio496627 activity, AudioItem audioItem)
    {
        super();
        this.audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Every field is cleared and then reassigned, using empty strings when no track info
        // arrived, so nothing from a previously shown item remains in the dialog.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

}
