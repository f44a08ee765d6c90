package com.mivorio.dev657132.app931897;

/**
 * The Class TrackInfoCallback holds the info callback to call onTrackInfo.
 */
final class TrackInfoCallback implements MetadataListener {

    /** The owner. */
    final Audio496625 owner;

    /** The track item. */
    final AudioItem item;

    /**
	 * Instantiates a new track info callback. Created using owner and track item.
	 *
	 * @param owner     the owner
	 * @param item      the track item
	 */
    TrackInfoCallback(Audio496625 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	/**
	 * When info is null, artist, album and year are set to empty strings rather than left from an
	 * earlier track. Title and description always come from the item, and shoutcast text is always
	 * cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// progress dialog
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		// track info dialog
		owner.showDialog(2);
	}
}
