/*
 * Keeps an owner and an item fixed at construction, so each callback reports for exactly one item.
 */
package com.mivorio.dev657132.app931897;

/**
 * Callback for a ShoutcastTask run on one item; a loaded result goes to Audio496633 with that
 * item.
 */
final class Audio496633_ShoutcastCallback implements ShoutcastTask.Callback {
	final Audio496633 owner;
	final AudioItem item;
	Audio496633_ShoutcastCallback(Audio496633 owner, AudioItem item) { this.owner = owner; this.item = item;	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		// The result is paired with the captured item.
		owner.onTrackInfoReady(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only these error codes keep the message
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = message;
	}
}
