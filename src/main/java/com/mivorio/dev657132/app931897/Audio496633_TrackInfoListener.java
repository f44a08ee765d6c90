/*
 * Turns metadata for one item into Audio496633's track-info fields, then replaces dialog 3 with
 * dialog 2. Title and description always come from the AudioItem captured at construction. Artist,
 * album and year come from the TrackInfo, which may be null.
 */
package com.mivorio.dev657132.app931897;

final class Audio496633_TrackInfoListener implements MetadataListener { 
	final Audio496633 owner;
	final AudioItem item;
	Audio496633_TrackInfoListener(Audio496633 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public final void onTrackInfo(TrackInfo mediaInfo) {
		// Dialog 3 is closed before any field changes.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Without media info, artist, album and year are set to empty so values from an earlier
		// track are not shown.
		if (mediaInfo != null) {
			// Copied as given, so a null field in mediaInfo is stored as null, not "".
			owner.trackInfoArtist = mediaInfo.artist;
			owner.trackInfoAlbum = mediaInfo.album;
			owner.trackInfoYear = mediaInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared on this path.
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after refreshTrackInfo and the flag.
		owner.prepareTrackInfoDialog();
		// All fields are set before showDialog(2) so the dialog reads the current track.
		owner.showDialog(2);
	}
}
