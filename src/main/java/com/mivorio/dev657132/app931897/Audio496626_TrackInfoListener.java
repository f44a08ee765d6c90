package com.mivorio.dev657132.app931897;

// Create an anonymous implementation of the callback
final class Audio496626_TrackInfoListener implements MetadataListener
{
    final Audio496626 this$0;

	final AudioItem val$item;

	Audio496626_TrackInfoListener(Audio496626 this$0, AudioItem item)
	{
	    this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        (this$0).removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With no metadata, artist, album and year become empty strings rather than keeping values
        // from the previous track.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, since this listener only fills tag fields.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

}
