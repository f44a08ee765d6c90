/*
 * Receives the metadata lookup result for one item and copies it into the audio object's track
 * info fields, then refreshes the controls and shows the track info dialog.
 */
package com.mivorio.dev657132.app931897;

final class MetadataCallback implements MetadataListener {

	final Audio496632 audio;
	final AudioItem item;
	
	MetadataCallback(Audio496632 _audio, AudioItem _item)
	{
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// 3 is the progress dialog, 2 the track info dialog
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and year rather than values
		// left from an earlier track.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
        audio.showingTrackInfo = true;

		audio.updateControls();
		audio.showDialog(2);
	}
}
