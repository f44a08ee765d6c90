/*
 * Fills Audio496633's track-info fields from the item alone, with artist, album, year and
 * shoutcast left blank, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev657132.app931897;

final class Audio496633_EmptyInfoRunnable implements Runnable { 
	final Audio496633 owner;
	final AudioItem item;
	Audio496633_EmptyInfoRunnable(Audio496633 owner, AudioItem item) { this.owner = owner; this.item = item;	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before any field is set.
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
