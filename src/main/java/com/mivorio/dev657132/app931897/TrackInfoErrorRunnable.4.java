package com.mivorio.dev657132.app931897;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio497273 activity;

    TrackInfoErrorRunnable(Audio497273 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog
        activity.removeDialog(3);
        // Only a long toast is shown after removing the progress dialog. No info dialog opens.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
