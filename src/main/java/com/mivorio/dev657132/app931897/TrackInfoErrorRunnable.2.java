package com.mivorio.dev657132.app931897;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio496628 activity;
	
	TrackInfoErrorRunnable(Audio496628 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
