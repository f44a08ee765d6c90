package com.mivorio.dev657132.app931897;

// Create an anonymous implementation of the callback
final class Audio496626$18 implements Runnable
{
    final Audio496626 this$0;

	final AudioItem val$item;


    Audio496626$18(Audio496626 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        (this$0).removeDialog(3);
        Audio496626.access$4500(this$0);
        Audio496626.access$4700(this$0);
        // Sets the same fields as the metadata listener, but every tag field is empty. Only the
        // title and description come from the item.
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio496626.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
