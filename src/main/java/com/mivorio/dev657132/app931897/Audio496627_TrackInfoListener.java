/*
 * Receives a metadata lookup result for one item and writes it into the owner's track-info fields.
 * The title and description come from the item given at construction. Artist, album and year come
 * from the TrackInfo when there is one. The Shoutcast text is always blank. Afterwards the scroll
 * is refreshed, showingTrackInfo is set, and the dialog is prepared and shown as dialog 2.
 */
package com.mivorio.dev657132.app931897;

final class Audio496627_TrackInfoListener implements MetadataListener
{
    final AudioItem item;

    final Audio496627 owner;

    /**
     * The item is stored so that the lookup's result is labelled with the item it was started for,
     * whatever is selected when it arrives.
     */
    Audio496627_TrackInfoListener(Audio496627 activity, AudioItem audioItem)
    {
        super();
        this.owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Every field is cleared and then reassigned, using empty strings when no track info
        // arrived, so nothing from a previously shown item remains in the dialog.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
