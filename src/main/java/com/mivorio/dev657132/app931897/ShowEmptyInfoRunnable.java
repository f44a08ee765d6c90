/*
 * Shows only the item's title and description as track info on the given Audio496632, with the
 * artist, album, year and shoutcast fields emptied, after dismissing dialog 3.
 */
package com.mivorio.dev657132.app931897;

final class ShowEmptyInfoRunnable implements Runnable {

	final Audio496632 audio;
	final AudioItem item;
	
	ShowEmptyInfoRunnable(Audio496632 _audio, AudioItem _item)
	{
		audio = _audio;
		item = _item;
	}
	
	@Override
	public void run() {
	
		// 3 is the progress dialog, 2 the track info dialog
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.updateControls();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
