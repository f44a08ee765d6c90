package com.mivorio.dev657132.app931897;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
		final Audio496624 outer;
		
		TrackInfoErrorTask(Audio496624 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// Removes dialog 3 before telling the user that track info failed.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
