package com.mivorio.dev657132.app931897;

final class Audio496627_EmptyInfoRunnable implements Runnable
{
    final AudioItem item;

    final Audio496627 audio;

    Audio496627_EmptyInfoRunnable(Audio496627 activity, AudioItem audioItem)
    {
        super();
        this.audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's title and description and blanks every other field, matching the
        // null-trackInfo case of the metadata listener.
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
