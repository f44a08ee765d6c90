package com.mivorio.dev657132.app931897;

// Create an anonymous implementation of the callback
final class Audio496626$17 implements MetadataListener
{
    final Audio496626 this$0;

	final AudioItem val$item;

	Audio496626$17(Audio496626 this$0, AudioItem item)
	{
	    this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info)
    {
        (this$0).removeDialog(3);
        Audio496626.access$4500(this$0);
        this$0.trackTitle = val$item.title;
        // With no metadata, artist, album and year become empty strings rather than keeping values
        // from the previous track.
        if (info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        }
        else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The Shoutcast field is always cleared here, since this listener only fills tag fields.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio496626.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio496626.access$4700(this$0);
        this$0.showDialog(2);
    }

}
