package com.mivorio.dev657132.app931897;

/**
 * Passes track info on to the outer screen for the given item.
 */
final class ShoutcastCallback implements ShoutcastTask.Callback {
	final Audio496624 outer;
	final AudioItem item;
	
	ShoutcastCallback(Audio496624 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int tag) {
		// Only tags -3 and -1 keep the HTML; other errors are dropped.
		if (tag == -3 || tag == -1)
			outer.lastBadHtml = html;
	}
}
