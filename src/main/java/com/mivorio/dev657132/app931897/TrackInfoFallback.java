package com.mivorio.dev657132.app931897;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * blank. Unlike TrackInfoCallback, it calls prepareTrackInfoDialog before filling the fields.
 */
final class TrackInfoFallback implements Runnable {

    /** The owner. */
    final Audio496625 owner;

    /** The track item. */
    final AudioItem item;

    /**
	 * Instantiates a new track info fallback. Created using owner and track item.
	 *
	 * @param owner     the owner
	 * @param item      the track item
	 */
    TrackInfoFallback(Audio496625 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		// progress dialog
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
		// track info dialog
		owner.showDialog(2);
	}
}
