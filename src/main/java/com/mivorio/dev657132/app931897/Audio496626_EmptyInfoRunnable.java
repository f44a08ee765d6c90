package com.mivorio.dev657132.app931897;

// Create an anonymous implementation of the callback
final class Audio496626_EmptyInfoRunnable implements Runnable
{
    final Audio496626 this$0;

	final AudioItem val$item;


    Audio496626_EmptyInfoRunnable(Audio496626 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        (this$0).removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        // Sets the same fields as the metadata listener, but every tag field is empty. Only the
        // title and description come from the item.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
