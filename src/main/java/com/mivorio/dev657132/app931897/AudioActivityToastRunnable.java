/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string, using audio as the Context.
 */
package com.mivorio.dev657132.app931897;

import android.widget.Toast;

final class AudioActivityToastRunnable implements Runnable {
    final Audio496631 audio;
    
    AudioActivityToastRunnable(Audio496631 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
