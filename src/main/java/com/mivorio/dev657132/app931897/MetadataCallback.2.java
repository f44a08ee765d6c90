package com.mivorio.dev657132.app931897;

final class MetadataCallback implements MetadataListener {
	final Audio496628 activity;
	final AudioItem item;
	
	MetadataCallback(Audio496628 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio496628.resetTrackInfoState(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The Shoutcast field is always blank here. Title and description come from the item, not
		// the metadata.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio496628.fillTrackInfoFields(this.activity);
		this.activity.showingTrackInfo = true;
		Audio496628.refreshTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
