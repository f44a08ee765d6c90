/*
 * Clears the outer object's track info, then refills it with only the item's title and
 * description, blanking artist, album, year and shoutcast text, before removing dialog 3 and
 * showing dialog 2.
 */
package com.mivorio.dev657132.app931897;

final class ClearTrackInfoTask implements Runnable {
		final Audio496624 outer;
		final AudioItem item;
		
		ClearTrackInfoTask(Audio496624 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.prepareTrackInfoDialog();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfo();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
