package com.mivorio.dev657132.app931897;

import android.widget.Toast;

// Create an anonymous implementation of the callback
final class Audio496626_TrackInfoErrorRunnable implements Runnable
{
    final Audio496626 this$0;

    Audio496626_TrackInfoErrorRunnable(Audio496626 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        (this$0).removeDialog(3);
        // Dialog 3 is removed first, as on the success paths, and then the failure is shown as a
        // long toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
