package com.mivorio.dev657132.app931897;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static void onPlaylistExpanded(Playlist source) {
    }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
