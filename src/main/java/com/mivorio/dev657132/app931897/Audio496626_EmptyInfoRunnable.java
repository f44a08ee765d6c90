/*
 * Puts the owner's track-info view into a title-and-description-only state for one item and then
 * shows dialog 2. Dialog 3 is removed first. The owner's clearTrackInfo and prepareTrackInfoDialog
 * run before the fields are assigned. refreshTrackInfo runs after them. showingTrackInfo is set
 * just before showDialog(2).
 */
package com.mivorio.dev657132.app931897;

final class Audio496626_EmptyInfoRunnable implements Runnable
{
    final Audio496626 owner;

	final AudioItem item;


    /**
     * Both references are fixed at construction, so one run always describes the item that was
     * passed in, even if the owner has moved to another item since.
     */
    Audio496626_EmptyInfoRunnable(Audio496626 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        // Sets the same fields as the metadata listener, but every tag field is empty. Only the
        // title and description come from the item.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
