package com.mivorio.dev657132.app931897;

final class Audio496633$17 implements InfoCallback { 
	final Audio496633 owner;
	final AudioItem item;
	Audio496633$17(Audio496633 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public final void onInfoReady(MediaInfo mediaInfo) {
		owner.removeDialog(3);
		Audio496633.access$4500(owner);
		owner.trackInfoTitle = item.title;
		// Without media info, artist, album and year are set to empty so values from an earlier
		// track are not shown.
		if (mediaInfo != null) {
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
		Audio496633.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio496633.access$4700(owner);
		// All fields are set before showDialog(2) so the dialog reads the current track.
		owner.showDialog(2);
	}
}
