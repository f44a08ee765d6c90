/*
 * Reports a failed track-info fetch to the user. It removes the owner's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast in the owner's context.
 */
package com.mivorio.dev657132.app931897;

import android.widget.Toast;

final class Audio496627_TrackInfoErrorRunnable implements Runnable
{

    final Audio496627 owner;

    Audio496627_TrackInfoErrorRunnable(Audio496627 activity)
    {
        super();
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed and the failure is reported with a long toast instead of the info
        // dialog.
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
