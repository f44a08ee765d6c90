/*
 * Resets the activity's track-info fields to this item's title and description, with artist,
 * album, year and Shoutcast blank. It then refreshes the display, replaces dialog 3 with dialog 2
 * and marks track info as showing.
 */
package com.mivorio.dev657132.app931897;

final class TrackInfoResetRunnable implements Runnable {
	final Audio496628 activity;
	final AudioItem item;
	
	TrackInfoResetRunnable(Audio496628 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
