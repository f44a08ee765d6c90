/*
 * Closes the progress dialog (id 3) and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev657132.app931897;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio496632 audio;
	
	TrackInfoErrorRunnable(Audio496632 _audio)
	{
		audio = _audio;
	}

	@Override
	public void run() {
		
		// 3 is the progress dialog
		audio.removeDialog(3);
		Toast.makeText(
				audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
			.show();
	}
}
