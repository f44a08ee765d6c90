/*
 * Reports that no track info could be obtained. It removes the owner's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, with the owner as the toast's context.
 */
package com.mivorio.dev657132.app931897;

import android.widget.Toast;

final class Audio496626_TrackInfoErrorRunnable implements Runnable
{
    final Audio496626 owner;

    Audio496626_TrackInfoErrorRunnable(Audio496626 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first, as on the success paths, and then the failure is shown as a
        // long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
