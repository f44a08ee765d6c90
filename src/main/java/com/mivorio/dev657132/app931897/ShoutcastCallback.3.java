package com.mivorio.dev657132.app931897;

/**
 * Passes Shoutcast fetch results to the activity for the given item.
 */
final class ShoutcastCallback implements ShoutcastInfoFetcher.Callback {
	final Audio496628 activity;
	final AudioItem item;
	
	ShoutcastCallback(Audio496628 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		Audio496628.showTrackInfo(this.activity, this.item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String error, int errorCode) {
		// Only error codes -3 and -1 keep the error text in lastBadHtml. Any other error is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = error;
		}
	}
}
