/*
 * Turns a metadata lookup result into the owner's track-info fields and shows dialog 2. The title
 * and description always come from the item captured at construction, and artist, album and year
 * come from the TrackInfo. Dialog 3 is removed and the fields are cleared before anything is
 * assigned. refreshTrackInfo, the showingTrackInfo flag and prepareTrackInfoDialog then run, in
 * that order, before showDialog(2).
 */
package com.mivorio.dev657132.app931897;

final class Audio496626_TrackInfoListener implements MetadataListener
{
    final Audio496626 owner;

	final AudioItem item;

	Audio496626_TrackInfoListener(Audio496626 owner, AudioItem item)
	{
	    this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before the fields change, so the result never appears alongside it.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty strings rather than keeping values
        // from the previous track.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, since this listener only fills tag fields.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
