package com.mivorio.dev657132.app931897;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio496634 audio;

    TrackInfoErrorTask(Audio496634 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is the wait dialog
        audio.removeDialog(3);
        // On error no track info dialog opens. Only the wait dialog closes and a long toast is
        // shown.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
