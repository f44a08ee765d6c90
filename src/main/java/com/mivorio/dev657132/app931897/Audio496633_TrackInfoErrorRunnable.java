/*
 * Handles a failed track-info request by closing dialog 3 and showing a long toast instead.
 */
package com.mivorio.dev657132.app931897;

import android.widget.Toast;

final class Audio496633_TrackInfoErrorRunnable implements Runnable { 
	final Audio496633 owner;
	Audio496633_TrackInfoErrorRunnable(Audio496633 owner) { this.owner = owner; }

	@Override
	public final void run() {
		// On failure, dialog 3 is removed and only a toast appears; dialog 2 is not shown.
		owner.removeDialog(3);
		// owner is the Context the toast is made with.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
