package com.mivorio.dev657132.app931897;

final class MetadataCallback implements MetadataListener
{
	final Audio496624 outer;
	final AudioItem    item;

	MetadataCallback(Audio496624 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo info)
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		// A null info still shows the dialog, with artist, album and year blanked rather than left
		// over.
		if (info != null)
		{
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoDialog();
		// This is set only after every field is filled, just before preparing and showing dialog
		// 2.
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
