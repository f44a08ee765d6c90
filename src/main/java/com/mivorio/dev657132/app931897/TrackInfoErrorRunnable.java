package com.mivorio.dev657132.app931897;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of track info. Toast.makeText needs
 * the owner to act as a Context.
 */
final class TrackInfoErrorRunnable implements Runnable {

    /** The owner. */
    final Audio496625 owner;

    /**
	 * Instantiates a new track info error runnable. Created using owner.
	 *
	 * @param owner     the owner
	 */
    TrackInfoErrorRunnable(Audio496625 owner) {
    	this.owner = owner;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		// progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
