/*
 * Shows the owner's track-info dialog for an item when nothing but its own title and description
 * are known. Dialog 3 is removed, the track info is cleared and prepared, and then the fields are
 * assigned. Finally showingTrackInfo is set and dialog 2 is shown.
 */
package com.mivorio.dev657132.app931897;

final class Audio496627_EmptyInfoRunnable implements Runnable
{
    final AudioItem item;

    final Audio496627 owner;

    /**
     * The item is captured once, so a later change of the owner's selection does not alter what
     * this runnable shows.
     */
    Audio496627_EmptyInfoRunnable(Audio496627 activity, AudioItem audioItem)
    {
        super();
        this.owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's title and description and blanks every other field, matching the
        // null-trackInfo case of the metadata listener.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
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
